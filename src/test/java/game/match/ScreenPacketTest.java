package game.match;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

import app.core.GameConfig;
import app.core.GameEngine;
import app.core.Host;

import static org.junit.Assert.assertEquals;

/** Packets of one reply through GameEngine.handleReply to the game screen. */
public class ScreenPacketTest {
    static final String BOARD = "1;2;3;4;5;6;7;1,4;5;6;7;1;2;3;4,7;1;2;3;4;5;6;7,3;4;5;6;7;1;2;3,"
            + "7;7;6;7;3;4;5;6,2;3;4;5;6;7;1;2,5;6;7;1;2;3;4;5,1;2;3;4;5;6;7;1";

    @BeforeClass
    public static void start() throws Exception {
        Host.start("Match game over http");
    }

    /** The game screen of that game id, shown by the core as GameEngine's start command shows it. */
    static GameScreen sitAt(int gameId) {
        GameScreen screen = (GameScreen) GameConfig.createScreen(gameId);
        GameEngine.activeGame = screen;
        screen.restart();
        return screen;
    }

    @Test
    public void waitingRoundItemsAndResultFollowThePackets() throws Exception {
        GameScreen screen = sitAt(13);

        GameEngine.handleReply("8|27&seat=1&names=甲;乙");
        assertEquals(-2, GameEngine.clientState);
        assertEquals("甲", GameEngine.slotNames[0]);
        // the other seat's box at the top, the own at the bottom
        assertEquals(0xE0E0E0, Host.pixel(80, 5));
        assertEquals(0xE0E0E0, Host.pixel(80, 143));

        GameEngine.handleReply("25&CurClientState=900&CurwhosTurn=1&myTurn=1&HeadValue=" + BOARD
                + "&DaoJuVector=2;3;4;1&DaoJuToDaoJuLan=3;5&score=0;0");
        assertEquals(900, GameEngine.clientState);
        assertEquals(1, GameEngine.currentPlayer);
        assertEquals(1, GameEngine.mySeat);
        assertEquals(6, screen.board.grid[4][2]);
        Tile item = (Tile) screen.board.tiles.elementAt(0);
        assertEquals(2, item.col);
        assertEquals(4, item.frame);
        assertEquals(3, screen.board.itemQueue[0]);
        assertEquals(1, screen.board.queueTop);
        // key 6 moves the cursor right, from the centre cell's left edge to the next one's
        assertEquals(0xFFFFFF, Host.pixel(87, 98));
        Host.key(Canvas.KEY_NUM6);
        assertEquals(0xFFFFFF, Host.pixel(100, 98));

        GameEngine.handleReply("367&daojutype=1|366&turn=0&score=40&result=0");
        assertEquals(-5, screen.board.getScore());

        GameEngine.handleReply("366&turn=0&score=100&result=2");
        assertEquals(-104, GameEngine.clientState);
        Host.key(Canvas.KEY_NUM0);
        assertEquals(-4, GameEngine.clientState);

        // a round with no items starts with an empty queue, in the state the server sends
        GameEngine.handleReply("25&CurClientState=-2&CurwhosTurn=0&myTurn=1&HeadValue=" + BOARD);
        assertEquals(-2, GameEngine.clientState);
        assertEquals(-1, screen.board.queueTop);
    }

    @Test
    public void aFourSeatTableKeepsFourSeatsAfterAResult() throws Exception {
        GameScreen screen = sitAt(20);
        GameEngine.handleReply("27&seat=0&names=甲;乙;丙;丁|366&turn=1&score=100&result=2");
        assertEquals(-104, GameEngine.clientState);
        Host.key(Canvas.KEY_NUM0);

        GameEngine.handleReply("27&seat=0&names=甲;乙;丙;丁");
        // seat 3, at the right
        assertEquals(0xE0E0E0, Host.pixel(170, 80));
    }
}
