import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** Multiplayer: each player races each stage with their own damage and repairs, to the final results and back. */
public class MultiplayerTest {
    @Test
    public void twoPlayersRaceEveryStageToFinalResults() {
        SeasonDriver.open(2);
        assertEquals(48, MenuScreen.screenId);
        assertEquals(2, MenuScreen.playerCount);
        GameDriver.press(-6, 4);
        // stage 1: player 1 damages part 0, player 2 (in an undamaged car) part 1
        race(0, 0, new int[5]);
        RaceScreen.damage[0] = 30000;
        finish(0);
        assertEquals(17, MenuScreen.screenId);
        GameDriver.select();
        race(0, 1, new int[5]);
        RaceScreen.damage[1] = 20000;
        finish(1);
        // stage 2: each service shows the player's own damage; player 1 repairs part 0
        assertArrayEquals(new int[] {30000, 0, 0, 0, 0}, RaceScreen.damage);
        GameDriver.press(-5);
        GameDriver.press(-6, 3);
        race(1, 0, new int[5]);
        finish(0);
        assertEquals(55, MenuScreen.screenId);
        assertFalse(MenuScreen.routeChosen[0]);
        assertArrayEquals(new int[] {0, 20000, 0, 0, 0}, RaceScreen.damage);
        GameDriver.press(-6, 3);
        race(1, 1, new int[] {0, 20000, 0, 0, 0});
        finish(1);
        for (int stage = 2; stage < 8; stage++) {
            for (int player = 0; player < 2; player++) {
                GameDriver.press(-6, 3);
                race(stage, player, null);
                finish(player);
            }
        }
        assertEquals(61, MenuScreen.screenId);
        assertEquals(MenuScreen.playerLabels[1], GameCanvas.instance.menuScreen.rankingNames[7]);
        assertFalse(MenuScreen.hasSavedC);
        GameDriver.select();
        assertEquals(0, MenuScreen.screenId);
    }

    private static void race(int stage, int player, int[] damage) {
        GameDriver.waitFor("the race", 30000, () -> GameCanvas.gameState == 3);
        assertEquals(stage, MenuScreen.stageIndex);
        assertEquals(player, MenuScreen.playerIndex);
        if (damage != null) {
            assertArrayEquals(damage, RaceScreen.damage);
        }
    }

    /** Retires, shows the player's time, and goes on to the next player or through the stage results to the service. */
    private static void finish(int player) {
        SeasonDriver.pauseAndSelect(4);
        assertEquals(59, MenuScreen.screenId);
        GameDriver.select();
        if (player == 1) {
            assertEquals(60, MenuScreen.screenId);
            GameDriver.select();
            if (MenuScreen.screenId == 62) {
                GameDriver.select();
                assertEquals(55, MenuScreen.screenId);
            }
        }
    }
}
