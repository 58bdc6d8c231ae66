package app.core;

import javax.microedition.lcdui.Alert;

import org.junit.AfterClass;

/** Tests against the stand-in: it runs as its own process while this MIDlet runs headless. */
public abstract class StandInSession {
    static Process server;

    /** Starts the stand-in with the game id, then the MIDlet, and waits for its connection test. */
    protected static void startWith(String gameId, String description) throws Exception {
        server = Host.server(gameId);
        Host.start(description);
        Host.waitFor(() -> MainMidlet.display.getCurrent() instanceof Alert);
    }

    @AfterClass
    public static void stopServer() throws InterruptedException {
        server.destroy();
        server.waitFor();
    }
}
