/*
 * Runs the game on one thread and one full-screen canvas: run() polls keys, updates the part of
 * the game chosen by gameState and then repaints synchronously, while paint() draws that same
 * state. The rendering flag keeps update and paint from overlapping. Key callbacks from the
 * platform set bits in keyState, and pollKeys turns them into per-frame press and release edges
 * that the update methods read. At start the loading state reads fonts, images and route data from
 * an archive, then loads or creates the saved data in a record store before it hands over to the
 * sound question. When gameState reaches 0 the loop saves the data and destroys the MIDlet.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Single canvas that drives the game: run() updates by gameState and paint() draws the same state.
 * The states handled here are 1 title, 2 menus, 3 race, 4 loading and 10 options, and 0 ends the
 * loop.
 */
public final class GameCanvas extends javax.microedition.lcdui.game.GameCanvas implements Runnable {
    /**
     * Set by the constructor, so the most recently built canvas is the one the loading code
     * reaches raceScreen through.
     */
    public static GameCanvas instance;
    /**
     * Current Background image.
     */
    public Image backgroundImage = null;
    /**
     * Background image that displays a panel when loading tracks.
     */
    public Image panelImage = null;
    /**
     * Footer drawn centred near the bottom of the loading screen, taken from archive entry 10.
     */
    public Image footerImage = null;
    /**
     * Counts only frames that were updated, wraps back to 0 at 10000, and a count above 1 lets
     * paint clear wasHidden.
     */
    public static long frameCounter = 0L;
    /**
     * Starts at 4 so the first frames run the loading sequence; 0 makes run() leave its loop.
     */
    public static int gameState = 4;
    /**
     * Set once run() gets past its guards, so a second call returns at once and only one loop
     * runs.
     */
    public static boolean started = false;
    public static boolean wasHidden = true;
    /**
     * True between hideNotify and showNotify; while it is set the loop keeps yielding without
     * updating or painting.
     */
    public static boolean paused = false;
    public static int frameDelay = 33;
    /**
     * Seeded from the clock, so randomInt gives a different sequence on each launch.
     */
    public static Random random = new Random(System.currentTimeMillis());
    public RaceScreen raceScreen = new RaceScreen();
    public MenuScreen menuScreen = new MenuScreen();
    /**
     * Sound Player.
     */
    public static SoundManager soundPlayer = new SoundManager(CMIDlet.instance);
    /**
     * Main text font throughout the game.
     */
    public static BitmapFont fontRenderer = new BitmapFont();
    public static BitmapFont tickerFont = new BitmapFont();
    public static BitmapFont dashboardFont = new BitmapFont();
    /**
     * Milliseconds of race time not yet spent on 33 ms steps; it is carried from frame to frame
     * only in state 3.
     */
    public int tickAccumulator = 0;
    /**
     * True while paint() runs; run() skips its update and paint() ignores a nested call while it
     * is set.
     */
    public static boolean rendering = false;
    /**
     * The Graphics of the paint call in progress; the paint helpers draw through it, so it is only
     * meaningful during paint.
     */
    public static Graphics currentGraphics = null;
    /**
     * Selects the loading job: 0 loads the first resources and the save data, while 1 and 2 hand
     * each frame to raceScreen; loadSubStep counts progress within a job.
     */
    public static byte loadStage = 0;
    public static byte loadSubStep = 0;
    public boolean blinkOn = true;
    public long lastBlinkTime = 0L;
    /**
     * While above 0, each poll discards the key edges and counts down by one, so input is ignored
     * for that many frames.
     */
    public static int keyHoldFrames = 0;
    /**
     * keysPressed and keysReleased are edge masks built in pollKeys; keyState is the live mask
     * that the key callbacks change, and prevKeyState is keyState as of the last poll.
     */
    public static int keysPressed = 0;
    public static int keysReleased = 0;
    public static int keyState = 0;
    public static int prevKeyState = 0;

