/*
 * Plays a one-player rally through the menus from the main menu and checks the screens and stored
 * times at each step. The first test starts, retires and scores each of the eight stages, keeping
 * its own running totals to compare with MenuScreen's, then checks the final ranking after the
 * last stage. The second test sets race damage, toggles service rows to check the summed repair
 * cost against the 20-minute budget, then checks which damage was cleared. Both tests rely on
 * static state in MenuScreen, GameCanvas and RaceScreen, and SeasonDriver.open returns to the main
 * menu first.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Rally: eight stages with results, standings and service, then the final results; the service's repair budget. */
public class RallyTest {
    @Test
    public void eightStagesInOrderToFinalResults() {
        SeasonDriver.open(1);
        assertEquals(51, MenuScreen.screenId);
        GameDriver.select();
        GameDriver.select();
        long[] totals = new long[8];
        for (int stage = 0; stage < 8; stage++) {
            GameDriver.select();
            GameDriver.waitFor("the race", 30000, () -> GameCanvas.gameState == 3);
            assertEquals(stage, MenuScreen.stageIndex);
            SeasonDriver.pauseAndSelect(4);
            assertEquals(60, MenuScreen.screenId);
            // Retiring records 300000 ms as the player's (row 0) stage time.
            assertEquals(300000L, MenuScreen.raceTimes[0]);
            for (int i = 0; i < 8; i++) {
                // computer i drives the stage's par plus up to 5000 * i ms (difficulty Easy)
                long extra = MenuScreen.raceTimes[i] - MenuScreen.parTimes[0][stage];
                // Row 0 is skipped because its time is the fixed retire time; for computer 3 the
                // extra must fall in 0 to 14999 ms.
                assertTrue(i == 0 || extra >= 0 && extra < 5000 * i);
                totals[i] += MenuScreen.raceTimes[i];
            }
            // The totals keep adding across stages, so after the third stage each entry is the sum
            // of three stage times.
            assertArrayEquals(totals, MenuScreen.totalTimes[0]);
            GameDriver.select();
            // After the eighth stage, select goes straight to screen 61 instead of the screens
            // between stages.
            if (stage < 7) {
                assertEquals(62, MenuScreen.screenId);
                GameDriver.select();
                assertEquals(55, MenuScreen.screenId);
                GameDriver.select();
                assertEquals(53, MenuScreen.screenId);
                GameDriver.select();
            }
        }
        assertEquals(61, MenuScreen.screenId);
        long[] ranked = GameCanvas.instance.menuScreen.rankingTimes;
        for (int i = 1; i < 8; i++) {
            assertTrue(ranked[i - 1] <= ranked[i]);
        }
        // The ranking is sorted by time, so the player's label in the last slot shows the player's
        // total is the largest.
        assertEquals(MenuScreen.playerLabels[0], GameCanvas.instance.menuScreen.rankingNames[7]);
        // hasSavedA is still false once the final results are shown.
        assertFalse(MenuScreen.hasSavedA);
        GameDriver.select();
        assertEquals(0, MenuScreen.screenId);
    }

    @Test
    public void serviceRepairsWithinTheTwentyMinuteBudget() {
        SeasonDriver.open(1);
        GameDriver.press(-6, 3);
        GameDriver.waitFor("the race", 30000, () -> GameCanvas.gameState == 3);
        RaceScreen.damage[0] = 40000;
        RaceScreen.damage[1] = 40000;
        RaceScreen.damage[2] = 20000;
        SeasonDriver.pauseAndSelect(4);
        GameDriver.press(-6, 2);
        assertEquals(55, MenuScreen.screenId);
        // 40000 / 65536 of 20 minutes is 732421 ms, 20000 is 366210 ms
        GameDriver.press(-5);
        // Selecting the first row, with damage 40000, adds 732421 ms.
        assertEquals(732421L, MenuScreen.totalCost);
        GameDriver.press(-2);
        GameDriver.press(-5);
        assertFalse(MenuScreen.routeChosen[1]);
        // Adding the second row would make 1464842 ms, over the 1200000 ms budget, so the row
        // stays unchosen and the cost is unchanged.
        assertEquals(732421L, MenuScreen.totalCost);
        GameDriver.press(-2);
        GameDriver.press(-5);
        // The third row adds 366210 ms: 732421 + 366210 = 1098631, still within the budget.
        assertEquals(1098631L, MenuScreen.totalCost);
        GameDriver.press(-1, 2);
        GameDriver.press(-5);
        // Selecting the first row again removes it: 1098631 − 732421 = 366210.
        assertEquals(366210L, MenuScreen.totalCost);
        GameDriver.press(-6, 3);
        GameDriver.waitFor("the race", 30000, () -> GameCanvas.gameState == 3);
        // Only the chosen third part is repaired to 0; the unchosen first two keep 40000.
        assertArrayEquals(new int[] {40000, 40000, 0, 0, 0}, RaceScreen.damage);
        SeasonDriver.pauseAndSelect(4);
    }
}
