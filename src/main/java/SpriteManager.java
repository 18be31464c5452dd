/*
 * Parses a versioned binary sprite description from a stream into parallel arrays for images,
 * modules, fmodules, frames, aframes and animations. A flags word says which sections and optional
 * fields are present, and a second flags word chooses 16-bit or 8-bit encoding field by field.
 * Multi-byte values are read low byte first, and failed reads are logged and yield zero instead of
 * aborting. After parsing, load marks the object loaded and can fetch images through
 * ResourceLoader or from a pak resource, whose PNG palette can be swapped for an alternate one.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class SpriteManager {
  /**
   * Combines two bytes low byte first, so bytes 0x34 then 0x12 give 0x1234; if a read throws, the
   * exception is logged and 0 is returned instead of propagating.
   */
  public static int readUnsignedShort(InputStream s) {
    int r = 0;
    try {
      r = s.read() + (s.read()<<8);
    } catch (Exception e) {
      GameCanvas.log("readInt exception:"+e.toString());
    }
    return r;
  }
  public static byte readByte(InputStream s) {
    byte r = 0;
    try {
      // The stream's int is narrowed to a signed byte, so 200 comes back as -56; a thrown read
      // yields 0.
      r = (byte)s.read();
    } catch (Exception e) {
      GameCanvas.log("readByte exception:"+e.toString());
    }
    return r;
  }
  
  public static short readUnsignedByte(InputStream s) {
    short r = 0;
    try {
      // Narrowing to byte then widening to short sign-extends values above 127, which the +256
      // below undoes: 200 becomes -56, then 200 again, giving a result in 0..255.
      r = (short)((byte)s.read());
    } catch (Exception e) {
      GameCanvas.log("readByte exception:"+e.toString());
    }
    if(r<0) r+=256;
    return r;
  }
  public String path= "/";
  public String name= "";
  public int flags= 0;
  public int flags2= 0;
  public short imageCount= 0;
  public byte[] imageKinds= null;
  /**
   * Per-image load state: load sets every entry to 2, loadImages picks entries in state 2 on
   * startup passes or 3 on background passes, and sets 1 after a successful load.
   */
  public byte[] imageState= null;
  public Image[] images;/* default is null*/
  public boolean loaded= false;
  public int moduleCount= 0;
  public byte[] moduleFlags= null;
  public short[] moduleX= null;
  public short[] moduleY= null;
  public short[] moduleW= null;
  public short[] moduleH= null;
  public int fmoduleCount= 0;
  public short[] fmoduleIndex= null;
  public short[] fmoduleA= null;
  public short[] fmoduleB= null;
  public byte[] fmoduleFlags= null;
  public int frameCount= 0;
  public short[] frameX= null;
  public short[] frameY= null;
  public short[] frameW= null;
  public short[] frameH= null;
  public byte[] frameFlags= null;
  /**
   * Per frame, holds pairs flattened into one array: pair j sits at indexes 2j and 2j+1, so the
   * array length is twice the stored count.
   */
  public short[][] frameSubs= null;
  public short[][] frameData= null;
  public int aframeCount= 0;
  public short[] aframeX= null;
  public short[] aframeY= null;
  public byte[] aframeFlags= null;
  public short[] aframeExtra= null;
  public short[] aframeIndex= null;
  public int animCount= 0;
  public short[][] animFrames= null;
  public byte[] animFlags= null;
  public SpriteManager() {
    loaded= false;
    path= "/";
  }
  /**
   * Reads sections strictly in file order, since each relies on the stream position left by the
   * one before; a section whose bit in flags is clear is skipped and its arrays stay null with
   * count 0. A null stream or a version byte other than 1 returns early, leaving loaded false.
   */
  public final void load(InputStream s, boolean doImages) {
    InputStream r = null;
    try {
      r = s;
      if(r == null) throw new Exception("File Does Not Exist");
    } catch (Exception e) {
      System.err.println("CSpriteManager::loadRefFrames\n" +
        e.toString());
      return;
    }
    byte version= readByte(r);
    if(version != 0x01) {
      System.err.println(
        "CSpriteManager::load() -> wrong file version\n" +
        "Accepts version 1 but version is:"+version);
      return;
    }
    // flags selects sections (0x0001 images, 0x0002 modules, 0x0004 fmodules, 0x0008 frames,
    // 0x0010 aframes, 0x0020 anims) and optional per-entry fields; flags2 picks 16-bit over 8-bit
    // encoding per field.
    flags= readUnsignedShort(r);
    flags2= readUnsignedShort(r);
    // The image count is one unsigned byte, so at most 255 images; each entry carries only a kind
    // byte, and the pixels are fetched later by loadImages.
    if((flags & 0x0001) != 0) {
      /* images */
      imageCount= readUnsignedByte(r);
      System.err.println("img no="+imageCount);
      imageKinds= new byte[imageCount];
      imageState= new byte[imageCount];
      images= new Image[imageCount];
      for(int i= 0; i < imageCount; ++i) {
        imageKinds[i]= (byte)readUnsignedByte(r);
        imageState[i]= 2;
      }
    }
    if((flags & 0x0002) != 0) {
      /* modules */
      moduleCount= readUnsignedShort(r);
      System.err.println("modules="+moduleCount);
      moduleX= new short[moduleCount];
      moduleY= new short[moduleCount];
      moduleW= new short[moduleCount];
      moduleH= new short[moduleCount];
      // Bit 0x0040 adds a leading flags byte to every module record, so it is checked both here
      // and inside the loop to keep reads aligned.
      if((flags & 0x0040) != 0) {
        moduleFlags= new byte[moduleCount];
      }
      for(int i= 0; i < moduleCount; ++i) {
        if((flags & 0x0040) != 0) {
          moduleFlags[i]= (byte)readUnsignedByte(r);
        }
        // 16-bit values above 32767 wrap negative when cast to short, e.g. 0xFFFF becomes -1; the
        // 8-bit branch reads coordinates unsigned, 0..255.
        if ((flags2 & 0x0001) != 0){
          moduleX[i]= (short)readUnsignedShort(r);
          moduleY[i]= (short)readUnsignedShort(r);
          moduleW[i]= (short)readUnsignedShort(r);
          moduleH[i]= (short)readUnsignedShort(r);
        }else{
          moduleX[i]= (short)readUnsignedByte(r);
          moduleY[i]= (short)readUnsignedByte(r);
          moduleW[i]= (short)readUnsignedByte(r);
          moduleH[i]= (short)readUnsignedByte(r);
        }
      }
    }
    GameCanvas.log("loading Fmodules");
    if((flags & 0x0004) != 0) {
      /* fmodules */
      fmoduleCount= readUnsignedShort(r);
      System.err.println("fmodules="+fmoduleCount);
      fmoduleIndex= new short[fmoduleCount];
      fmoduleA= new short[fmoduleCount];
      fmoduleB= new short[fmoduleCount];
      if((flags & 0x0080) != 0) {
        fmoduleFlags= new byte[fmoduleCount];
      }
      
      for(int i= 0; i < fmoduleCount; ++i) {
        if ((flags2 & 0x0002) != 0)
          fmoduleIndex[i]= (short)readUnsignedShort(r);
        else
          fmoduleIndex[i]= (short)readUnsignedByte(r);
        
        // Unlike module coordinates, the 8-bit form of A and B is signed, covering -128..127.
        if ((flags2 & 0x0004) != 0){
          fmoduleA[i]= (short)readUnsignedShort(r);
          fmoduleB[i]= (short)readUnsignedShort(r);
        } else {
          fmoduleA[i]= (short)readByte(r);
          fmoduleB[i]= (short)readByte(r);
        }
        if((flags & 0x0080) != 0) {
          fmoduleFlags[i]= readByte(r);
        }
      }
    }
    GameCanvas.log("loading frames");
    if((flags & 0x0008) != 0) {
      /* frames */
      frameCount= readUnsignedShort(r);
      frameData= new short[frameCount][];
      if((flags & 0x0100) != 0) {
        frameX= new short[frameCount];
        frameY= new short[frameCount];
        frameW= new short[frameCount];
        frameH= new short[frameCount];
      }
      if((flags & 0x0200) != 0) {
        frameFlags= new byte[frameCount];
        frameSubs= new short[frameCount][];
      }
      
      for(int i= 0; i < frameCount; ++i) {
        if((flags & 0x0100) != 0) {
          if ((flags2 & 0x0008) != 0){
            frameX[i]= (short)readUnsignedShort(r);
            frameY[i]= (short)readUnsignedShort(r);
            frameW[i]= (short)readUnsignedShort(r);
            frameH[i]= (short)readUnsignedShort(r);
          }else{
            // In the 8-bit form X and Y are signed while W and H are unsigned, so a frame
            // rectangle can start left of or above its origin but its size is never negative.
            frameX[i]= (short)readByte(r);
            frameY[i]= (short)readByte(r);
            frameW[i]= (short)readUnsignedByte(r);
            frameH[i]= (short)readUnsignedByte(r);
          }
        }
        if((flags & 0x0200) != 0) {
          // The sub-entry count is a 16-bit value.
          int ssize= readUnsignedShort(r);
          frameSubs[i]= new short[ssize << 1];
          frameFlags[i]= readByte(r);
          for(int j= 0; j < ssize; ++j) {
            if ((flags2 & 0x0010) != 0){
              frameSubs[i][(j<<1)  ]= (short)readUnsignedShort(r);
              frameSubs[i][(j<<1)+1]= (short)readUnsignedShort(r);
            }else{
              frameSubs[i][(j<<1)  ]= (short)readByte(r);
              frameSubs[i][(j<<1)+1]= (short)readByte(r);
            }
          }
        }
        // This per-frame list length is one unsigned byte whatever flags2 says, capping each list
        // at 255 entries; only the entries widen with flags2 bit 0x0020.
        short fdsize= (short)readUnsignedByte(r);
        frameData[i]= new short[fdsize];
        for(int j= 0; j < fdsize; ++j) {
          if ((flags2 & 0x0020) != 0)
            frameData[i][j]= (short)readUnsignedShort(r);
          else
            frameData[i][j]= (short)readUnsignedByte(r);
        }
      }
    }
    
    /* animated frames */
    GameCanvas.log("loading aframes");
    // Each aframe record reads, in order, the optional X/Y pair (0x0400), the optional flags byte
    // (0x0800), the optional extra byte (0x1000), then the index, which is always present.
    if((flags & 0x0010) != 0) {
      /* aframes */
      aframeCount= readUnsignedShort(r);
      aframeIndex= new short[aframeCount];
      if((flags & 0x0400) != 0) {
        aframeX= new short[aframeCount];
        aframeY= new short[aframeCount];
      }
      if((flags & 0x0800) != 0) {
        aframeFlags= new byte[aframeCount];
      }
      if((flags & 0x1000) != 0) {
        aframeExtra= new short[aframeCount];
      }
      for(int i= 0; i < aframeCount; ++i) {
        if((flags & 0x0400) != 0) {
          if ((flags2 & 0x0040) != 0){
            aframeX[i]= (short)readUnsignedShort(r);
            aframeY[i]= (short)readUnsignedShort(r);
          }else{
            aframeX[i]= (short)readByte(r);
            aframeY[i]= (short)readByte(r);
          }
        }
        if((flags & 0x0800) != 0) {
          aframeFlags[i]= readByte(r);
        }
        if((flags & 0x1000) != 0) {
          aframeExtra[i]= (short)readUnsignedByte(r);
        }
        if ((flags2 & 0x0080) != 0)
          aframeIndex[i]= (short)readUnsignedShort(r);
        else
          aframeIndex[i]= (short)readUnsignedByte(r);
      }
    }
    
    GameCanvas.log("loading animations");
    // Each animation record is a flags byte, an unsigned byte count (at most 255), then that many
    // frame references whose width depends on flags2 bit 0x0100.
    if((flags & 0x0020) != 0) {
      /* anims */
      animCount= (short)readUnsignedShort(r);
      System.err.println("anim count="+animCount);
      animFrames= new short[animCount][];
      animFlags= new byte[animCount];
      for(int i= 0; i < animCount; ++i) {
        animFlags[i]= readByte(r);
        short snames= (short)readUnsignedByte(r);
        animFrames[i]= new short[snames];
        for(int j= 0; j < snames; ++j) {
          if ((flags2 & 0x0100) != 0)
            animFrames[i][j]= (short)readUnsignedShort(r);
          else
            animFrames[i][j]= (short)readUnsignedByte(r);
        }
      }
    }
    try{
      r.close();
    } catch(Exception eee) { GameCanvas.log("could not close InputStream"); }
    
    // Set before loadImages, whose choice between ResourceLoader and the pak file depends on this flag.
    loaded= true;
    
    // make sure images are loaded when sprite manager is loaded
    if (doImages)
      loadImages(true, true);
  }
  
  /**
   * Returns how many images were marked loaded in this pass. With loaded true, each selected slot
   * goes to ResourceLoader with index 1+i, and only kind 0, taken from the low two bits of the
   * kind byte, is actually assigned; other kinds still get state 1 and are counted. With loaded
   * false, the image is read from path + name + ".pak". A thrown exception leaves the slot's state
   * unchanged, so a later pass can retry it.
   */
  private int loadImages(boolean startup, boolean background){
    int loaded_no= 0;
    System.err.println("image number="+imageCount);
    for(int i= 0; i < imageCount; ++i) {
      if((imageState[i] == 2 && startup) || 
        (imageState[i] == 3 && background)) {
          try {
              if (loaded){
                byte kind= (byte)(imageKinds[i] & 0x03);
                // only images of kind 0 are loaded here
                if (kind == 0x00)
                images[i]= ResourceLoader.loadImage(1+i);
              }else{
                images[i]= loadImageFromPak(path + name + ".pak", i,0);
              }
              imageState[i]= 1;
              loaded_no++;
              
            } catch(Exception ex) {
              
              /* 
               * imageState[i] keeps its previous value
               */
              
            }
        }
      }
      
      System.gc();
      return loaded_no;
    }
    
    /**
     * Scans for the first position where four consecutive bytes, read big-endian, equal value; for
     * example bytes 0x50 0x4C 0x54 0x45 match 0x504c5445. Returns -1 if none match.
     */
    private static int findInt(int value, byte[] array) {
      for (int i=0; i < array.length; i++){
        long cur_val=0;
        for (int j=i; j < i+4; j++)
          //shift - 24,16,8,0
          cur_val+= ((array[j] & 0x000000FF) << (8*(3-(j-i))));
        
        if (cur_val == value) return i;
      }
      return -1;
    }
    /**
     * part selects the entry in the offset table; mode 0 decodes the stored PNG as it is, and a
     * mode n above 0 replaces its palette with the n-th palette block stored after the image data.
     */
    private Image loadImageFromPak(String fileName ,int part,int mode) {
      /* PAK FILE:
      * one header byte
      * table of offsets (short per part)
      * at each offset: size (short), then data (size bytes)
      */
      
      InputStream f= null;
      try {
        f= getClass().getResourceAsStream(fileName);
        if(f == null) {
          System.err.println("fisier="+fileName);
          throw new Exception("File Does Not Exist");
        }
      } catch(Exception e) {
        System.err.println(
          "Eroare la incarcat pachet resourse :" + e.toString());
          return null;
      }
      try{
      // After skipping the header byte and the earlier table entries, the stream sits on this
      // part's offset; reading it moves to 3+2*part, so the second skip lands on the absolute
      // offset. Example: part 2 skips 5 bytes, reads offset 40, is now at 7, and skips 33 more.
      f.skip (1 + part * 2);
      f.skip (readUnsignedShort(f) - (3+2*part));
      int data_size=readUnsignedShort(f);
      
      byte[] data_array=new byte[data_size];
      for (int i=0; i < data_array.length; i++)
        data_array[i]= (byte)f.read();
      
      if (mode == 0)
        return Image.createImage (data_array, 0, data_array.length);
      
      // In a PNG a chunk's 4-byte big-endian length comes just before its type, so stepping back 4
      // from the PLTE tag finds the length; dividing by 3 gives the palette entry count, one RGB
      // triple per entry.
      int tex_offset= findInt(0x504c5445/*PLTE*/, data_array);
      tex_offset-= 4; //adjust to length offset
      int plte_length=
        ((((int)data_array[tex_offset + 3] & 0x000000FF)) + 
        (((int)data_array[tex_offset + 2] & 0x000000FF) << 8) + 
        (((int)data_array[tex_offset + 1] & 0x000000FF) << 16) + 
        (((int)data_array[tex_offset    ] & 0x000000FF) << 24))
        /3;
      // Past the image data, one separator byte precedes a run of palette blocks, each 3 bytes per
      // entry plus 4 bytes that land on the chunk CRC; mode 1 reads the first block. Example: 16
      // entries make 52-byte blocks, so mode 2 skips 1+52 bytes.
      f.skip (1);
      f.skip ((mode-1)*(3*plte_length+4));
      // Overwrites from the PLTE data start (tag offset + 8, past length and type) through the
      // CRC, keeping the chunk size so the rest of the PNG stays in place.
      for (int i=tex_offset+8;i < tex_offset+8+3*plte_length+4; i++)
        data_array[i]= (byte)readByte(f);
        return Image.createImage (data_array, 0, data_size);
      }catch (Exception ex){
        GameCanvas.log("eroare fisier de resurse "+ex.toString());
        return null;
      }finally{
        // The finally block closes the stream on every exit: the mode 0 return, the palette-swap
        // return, and the null return after a failed read.
        try{ f.close(); } catch(Exception eee) {}
      }
    }
    
    
  }
