// Stand-in for the VservManager ad SDK, which can't be had here: it shows no ad.
// It only starts the main app at the start and ends the MIDlet at the end.
import java.util.Hashtable;

import javax.microedition.midlet.MIDlet;

public class VservManager {
    static boolean startMainApp;
    private final MIDlet midlet;

    // the ad settings are taken and not used
    public VservManager(MIDlet midlet, Hashtable config) {
        this.midlet = midlet;
    }

    public void showAtStart() {
        startMainApp = true;
        FileLock app = (FileLock) midlet;
        app.constructorMainApp();
        app.startMainApp();
    }

    public void showAtEnd() {
        midlet.notifyDestroyed();
    }
}
