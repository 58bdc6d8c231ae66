package app.core;

import javax.microedition.lcdui.Alert;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class MainMidletTest {
    @Test
    public void startsOnTheCoreScreenTestsTheConnectionAndShowsHelp() throws Exception {
        Host.start("Match game over http");
        Host.waitFor(() -> MainMidlet.display.getCurrent() == MainMidlet.core);
        // no server runs: the connection test at start fails with its reason
        Host.waitFor(() -> MainMidlet.display.getCurrent() instanceof Alert);
        Alert failed = (Alert) MainMidlet.display.getCurrent();
        assertEquals("连接失败", failed.getTitle());
        assertTrue(failed.getString().indexOf("连接失败") > 0);

        assertEquals(GameConfig.getHelpText(), Host.alertAfter(() -> Host.command("帮助"), "帮助"));

        // logged in, a failed register still ends its worker
        GameEngine.clientState = 0;
        Host.command("用户注册");
        Host.command("确定");
        Host.requestEnded();
    }
}
