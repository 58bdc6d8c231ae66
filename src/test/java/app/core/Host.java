package app.core;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

import static org.junit.Assert.assertTrue;

/** Test helper: the MIDlet in MicroEmulator's headless host, the stand-in server, and a raw second player. */
public final class Host {
    /** Starts the MIDlet headless with match.jad, its MIDlet-Description replaced. */
    public static void start(String description) throws Exception {
        String jad = new String(Files.readAllBytes(Paths.get("match.jad")), StandardCharsets.UTF_8)
                .replaceAll("MIDlet-Description: .*", "MIDlet-Description: " + description);
        File file = File.createTempFile("match", ".jad");
        file.deleteOnExit();
        Files.write(file.toPath(), jad.getBytes(StandardCharsets.UTF_8));
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system",
                "--propertiesjad", file.getPath(), "app.core.MainMidlet"});
        waitFor(() -> MainMidlet.core != null);
        GameConfig.pollIntervalMs = 200L;
    }

    /** The stand-in game server with the given game id, once it listens. */
    public static Process server(String gameId) throws Exception {
        Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "stubs/GameServer.java", gameId).inheritIO().start();
        waitFor(() -> {
            try (Socket http = new Socket("127.0.0.1", 85); Socket socket = new Socket("127.0.0.1", 84)) {
                return true;
            } catch (Exception e) {
                return false;
            }
        });
        assertTrue("the stand-in did not start", process.isAlive());
        return process;
    }

    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000L;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(5L);
        }
    }

    /** Chooses the core's command, or the register form's, with the given label. */
    public static void command(String label) {
        GameEngine core = MainMidlet.core;
        Command[] commands = {core.startCommand, core.registerCommand, core.helpCommand,
                core.leaveCommand, core.exitCommand, core.okCommand, core.backCommand};
        for (int i = 0; i < commands.length; i++) {
            if (commands[i].getLabel().equals(label)) {
                core.commandAction(commands[i], i < 5 ? (Displayable) core : core.registerForm);
                return;
            }
        }
        throw new IllegalArgumentException(label);
    }

    /** A key press on the core screen, as the host hands it on. */
    public static void key(int keyCode) {
        MainMidlet.core.keyPressed(keyCode);
    }

    /** The core screen painted into an image: the colour of the pixel at x, y. */
    public static int pixel(int x, int y) {
        Image image = Image.createImage(Device.screenWidth, Device.screenHeight);
        MainMidlet.core.paint(image.getGraphics());
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    /** Runs the action, then waits for a new alert with that title and gives its text. */
    public static String alertAfter(Runnable action, String title) throws InterruptedException {
        Displayable before = MainMidlet.display.getCurrent();
        action.run();
        waitFor(() -> {
            Displayable now = MainMidlet.display.getCurrent();
            return now != before && now instanceof Alert && title.equals(((Alert) now).getTitle());
        });
        String text = ((Alert) MainMidlet.display.getCurrent()).getString();
        requestEnded();
        return text;
    }

    /** The HTTP worker ends after its reply is handled: the next request waits for that, as a person does. */
    static void requestEnded() throws InterruptedException {
        Task network = Device.getNetwork();
        waitFor(() -> !(network instanceof GameConnection) || ((GameConnection) network).worker == null);
    }

    /** Fills the register form and sends it. */
    public static String register(String name, String password, String title) throws InterruptedException {
        command("用户注册");
        waitFor(() -> MainMidlet.display.getCurrent() == MainMidlet.core.registerForm);
        MainMidlet.core.nameField.setString(name);
        MainMidlet.core.passwordField.setString(password);
        return alertAfter(() -> command("确定"), title);
    }

    /** Registers and logs in through the core's commands. */
    public static void registerAndLogin(String name) throws InterruptedException {
        register(name, "pw", "注册成功");
        command("开始游戏");
        waitFor(() -> GameEngine.clientState == 0);
        requestEnded();
    }

    /** A second player speaking the socket protocol itself. */
    public static final class Player {
        final Socket socket;
        final DataInputStream in;
        final DataOutputStream out;

        public Player(String name) throws Exception {
            socket = new Socket("127.0.0.1", 84);
            in = new DataInputStream(socket.getInputStream());
            out = new DataOutputStream(socket.getOutputStream());
            String uid = new Packet(send("1&uname=" + name + "&pwd=pw")).getString("uid");
            String key = new Packet(send("2&uid=" + uid + "&pwd=pw")).getString("uiv");
            send("27&gameid=13&uid=" + uid + "&uiv=" + key);
        }

        public String send(String request) throws Exception {
            out.writeUTF(request);
            return in.readUTF();
        }

        /** Polls with the given state until a reply holds the text. */
        public String pollFor(String vr, String text) throws Exception {
            long end = System.currentTimeMillis() + 20000L;
            String reply;
            while ((reply = send("8&vr=" + vr)).indexOf(text) < 0) {
                assertTrue("no " + text, System.currentTimeMillis() < end);
                Thread.sleep(100L);
            }
            return reply;
        }
    }

    private Host() {
    }
}
