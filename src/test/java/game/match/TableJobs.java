package game.match;

import app.core.GameEngine;
import app.core.Host;
import app.core.StandInSession;

/** A session at the stand-in's table: this MIDlet and raw players. */
public abstract class TableJobs extends StandInSession {
    /** Starts both, then registers, logs in and sits at the table. */
    static void enter(String gameId, String description) throws Exception {
        startWith(gameId, description);
        Host.registerAndLogin("甲");
        Host.command("开始游戏");
        Host.waitFor(() -> GameEngine.clientState == -2);
    }
}
