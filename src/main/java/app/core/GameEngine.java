/*
 * Runs the start screen and holds the shared client state. setup builds the commands and the
 * register form, and commandAction turns them into network requests. handleReply applies each
 * server packet to the static fields: register and login replies are handled here, and other types
 * go to the active game screen. Once a game screen is active it also receives paint and key events
 * through the final paint and keyPressed. The network task, the game screens and Startup all read
 * and write the static fields, such as clientState, the seat arrays and userName.
 */
package app.core;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

/**
 * The core screen and the client state. Game screens extend it and override its hooks.
 */
public class GameEngine extends Canvas implements CommandListener {
    /** -600 not logged in, 0 logged in, -2 waiting at the table, 900 playing, -103 won, -104 lost, -4 back from a result. */
    public static int clientState = -600;
    public static int lastState;
    /** Request phase, 0 idle. */
    public static int netStatus;
    public static String pendingMessage;
    public static int timeLimit;
    public static int defaultTimeLimit;
    public static GameEngine activeGame;
    public static boolean skipExtra;
    public static int gameId;
    public static int matchFlag;
    public static int limit;
    public static int imageIndex;
    public static String userName = "";
    public static String userVerify = "";
    public static String resourcePath = "/";
    public static int mySeat;
    public static int currentPlayer;
    /**
     * Seat data indexed 0 to 3, and all three arrays stay the same length; resetGame and the table
     * reply (type 27) rewrite all four seats.
     */
    public static String[] slotNames = new String[4];
    /** Below 0: a free seat. */
    public static int[] slotStatus = new int[4];
    public static boolean[] slotVisible = new boolean[4];
    public static String prompt = "";
    public static Image logoImage;
    public static int logoX = 2;
    public static int logoY = 2;
    public static int itemWidth = 80;
    public static int itemHeight = 20;

    Command startCommand;
    Command registerCommand;
    Command helpCommand;
    Command leaveCommand;
    Command exitCommand;
    Command okCommand;
    Command backCommand;
    Form registerForm;
    TextField nameField;
    TextField passwordField;
    TextField mobileField;

    /**
     * This must run before any paint or key, since drawScreen reads Device.font and logoImage from
     * here. The overlay test checks that the side margin beside a board 8 cells of 13 pixels wide
     * fits the logo: on a 176-wide screen (176 - 104) / 2 = 36 >= 2 + 30, so overlays show.
     */
    public final void setup() {
        Device.screenWidth = getWidth();
        Device.screenHeight = getHeight();
        Device.font = Font.getDefaultFont();
        logoImage = Image.createImage(30, 30);
        Device.showOverlays = (Device.screenWidth - 8 * 13) / 2 >= logoX + logoImage.getWidth();
        // This clears the table state so every seat starts free (-1) and no game screen is active.
        resetGame();
        startCommand = new Command("开始游戏", Command.SCREEN, 1);
        registerCommand = new Command("用户注册", Command.SCREEN, 2);
        helpCommand = new Command("帮助", Command.SCREEN, 3);
        leaveCommand = new Command("离开", Command.SCREEN, 4);
        exitCommand = new Command("退出", Command.EXIT, 5);
        addCommand(startCommand);
        addCommand(registerCommand);
        addCommand(helpCommand);
        addCommand(exitCommand);
        setCommandListener(this);
        nameField = new TextField("用户名", "", 16, TextField.ANY);
        passwordField = new TextField("密码", "", 16, TextField.PASSWORD);
        mobileField = new TextField("手机号", "", 16, TextField.PHONENUMBER);
        okCommand = new Command("确定", Command.OK, 1);
        backCommand = new Command("返回", Command.BACK, 2);
        registerForm = new Form("用户注册");
        registerForm.append(nameField);
        registerForm.append(passwordField);
        registerForm.append(mobileField);
        registerForm.addCommand(okCommand);
        registerForm.addCommand(backCommand);
        registerForm.setCommandListener(this);
    }

    /**
     * Start does one of three things. When not logged in it logs in (mode 2). When logged in with
     * no game, it creates the game screen for gameId, restarts it and asks to join a table (mode
     * 5). With a game already active it does nothing.
     */
    public final void commandAction(Command c, Displayable d) {
        if (c == startCommand) {
            if (clientState == -600) {
                Device.getNetwork().connect(2, null, null);
            } else if (activeGame == null) {
                activeGame = GameConfig.createScreen(gameId);
                activeGame.restart();
                addCommand(leaveCommand);
                Device.getNetwork().connect(5, null, null);
            }
        } else if (c == registerCommand) {
            MainMidlet.display.setCurrent(registerForm);
        } else if (c == okCommand) {
            // The fourth param is always "0"; the reply, type 1, is handled in handleReply.
            Device.getNetwork().connect(1, null, new String[]{nameField.getString(),
                    passwordField.getString(), mobileField.getString(), "0"});
        } else if (c == backCommand) {
            MainMidlet.display.setCurrent(this);
        } else if (c == helpCommand) {
            showMessage("帮助", GameConfig.getHelpText());
        } else if (c == leaveCommand) {
            if (activeGame != null) {
                // Message "10" is only queued, and the table is cleared locally at once without
                // waiting for any reply.
                Device.getNetwork().queue("10");
                resetGame();
                clientState = 0;
                removeCommand(leaveCommand);
                refreshScreen();
            }
        } else if (c == exitCommand) {
            MainMidlet.instance.exitApp();
        }
    }

