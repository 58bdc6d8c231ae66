/*
 * Match screen that runs its own logic thread. The constructor builds an image path from the
 * package name and starts run, which waits while paused and then calls board.update and
 * refreshScreen at most once every 50 ms. loadState fills the board's grid, tiles and item queue
 * from packet fields, sets clientState to 900 and wakes the thread. handlePacket routes score
 * results, full turn states and item commands. drawScreen chooses the HUD, the result screen or
 * the board by clientState; drawing a result pauses the loop, and the next key press sets
 * clientState to -4.
 */
package game.match;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import app.core.Device;
import app.core.GameConfig;
import app.core.GameEngine;
import app.core.Packet;

public final class GameScreen extends GameEngine implements Runnable {
    Thread thread;
    boolean running;
    /**
     * Starts true so the logic thread waits until the first loadState calls resume.
     */
    boolean paused = true;
    Board board;
    /**
     * Static, and advanced by tick through player indexes 0 to playerCount - 1.
     */
    static int animFrame = 0;
    int tickCount = 0;

    public GameScreen() {
        String clsName = getClass().getName();
        // For class game.match.GameScreen this gives "/game/match/images/".
        resourcePath = new StringBuffer().append('/')
            .append(clsName.substring(0, clsName.lastIndexOf('.')).replace('.', '/'))
            .append("/images/").toString();
            
        running = true;
        board = new Board(this);
        
        // Start the logic loop
        thread = new Thread(this);
        thread.start();
    }

    public final void loadState(Packet packet) {
        timeLimit = 1800;

        String itemData;
        Vector rows;
        // Rows are separated by ',' and cells by ';': "1;2,3;4" sets grid[0][0]=1, grid[0][1]=2,
        // grid[1][0]=3 and grid[1][1]=4. Rows or cells beyond the grid's size are ignored.
        if ((itemData = packet.getString("HeadValue")) != null && (rows = splitList(itemData, ',')) != null) {
            for (int r = 0; r < rows.size() && r < board.grid.length; r++) {
                Vector cols;
                if ((cols = splitList((String) rows.elementAt(r), ';')) != null) {
                    for (int c = 0; c < cols.size() && c < board.grid[r].length; c++) {
                        board.grid[r][c] = (byte) parseInt((String) cols.elementAt(c));
                    }
                }
            }
        }
        
        String tileData = packet.getString("DaoJuVector");
        // Tiles are cleared even when the packet has no tile data, so such a packet leaves the
        // board with none.
        board.tiles.removeAllElements();

        Vector tiles;
        if (tileData != null && (tiles = splitList(tileData, ',')) != null) {
            for (int t = 0; t < tiles.size(); t++) {
                Vector fields = splitList((String) tiles.elementAt(t), ';');
                // Entries with fewer than four fields are skipped; the fourth field is true only
                // when it equals "1".
                if (fields == null || fields.size() < 4) {
                    continue;
                }
                Tile tile = new Tile(
                    (byte) parseInt((String) fields.elementAt(0)),
                    (byte) parseInt((String) fields.elementAt(1)),
                    (byte) parseInt((String) fields.elementAt(2)),
                    "1".equals(fields.elementAt(3))
                );
                board.tiles.addElement(tile);
            }
        }
        
        board.reset();
        String inventoryData;
        Vector inventoryItems;
        if ((inventoryData = packet.getString("DaoJuToDaoJuLan")) != null && (inventoryItems = splitList(inventoryData, ';')) != null) {
            // queueTop ends at the index of the last item written, so "3;0;5" leaves it at 2.
            // Without item data, it keeps whatever board.reset left.
            for (int i = 0; i < inventoryItems.size() && i < board.itemQueue.length; i++) {
                board.itemQueue[i] = (byte) parseInt((String) inventoryItems.elementAt(i));
                board.queueTop = (byte) i;
            }
        }

        clientState = 900;
        
        // Wake the logic loop
        resume(this);
    }

    public final void pause() {
        paused = true;
    }

    public final void resume(GameScreen screen) {
        // paused is cleared before notify so the woken loop does not wait again.
        paused = false;
        synchronized (screen) {
            notify();
        }
    }

