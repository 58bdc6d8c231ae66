/*
 * Runs the account tests in name order on one MIDlet, each relying on what the one before left
 * behind. The order is the start-up test alert, a refused and then an accepted registration, a
 * wrong password, and finally a restart that reads the saved account back.
 */
package app.core;

import javax.microedition.lcdui.Alert;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The account jobs against the stand-in, one after another on one MIDlet; subclasses choose the transport. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public abstract class AccountJobs extends StandInSession {
    @Test
    public void test1ConnectionTestAtStartSucceeds() throws Exception {
        assertEquals("连接成功", ((Alert) MainMidlet.display.getCurrent()).getTitle());
    }

    @Test
    public void test2RegisterRefusesAnEmptyName() throws Exception {
        assertEquals("用户名和密码不能为空", Host.register("", "secret", "注册失败"));
        // No uid arrived, so userId stays empty.
        assertEquals("", MainMidlet.userId);
    }

    @Test
    public void test3RegisterShowsTheNewUid() throws Exception {
        String text = Host.register("玩家甲", "secret", "注册成功");
        assertTrue(MainMidlet.userId.length() > 0);
        assertTrue(text.endsWith(MainMidlet.userId));
    }

    @Test
    public void test4LoginRefusesAWrongPassword() throws Exception {
        // Only the password changes; the uid from test3 stays, so the refusal comes from the
        // password alone.
        MainMidlet.password = "wrong";
        assertEquals("用户ID或密码错误", Host.alertAfter(() -> Host.command("开始游戏"), "登录失败"));
        // The client stays in the not-logged-in state, -600.
        assertEquals(-600, GameEngine.clientState);
    }

    @Test
    public void test5StartedAgainLogsInWithTheSavedAccount() throws Exception {
        String uid = MainMidlet.userId;
        MainMidlet.userId = "";
        MainMidlet.password = "";
        GameEngine.userName = "";
        // The fields were just cleared, so init must reload uid, password and name from the record
        // store.
        Host.alertAfter(Startup::init, "连接成功");
        assertEquals(uid, MainMidlet.userId);
        Host.command("开始游戏");
        Host.waitFor(() -> GameEngine.clientState == 0);
        assertEquals("玩家甲", GameEngine.userName);
    }
}
