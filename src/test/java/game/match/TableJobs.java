package game.match;

import org.junit.AfterClass;

import app.core.GameEngine;
import app.core.Host;
import app.core.MainMidlet;

/** A session at the stand-in's table: this MIDlet and raw players. */
public abstract class TableJobs {
    static Process server;

    static void startWith(String gameId, String description) throws Exception {
        server = Host.server(gameId);
        Host.start(description);
        Host.waitFor(() -> MainMidlet.display.getCurrent() instanceof javax.microedition.lcdui.Alert);
        Host.registerAndLogin("甲");
        Host.command("开始游戏");
        Host.waitFor(() -> GameEngine.clientState == -2);
    }

    @AfterClass
    public static void stopServer() throws InterruptedException {
        Host.stop(server);
    }
}