    public static final int randomInt(int bound) {
        // For a positive bound the remainder's size is below bound, so the result runs from 0 to
        // bound-1; nextInt() of -17 with bound 5 gives remainder -2 and returns 2. A bound of 0
        // throws ArithmeticException.
        return Math.abs(random.nextInt() % bound);
    }

    public GameCanvas() {
        // Passing false keeps key events flowing to keyPressed and keyReleased instead of
        // suppressing them.
        super(false);
        setFullScreenMode(true);
        instance = this;
    }

    public final void run() {
        log("start run()");
        int elapsed = 0;
        // A call made while paused returns before started is set, so run() can still be started
        // later.
        if (paused) {
            return;
        }
        if (started) {
            return;
        }
        started = true;
        logInitDone();
        log("Init game ok! _gameState = " + gameState);
        // Each pass yields first, so the platform thread that delivers key callbacks and paints
        // gets time.
        while (gameState != 0) {
            Thread.yield();
            // While paused or painting, frameCounter and the key edges are left as they are.
            if (paused || rendering) {
                continue;
            }
            frameCounter++;
            pollKeys();
            if (frameCounter >= 10000L) {
                frameCounter = 0L;
            }
            long start = System.currentTimeMillis();
            switch (gameState) {
                case 1:
                    updateTitle();
                    break;
                case 2:
                    updateMenus();
                    break;
                case 3:
                    // Run the race at a fixed 33 ms step, catching up on missed steps
                    tickAccumulator += elapsed;
                    // Example: 80 ms elapsed with nothing carried gives one normal step leaving
                    // 47, then one catch-up step leaving 14 for the next frame. Key edges are
                    // cleared after the first step only, so catch-up steps see no new presses, and
                    // because the loop test is strictly greater, a remainder of exactly 33 waits
                    // for the next frame.
                    if (tickAccumulator >= 33) {
                        tickRace(false);
                        clearKeyEdges();
                        tickAccumulator -= 33;
                    }
                    while (tickAccumulator > 33) {
                        tickRace(true);
                        tickAccumulator -= 33;
                    }
                    break;
                case 4:
                    updateLoading();
                    // This keeps loading time from being replayed as race catch-up steps once
                    // state 3 begins.
                    tickAccumulator = 0;
                    break;
                case 10:
                    updateOptions();
                    break;
            }
            // serviceRepaints blocks until the requested paint has run, so each frame's update and
            // drawing finish before the next update starts.
            repaint();
            serviceRepaints();
            Thread.yield();
            // elapsed covers this frame's update, paint and yield, and it feeds the race
            // accumulator on the next frame.
            elapsed = (int) (System.currentTimeMillis() - start);
        }
        // Reached only once gameState is 0: the current data is written to the record store before
        // the MIDlet is destroyed.
        saveLoadGame(true);
        CMIDlet.instance.destroyApp(true);
    }

    public final void paint(Graphics graphics) {
        if (rendering) {
            return;
        }
        rendering = true;
        currentGraphics = graphics;
        switch (gameState) {
            case 1:
                paintTitle();
                break;
            case 2:
                paintMenus();
                break;
            case 3:
                paintRace();
                break;
            case 4:
                paintLoading();
                break;
            case 10:
                paintOptions();
                break;
        }
        rendering = false;
        // wasHidden stays true until a paint after the second counted frame, so it covers the
        // first frames after start and after each showNotify.
        if (wasHidden && frameCounter > 1L) {
            log("_bWasHidden = false in PAINT");
            wasHidden = false;
        }
    }

    private void updateTitle() {
        // A new press of the '5' key (mask 0x20 from key code 53) is needed, so the '5' that
        // answered the sound question does not skip the title.
        if ((keysPressed & 0x20) != 0) {
            // Moves to the menus and drops the title image, which in this class only paintTitle
            // draws.
            gameState = 2;
			/* Free some memory */
            backgroundImage = null;
            System.gc();
        }
    }

