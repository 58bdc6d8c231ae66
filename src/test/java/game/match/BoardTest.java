/*
 * Drives a Board directly on grids loaded into it. Key presses move a cursor whose position is
 * tracked here, and repeated update and paint calls let the animations finish before the grid,
 * score and item queue are checked. All tests share one game screen, created for game id 13 after
 * the MIDlet starts headless, and each test gets a fresh board.
 */
package game.match;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import app.core.Device;
import app.core.GameConfig;
import app.core.Host;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The board's rules on a loaded grid, driven as GameScreen's loop and the core's paint drive it. */
public class BoardTest {
    /** No run; swapping (col 2, row 4) with (col 3, row 4) makes 7 7 7 in row 4. */
    static final int[][] RUN = {
        {1, 2, 3, 4, 5, 6, 7, 1}, {4, 5, 6, 7, 1, 2, 3, 4}, {7, 1, 2, 3, 4, 5, 6, 7},
        {3, 4, 5, 6, 7, 1, 2, 3}, {7, 7, 6, 7, 3, 4, 5, 6}, {2, 3, 4, 5, 6, 7, 1, 2},
        {5, 6, 7, 1, 2, 3, 4, 5}, {1, 2, 3, 4, 5, 6, 7, 1}};
    /** As RUN, but the 6 6 falling into row 4 meet the swapped 6: a chain. */
    static final int[][] CHAIN = {
        {1, 2, 3, 4, 5, 6, 7, 1}, {4, 5, 6, 7, 1, 2, 3, 4}, {7, 1, 2, 3, 4, 5, 6, 7},
        {3, 6, 6, 2, 7, 1, 2, 3}, {7, 7, 6, 7, 3, 4, 5, 6}, {2, 3, 4, 5, 6, 7, 1, 2},
        {5, 6, 7, 1, 2, 3, 4, 5}, {1, 2, 3, 4, 5, 6, 7, 1}};

    /**
     * Static because one screen serves every test; reversedKeysEndAfterSevenSeconds points its
     * board at the test's board.
     */
    static GameScreen screen;
    Board board;
    int cursorCol;
    int cursorRow;

    @BeforeClass
    public static void start() throws Exception {
        Host.start("Match game over http");
        screen = (GameScreen) GameConfig.createScreen(13);
    }

    @Before
    public void newBoard() {
        board = new Board(screen);
        board.loadImages();
    }

    /**
     * Copies the rows into grid[row][col] before reset. The cursor is tracked from (4, 4), which
     * aBoardWithNoItemStillShowsTheCursor confirms.
     */
    void load(int[][] rows) {
        for (int r = 0; r < 8; r++) {
            for (int c = 0; c < 8; c++) {
                board.grid[r][c] = (byte) rows[r][c];
            }
        }
        board.reset();
        cursorCol = 4;
        cursorRow = 4;
    }

    void press(int action, int times) {
        for (int i = 0; i < times; i++) {
            board.handleKey(0, action);
        }
    }

    /**
     * Moves horizontally, then vertically, then presses fire. From (4, 4) to (2, 4) that is two
     * LEFT presses and no UP presses.
     */
    void select(int col, int row) {
        press(col > cursorCol ? Canvas.RIGHT : Canvas.LEFT, Math.abs(col - cursorCol));
        press(row > cursorRow ? Canvas.DOWN : Canvas.UP, Math.abs(row - cursorRow));
        press(Canvas.FIRE, 1);
        cursorCol = col;
        cursorRow = row;
    }

    /**
     * The tests rely on 300 rounds of update and paint to finish swaps, clears, refills and
     * chains.
     */
    void settle() {
        Graphics g = Image.createImage(Device.screenWidth, Device.screenHeight).getGraphics();
        for (int i = 0; i < 300; i++) {
            board.update();
            board.paint(g);
        }
    }

    /** Paints the board afresh: is the cursor's left edge at the cell? */
    boolean cursorAt(int col, int row) {
        Image image = Image.createImage(Device.screenWidth, Device.screenHeight);
        board.paint(image.getGraphics());
        int[] rgb = new int[1];
        // A cell's top-left pixel is at 35 + col * 13, 46 + row * 13, so (4, 4) is (87, 98); white
        // there means the cursor is drawn.
        image.getRGB(rgb, 0, 1, 35 + col * 13, 46 + row * 13, 1, 1);
        return (rgb[0] & 0xFFFFFF) == 0xFFFFFF;
    }

