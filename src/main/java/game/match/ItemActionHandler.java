/*
 * Routes item types. Types 0, 1, 4 and 6 are sent to the server as a 367 request carrying
 * daojutype. Types 2, 3 and 5 are applied locally through handleAction. handleAction maps each of
 * types 0 to 6 to a board effect, and other values do nothing in either method.
 */
package game.match;

public final class ItemActionHandler {
    Board board;

    public ItemActionHandler(Board b) {
        this.board = b;
    }

    public final void dispatch(byte itemType) {
        // Types outside 0 to 6 match no case and are ignored.
        switch (itemType) {
            case 0:
            case 1:
            case 4:
            case 6:
                sendItemType(itemType);
                break;
            case 2:
            case 3:
            case 5:
                handleAction(itemType);
        }
    }

    public final void handleAction(byte itemType) {
        switch (itemType) {
            // Type 1, for example, reads board.getScore and writes back that value minus 5; type 3
            // adds 5.
            case 0:
                subtract((byte) 1);
                return;
            case 1:
                subtract((byte) 5);
                return;
            case 2:
                add((byte) 1);
                return;
            case 3:
                add((byte) 5);
                return;
            case 4:
                showSmile();
                return;
            case 5:
                makeMove();
                return;
            case 6:
                reverseKeys();
        }
    }

    private final void subtract(byte points) {
        board.setScore(board.getScore() - points);
    }

    private final void add(byte points) {
        board.setScore(board.getScore() + points);
    }

    private final void showSmile() {
        board.animator.startCount();
        board.startSmile();
    }

    private final void makeMove() {
        board.findMove(true);
    }

    private final void reverseKeys() {
        board.animator.startCount();
        board.startReversedKeys();
    }

    private final void sendItemType(byte itemType) {
        StringBuffer builder = new StringBuffer(128);
        builder.append(367);
        builder.append("&");
        builder.append("daojutype=");
        builder.append(itemType);
        // The request is queued on the shared network connection and goes out with the next
        // session-loop batch.
        app.core.Device.getNetwork().queue(builder.toString());
    }
}
