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
        GameDriver.press(-7);
        GameDriver.waitFor("the title screen", 2000, () -> GameCanvas.gameState == 1);
        assertEquals(0, MenuScreen.soundOption);
        GameDriver.press('5');
        GameDriver.waitFor("the main menu", 2000, () -> GameCanvas.gameState == 2);
        assertEquals(0, MenuScreen.screenId);
    }
}