    public final void run() {
        int tickCounter = 0;
        
        while (running) {
            synchronized (this) {
                // A single check, not a loop: after one wakeup the thread runs at least one pass.
                if (paused) {
                    try {
                        wait();
                    } catch (InterruptedException e) {
                        System.out.println(e.getMessage());
                    }
                }
            }

            long current = System.currentTimeMillis();
            
            board.update();

            refreshScreen();

            long elapsed = System.currentTimeMillis() - current;
            // Cap the loop at one pass every 50 ms
            if (elapsed < 50) {
                try {
                    // A pass that took 20 ms sleeps 30 ms; a pass of 50 ms or more starts the next
                    // pass at once.
                    Thread.sleep(50 - elapsed);
                } catch (InterruptedException e) {
                }
            }
        }
    }

    public final void handleKey(int keyCode, int action) {
        // In either result state, any key leaves the result screen for state -4 and is not passed
        // to the board.
        if (clientState == -103 || clientState == -104) {
            clientState = -4;
            refreshScreen();
        } else {
            board.handleKey(keyCode, action);
        }
    }

    public final void restart() {
        board.loadImages();
    }

    public final void drawScreen(Graphics graphics) {
        if (clientState == -2) {
            board.clearScreen(graphics);
            drawHud(graphics);
        } else if (clientState == -104 || clientState == -103) {
            // Drawing a result pauses the logic loop, so the board stops updating until resume is
            // called.
            pause();
            drawResult(graphics);
        } else {
            board.paint(graphics);
        }
    }

    final void drawResult(Graphics graphics) {
        graphics.setFont(Font.getDefaultFont());
        String msg = "";
        if (clientState == -103) {
            msg = "\u606d\u559c\uff0c\u60a8\u8d62\u4e86";
        }
        if (clientState == -104) {
            msg = "\u60a8\u8f93\u4e86\uff0c\u8bf7\u52a0\u6cb9";
        }
        graphics.setColor(0);
        graphics.fillRect(0, 0, Device.screenWidth, Device.screenHeight);
        graphics.setColor(0xFF, 0, 0);
        graphics.drawString(msg, Device.screenWidth / 2, Device.screenHeight / 2, Graphics.TOP | Graphics.HCENTER);
        // The second line sits one font height plus 2 pixels below the first, both centred
        // horizontally.
        graphics.drawString("\u4efb\u610f\u952e\u7ee7\u7eed...",
            Device.screenWidth / 2,
            graphics.getFont().getHeight() + 2 + Device.screenHeight / 2,
            Graphics.TOP | Graphics.HCENTER);
    }

    final void drawHud(Graphics graphics) {
        // The box fits the prompt with 2 pixels of padding on each side and is centred on screen.
        int boxWidth = graphics.getFont().stringWidth(prompt) + 4;
        int boxHeight = graphics.getFont().getHeight() + 4;
        int boxX = (Device.screenWidth - boxWidth) / 2;
        int boxY = (Device.screenHeight - boxHeight) / 2;
        fillBox(graphics, boxX, boxY, boxWidth, boxHeight);
        graphics.setColor(0);
        graphics.drawString(prompt, boxX + 2, boxY + 2, Graphics.TOP | Graphics.LEFT);
        if (Device.showOverlays) {
            graphics.drawImage(logoImage, logoX, logoY, Graphics.TOP | Graphics.LEFT);
        }
        for (int i = 0; i < GameConfig.playerCount; i++) {
            drawPlayer(graphics, i);
        }
    }

    protected final void onPacket(Packet packet) {
        loadState(packet);
    }

    public final void handlePacket(Packet packet) {
        switch (packet.getType()) {
            // The score is updated in every case; result 1 moves to state -103, result 2 to -104,
            // and any other result changes only the score.
            case 366: {
                int turnId = packet.getInt("turn");
                int score = packet.getInt("score");
                int result = packet.getInt("result");
                updateScore(turnId, score);
                if (result == 1) {
                    saveResult(packet);
                    clientState = -103;
                } else if (result == 2) {
                    saveResult(packet);
                    clientState = -104;
                }
                break;
            }
            case 25:
                applyTurn(packet);
                break;
            case 367: {
                 String itemType = packet.getString("daojutype");
                 // Byte.parseByte throws NumberFormatException when the field is missing or not a
                 // number in byte range.
                 board.queueCommand(Byte.parseByte(itemType));
                 break;
            }
        }
    }

