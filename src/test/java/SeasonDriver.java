import java.lang.reflect.Method;

/** Drives whole games: opens a game kind from the main menu, ends races from the pause menu and restarts from the saved record. */
public final class SeasonDriver {
    /** Opens main menu item (1 Rally, 2 Multiplayer, 3 Championship), choosing New on a New/Continue screen. */
    public static void open(int item) {
        GameDriver.toMainMenu(false);
        while (MenuScreen.selection != item) {
            GameDriver.press(-2);
        }
        GameDriver.select();
        if (MenuScreen.screenId == 3 || MenuScreen.screenId == 5 || MenuScreen.screenId == 7) {
            GameDriver.select();
        }
    }

    /** Waits for the race, opens its pause menu and selects a row (4 Retire, 5 Main menu). */
    public static void pauseAndSelect(int row) {
        GameDriver.waitFor("the race", 30000, () -> GameCanvas.gameState == 3);
        RaceScreen race = GameCanvas.instance.menu;
        for (int i = 0; race.raceState != 4; i++) {
            press(-6, i);
        }
        for (int i = 0; race.menuSelection != row; i++) {
            press(-2, i);
        }
        GameDriver.press(-5);
        GameDriver.waitFor("the menus", 30000, () -> GameCanvas.gameState == 2);
    }

    /** Saves as the game does at its end, clears what a new start would not have, and loads again. */
    public static void restart() throws Exception {
        Method saveLoad = GameCanvas.class.getDeclaredMethod("saveLoadGame", boolean.class);
        saveLoad.setAccessible(true);
        saveLoad.invoke(GameCanvas.instance, true);
        MenuScreen.hasSavedA = MenuScreen.hasSavedB = MenuScreen.hasSavedC = false;
        MenuScreen.savedStageA = MenuScreen.savedStageB = MenuScreen.savedStageC = 0;
        MenuScreen.completedA = MenuScreen.completedB = MenuScreen.completedC = 0;
        MenuScreen.playerCount = 1;
        MenuScreen.playerIndex = 0;
        saveLoad.invoke(GameCanvas.instance, false);
    }

    private static void press(int key, int tries) {
        if (tries > 20) {
            throw new AssertionError("the pause menu does not answer");
        }
        GameDriver.press(key);
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
