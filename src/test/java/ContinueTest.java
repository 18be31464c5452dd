import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Continue: progress saved in the record store resumes after a restart, and a race quit from its pause menu is resumed. */
public class ContinueTest {
    @Test
    public void rallyResumesAtTheNextStageAndAQuitRaceAfterARestart() throws Exception {
        SeasonDriver.open(1);
        GameDriver.press(-6, 3);
        SeasonDriver.pauseAndSelect(4);
        GameDriver.back();
        SeasonDriver.restart();
        continueGame(1);
        assertEquals(55, MenuScreen.screenId);
        assertEquals(1, MenuScreen.stageIndex);
        GameDriver.press(-6, 3);
        SeasonDriver.pauseAndSelect(5);
        assertEquals(0, MenuScreen.screenId);
        SeasonDriver.restart();
        continueGame(1);
        GameDriver.waitFor("the race", 30000, () -> GameCanvas.gameState == 3);
        assertEquals(1, MenuScreen.stageIndex);
        // a normal finish ends the quit race's resume: the next Continue opens the service
        SeasonDriver.pauseAndSelect(4);
        GameDriver.back();
        SeasonDriver.restart();
        continueGame(1);
        assertEquals(55, MenuScreen.screenId);
        assertEquals(2, MenuScreen.stageIndex);
    }

    @Test
    public void multiplayerKeepsItsPlayersAcrossARallyAndARestart() throws Exception {
        SeasonDriver.open(2);
        GameDriver.press(-4);
        GameDriver.press(-6, 4);
        SeasonDriver.pauseAndSelect(4);
        GameDriver.press(-6, 2);
        SeasonDriver.pauseAndSelect(5);
        SeasonDriver.open(1);
        GameDriver.press(-6, 3);
        SeasonDriver.pauseAndSelect(4);
        SeasonDriver.restart();
        continueGame(2);
        GameDriver.waitFor("the race", 30000, () -> GameCanvas.gameState == 3);
        assertEquals(3, MenuScreen.playerCount);
        assertEquals(1, MenuScreen.playerIndex);
        SeasonDriver.pauseAndSelect(4);
        GameDriver.select();
        assertEquals(17, MenuScreen.screenId);
        assertEquals(2, MenuScreen.playerIndex);
    }

    /** Chooses Continue on the game kind's New/Continue screen. */
    private static void continueGame(int item) {
        GameDriver.toMainMenu(false);
        while (MenuScreen.selection != item) {
            GameDriver.press(-2);
        }
        GameDriver.select();
        GameDriver.press(-2);
        GameDriver.select();
    }
}
