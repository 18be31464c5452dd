import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

/** Issue 5: the race (job 2), its pause menu (job 5), and the gear, edge and damage rules. */
public class RaceTest {
    /** Steering target that seeks the next roadside of edge type 2 or 3, a little past its edge. */
    static final int EDGES = 999;

    static RaceScreen race() {
        return GameCanvas.instance.raceScreen;
    }

    /** Time trial from the main menu: rally and stage by Right presses, setup keys, then race. */
    static void startRace(int rally, int stage, int... setupKeys) {
        if (GameCanvas.gameState == 3) {
            leaveRace();
        }
        GameDriver.toMainMenu(true);
        GameDriver.select();
        GameDriver.press(-4, rally);
        GameDriver.select();
        GameDriver.press(-4, stage);
        GameDriver.select();
        for (int key : setupKeys) {
            GameDriver.press(key);
        }
        assertEquals(17, MenuScreen.screenId);
        GameDriver.select();
        GameDriver.waitFor("the race", 30000, () -> GameCanvas.gameState == 3);
        GameDriver.waitFor("the start", 10000, () -> race().raceState == 1);
    }

    /** Steers with Left/Right toward steeringAngle == bias (+ is right of centre) until done holds. */
    static void steer(int bias, long millis, GameDriver.Condition done) {
        RaceScreen r = race();
        int held = 0;
        long end = System.currentTimeMillis() + millis;
        while (!done.holds()) {
            assertTrue("steering timed out", System.currentTimeMillis() < end);
            int target = bias;
            if (bias == EDGES) {
                int marker = r.segmentMarkers[(r.generatedSegments - 15) % r.trackLength];
                target = (marker >> 8 & 0xff) > 1 ? (marker & 0xff) + 24 : (marker >>> 24) > 1 ? -(marker >> 16 & 0xff) - 24 : 0;
            }
            int slide = r.steeringAngle - target - 10 * ((r.cameraAngle - r.trackHeading) >> 8);
            int key = r.raceState != 1 ? 0 : r.slideSpeed < slide - 10 ? -3 : r.slideSpeed > slide + 10 ? -4 : 0;
            if (key != held) {
                GameCanvas.instance.keyReleased(held);
                GameCanvas.instance.keyPressed(key);
                held = key;
            }
            GameDriver.frames(1);
        }
        GameCanvas.instance.keyReleased(held);
    }

    /** A key press and release in the race, then the 33 ms step that reads its edges. */
    static void key(int keyCode, int times) {
        for (int i = 0; i < times; i++) {
            GameDriver.press(keyCode);
            GameDriver.waitFor("a race step", 5000, () -> (GameCanvas.keysPressed | GameCanvas.keysReleased) == 0);
        }
    }

    /** Pause menu, last row (Main menu): the race is unloaded and the main menu comes back. */
    static void leaveRace() {
        key(-6, 1);
        key(-1, 1);
        key(-6, 1);
        GameDriver.waitFor("the main menu", 10000, () -> GameCanvas.gameState == 2);
        assertEquals(0, MenuScreen.screenId);
        assertNull(race().carModel);
    }

    @Test
    public void raceDrivesWithGearsBrakeSteeringAndDashboard() {
        GameDriver.toMainMenu(true);
        GameDriver.select();
        GameDriver.select();
        GameDriver.select();
        GameDriver.press(-4); // tyres row: the gearbox row stays Automatic
        GameDriver.select();
        GameDriver.waitFor("the load step", 5000, () -> GameCanvas.loadStage == 1 && GameCanvas.loadSubStep > 3);
        GameDriver.waitFor("the start lights", 30000, () -> GameCanvas.gameState == 3);
        assertEquals(0, race().raceState);
        GameDriver.waitFor("the start", 10000, () -> race().raceState == 1);
        RaceScreen r = race();
        boolean[] icons = new boolean[2];
        steer(0, 40000, () -> {
            icons[0] |= r.penaltyMode != 0 && r.flashTimer > 0;
            icons[1] |= r.stepIconTimer > 0;
            return r.distanceSegments > 80 && r.speedValue > 25000;
        });
        assertTrue("bend icon", icons[0]);
        assertTrue("jump icon", icons[1]);
        assertEquals(5, r.gearIndex);
        for (int i = 0; i < 10; i++) {
            GameDriver.frames(5);
            assertEquals("km/h", r.speedValue * 240 / 28160, r.displaySpeed, 30);
        }
        GameCanvas.instance.keyPressed(-2);
        steer(0, 10000, () -> r.speedValue < 4000);
        GameCanvas.instance.keyReleased(-2);
        assertTrue(r.gearIndex < 2);
        GameCanvas.instance.keyPressed('7');
        GameDriver.waitFor("a handbrake turn", 2000, () -> r.steerLock == 1 && r.slideSpeed > 40);
        GameCanvas.instance.keyReleased('7');
        leaveRace();
    }