    /**
     * Answers the sound question drawn by paintOptions; it reads the held keys in prevKeyState,
     * not the edges.
     */
    private void updateOptions() {
        MenuScreen.setSoftKeys(69, 68);

        // 0x88020 joins the masks of key codes 5 (0x80000), 6 (0x8000) and 53 (0x20); any of them
        // turns sound on, starts sound 0 and returns to the title.
        if ((prevKeyState & 0x88020) != 0) {
            SoundManager.ready = true;
            SoundManager.setEnabled(true);
            SoundManager.playSound(0, true);
            MenuScreen.soundOption = 1;
            gameState = 1;
        }

        // 0x304000 joins the masks of key codes 11 (0x200000), 8 (0x100000) and 7 (0x4000). If
        // keys from both groups are held, this check runs last and leaves SoundManager disabled
        // while soundOption stays 1.
        if ((prevKeyState & 0x304000) != 0) {
            SoundManager.ready = false;
            SoundManager.setEnabled(false);
            gameState = 1;
        }
    }

    private void updateLoading() {
        switch (loadStage) {
        	case 0:
			switch (loadSubStep) {
				case 0:
                	// Sub-step 0 does all the archive work in one frame. A failed load is only
                	// printed, and the sequence goes on with whatever was loaded; the finally
                	// block releases the archive either way.
                	String[] players = {"crash"};
                	String[] musics = {"title"};
                    SoundManager.loadPlayers(players, players.length, musics, musics.length);
                    /* Load the remain ingame resources now */
                    try {
                        /* Open the data archive */
                        ResourceLoader.loadLib("/first.lib");
                        /* General ingame resources */
                		fontRenderer.load(null, ResourceLoader.openEntry(1), ResourceLoader.loadImage(0));
                		// The dashboard and ticker fonts are built from the same entries 2 and 3, which
                		// gives two separate renderers over the same data.
                		dashboardFont.load(null, ResourceLoader.openEntry(3), ResourceLoader.loadTiles(ResourceLoader.openEntry(2), 0, 1));
                		tickerFont.load(null, ResourceLoader.openEntry(3), ResourceLoader.loadTiles(ResourceLoader.openEntry(2), 0, 1));
                    	MenuScreen.footerImage = ResourceLoader.loadImage(5);
                    	MenuScreen.cursorImage = ResourceLoader.loadImage(6);
                    	menuScreen.loadRoutes(ResourceLoader.openEntry(7));
                    	menuScreen.loadLevelMaps(ResourceLoader.openEntry(8));
                    	/* Set images */
                    	panelImage = ResourceLoader.loadImage(9);
                    	footerImage = ResourceLoader.loadImage(10);
                    	backgroundImage = ResourceLoader.loadImage(4);
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    } finally {
                        /* Close the archive */
                        ResourceLoader.release();
                    }
				   loadSubStep++;
				   // With no store yet, saving writes the current default values and creates it;
				   // otherwise the stored values are loaded into MenuScreen.
				   if (!hasSaveData())
					saveLoadGame(true);
				   else saveLoadGame(false);
				   break;
				// Runs on the next frame, resets the counter for later loading jobs and opens the
				// sound question in state 10.
				case 1:
					MenuScreen.loadImages();
					loadSubStep = 0;
					gameState = 10;
			}
            break;
        case 1:
            // Stage 1 passes the level and stage picked in the menus to one load step of
            // raceScreen per frame.
            instance.raceScreen.runLoadStep(MenuScreen.levelIndex, MenuScreen.stageIndex);
            break;
        case 2:
            instance.raceScreen.runUnloadStep();
            break;
        }
    }

    private void updateMenus() {
        menuScreen.update();
    }

    private void tickRace(boolean skipPaint) {
        raceScreen.update(skipPaint);
    }

    private void paintRace() {
        raceScreen.paint(currentGraphics);
    }

    private void paintTitle() {
        currentGraphics.drawImage(backgroundImage, 0, 0, 0);
        currentGraphics.setColor(0xFFFFFF);
        if (blinkOn) {
            fontRenderer.drawText(currentGraphics, MenuScreen.strings[83], 120, 296, 5);
        }

        // The blink timer is advanced while painting, so the prompt switches at the first paint
        // after 500 ms have passed, and only while the title is drawn.
        long now = System.currentTimeMillis();
        if (now - lastBlinkTime > 500L) {
            blinkOn = !blinkOn;
            lastBlinkTime = now;
        }
    }

