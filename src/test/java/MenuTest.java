/*
 * Drives the main menu, Options, Instructions and About with key presses and checks the state
 * those screens expose. Each test calls toMainMenu first, so it starts from screen 0 whatever
 * earlier tests left open.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Main menu, Options, Instructions and About, played after answering No to the sound question. */
public class MenuTest {
    /** Moves down the main menu (it wraps round) to item i and selects it. */
    private static void open(int item) {
        GameDriver.toMainMenu(false);
        // Down presses needed to reach item from the current selection, modulo 8 so the count is
        // never negative: from selection 6 to item 4 that is (4 - 6 + 8) % 8 = 6 presses, wrapping
        // past item 7.
        GameDriver.press(-2, (item - MenuScreen.selection + 8) % 8);
        GameDriver.select();
    }

    @Test
    public void mainMenuWrapsRoundAndOpensEachItemsScreen() {
        GameDriver.toMainMenu(false);
        // Up as many times as the selection index reaches item 0; one more Up wraps round to item
        // 7.
        GameDriver.press(-1, MenuScreen.selection);
        GameDriver.press(-1);
        assertEquals(7, MenuScreen.selection);
        // Key '8' moves down like the Down key and wraps from 7 back to 0.
        GameDriver.press('8');
        assertEquals(0, MenuScreen.selection);
        // Screen reached from each main menu item, by item index.
        int[] screens = {51, 51, 48, 51, 9, 11, 13, 15};
        for (int i = 0; i < 8; i++) {
            GameDriver.toMainMenu(false);
            GameDriver.press(-2, (i - MenuScreen.selection + 8) % 8);
            // The ticker shows the string that follows the item's own string in the table.
            assertEquals(MenuScreen.strings[MenuScreen.menuItems[i] + 1], MenuScreen.tickerText);
            // Even items are opened with '5' and odd items with the -5 key, so both select keys
            // are covered.
            GameDriver.press(i % 2 == 0 ? '5' : -5);
            assertEquals(screens[i], MenuScreen.screenId);
        }
    }

    @Test
    public void optionsChangeAndKeepTheirValuesAndSoundStartsTheMusic() {
        open(4);
        assertEquals(9, MenuScreen.screenId);
        // Values before editing; after the three selects each is expected flipped between 0 and 1.
        int difficulty = MenuScreen.difficulty, vibration = MenuScreen.vibrationOption, units = MenuScreen.unitsOption;
        GameDriver.select();
        GameDriver.press(-2, 2);
        GameDriver.select();
        GameDriver.press(-2);
        GameDriver.select();
        // Leaving and reopening Options checks the flipped values are kept rather than only shown.
        GameDriver.toMainMenu(false);
        open(4);
        assertEquals(1 - difficulty, MenuScreen.difficulty);
        assertEquals(1 - vibration, MenuScreen.vibrationOption);
        assertEquals(1 - units, MenuScreen.unitsOption);
        // Sound was answered No at start: turning it on here starts the title music.
        GameDriver.press(-2);
        GameDriver.select();
        assertEquals(1, MenuScreen.soundOption);
        GameDriver.waitFor("the title music", 2000, () -> SoundManager.isPlaying());
        GameDriver.select();
        assertEquals(0, MenuScreen.soundOption);
        assertFalse(SoundManager.isEnabled() || SoundManager.isPlaying());
    }

    @Test
    public void instructionsScrollAndAboutShowsTheVersion() {
        open(5);
        assertEquals(11, MenuScreen.screenId);
        String[] lines = GameCanvas.instance.menuScreen.helpLines;
        // Rows that fit between the header and the bottom; the help text must be longer than this
        // for scrolling to happen.
        int visible = (MenuScreen.bottomY - MenuScreen.topY - MenuScreen.headerHeight) / MenuScreen.rowHeight;
        assertTrue(lines.length > visible);
        // At the top, Up keeps the offset at 0.
        GameDriver.press(-1);
        assertEquals(0, MenuScreen.scrollOffset);
        GameDriver.press('8', 2);
        assertEquals(2, MenuScreen.scrollOffset);
        // Far more Down presses than needed, to show the offset stops at lines.length - visible.
        GameDriver.press(-2, lines.length);
        assertEquals(lines.length - visible, MenuScreen.scrollOffset);
        GameDriver.press('2');
        assertEquals(lines.length - visible - 1, MenuScreen.scrollOffset);
        // The -8 key leaves Instructions, and the main menu keeps item 5 selected.
        GameDriver.press(-8);
        assertEquals(0, MenuScreen.screenId);
        assertEquals(5, MenuScreen.selection);
        open(6);
        assertEquals(13, MenuScreen.screenId);
        assertTrue(GameCanvas.instance.menuScreen.helpLines[1].endsWith("1.0.0"));
        GameDriver.back();
        assertEquals(0, MenuScreen.screenId);
    }
}
