import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Quit: No returns to the menu; Yes saves the progress and ends the MIDlet. */
public class QuitTest {
    @Test
    public void quitNoReturnsYesSavesAndEndsAndANewStartLoadsIt() throws Exception {
        GameDriver.toMainMenu(false);
        GameDriver.press(-2, (7 - MenuScreen.selection + 8) % 8);
        GameDriver.select();
        assertEquals(15, MenuScreen.screenId);
        GameDriver.back();
        assertEquals(0, MenuScreen.screenId);
        MenuScreen.playerLabels[0] = "KEPT";
        MenuScreen.records[1][2] = 83000L;
        GameDriver.select();
        assertEquals(15, MenuScreen.screenId);
        Thread loop = SeasonDriver.gameLoop();
        GameCanvas.instance.keyPressed('5');
        GameDriver.waitFor("the MIDlet to end", 5000, () -> CMIDlet.isEndInstanceRunning);
        GameCanvas.instance.keyReleased('5');
        // A new start loads the record in its first loading step.
        SeasonDriver.startAgain(loop);
        assertEquals("KEPT", MenuScreen.playerLabels[0]);
        assertEquals(83000L, MenuScreen.records[1][2]);
    }
}
