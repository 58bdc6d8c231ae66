/*
 * Holds process-wide static settings: the server host and ports that the HTTP and socket addresses
 * are built from, the idle poll interval, and key arrays chosen by player count. createScreen and
 * setMode work as a pair: picking a screen id fixes playerCount and repoints activeKeys and
 * activeKeysAlt before a GameScreen is built.
 */
package app.core;

import game.match.GameScreen;

public final class GameConfig {
    public static String appId = "YOUR_APP_ID";

    public static String mjsUserId;

    public static long pollIntervalMs = 2000L;

    public static String primaryHost = "203.0.113.10";

    /**
     * The value is copied from primaryHost when the class initializes, so later assignments to
     * primaryHost do not change hostAlias.
     */
    public static String hostAlias = primaryHost;

    public static String primaryHttpPort = ":85";

    public static String servletPath = "/servlet/server.ServerServlet";

    public static String httpPort = ":85";

    public static String socketPort = ":84";

    public static int[] modeKeysA = new int[]{-15, 2, 19, 2};

    public static int[] modeKeysB = new int[]{2, 19, 2, -15};

    public static int[] modeKeysC = new int[]{-15, 19};

    public static int[] modeKeysD = new int[]{2, 2};

    /**
     * These point at one of the mode arrays rather than a copy, so writing through them also
     * changes that mode array.
     */
    public static int[] activeKeys;

    public static int[] activeKeysAlt;

    public static int playerCount;

    public static int screenIdA = 13;

    public static int pageId = 10;

    public static int[] defaultKeys = new int[]{10};

    public static String tableImageName = "table.png";

    /**
     * Joins the scheme, hostAlias and socketPort; with socketPort ":84" the address ends in the
     * host followed by ":84".
     */
    public static final String getSocketUrl() {
        return new StringBuffer().append("socket://").append(hostAlias).append(socketPort).toString();
    }

    /**
     * Only mode 2 selects the two-element arrays C and D; any other value, including 4, selects
     * the four-element arrays A and B.
     */
    public static final void setMode(int mode) {
        playerCount = mode;
        if (mode == 2) {
            activeKeys = modeKeysC;
            activeKeysAlt = modeKeysD;
        } else {
            activeKeys = modeKeysA;
            activeKeysAlt = modeKeysB;
        }
    }

    /**
     * Id 13, the same value as screenIdA, gives two players and id 20 gives four, each with a new
     * GameScreen; any other id returns null and leaves playerCount and the key arrays as they
     * were.
     */
    public static final GameEngine createScreen(int id) {
        switch (id) {
            case 13:
                setMode(2);
                return new GameScreen();
            case 20:
                setMode(4);
                return new GameScreen();
        }
        return null;
    }

    public static final String getHelpText() {
        // The buffer starts with room for 500 characters and grows if the text is longer.
        StringBuffer sb = new StringBuffer(500);
        sb.append("[简介]：\n“小乐”联网对对碰游戏\n");
        sb.append("[使用方法]:\n");
        sb.append("1.第一次使用，进入游戏菜单，选中“用户注册”选项，注册后即可开始游戏了。\n");
        sb.append("2.以后使用，进入游戏菜单，选中“开始游戏”选项，即可开始游戏。\n");
        sb.append("3.进入游戏桌后，可自由选择对手开局。\n");
        sb.append("4.菜单：按*键弹出主菜单；选中用户可弹用户菜单\n");
        sb.append("5.聊天记录：查看我收到的消息或聊天记录\n");
        sb.append("6.聊天：与棋牌友聊天；\n");
        sb.append("7.设置：设置连接方式等\n");
        sb.append("[操作方法/按键控制]:\n");
        sb.append("1.用点触笔操作\n");
        sb.append("点击相邻的方块进行互换,点击'魔法'菜单弹出魔法窗口,点击魔法使用\n");
        sb.append("2.按方向键或数字键(2/4/6/8)选择，按数字5确认。1键弹出魔法窗口,方向键或数字键(4/6)移动,5键确认使用,0键与同桌/室聊天,#键查看消息\n");
        sb.append("[详情查询]:http://gamesite.example");
        return sb.toString();
    }

    private GameConfig() {
    }
}
