package app.core;

/**
 * A connection to the game server: GameConnection (HTTP) or NetworkConnection (socket).
 */
public interface Task extends Runnable {
    void connect(int mode, String request, String[] params);

    void queue(String data);
}
