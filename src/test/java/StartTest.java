import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Start: the host starts the MIDlet, the ad stand-in hands over, the loop loads and asks about sound. */
public class StartTest {
    @Test
    public void startAsksForSoundThenShowsTitleAndMenu() {
        GameDriver.start();
        GameDriver.waitFor("the sound question", 20000, () -> GameCanvas.gameState == 10);
        GameDriver.press('#');
        assertEquals(10, GameCanvas.gameState);
        // '5' answers Yes; held past the answer, it does not skip the title.
        GameDriver.press('5');
        GameDriver.waitFor("the title screen", 2000, () -> GameCanvas.gameState == 1);
        GameDriver.frames(10);
        assertEquals(1, GameCanvas.gameState);
        assertEquals(1, MenuScreen.soundOption);
        GameDriver.press('5');
        GameDriver.waitFor("the main menu", 2000, () -> GameCanvas.gameState == 2);
        assertEquals(0, MenuScreen.screenId);
    }
}
