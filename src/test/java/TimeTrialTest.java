/*
 * Covers the rally time trial. The first test moves through the stage choice and setup screens,
 * changes the level, the stage and three options, then backs out and checks that the choices are
 * kept. The second test races stage 0 to the finish with RaceTest's helpers and checks the finish
 * distance, the stored record and the computers' times. It then re-races the same stage against
 * the ghost and checks that a slower run leaves the record unchanged.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Issue 5: choosing a time-trial stage (job 1), the finish and its record (job 3), the ghost (job 4). */
public class TimeTrialTest {
    @Test
    public void rallyStageAndSetupScreens() {
        GameDriver.toMainMenu(false);
        GameDriver.select();
        assertEquals(51, MenuScreen.screenId);
        GameDriver.press(-4);
        assertEquals(1, MenuScreen.levelIndex);
        GameDriver.select();
        assertEquals(53, MenuScreen.screenId);
        // Key −3 on screen 53 leaves stageIndex at 7.
        GameDriver.press(-3);
        assertEquals(7, MenuScreen.stageIndex);
        GameDriver.select();
        assertEquals(17, MenuScreen.screenId);
        GameDriver.press(-4);
        GameDriver.press(-2);
        GameDriver.press(-3);
        GameDriver.press(-2);
        GameDriver.press(-4);
        assertEquals(1, MenuScreen.optionB);
        assertEquals(2, MenuScreen.optionC);
        assertEquals(1, MenuScreen.optionD);
        // Backing out of screen 17 keeps the stage chosen on screen 53.
        GameDriver.back();
        assertEquals(53, MenuScreen.screenId);
        assertEquals(7, MenuScreen.stageIndex);
        GameDriver.back();
        assertEquals(51, MenuScreen.screenId);
        GameDriver.back();
        assertEquals(0, MenuScreen.screenId);
    }

    @Test
    public void finishKeepsTheRecordThenTheGhostReRaces() {
        RaceTest.startRace(0, 0);
        RaceScreen r = RaceTest.race();
        // A one-element array lets the lambda store the distance at which the race ends.
        int[] end = {0};
        // The assignment inside the condition records distanceSegments only when raceState becomes
        // 2, and the test stops only if that count is positive.
        RaceTest.steer(0, 120000, () -> r.raceState == 2 && (end[0] = r.distanceSegments) > 0);
        // The run ends 20 or 21 segments past trackLength.
        assertTrue(end[0] >= r.trackLength + 20 && end[0] <= r.trackLength + 21);
        long time = RaceScreen.elapsedTime;
        GameDriver.waitFor("the stage results", 30000, () -> GameCanvas.gameState == 2);
        assertEquals(0L, r.speedValue);
        assertEquals(60, MenuScreen.screenId);
        assertEquals(time, MenuScreen.records[0][0]);
        assertEquals(time, MenuScreen.raceTimes[0]);
        for (int i = 1; i < 8; i++) {
            // With par 85000 ms, computer i's time lies in 85000 to 85000 + 5000·i − 1 ms.
            assertTrue(MenuScreen.raceTimes[i] >= 85000 && MenuScreen.raceTimes[i] < 85000 + 5000 * i);
        }
        GameDriver.select();
        assertEquals(65, MenuScreen.screenId);
        // The array reference is kept so the re-race can be checked to use the same recorded run.
        long[] run = r.segmentTimeValues;
        GameDriver.select();
        GameDriver.waitFor("the re-race", 30000, () -> GameCanvas.gameState == 3 && r.raceState == 1);
        assertSame(run, r.segmentTimeValues);
        GameCanvas.instance.keyPressed(-2);
        // Key −2 is held until the ghost is within 18 segments ahead, then released.
        GameDriver.waitFor("the ghost ahead", 10000, () -> r.nearestSegment >= 0 && r.nearestSegment < 18);
        GameCanvas.instance.keyReleased(-2);
        RaceTest.key(-6, 1);
        RaceTest.key(-1, 2);
        RaceTest.key(-6, 1);
        GameDriver.waitFor("the stage results", 10000, () -> GameCanvas.gameState == 2);
        assertEquals("a slower run keeps the record", time, MenuScreen.records[0][0]);
        GameDriver.select();
        assertEquals(65, MenuScreen.screenId);
        GameDriver.back();
        assertEquals(0, MenuScreen.screenId);
        // Returning to the main menu leaves ghostRecorded false.
        assertFalse(RaceScreen.ghostRecorded);
    }
}
