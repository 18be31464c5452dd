import java.util.Map;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;

/** Drives whole games: opens a game kind from the main menu, ends races from the pause menu and restarts the MIDlet. */
public final class SeasonDriver {
    /** Opens main menu item (1 Rally, 2 Multiplayer, 3 Championship), choosing New on a New/Continue screen. */
    public static void open(int item) {
        GameDriver.toMainMenu(false);
        while (MenuScreen.selection != item) {
            GameDriver.press(-2);
        }
        GameDriver.select();
        if (MenuScreen.screenId == 3 || MenuScreen.screenId == 5 || MenuScreen.screenId == 7) {
            GameDriver.select();
        }
    }

    /** Waits for the race, opens its pause menu and selects a row (4 Retire, 5 Main menu). */
    public static void pauseAndSelect(int row) {
        GameDriver.waitFor("the race", 30000, () -> GameCanvas.gameState == 3);
        RaceScreen race = GameCanvas.instance.raceScreen;
        for (int i = 0; race.raceState != 4; i++) {
            press(-6, i);
        }
        for (int i = 0; race.menuSelection != row; i++) {
            press(-2, i);
        }
        GameDriver.press(-5);
        GameDriver.waitFor("the menus", 30000, () -> GameCanvas.gameState == 2);
    }

    /** Ends the game as Quit's Yes does (its loop saves the record and ends the MIDlet), then starts it again. */
    public static void restart() throws InterruptedException {
        Thread loop = gameLoop();
        GameCanvas.gameState = 0;
        startAgain(loop);
    }

    /** The thread that runs the game loop. */
    public static Thread gameLoop() {
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement frame : thread.getValue()) {
                if (frame.getClassName().equals("GameCanvas") && frame.getMethodName().equals("run")) {
                    return thread.getKey();
                }
            }
        }
        throw new AssertionError("the game loop does not run");
    }

    /**
     * Waits for the ending loop, then starts the MIDlet again in the emulator with what a new start
     * has: the fields that the record holds or that Continue reads back at their start values, and
     * the loop at its first loading step, which reads the record. Returns at the sound question.
     */
    public static void startAgain(Thread endingLoop) throws InterruptedException {
        endingLoop.join(10000);
        if (endingLoop.isAlive()) {
            throw new AssertionError("the game loop does not end");
        }
        MenuScreen.playerLabels = new String[4];
        MenuScreen.records = null;
        MenuScreen.hasSavedA = MenuScreen.hasSavedB = MenuScreen.hasSavedC = false;
        MenuScreen.savedLevelA = MenuScreen.savedLevelB = MenuScreen.savedLevelC = 0;
        MenuScreen.savedStageA = MenuScreen.savedStageB = MenuScreen.savedStageC = 0;
        MenuScreen.completedA = MenuScreen.completedB = MenuScreen.completedC = 0;
        MenuScreen.savedDamageA = new int[5];
        MenuScreen.savedDamageB = new int[5];
        MenuScreen.savedDamageC = new int[4][5];
        MenuScreen.totalTimes = new long[3][8];
        MenuScreen.championshipPoints = new long[2][8];
        MenuScreen.playerCount = 1;
        MenuScreen.levelIndex = MenuScreen.stageIndex = MenuScreen.playerIndex = 0;
        MenuScreen.lastKind = -1;
        GameCanvas.gameState = 4;
        GameCanvas.loadStage = GameCanvas.loadSubStep = 0;
        GameCanvas.started = GameCanvas.paused = false;
        GameCanvas.instance = null;
        VservManager.startMainApp = false;
        CMIDlet.isStartInstanceRunning = CMIDlet.isEndInstanceRunning = false;
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        GameDriver.waitFor("the sound question", 20000, () -> GameCanvas.gameState == 10);
    }

    private static void press(int key, int tries) {
        if (tries > 20) {
            throw new AssertionError("the pause menu does not answer");
        }
        GameDriver.press(key);
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
