package game.match;

import org.junit.BeforeClass;
import org.junit.Test;

import app.core.GameConfig;
import app.core.GameEngine;
import app.core.Host;

import static org.junit.Assert.assertEquals;

/** Four seats over the socket: the waiting screen fills, then the round starts. */
public class TableSocketTest extends TableJobs {
    @BeforeClass
    public static void start() throws Exception {
        enter("20", "Match game over socket");
    }

    @Test
    public void fourPlayersWaitThenPlay() throws Exception {
        assertEquals(4, GameConfig.playerCount);
        Host.Player[] others = {new Host.Player("乙"), new Host.Player("丙"), new Host.Player("丁")};
        Host.waitFor(() -> "丁".equals(GameEngine.slotNames[3]));
        // seats 1, 2 and 3: left, top and right of the own at the bottom
        assertEquals(0xE0E0E0, Host.pixel(6, 80));
        assertEquals(0xE0E0E0, Host.pixel(80, 5));
        assertEquals(0xE0E0E0, Host.pixel(170, 80));

        String[] replies = new String[others.length];
        for (int i = 0; i < others.length; i++) {
            replies[i] = others[i].send("8&vr=-2");
        }
        Host.waitFor(() -> GameEngine.clientState == 900);
        for (int i = 0; i < others.length; i++) {
            if (replies[i].indexOf("25&") < 0) {
                others[i].pollFor("900", "25&");
            }
        }
    }
}