    @Test
    public void pauseMenuTogglesResumesAndRetires() {
        startRace(0, 1);
        RaceScreen r = race();
        key(-6, 1);
        assertEquals(4, r.raceState);
        long time = RaceScreen.elapsedTime;
        int[] before = {MenuScreen.soundOption, MenuScreen.vibrationOption, MenuScreen.unitsOption};
        for (int row = 1; row <= 3; row++) {
            key(-2, 1);
            key('5', 1);
            int[] now = {MenuScreen.soundOption, MenuScreen.vibrationOption, MenuScreen.unitsOption};
            assertEquals(1 - before[row - 1], now[row - 1]);
            assertEquals(MenuScreen.soundOption == 1, SoundManager.isEnabled());
            key(-5, 1);
        }
        assertEquals(time, RaceScreen.elapsedTime);
        key(-1, 3);
        key(-6, 1);
        assertEquals(1, r.raceState);
        GameCanvas.instance.hideNotify();
        GameCanvas.instance.showNotify();
        assertEquals(4, r.raceState);
        key(-1, 2);
        key(-6, 1);
        GameDriver.waitFor("the stage results", 10000, () -> GameCanvas.gameState == 2);
        assertEquals(60, MenuScreen.screenId);
        assertEquals(300000L, MenuScreen.raceTimes[0]);
        GameDriver.select();
        assertEquals(0, MenuScreen.screenId);
    }

    @Test
    public void manualGearboxShiftsOnlyWithOneAndThree() {
        startRace(0, 0, -2, -2, -4);
        RaceScreen r = race();
        steer(0, 15000, () -> r.speedValue > 12000);
        GameDriver.frames(20);
        assertEquals(0, r.gearIndex);
        key('1', 2);
        assertEquals(2, r.gearIndex);
        key('3', 1);
        assertEquals(1, r.gearIndex);
        leaveRace();
    }

    @Test
    public void hardEdgeCrashesWithDamageSoundAndBlinkThenSignEdgeWarns() throws Exception {
        startRace(0, 7);
        RaceScreen r = race();
        // The crash sound (player 0) is either still pending or playing, whether or not the
        // emulator could open a MIDI player.
        Field playing = SoundManager.class.getDeclaredField("playingIndex");
        playing.setAccessible(true);
        playing.setInt(null, -1);
        steer(EDGES, 20000, () -> r.raceState == 3);
        for (int i = 0; i < 5; i++) {
            assertTrue(RaceScreen.damage[i] >= 5000);
        }
        assertTrue(SoundManager.isEnabled());
        assertTrue(SoundManager.pendingIndex == 0 || playing.getInt(null) == 0);
        GameDriver.waitFor("the respawn blink", 10000, () -> r.raceState == 5 && !r.blinkVisible);
        GameDriver.waitFor("driving again", 10000, () -> r.raceState == 1);
        // Type 3 (the left side from segment 70): the warning sign.
        steer(EDGES, 40000, () -> r.ghostMarker == 1);
        leaveRace();
    }

    @Test
    public void roadsideEdgeTypesSlowAndWearTheCar() {
        startRace(0, 0);
        RaceScreen r = race();
        // Type 0 (open ground) past 130: the off-road brake and 100 wear a step on part 4, capped
        // below 65536 so its gauge colour stays in range.
        RaceScreen.damage[4] = 65536 - 300;
        int[] most = {0};
        steer(140, 10000, () -> (most[0] = Math.max(most[0], RaceScreen.damage[4])) >= 65535);
        assertEquals(3500, r.collisionPenalty);
        assertEquals(65535, most[0]);
        // Type 1 (the left side from segment 15): a hit wears parts 0, 1 and 3 only.
        steer(-170, 20000, () -> RaceScreen.damage[1] > 0);
        assertTrue(RaceScreen.damage[0] >= 2000 && RaceScreen.damage[3] >= 2000 && RaceScreen.damage[2] == 0);
        assertEquals(1, r.raceState);
        leaveRace();
    }
}
