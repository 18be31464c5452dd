import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Sound answered Yes at start; the host hides and shows the canvas. */
public class SoundTest {
    /** Opens Options from the main menu and switches Sound (its second row). */
    private static void switchSound() {
        GameDriver.toMainMenu(true);
        GameDriver.press(-2, (4 - MenuScreen.selection + 8) % 8);
        GameDriver.select();
        GameDriver.press(-2);
        GameDriver.select();
        GameDriver.back();
    }

    @Test
    public void soundYesPlaysTheTitleMusic() {
        GameDriver.toMainMenu(true);
        assertEquals(1, MenuScreen.soundOption);
        GameDriver.waitFor("the title music", 2000, () -> SoundManager.isPlaying());
    }

    @Test
    public void pauseByTheHostRedrawsAndKeepsSoundOff() {
        switchSound();
        assertEquals(0, MenuScreen.soundOption);
        // The host pauses the MIDlet and resumes it, as MicroEmulator does when its window is
        // minimised and restored.
        CMIDlet.instance.pauseApp();
        assertTrue(GameCanvas.paused);
        CMIDlet.instance.startApp();
        GameDriver.frames(30);
        GameDriver.waitFor("a redraw", 2000, () -> !GameCanvas.wasHidden);
        GameDriver.press(-2);
        assertEquals(5, MenuScreen.selection);
        assertFalse(SoundManager.isEnabled() || SoundManager.isPlaying());
        switchSound();
        assertEquals(1, MenuScreen.soundOption);
    }
}
