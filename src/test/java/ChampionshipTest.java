/*
 * Plays a full four-rally championship through the menus and checks the points table after each
 * rally against a tally the test computes itself. It reads each rally's total times from screen
 * 61, ranks the eight entries by how many totals are strictly smaller, and adds points from
 * 10-8-6-4-2-1-0-0. The final place of entry 0 is then checked against the podium's rank.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** Championship: the four rallies in order, points 10-8-6-4-2-1-0-0 after each, final standings and the podium. */
public class ChampionshipTest {
    @Test
    public void fourRalliesWithPointsToThePodium() {
        SeasonDriver.open(3);
        assertEquals(51, MenuScreen.screenId);
        long[] points = new long[8];
        for (int rally = 0; rally < 4; rally++) {
            GameDriver.press(-6, 2);
            for (int stage = 0; stage < 8; stage++) {
                GameDriver.select();
                // The 30 s limit covers the stage load before the race state is reached.
                GameDriver.waitFor("the race", 30000, () -> GameCanvas.gameState == 3);
                assertEquals(rally, MenuScreen.levelIndex);
                assertEquals(stage, MenuScreen.stageIndex);
                SeasonDriver.pauseAndSelect(4);
                // After the eighth stage no presses come here, so the following select lands on
                // screen 61.
                if (stage < 7) {
                    GameDriver.press(-6, 4);
                }
            }
            // after the fourth rally nothing is left to continue, even before the standings
            assertEquals(rally < 3, MenuScreen.hasSavedB);
            GameDriver.select();
            assertEquals(61, MenuScreen.screenId);
            // Copied before the next select, which moves on from these totals.
            long[] totals = MenuScreen.totalTimes[1].clone();
            GameDriver.select();
            for (int i = 0; i < 8; i++) {
                int faster = 0;
                for (int j = 0; j < 8; j++) {
                    // Equal totals do not count each other, so ties share a place: totals {50, 50,
                    // 60} give 0, 0 and 2 faster, which is 10, 10 and 6 points.
                    faster += totals[j] < totals[i] ? 1 : 0;
                }
                points[i] += new int[] {10, 8, 6, 4, 2, 1, 0, 0}[faster];
            }
            assertArrayEquals(points, MenuScreen.championshipPoints[0]);
            if (rally < 3) {
                assertEquals(64, MenuScreen.screenId);
                GameDriver.select();
                assertEquals(51, MenuScreen.screenId);
            }
        }
        assertEquals(63, MenuScreen.screenId);
        GameDriver.select();
        assertEquals(43, MenuScreen.screenId);
        int place = 0;
        for (int i = 1; i < 8; i++) {
            // Only strictly higher point counts push entry 0 down, so a tie for first still gives
            // rank 0.
            place += points[i] > points[0] ? 1 : 0;
        }
        assertEquals(place, GameCanvas.instance.menuScreen.rank);
        GameDriver.back();
        assertEquals(0, MenuScreen.screenId);
        assertFalse(MenuScreen.hasSavedB);
    }
}