    protected final void paint(Graphics g) {
        if (activeGame != null) {
            activeGame.drawScreen(g);
        } else {
            drawScreen(g);
        }
    }

    protected final void keyPressed(int keyCode) {
        int gameAction = getGameAction(keyCode);
        // The key code is read as a char, so a number key whose code is its digit's character code
        // is found: '2' gives 0, '5' gives 4, and any other key gives -1.
        int numberKey = "24685".indexOf((char) keyCode);
        if (gameAction == 0 && numberKey >= 0) {
            // 2/4/6/8 move and 5 selects, also where the host maps number keys to no game action
            gameAction = new int[]{UP, LEFT, RIGHT, DOWN, FIRE}[numberKey];
        }
        // The base handleKey is empty, so with no game active keys have no effect.
        GameEngine screen = activeGame != null ? activeGame : this;
        screen.handleKey(keyCode, gameAction);
    }

    /** The start screen: title, login state and the request's progress. */
    public void drawScreen(Graphics g) {
        // Each line steps by the font height plus 4. The text starts 16 pixels below the logo's
        // height, under the logo drawn at y 8.
        int lineHeight = Device.font.getHeight() + 4;
        int x = Device.screenWidth / 2;
        g.setColor(0);
        g.fillRect(0, 0, Device.screenWidth, Device.screenHeight);
        g.drawImage(logoImage, x, 8, Graphics.TOP | Graphics.HCENTER);
        g.setFont(Device.font);
        g.setColor(0xFFFFFF);
        int y = 16 + logoImage.getHeight();
        g.drawString("对对碰", x, y, Graphics.TOP | Graphics.HCENTER);
        String state = clientState == -600 ? "未登录" : new StringBuffer().append("用户：").append(userName).toString();
        g.drawString(state, x, y + lineHeight, Graphics.TOP | Graphics.HCENTER);
        // Progress shows as "n/4" only while netStatus is positive; 0 means idle, and nothing is
        // drawn.
        if (netStatus > 0) {
            g.drawString(new StringBuffer().append("连接中…").append(netStatus).append("/4").toString(),
                    x, y + 2 * lineHeight, Graphics.TOP | Graphics.HCENTER);
        }
    }

    /**
     * This and the next two are hooks for game screens; empty here, so the start screen ignores
     * keys, packets and restarts.
     */
    public void handleKey(int keyCode, int gameAction) {
    }

    public void handlePacket(Packet packet) {
    }

    public void restart() {
    }

    /** The poll's &vr=: the client state, so the server knows who is waiting. */
    public final int extraParams() {
        return clientState;
    }

    /** A framed light box. */
    public final void fillBox(Graphics g, int x, int y, int width, int height) {
        g.setColor(0xE0E0E0);
        g.fillRect(x, y, width, height);
        g.setColor(0x808080);
        g.drawRect(x, y, width - 1, height - 1);
    }

    /** A seat's box; there is no avatar art. */
    public final void drawSlot(Graphics g, int seat, int x, int y, boolean selected) {
        // The box is a quarter of itemWidth wide. With the defaults 80 by 20 it is 20 by 20, and
        // seat + 1 is centred at x + 10.
        fillBox(g, x, y, itemWidth / 4, itemHeight);
        g.setColor(selected ? 0xFF0000 : 0);
        g.drawString(String.valueOf(seat + 1), x + itemWidth / 8, y + 2, Graphics.TOP | Graphics.HCENTER);
    }

    /** Keeps the round's outcome (1 won, 2 lost) in the seat data. */
    public final void saveResult(Packet packet) {
        // Overwriting the own seat with 1 or 2 means that seat no longer reads as free, since a
        // free seat is below 0.
        slotStatus[mySeat] = packet.getInt("result");
    }

    public static final void refreshScreen() {
        // Repaints the core canvas, whose paint forwards to the active game if there is one.
        MainMidlet.core.repaint();
    }

    public static final void showMessage(String title, String text) {
        showAlert(title, text, AlertType.INFO);
    }

    public static final void showWarning(String title, String text) {
        showAlert(title, text, AlertType.WARNING);
    }

