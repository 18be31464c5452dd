import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws text from glyph regions cut out of one image. Glyph i is the character with code 33 + i,
 * and a space or any unmapped character just advances the pen by spaceWidth.
 */
public final class BitmapFont
{  
   // Character map image
   public Image image;
   
   // Glyph properties
   public int glyphCount;
   public /*unsigned*/ short[] sourceX, sourceY, regionWidth, regionHeight, offsetY;
      
   // Recommended measurements
   public int spaceWidth, letterSpacing, lineHeight;
   
   public BitmapFont()
   {
      image = null;
      glyphCount = 0;
      sourceX = null;
      sourceY = null;
      regionWidth = null;
      regionHeight = null;
      offsetY = null;
      
      spaceWidth = 5;
      letterSpacing = 1;
         
      lineHeight = 10; 
      // The arrays are not allocated until load.
      System.gc();
   }
   
   /**
    * Loads the image from filename.png unless a tileset is passed. It then reads the glyph data
    * from is, or from the resource filename.spr. If the data is missing or has the wrong version,
    * the method returns with the font left unloaded.
    */
   public final void load(String filename, InputStream is, Image tileset)
   {
      if(tileset == null)
      {
         try{image = Image.createImage(filename + ".png");}
         catch(Exception exc){}
      }
      else image = tileset;      
      
      //Open up the filestream for this data
      
      try
      {
         Class c = getClass();
         InputStream in;
         if(is != null)
         {
            in = is;
         }
         else
         {
            in = c.getResourceAsStream(filename + ".spr");
         }
         
         if(in == null) throw new Exception("File Does Not Exist");
         is = in;
      }
      catch(Exception e)
      {
         return;
      }    
      
      // Requires Bitmap Font format version 1
      
      byte version;
      // Any version other than 1 leaves the arrays null.
      if( (version = SpriteManager.readByte(is)) != 1 )
      {
         try{ is.close(); } catch(Exception exc) {}
         return;
      }
      
      // Skip an unused header value
      SpriteManager.readUnsignedShort(is);
      
      // OK, read in glyph information
      int flags = (int)SpriteManager.readUnsignedShort(is);
      glyphCount = (int)SpriteManager.readUnsignedShort(is);      
      int i;
      
      // Create the arrays for this font
      sourceX = new short[glyphCount];
      sourceY = new short[glyphCount];
      regionWidth = new short[glyphCount];
      regionHeight = new short[glyphCount];
      
      for(i=0; i < glyphCount; ++i)
      {
         // Depending on the size of the tileset...
         if( (flags & 0x01) != 0 )
         {
            sourceX[i] = (short)SpriteManager.readUnsignedShort(is);
            sourceY[i] = (short)SpriteManager.readUnsignedShort(is);
            regionWidth[i] = (short)SpriteManager.readUnsignedShort(is);
            regionHeight[i] = (short)SpriteManager.readUnsignedShort(is);
         }
         else
         {
            sourceX[i] = SpriteManager.readUnsignedByte(is);
            sourceY[i] = SpriteManager.readUnsignedByte(is);
            regionWidth[i] = SpriteManager.readUnsignedByte(is);
            regionHeight[i] = SpriteManager.readUnsignedByte(is);
         }         
      }
      
      // The offset table has its own count. drawText indexes it by glyph, so it needs at least as
      // many entries as the glyphs that are drawn.
      int offsetCount = (int)SpriteManager.readUnsignedShort(is);
      offsetY = new short[offsetCount];
      
      for(i=0; i<offsetCount; ++i)
      {
         // Depending if we're using ubytes or ushorts, read these values
         if( (flags & 2) != 0 )
         {
            // Unused value
            SpriteManager.readUnsignedShort(is);
         }
         else
         {
            SpriteManager.readUnsignedByte(is);
         }
         
         // Depending on the size of the offset...
         if( (flags & 4) != 0 )
         {
            // Unused value
            SpriteManager.readUnsignedShort(is);
            
            // Offset Y Information
            offsetY[i] = (short)SpriteManager.readUnsignedShort(is);
         }
         else
         {
            // Unused value
            SpriteManager.readByte(is);
            
            // Offset Y Information
            offsetY[i] = (short)SpriteManager.readByte(is);
         }         
      }
      
      // Close the stream
      try{ is.close(); } catch(Exception exc) {}
      
      // Automatically create the lineheight based on the text 'A'
      lineHeight = regionHeight[32];
      
   }
   
