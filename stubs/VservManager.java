/*
 * Stand-in for the Vserv ad SDK, which can't be had here. It shows no ad: the start call hands
 * straight over to the game and the end call ends the MIDlet, as the real SDK does once its ad
 * has been shown.
 */
import java.util.Hashtable;

import javax.microedition.midlet.MIDlet;

public class VservManager {
    /** Set once the start ad is done; CMIDlet then goes straight to the game. */
    public static boolean startMainApp = false;

    private final MIDlet midlet;

    public VservManager(MIDlet midlet, Hashtable config) {
        this.midlet = midlet;
    }

    public void showAtStart() {
        startMainApp = true;
        ((CMIDlet) midlet).startMainApp();
    }

    public void showAtEnd() {
        midlet.notifyDestroyed();
    }
}