    private void paintMenus() {
        menuScreen.paint(currentGraphics);
    }

    private void paintOptions() {
        // footerDirty is set on every paint, before drawViewport is called.
        currentGraphics.setColor(0x8EA0B4);
        currentGraphics.fillRect(0, 0, 240, 297);
        MenuScreen.footerDirty = true;
        MenuScreen.drawViewport(currentGraphics);
        fontRenderer.drawText(currentGraphics, MenuScreen.strings[210], 120, 148, 1);
    }

    private void paintLoading() {
        // Stage 0 draws nothing, so during the first load the screen keeps whatever was last
        // drawn.
        if (loadStage == 0) {
            return;
        }
        currentGraphics.setColor(0x000000);
        currentGraphics.fillRect(0, 0, 240, 297);

        // total is the number of sub-steps in the job: 14 when loading a race and 4 otherwise.
        int total = 4;
        if (loadStage == 1) {
            total = 14;
        }

        currentGraphics.drawImage(panelImage, 0, 148, Graphics.TOP | Graphics.LEFT);
        currentGraphics.drawImage(footerImage, 120, 277, Graphics.HCENTER | Graphics.VCENTER);

        if (loadStage == 2) {
            if (MenuScreen.screenId == 60) {
                // The label is centred vertically in the panel drawn at y 148: for a 40 px panel
                // and a 12 px line height it sits at 148 + 14 = 162.
                fontRenderer.drawText(currentGraphics, MenuScreen.strings[60], 5, 148 + (panelImage.getHeight() - fontRenderer.lineHeight) / 2, 0);
            } else if (MenuScreen.screenId == 0) {
                fontRenderer.drawText(currentGraphics, MenuScreen.strings[0], 5, 148 + (panelImage.getHeight() - fontRenderer.lineHeight) / 2, 0);
            }
        } else if (loadStage == 1) {
            // The two lines are the level label and, after it in strings, the stage label offset
            // by stageIndex; each takes lineHeight + 1 pixels and the pair is centred in the
            // panel.
            fontRenderer.drawText(currentGraphics, MenuScreen.strings[menuScreen.levelLabelIds[MenuScreen.levelIndex]], 5, 148 + (panelImage.getHeight() - 2 * (fontRenderer.lineHeight + 1)) / 2, 0);
            fontRenderer.drawText(currentGraphics, MenuScreen.strings[menuScreen.levelLabelIds[MenuScreen.levelIndex] + 1 + MenuScreen.stageIndex], 5, 148 + (panelImage.getHeight() - 2 * (fontRenderer.lineHeight + 1)) / 2 + fontRenderer.lineHeight + 1, 0);
        }

        currentGraphics.setColor(0xFFFFFF);
        // The fill grows with loadSubStep inside the 144 px frame: in stage 1 at sub-step 7 it is
        // 144*7/14 - 2 = 70 px wide, starting one pixel inside the frame's left edge.
        currentGraphics.fillRect(49, 286, 144 * loadSubStep / total - 2, 3);
        currentGraphics.setColor(0xFF0000);
        currentGraphics.drawRect(48, 285, 144, 4);
    }

    /**
     * Also called after the first race step of a frame and by showNotify, so each press is seen
     * once.
     */
    public final static void clearKeyEdges() {
        keysPressed = 0;
        keysReleased = 0;
    }

    private synchronized void pollKeys() {
        if (keyHoldFrames > 0) {
            clearKeyEdges();
            --keyHoldFrames;
            return;
        }
        // keysPressed holds the bits newly down since the last poll, and keysReleased holds the
        // bits newly up. In the race they add up until the next 33 ms step has read them.
        keysPressed = (gameState == 3 ? keysPressed : 0) | ~prevKeyState & keyState;
        keysReleased = (gameState == 3 ? keysReleased : 0) | prevKeyState & ~keyState;
        prevKeyState = keyState;
        // Codes 7 and 6 are released right after each poll, so their bits stay set for one poll
        // only and show up as a release on the next one.
        keyReleased(7);
        keyReleased(6);
    }

