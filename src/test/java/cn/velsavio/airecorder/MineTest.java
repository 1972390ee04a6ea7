/*
 * Seeds the account with one uploaded recording transcribed on the server. It then opens
 * ShellActivity's Mine tab and checks the profile, the benefit figures and the screen each menu
 * entry opens. The upload goes through Api.uploadRecording and the transcription through direct
 * TestServer calls, so the figures on screen come from the server's own accounting.
 */
package cn.velsavio.airecorder;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

/** Job 9: Mine shows the profile and the benefits the server reports, and its menu opens each screen. */
@RunWith(RobolectricTestRunner.class)
public class MineTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test public void profileBenefitsAndMenu() throws Exception {
        String token = TestServer.login(app);
        // a 1.5 h recording, 3 KB, transcribed on the server: 1.5 h of the 3 free hours are used
        File f = new File(app.getFilesDir(), "meeting.wav");
        // 3072 bytes is the 3K expected in the storage line.
        Files.write(f.toPath(), new byte[3072]);
        JSONObject[] up = {null};
        // 5400 s is the 1.5h expected as used time.
        Api.uploadRecording(app, f, "SN1", 5400, "会议", "audio/wav", new Api.Callback() {
            @Override public void onSuccess(JSONObject body) { up[0] = body; }
            @Override public void onError(String message) { fail(message); }
        });
        TestServer.until(() -> up[0] != null, 10000);
        String path = "/recordings/" + up[0].getJSONObject("data").getInt("id");
        TestServer.call("POST", path + "/transcribe", token, null);
        TestServer.call("GET", path, token, null);
        // The recording is expected to be done by the second GET.
        assertEquals("done", TestServer.call("GET", path, token, null).getJSONObject("data").getString("status"));

        ShellActivity a = Robolectric.buildActivity(ShellActivity.class).create().start().resume().get();
        a.selectTab(R.id.nav_mine);                   // at once, while Home's list is still loading
        // Polls on one benefit figure to know the benefits have arrived before the other fields
        // are read.
        TestServer.until(() -> "0分".equals(text(a, R.id.stat_vtime)), 10000);
        assertEquals("测试用户", text(a, R.id.user_name));
        assertEquals(Session.email(app), text(a, R.id.user_email));
        assertEquals("退出登录", text(a, R.id.btn_logout));
        assertEquals("1.5h", text(a, R.id.stat_utime));
        assertEquals("3K / 1G", text(a, R.id.stat_storage));
        assertEquals("未开通会员 · 无限转写 · 云存储 · 文档导出", text(a, R.id.vip_sub));
        assertEquals("立即开通", text(a, R.id.btn_vip));

        ViewGroup menu = a.findViewById(R.id.menu_list);
        // The first four menu rows, in order, must open these screens. The last row is the about
        // entry, checked separately.
        Class<?>[] opens = {DeviceFlowActivity.class, OrdersActivity.class, LanguagePresetActivity.class,
                SystemSettingsActivity.class};
        for (int i = 0; i < opens.length; i++) {
            menu.getChildAt(i).performClick();
            assertEquals(opens[i].getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        }
        a.findViewById(R.id.btn_vip).performClick();
        assertEquals(VipActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // The about row is found as the last child rather than at a fixed index.
        ViewGroup about = (ViewGroup) menu.getChildAt(menu.getChildCount() - 1);
        assertEquals("关于我们", ((TextView) about.findViewById(R.id.title)).getText().toString());
        about.performClick();
        // Clicking about shows its subtitle, which ends in the version, as a toast.
        String sub = ((TextView) about.findViewById(R.id.sub)).getText().toString();
        assertTrue(sub.endsWith(" v1.0.0"));
        assertEquals(sub, ShadowToast.getTextOfLatestToast());
    }

    /**
     * Returns null while the view is not in the layout yet, so a wait can poll before the tab is
     * built.
     */
    private static String text(ShellActivity a, int id) {
        TextView v = a.findViewById(id);
        return v == null ? null : v.getText().toString();
    }
}