    private static final void showAlert(String title, String text, AlertType type) {
        Alert alert = new Alert(title, text, null, type);
        // FOREVER keeps the alert until it is dismissed; the display then returns to the screen
        // that was current before it.
        alert.setTimeout(Alert.FOREVER);
        MainMidlet.display.setCurrent(alert);
    }

    /** Handles each packet of a reply; several are joined by '|'. */
    public static final void handleReply(String reply) {
        // "1&uid=5|8" gives two packets, of types 1 and 8. A null or empty reply returns early
        // with no repaint.
        Vector packets = splitList(reply, '|');
        if (packets == null) {
            return;
        }
        for (int i = 0; i < packets.size(); i++) {
            Packet p = new Packet((String) packets.elementAt(i));
            switch (p.getType()) {
                case 1:
                    // A uid means success. It is stored with the password and name still typed
                    // into the register form, and all three are saved for the next start.
                    if (p.getString("uid") != null) {
                        MainMidlet.userId = p.getString("uid");
                        MainMidlet.password = MainMidlet.core.passwordField.getString();
                        userName = MainMidlet.core.nameField.getString();
                        Startup.saveAccount();
                        showMessage("注册成功", new StringBuffer().append("您的用户ID：").append(MainMidlet.userId).toString());
                    } else {
                        showWarning("注册失败", p.getString("msg"));
                    }
                    break;
                case 2:
                    // Login succeeds only when uiv is present; state 0 makes the next start
                    // command join a table instead of logging in.
                    if (p.getString("uiv") != null) {
                        userName = p.getString("uname");
                        userVerify = p.getString("uiv");
                        gameId = p.getInt("gameid");
                        clientState = 0;
                    } else {
                        showWarning("登录失败", p.getString("msg"));
                    }
                    break;
                case 27: {
                    mySeat = p.getInt("seat");
                    // Names are ';'-separated, and a seat past the list or with an empty name gets
                    // -1 (free), the others 0. For "a;;b", seats 0 and 2 are taken and seats 1 and
                    // 3 are free.
                    Vector names = splitList(p.getString("names"), ';');
                    for (int seat = 0; seat < slotNames.length; seat++) {
                        String name = names != null && seat < names.size() ? (String) names.elementAt(seat) : "";
                        slotNames[seat] = name;
                        slotStatus[seat] = name.length() > 0 ? 0 : -1;
                        slotVisible[seat] = true;
                    }
                    clientState = -2;
                    prompt = "等待其他玩家…";
                    break;
                }
                // Type 8 is consumed here and never reaches the game screen.
                case 8:
                    break;
                default:
                    // Before a game is active, all other types are dropped.
                    if (activeGame != null) {
                        activeGame.handlePacket(p);
                    }
            }
        }
        // One repaint follows all packets of the reply.
        refreshScreen();
    }

    /** Leaves the table state. */
    public static final void resetGame() {
        // Dropping the game makes paint and keys fall back to the start screen.
        activeGame = null;
        for (int seat = 0; seat < slotNames.length; seat++) {
            slotNames[seat] = "";
            slotStatus[seat] = -1;
            slotVisible[seat] = false;
        }
    }

    /** A request's UTF-8 bytes, one char per byte. */
    public static final String encodeRequest(String s) {
        try {
            byte[] bytes = s.getBytes("UTF-8");
            StringBuffer sb = new StringBuffer(bytes.length);
            for (int i = 0; i < bytes.length; i++) {
                sb.append((char) (bytes[i] & 0xFF));
            }
            return sb.toString();
        } catch (Exception e) {
            return s;
        }
    }

    /** A reply read one char per byte, decoded from UTF-8. */
    public static final String decodeResponse(String s) {
        try {
            // This is the inverse of encodeRequest: each char's low 8 bits become one byte, so a
            // char above 255 loses its high bits.
            byte[] bytes = new byte[s.length()];
            for (int i = 0; i < bytes.length; i++) {
                bytes[i] = (byte) s.charAt(i);
            }
            return new String(bytes, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    /** The parts of text between separators; null for null or empty text. */
    public static final Vector splitList(String text, char separator) {
        // Separators at the ends or side by side give empty parts: "a;;b;" splits into "a", "",
        // "b", "".
        if (text == null || text.length() == 0) {
            return null;
        }
        Vector parts = new Vector();
        int start = 0;
        int end;
        while ((end = text.indexOf(separator, start)) >= 0) {
            parts.addElement(text.substring(start, end));
            start = end + 1;
        }
        parts.addElement(text.substring(start));
        return parts;
    }

    /** The number, or 0 for bad text. */
    public static final int parseInt(String s) {
        // trim allows surrounding spaces. A null s throws inside the try and so also gives 0,
        // which is how getInt yields 0 for a missing key.
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return 0;
        }
    }
}