    // Synchronized with keyReleased and pollKeys, which the game thread runs, so that a press made
    // while the loop samples the keys or clears the soft keys is neither lost nor written over.
    public final synchronized void keyPressed(int keyCode) {
        // The compound assignment narrows the long mask to int; every mask fits, the highest being
        // 0x200000.
        keyState |= keyCodeToMask(keyCode);
    }

    public final synchronized void keyReleased(int keyCode) {
        keyState &= ~keyCodeToMask(keyCode);
    }

    /**
     * The sign of a key code is dropped, so a code and its negative map to the same bit. Codes 48
     * to 57, the keys '0' to '9', take bits 0 to 9, and 42 ('*') and 35 ('#') take bits 16 and 17.
     * Unlisted codes return 0 and change nothing.
     */
    private final static long keyCodeToMask(int keyCode) {
        switch (Math.abs(keyCode)) {
            case 1:
                return 1024L;
            case 2:
                return 2048L;
            case 3:
                return 4096L;
            case 4:
                return 8192L;
            case 5:
                return 524288L;
            case 6:
                return 32768L;
            case 7:
                return 16384L;
            case 8:
                return 1048576L;
            case 11:
                return 2097152L;
            case 35:
                return 131072L;
            case 42:
                return 65536L;
            case 48:
                return 1L;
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
            default:
                return 0L;
        }
    }

    public final void showNotify() {
        MenuScreen.footerDirty = true;
        RaceScreen.repaintAll = true;
        // Clearing paused lets run() update again, and wasHidden is cleared by paint once frames
        // have passed.
        paused = false;
        wasHidden = true;
        // Music restarts only for the title and menu states, and only if the player chose sound.
        if (gameState == 2 || gameState == 1) {
            SoundManager.setEnabled(MenuScreen.soundOption == 1);
            SoundManager.playSound(0, true);
        }
        MenuScreen.needsRedraw = true;
        clearKeyEdges();
    }

    public final void hideNotify() {
        paused = true;
        // savedState keeps the state from before the first hide. A second hide while already in
        // state 4 does not overwrite it with 4.
        if (raceScreen.raceState != 4) {
            raceScreen.savedState = raceScreen.raceState;
        }
        raceScreen.raceState = 4;
        // Sound stops on every hide; showNotify restarts it, and only in the title and menu
        // states.
        SoundManager.stop();
    }

    /**
     * Keeps only the low 32 bits, low byte first: 0x01020304 gives bytes 04 03 02 01.
     */
    public static final byte[] longToBytes(long l) {
        byte[] buffer = new byte[4];
        buffer[0] = (byte) (l & 255L);
        buffer[1] = (byte) (l >> 8 & 255L);
        buffer[2] = (byte) (l >> 16 & 255L);
        buffer[3] = (byte) (l >> 24 & 255L);
        return buffer;
    }

    /**
     * Rebuilds the value from the highest byte down, so 04 03 02 01 gives 0x01020304. The result
     * is always from 0 to 2^32-1; callers that cast it to int get negative numbers back, so FF FF
     * FF FF becomes -1.
     */
    private static long bytesToLong(byte[] buffer) {
        byte length = 4;
        long l = 0L;
        for (int i = 0; i < length; i++) {
            l = l << 8 | (buffer[length - 1 - i] & 255);
        }
        return l;
    }

    private static final void logInitDone() {
        log("Init game ended ok");
    }

    /**
     * Check if there is a saved data for the game.
     */
    private static final boolean hasSaveData() {
        RecordStore rs = null;
        try {
            // Opening without creation throws when the store does not exist; any exception here
            // returns false, while an existing store counts as saved data even with no records.
            rs = RecordStore.openRecordStore("RallySubaru", false);
            System.err.println("hasRMS recSize: " + rs.getSize());
        } catch (Exception exception) {
            System.err.println("hasRMS ERROR: failed writing/loading RMS " + exception);
            return false;
        }
        try {
            if (rs != null) {
                rs.closeRecordStore();
            }
        } catch (Exception exception) {
            System.err.println("ERROR: failed closing RMS");
        }
        return true;
    }

