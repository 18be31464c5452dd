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
