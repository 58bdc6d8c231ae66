/*
 * Plays one two-seat round from start to finish. This client sits as 甲 through TableJobs.enter,
 * and a raw Host.Player joins as 乙. Each step is checked through GameEngine's static state, the
 * screen, and the packets 乙 receives. Host.waitFor is used wherever a step has to wait for a reply
 * to reach the client.
 */
package game.match;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

import app.core.GameEngine;
import app.core.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Two seats over HTTP: enter, wait, play, lose, the next round, leave. */
public class TableHttpTest extends TableJobs {
    @BeforeClass
    public static void start() throws Exception {
        enter("13", "Match game over http");
    }

    @Test
    public void aRoundFromEnteringToLeaving() throws Exception {
        assertTrue(GameEngine.activeGame instanceof GameScreen);
        assertEquals("甲", GameEngine.slotNames[GameEngine.mySeat]);

        Host.Player other = new Host.Player("乙");
        Host.waitFor(() -> "乙".equals(GameEngine.slotNames[1]));
        other.pollFor("-2", "25&");
        GameScreen screen = (GameScreen) GameEngine.activeGame;
        // The grid is overwritten only once the round is running, so the board from the start
        // packet cannot replace it afterwards.
        Host.waitFor(() -> GameEngine.clientState == 900 && !screen.paused);
        assertEquals(GameEngine.mySeat, GameEngine.currentPlayer);

        Board board = screen.board;
        for (int r = 0; r < 8; r++) {
            for (int c = 0; c < 8; c++) {
                board.grid[r][c] = (byte) BoardTest.RUN[r][c];
            }
        }
        // item 5: a move found and made; its clear reaches the other player
        board.queueCommand((byte) 5);
        assertTrue(other.pollFor("900", "366&").indexOf("366&turn=0&score=") >= 0);

        // A score of 100 ends the round, and the client shows its result state -104 until key 0 is
        // pressed.
        other.send("366&score=100&turn=1");
        Host.waitFor(() -> GameEngine.clientState == -104);
        Host.key(Canvas.KEY_NUM0);
        other.pollFor("-4", "25&");
        Host.waitFor(() -> GameEngine.clientState == 900);

        Host.command("离开");
        assertNull(GameEngine.activeGame);
        // Seat 0 is now empty, so its name in the list 乙 receives is blank.
        assertTrue(other.pollFor("-2", "27&").indexOf("27&seat=1&names=;乙") >= 0);
    }
}
