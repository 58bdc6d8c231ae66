package app.core;

import org.junit.AfterClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** An HTTP variant chosen by the MIDlet-Description: register and log in with a Chinese name. */
public abstract class HttpVariantJob {
    static Process server;
    static int serverType;

    static void startWith(String description, int type) throws Exception {
        server = Host.server("13");
        Host.start(description);
        serverType = type;
    }

    @AfterClass
    public static void stopServer() throws InterruptedException {
        Host.stop(server);
    }

    @Test
    public void aChineseNameRoundTrips() throws Exception {
        Host.waitFor(() -> MainMidlet.display.getCurrent() instanceof javax.microedition.lcdui.Alert);
        Host.registerAndLogin("玩家乙");
        assertEquals("玩家乙", GameEngine.userName);
        // the first try went through: a failed one moves on to the next variant
        assertEquals(serverType, MainMidlet.serverType);
    }
}
