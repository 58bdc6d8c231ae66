package game.match;

import java.util.Vector;

public final class MatchFinder {
    Board board;

    /** Tiles filled and emptied by Board. */
    public Vector matches = new Vector();

    public MatchFinder(Board b) {
        this.board = b;
    }

    /**
     * True when the cell lies in a row or column run of three or more cells of its own
     * absolute value; with mark, every cell of each such run is made negative.
     */
    public final boolean hasMatch(int row, int col, boolean mark) {
        byte[][] grid = board.grid;
        int value = Math.abs(grid[row][col]);
        if (value == 0) {
            return false;
        }
        boolean found = false;
        for (int dir = 0; dir < 2; dir++) {
            int dr = dir;
            int dc = 1 - dir;
            int before = 0;
            while (sameValue(grid, row - (before + 1) * dr, col - (before + 1) * dc, value)) {
                before++;
            }
            int after = 0;
            while (sameValue(grid, row + (after + 1) * dr, col + (after + 1) * dc, value)) {
                after++;
            }
            if (before + after + 1 >= 3) {
                found = true;
                if (mark) {
                    for (int k = -before; k <= after; k++) {
                        grid[row + k * dr][col + k * dc] = (byte) -value;
                    }
                }
            }
        }
        return found;
    }

    private final boolean sameValue(byte[][] grid, int row, int col, int value) {
        return row >= 0 && row < grid.length && col >= 0 && col < grid[row].length
                && Math.abs(grid[row][col]) == value;
    }
}