    /**
     * Save and load must walk the same layout in the same order. The layout is a name length byte
     * plus one byte per char (low 8 bits), then records 4x8. Slots A and B follow, each as flag,
     * level, stage, completed and 5 ints. Slot C has the same fields but 4x5 ints, and totalTimes
     * 3x8 and championshipPoints 2x8 follow, with every number taking 4 bytes, and the
     * multiplayer game's player count and current player come last, a byte each.
     */
    private boolean saveLoadGame(boolean save) {
        RecordStore rs = null;
        boolean done = true;
        try {
            // The store is created if missing, so a save always has somewhere to write; loading
            // from a new empty store ends in the InvalidRecordIDException branch.
            rs = RecordStore.openRecordStore("RallySubaru", true);
            System.err.println("recSize: " + rs.getSize());
            RecordEnumeration re = rs.enumerateRecords(null, null, false);
            if (save) {
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                output.write((byte) MenuScreen.playerLabels[0].length());
                for (int i = 0; i < MenuScreen.playerLabels[0].length(); i++) {
                    // Each char is written as its low 8 bits, so only chars up to 255 read back
                    // unchanged.
                    output.write((byte) MenuScreen.playerLabels[0].charAt(i));
                }
                for (int i = 0; i < 4; i++) {
                    for (int j = 0; j < 8; j++) {
                        output.write(longToBytes(MenuScreen.records[i][j]), 0, 4);
                    }

                }
                if (MenuScreen.hasSavedA) {
                    output.write(1);
                } else {
                    output.write(0);
                }
                // write(int) keeps only the low byte, and the load side casts it back to byte, so
                // values from -128 to 127 round-trip.
                output.write(MenuScreen.savedLevelA);
                output.write(MenuScreen.savedStageA);
                output.write(MenuScreen.completedA);
                for (int i = 0; i < 5; i++) {
                    output.write(longToBytes(MenuScreen.savedDamageA[i]), 0, 4);
                }
                if (MenuScreen.hasSavedB) {
                    output.write(1);
                } else {
                    output.write(0);
                }
                output.write(MenuScreen.savedLevelB);
                output.write(MenuScreen.savedStageB);
                output.write(MenuScreen.completedB);
                for (int i = 0; i < 5; i++) {
                    output.write(longToBytes(MenuScreen.savedDamageB[i]), 0, 4);
                }
                if (MenuScreen.hasSavedC) {
                    output.write(1);
                } else {
                    output.write(0);
                }
                output.write(MenuScreen.savedLevelC);
                output.write(MenuScreen.savedStageC);
                output.write(MenuScreen.completedC);
                for (int i = 0; i < 4; i++) {
                    for (int j = 0; j < 5; j++) {
                        output.write(longToBytes(MenuScreen.savedDamageC[i][j]), 0, 4);
                    }

                }

                // For a 3-char name this prints 264: 4 name bytes, 128 record bytes, 24 bytes each
                // for slots A and B and 84 for slot C. The full record then comes to 426 bytes.
                System.out.println("start: " + output.size());
                for (int i = 0; i < 3; i++) {
                    for (int j = 0; j < 8; j++) {
                        output.write(longToBytes(MenuScreen.totalTimes[i][j]), 0, 4);
                    }

                }
                for (int i = 0; i < 2; i++) {
                    for (int j = 0; j < 8; j++) {
                        output.write(longToBytes(MenuScreen.championshipPoints[i][j]), 0, 4);
                    }

                }
                output.write(MenuScreen.playerCount);
                output.write(MenuScreen.playerIndex);
                byte[] buffer = output.toByteArray();
                try {
                    // Only the first record is used: it is overwritten when present and added
                    // otherwise.
                    if (re.hasNextElement()) {
                        log("record length  " + buffer.length);
                        rs.setRecord(re.nextRecordId(), buffer, 0, buffer.length);
                    } else {
                        rs.addRecord(buffer, 0, buffer.length);
                    }
                } catch (Exception exception) {
                    System.err.println("ERROR: could not save record " + exception.getMessage());
                    done = false;
                }
            } else {
                try {
                    int id = re.nextRecordId();
                    byte[] bb = new byte[4];
                    byte[] buffer = rs.getRecord(id);
                    ByteArrayInputStream input = new ByteArrayInputStream(buffer);
                    // The name is rebuilt one char per byte, using the length byte read just
                    // below.
                    MenuScreen.playerLabels[0] = "";
                    int length = input.read();
                    for (int i = 0; i < length; i++) {
                        MenuScreen.playerLabels[0] += (char) input.read();
                    }

                    for (int i = 0; i < 4; i++) {
                        for (int j = 0; j < 8; j++) {
                            // read fills bb with the next 4 bytes, in the order save wrote them.
                            input.read(bb, 0, 4);
                            MenuScreen.records[i][j] = bytesToLong(bb);
                        }

                    }
                    int value = input.read();
                    MenuScreen.hasSavedA = value == 1;
                    MenuScreen.savedLevelA = (byte) input.read();
                    MenuScreen.savedStageA = (byte) input.read();
                    MenuScreen.completedA = (byte) input.read();
                    for (int i = 0; i < 5; i++) {
                        input.read(bb, 0, 4);
                        MenuScreen.savedDamageA[i] = (int) bytesToLong(bb);
                    }
                    value = input.read();
                    MenuScreen.hasSavedB = value == 1;
                    MenuScreen.savedLevelB = (byte) input.read();
                    MenuScreen.savedStageB = (byte) input.read();
                    MenuScreen.completedB = (byte) input.read();
                    for (int i = 0; i < 5; i++) {
                        input.read(bb, 0, 4);
                        MenuScreen.savedDamageB[i] = (int) bytesToLong(bb);
                    }
                    value = input.read();
                    MenuScreen.hasSavedC = value == 1;
                    MenuScreen.savedLevelC = (byte) input.read();
                    MenuScreen.savedStageC = (byte) input.read();
                    MenuScreen.completedC = (byte) input.read();
                    for (int i = 0; i < 4; i++) {
                        for (int j = 0; j < 5; j++) {
                            input.read(bb, 0, 4);
                            MenuScreen.savedDamageC[i][j] = (int) bytesToLong(bb);
                        }

                    }
                    for (int i = 0; i < 3; i++) {
                        for (int j = 0; j < 8; j++) {
                            input.read(bb, 0, 4);
                            MenuScreen.totalTimes[i][j] = (int) bytesToLong(bb);
                        }

                    }
                    for (int i = 0; i < 2; i++) {
                        for (int j = 0; j < 8; j++) {
                            input.read(bb, 0, 4);
                            MenuScreen.championshipPoints[i][j] = (int) bytesToLong(bb);
                        }

                    }
                    // playerCount comes back unsigned from 0 to 255, while playerIndex is cast to
                    // a signed byte.
                    MenuScreen.playerCount = input.read();
                    MenuScreen.playerIndex = (byte) input.read();
                } catch (InvalidRecordIDException e2) {
                    System.err.println("ERROR: failed to find the record");
                    // An empty store lands here; the values already in MenuScreen are kept and
                    // false is returned.
                    re.reset();
                    done = false;
                }
            }
            re.destroy();
        } catch (Exception exception) {
            System.err.println("ERROR: failed writing/loading RMS " + exception);
            done = false;
        }
        // Closing has its own try, so the store is closed even after a failed save or load.
        try {
            if (rs != null) {
                rs.closeRecordStore();
            }
        } catch (Exception exception) {
            System.err.println("ERROR: failed closing RMS");
        }
        System.gc();
        return done;
    }

    public static final void log(String string) {
        System.out.println(string);
    }
}
