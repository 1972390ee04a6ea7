/*
 * Drives the account flow: a LoginActivity is built, its email and password fields are filled and
 * a button is clicked, with TestServer.use pointing the app at the test server. Results arrive
 * asynchronously, so the tests poll until the activity finishes or a button is re-enabled. They
 * then read the outcome from the latest toast, the next started activity and Session. The last
 * test goes through ShellActivity's Mine tab, first logged out and then after TestServer.login.
 */
package cn.velsavio.airecorder;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Job 2: the account, through LoginActivity and Mine against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Builds and sets up a fresh LoginActivity on each call, so every submission starts from the
     * form's initial state.
     */
    private LoginActivity submit(String mail, String pwd, int button) {
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) a.findViewById(R.id.email)).setText(mail);
        ((EditText) a.findViewById(R.id.password)).setText(pwd);
        a.findViewById(button).performClick();
        return a;
    }

    /**
     * Takes the next intent the activity started; null means it launched nothing.
     */
    private static String started(Activity a) {
        Intent it = shadowOf(a).getNextStartedActivity();
        return it == null ? null : it.getComponent().getClassName();
    }

    @Test public void registerThenLogInSavesSessionAndGoesToShell() {
        TestServer.use(app);
        // nanoTime makes the address new on every run, so registration never meets an account left
        // on the server earlier.
        String mail = "li" + System.nanoTime() + "@test.example";
        LoginActivity a = submit(mail, "secret1", R.id.btn_register);
        // Read right after the click, before the request returns, to catch the in-progress title.
        assertEquals("正在注册…", ((TextView) a.findViewById(R.id.form_title)).getText().toString());
        TestServer.until(a::isFinishing, 5000);
        assertEquals("注册成功", ShadowToast.getTextOfLatestToast());
        assertEquals(ShellActivity.class.getName(), started(a));
        assertEquals(mail, Session.email(app));
        // The display name is expected to be the part of the address before '@'.
        assertEquals(mail.substring(0, mail.indexOf('@')), Session.name(app));
        String first = Session.token(app);

        // Clearing the session first shows that login itself stores a token, and that token must
        // differ from the first one.
        Session.clear(app);
        LoginActivity b = submit(mail, "secret1", R.id.btn_login);
        TestServer.until(b::isFinishing, 5000);
        assertEquals("登录成功", ShadowToast.getTextOfLatestToast());
        assertEquals(ShellActivity.class.getName(), started(b));
        assertTrue(Session.isLoggedIn(app));
        assertNotEquals(first, Session.token(app));
    }

    @Test public void wrongPasswordAndEmptyFieldAreRefusedSkipGoesOn() {
        TestServer.use(app);
        LoginActivity a = submit("nobody@test.example", "wrong99", R.id.btn_login);
        // Re-enabling of the login button marks the end of the failed request. The title returns
        // to its idle text and no session is saved.
        TestServer.until(() -> a.findViewById(R.id.btn_login).isEnabled(), 5000);
        assertEquals("登录失败：邮箱或密码错误", ShadowToast.getTextOfLatestToast());
        assertEquals("登录账号", ((TextView) a.findViewById(R.id.form_title)).getText().toString());
        assertFalse(a.isFinishing());
        assertFalse(Session.isLoggedIn(app));

        LoginActivity b = submit("someone@test.example", "", R.id.btn_register);
        // An empty password is caught before any request, so the toast is already there without
        // waiting.
        assertEquals("请输入邮箱和密码", ShadowToast.getTextOfLatestToast());
        assertTrue(b.findViewById(R.id.btn_register).isEnabled());

        b.findViewById(R.id.btn_skip).performClick();
        assertTrue(b.isFinishing());
        assertEquals(ShellActivity.class.getName(), started(b));
        assertFalse(Session.isLoggedIn(app));
    }

    @Test public void mineOpensLoginWhenLoggedOutAndLogoutClearsSession() throws Exception {
        TestServer.use(app);
        ShellActivity shell = Robolectric.buildActivity(ShellActivity.class).setup().get();
        shell.selectTab(R.id.nav_mine);
        // The Mine tab's views appear asynchronously, so the test waits for the header before
        // reading it.
        TestServer.until(() -> shell.findViewById(R.id.profile_header) != null, 5000);
        assertEquals("未登录", ((TextView) shell.findViewById(R.id.user_name)).getText().toString());
        shell.findViewById(R.id.profile_header).performClick();
        assertEquals(LoginActivity.class.getName(), started(shell));

        TestServer.login(app);
        ShellActivity s2 = Robolectric.buildActivity(ShellActivity.class).setup().get();
        s2.selectTab(R.id.nav_mine);
        TestServer.until(() -> s2.findViewById(R.id.btn_logout) != null, 5000);
        TextView logout = s2.findViewById(R.id.btn_logout);
        assertEquals("退出登录", logout.getText().toString());
        assertEquals("测试用户", ((TextView) s2.findViewById(R.id.user_name)).getText().toString());
        s2.findViewById(R.id.profile_header).performClick();
        assertNull(started(s2));                      // logged in: the header opens nothing
        // Logout clears the session, opens LoginActivity and finishes the shell.
        logout.performClick();
        assertFalse(Session.isLoggedIn(app));
        assertEquals(LoginActivity.class.getName(), started(s2));
        assertTrue(s2.isFinishing());
    }
}
