/*
 * Entry point of the MIDlet. On first start it creates the display and the game engine, reads two
 * descriptor properties into GameConfig, and picks the transport and server flavour from keywords
 * in the description. It then shows the engine and runs Startup.init. The static fields hold
 * settings and credentials that other classes read: NetworkConnection reads serverType, useProxy,
 * userId, password and isMale. paused is set by pauseApp and cleared by startApp, and the network
 * loop skips sending and reply handling while it is set.
 */
package app.core;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MainMidlet
extends MIDlet {

    public static MainMidlet instance;
    public static GameEngine core;
    public static Display display;
    public static String userId = "";
    public static String password = "";
    public static int version = 0xFE;
    public static boolean useProxy = false;
    public static short serverType = 0;
    public static boolean isMale = true;
    public static boolean useSocket = false;
    public static boolean paused;
    public static boolean debug = false;

    public MainMidlet() {
        instance = this;
    }

    public final void startApp() {
        // Setup runs only on the first startApp; a later resume after a pause only clears paused.
        if (display == null) {
            display = Display.getDisplay(this);
            String applicationDescription = this.getAppProperty("MIDlet-Description");
            GameConfig.mjsUserId = this.getAppProperty("MJS-User-ID");
            GameConfig.appId = this.getAppProperty("Media-Price");
            core = new GameEngine();
            if (applicationDescription != null) {
                // A test of indexOf > 0 ignores a keyword that sits at the very start of the
                // description. "socket" is checked after "cmwap", so when both appear, socket mode
                // wins and the proxy flag ends up false.
                if (applicationDescription.indexOf("cmwap") > 0) {
                    useProxy = true;
                    useSocket = false;
                }
                if (applicationDescription.indexOf("socket") > 0) {
                    useProxy = false;
                    useSocket = true;
                }
                // serverType 0 makes NetworkConnection.readReply use its own readUtf decoder,
                // while 1 or 2 use DataInputStream.readUTF; ".h" takes precedence over ".N".
                if (applicationDescription.indexOf(".h") > 0) {
                    serverType = 1;
                } else if (applicationDescription.indexOf(".N") > 0) {
                    serverType = 2;
                }
                applicationDescription.indexOf("DEBUG");
            }
            core.setup();
            display.setCurrent(core);
            Startup.init();
        }
        paused = false;
    }

    public final void pauseApp() {
        // A pause that arrives before startApp has created the display ends the application
        // instead of marking it paused.
        if (display == null) {
            this.exitApp();
            return;
        }
        paused = true;
    }

    public final void exitApp() {
        try {
            this.notifyDestroyed();
        }
        catch (Exception exception) {
        }
    }

    public final void destroyApp(boolean unconditional) {
    }
}