    private final void updateScore(int seat, int score) {
        board.setScoreAt(seat, score);
    }

    public final void tick() {
        tickCount++;
        // Every third tick advances the frame; with 4 players it runs 0, 1, 2, 3, 0. Wrapping the
        // counter after 10000 keeps it small.
        if (tickCount % 3 == 0) {
            animFrame = (animFrame + 1) % GameConfig.playerCount;
        }

        if (tickCount > 10000) {
            tickCount = 0;
        }
    }

    public final void drawPlayer(Graphics graphics, int playerIndex) {
        if (playerIndex < 0) {
            return;
        }

        // Seats with a negative status are not drawn.
        if (slotStatus[playerIndex] < 0) {
            return;
        }

        int drawX = 0;
        int drawY = 0;
        // With 2 players, the own seat is placed at the bottom centre and the other at the top.
        // With 4, seats 1, 2 and 3 go left, top and right; seat 0's place depends on mySeat. Any
        // other player count leaves the position at 0,0.
        if (GameConfig.playerCount == 2) {
            if (playerIndex == mySeat) {
                drawX = (Device.screenWidth - itemWidth / 4) / 2;
                drawY = Device.screenHeight - itemHeight - 15;
            } else {
                drawX = (Device.screenWidth - itemWidth / 4) / 2;
                drawY = 3;
            }
        } else if (GameConfig.playerCount == 4) {
            if (playerIndex == mySeat) {
                drawX = (Device.screenWidth - itemWidth / 4) / 2;
                drawY = Device.screenHeight - itemHeight - 15;
            } else if (playerIndex == 0) {
                if (mySeat == 0) {
                    drawX = (Device.screenWidth - itemWidth / 4) / 2;
                    drawY = Device.screenHeight - itemHeight - 4;
                } else if (mySeat == 1) {
                    drawX = 4;
                    drawY = (Device.screenHeight - itemHeight) / 2;
                } else if (mySeat == 2) {
                    drawX = (Device.screenWidth - itemWidth / 4) / 2;
                    drawY = 3;
                } else if (mySeat == 3) {
                    drawX = Device.screenWidth - itemWidth / 4 - 4;
                    drawY = (Device.screenHeight - itemHeight) / 2;
                }
            } else if (playerIndex == 1) {
                drawX = 4;
                drawY = (Device.screenHeight - itemHeight) / 2;
            } else if (playerIndex == 2) {
                drawX = (Device.screenWidth - itemWidth / 4) / 2;
                drawY = 3;
            } else if (playerIndex == 3) {
                drawX = Device.screenWidth - itemWidth / 4 - 4;
                drawY = (Device.screenHeight - itemHeight) / 2;
            }
        }

        if (playerIndex >= 0 && slotStatus[playerIndex] >= 0 && slotVisible[playerIndex]) {
            drawSlot(graphics, playerIndex, drawX, drawY, false);
            if (slotNames[playerIndex] != null) {
                graphics.setColor(0xFF, 0xFF, 0xFF);
                graphics.drawString(slotNames[playerIndex], drawX + 1, drawY + itemHeight + 2,
                    (drawX > Device.screenWidth / 3 * 2 ? Graphics.HCENTER : Graphics.LEFT) | Graphics.TOP);
            }
        }
    }

    private final void applyTurn(Packet packet) {
        currentPlayer = packet.getInt("CurwhosTurn");

        // loadState sets clientState to 900 and resumes the loop; the server's CurClientState then
        // overwrites that value.
        loadState(packet);
        clientState = packet.getInt("CurClientState");
        String scoreString = packet.getString("score");
        Vector scores;
        // Scores are ';'-separated in seat order: "10;0;5" gives seat 0 10 points, seat 1 0 and
        // seat 2 5.
        if ((scores = splitList(scoreString, ';')) != null) {
            for (int i = 0; i < scores.size(); i++) {
                int score = parseInt((String) scores.elementAt(i));
                updateScore(i, score);
            }
        }

        mySeat = packet.getInt("myTurn");

        refreshScreen();
    }
}
