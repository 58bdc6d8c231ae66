package game.match;

/**
 * A cell position on the board with an animation frame: an item, a falling tile or a match.
 */
public final class Tile {
    public byte col;
    public byte row;
    public byte frame;
    public boolean moving;

    public Tile(byte col, byte row) {
        this(col, row, (byte) 0, false);
    }

    public Tile(byte col, byte row, byte frame) {
        this(col, row, frame, false);
    }

    public Tile(byte col, byte row, byte frame, boolean moving) {
        this.col = col;
        this.row = row;
        this.frame = frame;
        this.moving = moving;
    }
}