   // Draw the text using the specified Graphics context
   public final void drawText(Graphics g, String str, int x, int y, int justform)
   {
      // The justform value is a bit mask when it is 10 or less: bit 1 centers, bit 2 right-aligns
      // and bit 4 raises the text by one lineHeight. A value above 10 is the target width for
      // justified text.
      if(str == "") return;      
      String s = str;
      char toPrint;
      int toOutput;
      
      int length = 0;
      int idiffSpace = 0;
      
      if( (justform & 3) != 0 || justform > 10)
      {
         // If we're drawing right-aligned, figure out our offset
         length = measureWidth(s);
         // Centering shifts by half the width and right alignment by the full width. For example,
         // width 60 centered starts at x - 30. A justify width is no bit mask.
         if( (justform & 1) != 0 && justform <= 10 )
            length /= 2;
         // Only meaningful in justify mode. It gives the pixels left over to spread across the
         // spaces. For example, justform 100 with text 80 wide gives 20.
         idiffSpace = justform - length;
      }
      
      // If we're doing justify, find out how many spaces there are
      int totalSpace = 0;
      int diffWidth= 0;
      int diffSpace= 0;
      
      int xo = x;
      int yo = y;
      
      // If it's a justify operation
      if( (justform) > 10 )
      {
         // In justify mode the text starts at x, not at an aligned offset.
         diffWidth = length;
         diffSpace = idiffSpace;
         xo = x;
         
         // How many spaces are there?
         totalSpace = 0;
         int pos = s.indexOf(" ");
         while( pos >= 0 )
         {
            ++totalSpace; 
            pos = s.indexOf(" ", pos+1);
         }         
      }
      else xo = x - length;
      
      // Align the text
      if( (justform & 4) != 0 )
         yo -= lineHeight;
      
      for(int i=0; i<s.length(); ++i)
      {
         toPrint = s.charAt(i);
         
         if(toPrint >= 33 && toPrint < 33 + glyphCount)
         {
            toOutput = (int)toPrint - 33;
            
            // Draw the image using a region
            g.drawRegion(image, sourceX[toOutput], sourceY[toOutput], (int)regionWidth[toOutput], (int)regionHeight[toOutput], 0, xo, yo+offsetY[toOutput]+regionHeight[32], 0);
            xo+=regionWidth[toOutput]+letterSpacing;
         }
         else if(toPrint == 32 && justform > 10 && totalSpace > 0 && diffWidth > diffSpace)
         {
            xo += spaceWidth + diffSpace/totalSpace;
            diffSpace -= diffSpace/totalSpace;
            --totalSpace;
         }
         else xo += spaceWidth; // Default draw
         
      }      
   }
   
   // Split the text wordwrap style, and return the result
   public final String[] splitText(String str, int width, String delimiters, char breakChar)
   {
      int curr = 0;
      char lastD = 0;
      int start = 0;
      int lastSpace = 0;
      
      Vector stuff = new Vector();
      
      for(; curr < str.length(); ++curr)
      {
         if(delimiters.indexOf(str.charAt(curr)) >= 0)
         {
            // When adding this word would overflow, the text up to the previous delimiter is
            // emitted. The split drops the space itself when that delimiter was a space.
            if( measureWidth(str.substring(start, curr+1)) > width )
            {
               // If a space was the last delimiter, split just before it
               if(lastD == ' ')
               {
                  stuff.addElement(str.substring(start, lastSpace - 1));
               }
               else stuff.addElement(str.substring(start, lastSpace));
               
               start = lastSpace;
               lastSpace = curr+1;
               lastD = str.charAt(curr);
            }
            else
            {
               lastSpace = curr+1;
               lastD = str.charAt(curr);
            }
         }
         else if(breakChar == str.charAt(curr))
         {
            if( measureWidth(str.substring(start, curr+1)) > width )
            {
               // Split at the last delimiter first
               stuff.addElement(str.substring(start, lastSpace));
               start = lastSpace;
            }
            
            // Add the new element such that it indicates the hard break
            stuff.addElement(str.substring(start, curr));
            lastSpace = curr+1;
            start = lastSpace;
            
            lastD = str.charAt(curr);
         }
      }
      
      // The tail may still overflow, so it can be split once more at the last delimiter.
      if( measureWidth(str.substring(start, curr)) > width )
      {
         // If a space was the last delimiter, split just before it
         if(lastD == ' ')
         {
            stuff.addElement(str.substring(start, lastSpace - 1));
         }
         else stuff.addElement(str.substring(start, lastSpace));
         
         start = lastSpace;
      }
      
      // Now add the last one and the text will be formatted
      stuff.addElement(str.substring(start, str.length()));
      
      String[] blocks = new String[stuff.size()];
      for(int i=0; i<stuff.size(); ++i)
         blocks[i] = (String)stuff.elementAt(i);
      
      stuff.removeAllElements();
      return blocks;      
   }
   
   /** Draw already split lines, one below the other.
    *
    * @param g - the current graphics interface to draw on
    * @param strs - the lines to draw
    * @param x - the x to pass to drawText
    * @param y - the y to vertically start drawing at
    * @param lheight - the distance between lines
    * @param justform - the justify format passed to drawText; the last line is never justified
    */
   public final void drawLines(Graphics g, String[] strs, int x, int y, int lheight, int justform)
   {
      int i = 0;
      // Every line but the last uses justform as given. At least one line is needed, because
      // strs[length - 1] is always drawn.
      for( ; i < strs.length - 1; ++i)
         drawText(g, strs[i], x, y+(i*lheight), justform);
         
      // Draw the last line never justifying it
      if(justform > 10)
         justform = 4;
         
      drawText(g, strs[i], x, y+(i*lheight), justform);
   }
   
   /** Measures the width of the specified String using the current font (and so returns the stringWidth.)
    *
    * @param str - the string to measure
    * @return the space in which the string occupies when drawn using this font.
    */
   public final int measureWidth(String str)
   {
      if(str=="") return 0;
      String s = str;
      
      char toPrint;
      int toOutput;      
      int width = 0;
      
      for(int i=0; i<s.length(); ++i)
      {
         toPrint = s.charAt(i);
         if(toPrint >= 33 && toPrint < 33 + glyphCount)
         {
            toOutput = (int)toPrint - 33;            
            width+=regionWidth[toOutput]+letterSpacing;
         }
         else width += spaceWidth; // Default draw
         
      }      
      
      return width;
      
   }
}
