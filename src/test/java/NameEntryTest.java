/*
 * Tests multi-tap name entry reached through Options: repeated presses of one key cycle its
 * letters, a different key or a pause commits the letter, deleting ends the cycle, and confirming
 * stores the name as player 0's label. Each test ends by confirming, so no later test starts
 * inside the editor.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Name entry (Options, Name): multi-tap letters on keys 2-9, delete, confirm. */
public class NameEntryTest {
    private static NameEntry openNameEntry() {
        // A test that failed mid-edit leaves the editor open; selecting first closes it so the
        // menu can be reached.
        if (GameCanvas.instance != null && GameCanvas.instance.menuScreen.editingName) {
            GameDriver.select();
        }
        GameDriver.toMainMenu(false);
        GameDriver.press(-2, (4 - MenuScreen.selection + 8) % 8);
        GameDriver.select();
        // From Options, Up wraps to the last row, which opens the name editor.
        GameDriver.press(-1);
        GameDriver.select();
        assertTrue(GameCanvas.instance.menuScreen.editingName);
        return GameCanvas.instance.menuScreen.textBox;
    }

    @Test
    public void typesCyclesCommitsDeletesAndConfirmsTheName() {
        NameEntry box = openNameEntry();
        assertEquals("", box.text);
        // Two presses of '2' cycle A to B.
        GameDriver.press('2', 2);
        assertEquals("B", box.text);
        GameDriver.waitFor("the pause to commit the letter", 3000, () -> box.activeGroup == -1);
        GameDriver.press('2');
        // Four presses of '9' cycle to its fourth letter, Z.
        GameDriver.press('9', 4);
        assertEquals("BAZ", box.text);
        GameDriver.press(-8);
        // Two deletions, -8 then back, take Z and A off and leave B.
        GameDriver.back();
        assertEquals("B", box.text);
        // Five presses of '7' go round its four letters and come back to the first, P.
        GameDriver.press('7', 5);
        GameDriver.press(-5);
        assertFalse(GameCanvas.instance.menuScreen.editingName);
        assertEquals(9, MenuScreen.screenId);
        assertEquals("BP", MenuScreen.playerLabels[0]);
    }

    @Test
    public void deletingALetterEndsItsCycle() {
        NameEntry box = openNameEntry();
        GameDriver.press('2');
        GameDriver.press('4');
        GameDriver.press(-8);
        // After the G was deleted, '4' starts a new letter at G instead of moving on to H.
        GameDriver.press('4');
        assertEquals("AG", box.text);
        GameDriver.select();
    }

    @Test
    public void reopenedNameEntryStartsANewLetter() {
        openNameEntry();
        GameDriver.press('3');
        GameDriver.select();
        NameEntry box = openNameEntry();
        // The letter left open before confirming does not carry over, so '3' gives D rather than
        // E.
        GameDriver.press('3');
        assertEquals("D", box.text);
        GameDriver.select();
    }

    @Test
    public void keepsAtMostTenLettersAndAKeyWithNoRoomChangesNone() {
        NameEntry box = openNameEntry();
        for (int i = 0; i < 5; i++) {
            GameDriver.press('2');
            // Alternating keys commits each letter at once, filling the ten places with
            // ADADADADAD.
            GameDriver.press('3');
        }
        assertEquals("ADADADADAD", box.text);
        GameDriver.press('2', 2);
        assertEquals("ADADADADAD", box.text);
        // The last D's cycle is still open, so '3' advances it to E in place instead of adding a
        // letter.
        GameDriver.press('3');
        assertEquals("ADADADADAE", box.text);
        GameDriver.select();
        assertEquals("ADADADADAE", MenuScreen.playerLabels[0]);
    }
}