    @Test
    public void aSwapThatMakesARunClearsRefillsAndChains() {
        load(CHAIN);
        // Swapping columns 2 and 3 of row 4 turns 7 7 6 7 into 7 7 7 6.
        select(2, 4);
        select(3, 4);
        settle();
        // 3 cells at combo 1, then at least 3 more at combo 2
        assertTrue(board.getScore() >= 9);
        for (int r = 0; r < 8; r++) {
            for (int c = 0; c < 8; c++) {
                // Every cleared cell has been refilled with a value from 1 to 7.
                assertTrue(board.grid[r][c] >= 1 && board.grid[r][c] <= 7);
            }
        }
    }

    @Test
    public void aBoardWithNoItemStillShowsTheCursor() {
        load(RUN);
        assertTrue(cursorAt(4, 4));
    }

    @Test
    public void aSwapWithoutARunSwapsBack() {
        load(RUN);
        // Swapping the 1 and the 2 in row 0 makes no run, so the grid returns to RUN and the score
        // stays 0.
        select(0, 0);
        select(1, 0);
        settle();
        for (int r = 0; r < 8; r++) {
            for (int c = 0; c < 8; c++) {
                assertEquals(RUN[r][c], board.grid[r][c]);
            }
        }
        assertEquals(0, board.getScore());
    }

    @Test
    public void anItemOnAClearedCellGoesToTheQueueUnlessItIsFull() {
        load(RUN);
        // An item tile at column 0 of row 4, a cell the 7 7 7 clears, so its item 2 goes to queue
        // slot 0.
        board.tiles.addElement(new Tile((byte) 0, (byte) 4, (byte) 2, true));
        select(2, 4);
        select(3, 4);
        settle();
        assertEquals(2, board.itemQueue[0]);

        load(RUN);
        // The queue is full, with its top at index 5 of 6. The cleared cell's item is dropped, and
        // both queueTop and the contents stay unchanged.
        byte[] full = {1, 1, 1, 1, 1, 1};
        System.arraycopy(full, 0, board.itemQueue, 0, 6);
        board.queueTop = 5;
        board.tiles.addElement(new Tile((byte) 0, (byte) 4, (byte) 2, true));
        select(2, 4);
        select(3, 4);
        settle();
        assertEquals(5, board.queueTop);
        assertArrayEquals(full, board.itemQueue);
    }

    @Test
    public void keyOneOpensTheItemPanelAndFireOrKeyThreeUsesTheItem() {
        load(RUN);
        // Two items are queued with the top at index 1. Key 1 opens the panel and fire uses the
        // top item: the score reaches 5 and the top drops to 0. Then keys 1 and 3 use the last
        // item: the score becomes 6 and the top -1.
        board.itemQueue[0] = 3;
        board.itemQueue[1] = 2;
        board.queueTop = 1;
        board.handleKey(Canvas.KEY_NUM1, 0);
        press(Canvas.FIRE, 1);
        settle();
        assertEquals(5, board.getScore());
        assertEquals(0, board.queueTop);

        board.handleKey(Canvas.KEY_NUM1, 0);
        board.handleKey(Canvas.KEY_NUM3, 0);
        settle();
        assertEquals(6, board.getScore());
        assertEquals(-1, board.queueTop);
    }

    @Test
    public void reversedKeysEndAfterSevenSeconds() throws Exception {
        load(RUN);
        board.tiles.addElement(new Tile((byte) 7, (byte) 7, (byte) 0, true));
        // The screen must hold this board so that handlePacket acts on it.
        screen.board = board;
        // Type 367 with daojutype 6 reverses the keys, so RIGHT moves the cursor from column 4 to
        // 3.
        screen.handlePacket(new app.core.Packet("367&daojutype=6"));
        press(Canvas.RIGHT, 1);
        assertTrue(cursorAt(3, 4));
        Host.waitFor(() -> board.animator.step >= 7);
        // After the animator counts 7 seconds, one update ends the reversal, and RIGHT moves the
        // cursor from 3 back to 4.
        board.update();
        press(Canvas.RIGHT, 1);
        assertTrue(cursorAt(4, 4));
    }
}
