/*
 * Holds the screen size, font and overlay flag that the other classes share. It also creates the
 * single network Task on first request, picking a socket or HTTP connection from
 * MainMidlet.useSocket.
 */
package app.core;

import javax.microedition.lcdui.Font;

public final class Device {
    public static int screenWidth;

    public static int screenHeight;

    public static Font font;

    /** Room for the logo and the magic-menu icon beside the board. */
    public static boolean showOverlays;

    private static Task network;

    public static final boolean isMonochrome() {
        return !MainMidlet.display.isColor();
    }

    public static final boolean isWide() {
        return screenWidth > screenHeight;
    }

    public static final Task getNetwork() {
        // The connection kind is fixed by the first call, and later calls return the same object
        // even if useSocket changes afterwards.
        if (network == null) {
            if (MainMidlet.useSocket) {
                network = new NetworkConnection();
            } else {
                network = new GameConnection();
            }
        }
        return network;
    }

    private Device() {
    }
}
