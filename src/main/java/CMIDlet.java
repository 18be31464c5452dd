/*
 * Starts the game only after the VservManager step finishes, and runs that step again when the app
 * is destroyed. startApp either hands off to startMainApp, once VservManager.startMainApp is true,
 * or builds a settings table and calls showAtStart a single time. startMainApp creates the
 * GameCanvas singleton and its thread once, then calls showNotify on every start. pauseApp
 * forwards to pauseMainApp only after the flag is set. destroyApp stops the game state and calls
 * showAtEnd at most once.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class CMIDlet extends MIDlet {

    public static CMIDlet instance;

    static Hashtable configHashTable;
    static MIDlet vservMidlet;

    static boolean isStartInstanceRunning = false;
    static boolean isEndInstanceRunning = false;

    public void startMainApp() {
        instance = this;
        // The canvas and its thread are made only on the first start; after a pause only
        // showNotify below runs.
        if (GameCanvas.instance == null) {
            GameCanvas.log("startApp() - new CGame()");
            GameCanvas.instance = new GameCanvas();
            new Thread(GameCanvas.instance).start();
            Display.getDisplay(this).setCurrent(GameCanvas.instance);
        }

        GameCanvas.instance.showNotify();
        GameCanvas.log("setCurrentDisplay OK!!");
    }

    public void destroyApp(boolean arg0) {
        GameCanvas.log("CMIDlet.destroyApp() called!");
        Display.getDisplay(this).setCurrent(null);
        // SoundManager.run checks this value on each pass and leaves its loop once it is 0.
        GameCanvas.gameState = 0;

        vservMidlet = this;
        // A second destroyApp call returns here, so only one end manager is ever built.
        if (isEndInstanceRunning) {
            return;
        }

        // Show the ad that comes when the application is closed
        isEndInstanceRunning = true;
        configHashTable = new Hashtable();
        configHashTable.put("staticAdOnlyOnFailure", "false");
        configHashTable.put("zoneId", "YOUR_ZONE_ID");
        configHashTable.put("viewMandatory", "true");
        configHashTable.put("staticAdPosition", "0");
        configHashTable.put("staticAdTemplate", "staticAd_end.txt");
        configHashTable.put("staticAdResource", "Your_Resource_Name.Extention");
        configHashTable.put("supportedScreens", "352x288|300x250|216x162|168x126|120x90");
        configHashTable.put("showAds", "true");

        new VservManager(vservMidlet, configHashTable).showAtEnd();
    }

    public void pauseMainApp() {
        // GameCanvas.instance exists only after startMainApp has run, which is why pauseApp checks the
        // flag first.
        GameCanvas.instance.hideNotify();
        GameCanvas.paused = true;
    }

    public void pauseApp() {
        if (!VservManager.startMainApp) {
            return;
        }

        pauseMainApp();
    }

    public void constructorMainApp() {
    }

    protected void startApp() {
        if (VservManager.startMainApp) {
            startMainApp();
            return;
        }

        // Until VservManager.startMainApp turns true, repeated startApp calls stop here, so
        // showAtStart runs at most once per process.
        if (isStartInstanceRunning) {
            return;
        }

        isStartInstanceRunning = true;
        configHashTable = new Hashtable();
        configHashTable.put("staticAdOnlyOnFailure", "false");
        configHashTable.put("staticAdTemplate", "staticAd_start.txt");
        configHashTable.put("zoneId", "YOUR_ZONE_ID");
        configHashTable.put("viewMandatory", "true");
        configHashTable.put("staticAdPosition", "0");
        configHashTable.put("staticAdResource", "Your_Resource_Name.Extention");
        configHashTable.put("supportedScreens", "352x288|300x250|216x162|168x126|120x90");
        configHashTable.put("showAds", "true");  // Show Ads Right from Beginning
        // In this class, the game itself starts only through a later startApp call that finds
        // VservManager.startMainApp true.
        new VservManager(this, configHashTable).showAtStart();
    }
}
