import org.microemu.app.Headless;

/**
 * Starts the MIDlet in MicroEmulator the way the host does (headless, records kept in memory) and
 * feeds keys to the canvas as the device would.
 */
public final class GameDriver {
    private static boolean started = false;

    public static synchronized void start() {
        if (!started) {
            started = true;
            Headless.main(new String[] {"--appclassloader", "system", "--propertiesjad",
                    "target/classes/META-INF/MANIFEST.MF", "CMIDlet"});
        }
    }

    /** Starts the game if needed, answers the sound question and opens the main menu from the title. */
    public static void toMainMenu(boolean sound) {
        start();
        waitFor("the sound question", 20000, () -> GameCanvas.gameState == 10 || GameCanvas.gameState == 2);
        if (GameCanvas.gameState == 10) {
            press(sound ? -6 : -7);
            waitFor("the title screen", 2000, () -> GameCanvas.gameState == 1);
            press('5');
            waitFor("the main menu", 2000, () -> GameCanvas.gameState == 2);
        }
        for (int i = 0; i < 10 && MenuScreen.screenId != 0; i++) {
            press(-7);
        }
        if (MenuScreen.screenId != 0) {
            throw new AssertionError("could not get back to the main menu from screen " + MenuScreen.screenId);
        }
    }

    /** Left soft key: select. */
    public static void select() {
        press(-6);
    }

    /** Right soft key: back. */
    public static void back() {
        press(-7);
    }

    /** Waits for the game thread to run n more frames. */
    public static void frames(int n) {
        for (int i = 0; i < n; i++) {
            long frame = GameCanvas.frameCounter;
            long end = System.currentTimeMillis() + 5000;
            while (GameCanvas.frameCounter == frame) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("the game loop stopped");
                }
                sleep(1);
            }
        }
    }

    /** Presses and releases a key, giving the loop time to see each edge. */
    public static void press(int keyCode) {
        GameCanvas.instance.keyPressed(keyCode);
        frames(3);
        GameCanvas.instance.keyReleased(keyCode);
        frames(3);
    }

    public static void press(int keyCode, int times) {
        for (int i = 0; i < times; i++) {
            press(keyCode);
        }
    }

    public interface Condition {
        boolean holds();
    }

    public static void waitFor(String what, long millis, Condition condition) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            sleep(5);
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
