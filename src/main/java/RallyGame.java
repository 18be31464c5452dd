/*
 * Runs the game on a MIDP GameCanvas: run loops on its own thread while gameState is not 0, each
 * frame turning key events into pressed and released masks, calling the update method for the
 * current state and then repainting. paint draws that same state into the 132 by 176 off-screen
 * bufferImage and copies it to the screen, and the painting flag keeps the loop from updating
 * during a paint. States handled here are 4 loading, 10 a sound choice screen, 1 title, 2 map and
 * 3 race. Progress lives in the RallySubaru record store: it is read or created during loading and
 * written when the loop ends.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final  class RallyGame extends GameCanvas
  implements Runnable
{
  public Image background = null;
  public Image bottomBar = null;
  public Image footer = null;
  public static RallyGame instance;
  public static long frameCount = 0L;
  /**
   * State number read by run and paint; 0 ends the loop.
   */
  public static int gameState = 4;
  public static boolean started = false;
  public static boolean wasHidden = true;
  public static boolean paused = false;
  public static int frameInterval = 33;
  public static Random random = new Random(System.currentTimeMillis());
  public RaceScreen raceScreen = new RaceScreen();
  public MapScreen mapScreen = new MapScreen();
  public static SoundPlayer soundPlayer = new SoundPlayer(CMIDlet.instance);
  public static BitmapFont font = new BitmapFont(0, 2);
  public static BitmapFont smallFont = new BitmapFont(0, 2);
  /**
   * Milliseconds of elapsed time not yet spent on 33 ms race steps.
   */
  public int frameAccumulator = 0;
  public static boolean painting = false;
  public static Graphics bufferGraphics = null;
  public static Image bufferImage;
  /**
   * Stage 1 runs raceScreen.loadStep and stage 2 unloadStep; stageStep also sets the progress bar
   * length.
   */
  public static byte stage = 0;
  public static byte stageStep = 0;
  public boolean blinkOn = true;
  public long blinkTime = 0L;
  /**
   * While above 0, each frame clears the key edges and counts down instead of reading keys.
   */
  public static int ignoreFrames = 0;
  /**
   * pressedKeys and releasedKeys hold bits that went down or up since the last frame; keyState is
   * the live mask from key events and heldKeys its copy from the last frame.
   */
  public static int pressedKeys = 0;
  public static int releasedKeys = 0;
  public static int keyState = 0;
  public static int heldKeys = 0;
  
  /**
   * nextInt() % limit lies between -(limit - 1) and limit - 1, so the result is 0 to limit - 1;
   * for example -7 % 5 gives -2, returned as 2. A limit of 0 throws ArithmeticException.
   */
  public static int randomInt(int limit)
  {
    return Math.abs(random.nextInt() % limit);
  }
  
  public RallyGame()
  {
    // Passing false keeps keyPressed and keyReleased events coming, which is how keyState is fed.
    super(false);
    setFullScreenMode(true);
    instance = this;
  }
  
  public final  void run()
  {
    log("start run()");
    int frameTime = 0;
    // Returns at once while paused or once the loop has started, so a second call does not start a
    // second loop.
    if (paused) {
      return;
    }
    if (started) {
      return;
    }
    started = true;
    logInit();
    log("Init game ok! _gameState = " + gameState);
    while (gameState != 0)
    {
      Thread.yield();
      // Skipping updates while painting keeps the state from changing halfway through a drawn
      // frame.
      if ((paused) || (painting)) {
        continue;
      }
      frameCount += 1L;
      updateInput();
      // Keeps frameCount small; paint only compares it with 1.
      if (frameCount >= 10000L) {
        frameCount = 0L;
      }
      long startTime = System.currentTimeMillis();
      switch (gameState)
      {
      case 4: 
        updateLoading();
        // Reset so time spent loading is not replayed as race steps once the race begins.
        frameAccumulator = 0;
        break;
      case 1: 
        updateTitle();
        break;
      case 10: 
        updateMenu();
        break;
      case 2: 
        updateMap();
        break;
      case 3: 
        // Advance the race in 33 ms steps to catch up with the elapsed time
        frameAccumulator += frameTime;
        // frameTime is the last iteration's duration. Example: 80 ms gives one normal step leaving
        // 47, then one catch-up step with true leaving 14 for the next frame; a remainder of
        // exactly 33 waits for the next frame.
        if (frameAccumulator >= 33) {
          updateRace(false);
          frameAccumulator -= 33;
        }
        while (frameAccumulator > 33)
        {
          updateRace(true);
          frameAccumulator -= 33;
        }
        break;
      default: 
        break;
      }
      repaint();
      serviceRepaints();
      Thread.yield();
      long endTime = System.currentTimeMillis();
      // Measured after the repaint, so drawing time counts toward the next race steps.
      frameTime = ((int)(endTime - startTime));
    }
    // Progress is written once the loop ends, before the MIDlet is destroyed.
    saveOrLoadRecord(true);
    CMIDlet.instance.destroyApp(true);
  }
  
  public final  void paint(Graphics g)
  {
    if (painting) {
      return;
    }
    painting = true;
    // Drawing goes into bufferImage first and is copied in one drawImage, so a frame appears
    // whole.
    bufferGraphics = bufferImage.getGraphics();
    switch (gameState)
    {
    case 4: 
      renderLoading();
      break;
    default: 
      break;
    case 1: 
      renderTitle();
      break;
    case 10: 
      renderSplash();
      break;
    case 2: 
      renderMap();
      break;
    case 3: 
      renderRace();
    }
    painting = false;
    g.drawImage(bufferImage, 0, 0, 0);
    // wasHidden, set by showNotify, is cleared by the first paint after frame 1.
    if ((wasHidden) && (frameCount > 1L))
    {
      log("_bWasHidden = false in PAINT");
      wasHidden = false;
    }
  }
  
  private  void updateTitle()
  {
    // Bit 0x20 is key '5' in keyMask, newly pressed. The title image is dropped here because the
    // map state never draws it.
    if ((pressedKeys & 0x20) != 0)
    {
      gameState = 2;
      background = null;
      System.gc();
    }
  }
  
  private  void updateMenu()
  {
    MapScreen.setSoftKeys(69, 68);
    // Reads held keys, not new presses: 0x20 is key '5' and the other bits come from codes 1 and
    // 26 in keyMask. If both key sets are held, the second block runs last and sound ends up off.
    if ((heldKeys & 0x88020) != 0)
    {
      SoundPlayer.soundOn = true;
      SoundPlayer.enable(true);
      SoundPlayer.play(0, true);
      MapScreen.soundSetting = 1;
      gameState = 1;
    }
    // These bits come from codes 4, 1000 and 1001 in keyMask.
    if ((heldKeys & 0x304000) != 0)
    {
      SoundPlayer.soundOn = false;
      SoundPlayer.enable(false);
      gameState = 1;
    }
  }
  
  private  void updateLoading()
  {
    switch (stage)
    {
    case 1: 
      instance.raceScreen.loadStep(MapScreen.selectedEvent, MapScreen.selectedTrack);
      break;
    case 2: 
      instance.raceScreen.unloadStep();
      break;
    case 0: 
      // Start-up loading spans two frames: step 0 loads sounds, library resources and progress,
      // and step 1 sets up map data and moves to state 10.
      switch (stageStep)
      {
      case 0: 
        String[] crashTags = new String[1];
        crashTags[0] = "crash";
        String[] titleTags = new String[1];
        titleTags[0] = "title";
        SoundPlayer.loadSounds(crashTags, crashTags.length, titleTags, titleTags.length);
        try
        {
          // An exception here is only printed and leaves the resources after the failing call
          // unset, while loading still moves to the next step.
          ResourceLib.open("/first.lib");
          font.load(null, ResourceLib.getData(1), ResourceLib.getImage(0));
          smallFont.load(null, ResourceLib.getData(3), ResourceLib.createImage(ResourceLib.getData(2), 0, 1));
          MapScreen.iconsImage = ResourceLib.getImage(5);
          MapScreen.panelImage = ResourceLib.getImage(6);
          mapScreen.setMapData(ResourceLib.getData(7));
          mapScreen.setRouteData(ResourceLib.getData(8));
          bottomBar = ResourceLib.getImage(9);
          footer = ResourceLib.getImage(10);
          background = ResourceLib.getImage(4);
          ResourceLib.close();
        }
        catch (Exception e)
        {
          e.printStackTrace();
        }
        stageStep = (byte)(stageStep + 1);
        // On a first run no store exists, so the defaults are written to create it; otherwise
        // saved progress is read into MapScreen.
        if (!hasRecordStore()) {
          saveOrLoadRecord(true);
        } else {
          saveOrLoadRecord(false);
        }
        break;
      case 1: 
        MapScreen.initData();
        stageStep = 0;
        gameState = 10;
      }
      break;
    }
  }
  
  private  void updateMap()
  {
    mapScreen.update();
  }
  
  private  void updateRace(boolean dummy)
  {
    raceScreen.update(dummy);
  }
  
  private  void renderRace()
  {
    raceScreen.paint(bufferGraphics);
  }
  
  private  void renderTitle()
  {
    bufferGraphics.drawImage(background, 0, 0, 0);
    bufferGraphics.setColor(16777215);
    if (blinkOn) {
      font.drawString(bufferGraphics, MapScreen.texts[83], 66, 175, 5);
    }
    long curTime = System.currentTimeMillis();
    if (curTime - blinkTime > 500L)
    {
      blinkOn = (!blinkOn);
      blinkTime = curTime;
    }
  }
  
  private  void renderMap()
  {
    mapScreen.paint(bufferGraphics);
  }
  
  private  void renderSplash()
  {
    bufferGraphics.setColor(9347252);
    bufferGraphics.fillRect(0, 0, 132, 176);
    MapScreen.fullRedraw = true;
    MapScreen.drawBackground(bufferGraphics);
    font.drawString(bufferGraphics, MapScreen.texts[210], 66, 88, 1);
  }
  
  private  void renderLoading()
  {
    // Stage 0 draws nothing and leaves the buffer as it was.
    if (stage == 0) {
      return;
    }
    int maxSteps = 4;
    bufferGraphics.setColor(0);
    bufferGraphics.fillRect(0, 0, 132, 176);
    if (stage == 1) {
      maxSteps = 14;
    }
    bufferGraphics.drawImage(bottomBar, 0, 88, 20);
    bufferGraphics.drawImage(footer, 66, 156, 3);
    if (stage == 2)
    {
      if (MapScreen.resultTextId == 60) {
        font.drawString(bufferGraphics, MapScreen.texts[60], 5, 88 + (bottomBar.getHeight() - font.height) / 2, 0);
      } else if (MapScreen.resultTextId == 0) {
        font.drawString(bufferGraphics, MapScreen.texts[0], 5, 88 + (bottomBar.getHeight() - font.height) / 2, 0);
      }
    }
    else if (stage == 1)
    {
      // The two lines are centred as a pair in the bottom bar; the second one's text id is the
      // event title id plus 1 plus selectedTrack.
      font.drawString(bufferGraphics, MapScreen.texts[mapScreen.eventTitleIds[MapScreen.selectedEvent]], 5, 88 + (bottomBar.getHeight() - 2 * (font.height + 1)) / 2, 0);
      font.drawString(bufferGraphics, MapScreen.texts[(mapScreen.eventTitleIds[MapScreen.selectedEvent] + 1 + MapScreen.selectedTrack)], 5, 88 + (bottomBar.getHeight() - 2 * (font.height + 1)) / 2 + font.height + 1, 0);
    }
    bufferGraphics.setColor(16777215);
    // Bar length is 79 * stageStep / maxSteps minus 2: in stage 1 at step 7 that is 39 - 2 = 37 px
    // inside the 79 px frame.
    bufferGraphics.fillRect(27, 165, 79 * stageStep / maxSteps - 2, 3);
    bufferGraphics.setColor(16711680);
    bufferGraphics.drawRect(26, 164, 79, 4);
  }
  
  public static void clearKeys()
  {
    pressedKeys = 0;
    releasedKeys = 0;
  }
  
  // Works out which keys went down and which went up since the last frame
  private  void updateInput()
  {
    if (ignoreFrames > 0)
    {
      // heldKeys is not updated while frames are ignored, so a key that goes down then and stays
      // held reads as pressed once the wait ends.
      clearKeys();
      ignoreFrames -= 1;
      return;
    }
    // Example: heldKeys 0x20 and keyState 0x24 give pressedKeys 0x4 and releasedKeys 0. A press
    // and release both between two frames leave keyState unchanged and are never seen.
    pressedKeys = (keyState & (heldKeys ^ 0xFFFFFFFF));
    releasedKeys = (heldKeys & (keyState ^ 0xFFFFFFFF));
    heldKeys = keyState;
  }
  
  public final  void keyPressed(int key)
  {
    // Runs on the event thread and only sets the key's bit; the frame loop samples keyState later.
    // Unknown codes map to 0 and change nothing.
    keyState = (int)(keyState | keyMask(key));
  }
  
  public final  void keyReleased(int key)
  {
    keyState = (int)(keyState & (keyMask(key) ^ 0xFFFFFFFF));
  }
  
  // Maps a key code to its bit in the key state
  private static long keyMask(int key)
  {
    // Math.abs folds negative codes onto positive ones, so -1 and 1 give the same bit. Codes 48 to
    // 57 are the keys '0' to '9', mapped to bits 0x1 to 0x200.
    switch (Math.abs(key))
    {
    case 49: 
      return 2L;
    case 50: 
      return 4L;
    case 51: 
      return 8L;
    case 52: 
      return 16L;
    case 53: 
      return 32L;
    case 54: 
      return 64L;
    case 55: 
      return 128L;
    case 56: 
      return 256L;
    case 57: 
      return 512L;
    case 48: 
      return 1L;
    case 1000: 
      return 1048576L;
    case 1001: 
      return 2097152L;
    case 42: 
      return 65536L;
    case 35: 
      return 131072L;
    case 61: 
      return 4096L;
    case 4: 
      return 16384L;
    case 1: 
      return 32768L;
    case 59: 
      return 1024L;
    case 60: 
      return 2048L;
    case 62: 
      return 8192L;
    case 26: 
      return 524288L;
    }
    return 0L;
  }
  
  public final  void showNotify()
  {
    MapScreen.fullRedraw = true;
    RaceScreen.needsRedraw = true;
    paused = false;
    wasHidden = true;
    // Music restarts only in the map and title states.
    if ((gameState == 2) || (gameState == 1))
    {
      SoundPlayer.enable(true);
      SoundPlayer.play(0, true);
    }
    MapScreen.needsRefresh = true;
    // Drops pending key edges so nothing carried over from before the hide acts on resume.
    clearKeys();
  }
  
  public final  void hideNotify()
  {
    paused = true;
    // The race state is kept only if it is not already 4, so a second hide does not overwrite it
    // with 4.
    if (raceScreen.state != 4) {
      raceScreen.previousState = raceScreen.state;
    }
    raceScreen.state = 4;
    SoundPlayer.stopAll();
  }
  
  public static byte[] longToBytes(long value)
  {
    // Keeps only the low 32 bits, least significant byte first; higher bits are dropped.
    byte[] bytes = new byte[4];
    bytes[0] = ((byte)(int)(value & 0xFF));
    bytes[1] = ((byte)(int)(value >> 8 & 0xFF));
    bytes[2] = ((byte)(int)(value >> 16 & 0xFF));
    bytes[3] = ((byte)(int)(value >> 24 & 0xFF));
    return bytes;
  }
  
  private static long bytesToLong(byte[] bytes)
  {
    // Rebuilds an unsigned value 0 to 4294967295 from four little-endian bytes; an int cast
    // restores negatives, for example FF FF FF FF gives 4294967295, then -1.
    long l = 0L;
    l |= bytes[3] & 0xFF;
    l <<= 8;
    l |= bytes[2] & 0xFF;
    l <<= 8;
    l |= bytes[1] & 0xFF;
    l <<= 8;
    l |= bytes[0] & 0xFF;
    return l;
  }
  
  private static void logInit()
  {
    log("Init game ended ok");
  }
  
  public static void log(String s)
  {
    System.out.println(s);
  }
  
  private static boolean hasRecordStore()
  {
    RecordStore recStore = null;
    try
    {
      // Opening without create shows whether the store exists; any exception counts as absent,
      // while a close failure still returns true.
      recStore = RecordStore.openRecordStore("RallySubaru", false);
      System.err.println("hasRMS recSize: " + recStore.getSize());
    }
    catch (Exception e)
    {
      System.err.println("hasRMS ERROR: failed writing/loading RMS " + e);
      return false;
    }
    try
    {
      if (recStore != null) {
        recStore.closeRecordStore();
      }
    }
    catch (Exception e)
    {
      System.err.println("ERROR: failed closing RMS");
    }
    return true;
  }
  
  // Writes the progress record when save is true, otherwise reads it back
  private  boolean saveOrLoadRecord(boolean save)
  {
    RecordStore recMan = null;
    boolean done = true;
    try
    {
      recMan = RecordStore.openRecordStore("RallySubaru", true);
      System.err.println("recSize: " + recMan.getSize());
      RecordEnumeration recEnum = recMan.enumerateRecords(null, null, false);
      if (save)
      {
        ByteArrayOutputStream bos = null;
        bos = new ByteArrayOutputStream();
        // The length and each char keep only their low 8 bits.
        bos.write((byte)MapScreen.playerNames[0].length());
        for (int i = 0; i < MapScreen.playerNames[0].length(); i++) {
          bos.write((byte)MapScreen.playerNames[0].charAt(i));
        }
        for (int i = 0; i < 4; i++) {
          for (int j = 0; j < 8; j++) {
            bos.write(longToBytes(MapScreen.bestTimes[i][j]), 0, 4);
          }
        }
        if (MapScreen.careerActive) {
          bos.write(1);
        } else {
          bos.write(0);
        }
        bos.write(MapScreen.careerRound);
        bos.write(MapScreen.careerCar);
        bos.write(MapScreen.careerLevel);
        for (int i = 0; i < 5; i++) {
          bos.write(longToBytes(MapScreen.careerScores[i]), 0, 4);
        }
        if (MapScreen.cupActive) {
          bos.write(1);
        } else {
          bos.write(0);
        }
        bos.write(MapScreen.cupRound);
        bos.write(MapScreen.cupCar);
        bos.write(MapScreen.cupLevel);
        for (int i = 0; i < 5; i++) {
          bos.write(longToBytes(MapScreen.cupScores[i]), 0, 4);
        }
        if (MapScreen.tourActive) {
          bos.write(1);
        } else {
          bos.write(0);
        }
        bos.write(MapScreen.tourRound);
        bos.write(MapScreen.tourCar);
        bos.write(MapScreen.tourLevel);
        for (int i = 0; i < 4; i++) {
          for (int j = 0; j < 5; j++) {
            bos.write(longToBytes(MapScreen.tourScores[i][j]), 0, 4);
          }
        }
        System.out.println("start: " + bos.size());
        for (int i = 0; i < 3; i++) {
          for (int j = 0; j < 8; j++) {
            bos.write(longToBytes(MapScreen.trackRecords[i][j]), 0, 4);
          }
        }
        for (int i = 0; i < 2; i++) {
          for (int j = 0; j < 8; j++) {
            bos.write(longToBytes(MapScreen.lapRecords[i][j]), 0, 4);
          }
        }
        byte[] bytes = bos.toByteArray();
        try
        {
          // The first enumerated record is overwritten; a new record is added only when none is
          // found.
          if (recEnum.hasNextElement())
          {
            log("record length  " + bytes.length);
            recMan.setRecord(recEnum.nextRecordId(), bytes, 0, bytes.length);
          }
          else
          {
            recMan.addRecord(bytes, 0, bytes.length);
          }
        }
        catch (Exception e)
        {
          System.err.println("ERROR: could not save record " + e.getMessage());
          done = false;
        }
      }
    else
      try
      {
        // With no record nextRecordId throws InvalidRecordIDException, caught below, and the
        // MapScreen fields keep their current values.
        int recordId = recEnum.nextRecordId();
        byte[] bytes = null;
        bytes = new byte[4];
        byte[] bytes2 = recMan.getRecord(recordId);
        ByteArrayInputStream bis = new ByteArrayInputStream(bytes2);
        MapScreen.playerNames[0] = "";
        int numOfBytes = bis.read();
        for (int i = 0; i < numOfBytes; i++)
        {
          MapScreen.playerNames[0] += (char) bis.read();
        }
        for (int i = 0; i < 4; i++) {
          for (int j = 0; j < 8; j++)
          {
            bis.read(bytes, 0, 4);
            MapScreen.bestTimes[i][j] = bytesToLong(bytes);
          }
        }
        int bol = bis.read();
        MapScreen.careerActive = (bol == 1);
        MapScreen.careerRound = (byte)bis.read();
        MapScreen.careerCar = (byte)bis.read();
        MapScreen.careerLevel = (byte)bis.read();
        for (int i = 0; i < 5; i++)
        {
          bis.read(bytes, 0, 4);
          MapScreen.careerScores[i] = (int)bytesToLong(bytes);
        }
        bol = bis.read();
        MapScreen.cupActive = (bol == 1);
        MapScreen.cupRound = (byte)bis.read();
        MapScreen.cupCar = (byte)bis.read();
        MapScreen.cupLevel = (byte)bis.read();
        for (int i = 0; i < 5; i++)
        {
          bis.read(bytes, 0, 4);
          MapScreen.cupScores[i] = (int)bytesToLong(bytes);
        }
        bol = bis.read();
        MapScreen.tourActive = (bol == 1);
        MapScreen.tourRound = (byte)bis.read();
        MapScreen.tourCar = (byte)bis.read();
        MapScreen.tourLevel = (byte)bis.read();
        for (int i = 0; i < 4; i++) {
          for (int j = 0; j < 5; j++)
          {
            bis.read(bytes, 0, 4);
            MapScreen.tourScores[i][j] = (int)bytesToLong(bytes);
          }
        }
        for (int i = 0; i < 3; i++) {
          for (int j = 0; j < 8; j++)
          {
            bis.read(bytes, 0, 4);
            MapScreen.trackRecords[i][j] = (int)bytesToLong(bytes);
          }
        }
        for (int i = 0; i < 2; i++) {
          for (int j = 0; j < 8; j++)
          {
            bis.read(bytes, 0, 4);
            MapScreen.lapRecords[i][j] = (int)bytesToLong(bytes);
          }
        }
      }
      catch (InvalidRecordIDException e)
      {
        System.err.println("ERROR: failed to find the record");
        recEnum.reset();
        done = false;
      }
      recEnum.destroy();
    }
    catch (Exception e)
    {
      System.err.println("ERROR: failed writing/loading RMS " + e);
      done = false;
    }
    // The store is closed in its own try, so a close failure does not change the returned result.
    try
    {
      if (recMan != null) {
        recMan.closeRecordStore();
      }
    }
    catch (Exception e)
    {
      System.err.println("ERROR: failed closing RMS");
    }
    System.gc();
    return done;
  }
  
  static
  {
    // The back buffer is created once when the class loads and reused by every paint.
    bufferImage = Image.createImage(132, 176);
  }
}
