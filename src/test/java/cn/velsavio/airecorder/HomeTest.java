/*
 * Checks ShellActivity's home screen. The recent list shows only the three newest uploads with
 * their status, and the device status line follows events fed to DeviceManager. Six function cards
 * route to the device page, the document picker or a coming-soon toast. Because the test puts
 * DeviceManager in a connected state, the after-hook resets its static instance by reflection.
 */
package cn.velsavio.airecorder;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Job 3: Home's device status line, function cards and the three newest cloud recordings. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    @After public void forgetDevice() throws Exception {
        // DeviceManager is a process-wide singleton: drop it so no other test sees this one's card
        java.lang.reflect.Field f = DeviceManager.class.getDeclaredField("instance");
        f.setAccessible(true);
        // Setting the static field to null removes the instance this test built for the connected
        // card.
        f.set(null, null);
    }

    @Test public void homeShowsDeviceCardsAndNewestRecordings() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String token = TestServer.login(app);
        Screens.upload(app, "第一段.m4a", 1000, 30); // the oldest: not among the three
        int done = Screens.upload(app, "第二段.m4a", 1000, 30);
        int asked = Screens.upload(app, "第三段.m4a", 1000, 30);
        int plain = Screens.upload(app, "第四段.m4a", 1000, 30);
        // done gets a transcript posted directly, asked gets transcription requested, and plain is
        // left alone. Newest first, the rows must read uploaded, waiting for transcription, and
        // done.
        TestServer.call("POST", "/recordings/" + done + "/transcript", token, new JSONObject().put("text", "会议开始"));
        TestServer.call("POST", "/recordings/" + asked + "/transcribe", token, null);

        ShellActivity a = Robolectric.buildActivity(ShellActivity.class).setup().get();
        LinearLayout recent = a.findViewById(R.id.recent_list);
        TestServer.until(() -> recent.getChildCount() == 3, 5000);
        String[][] want = {{"第四段", "已上传"}, {"第三段", "待转写"}, {"第二段", "已完成"}};
        for (int i = 0; i < 3; i++) {
            assertEquals(want[i][0], ((TextView) recent.getChildAt(i).findViewById(R.id.title)).getText().toString());
            // Each meta line starts with the status, followed by a timestamp that begins with
            // "20".
            assertTrue(((TextView) recent.getChildAt(i).findViewById(R.id.meta)).getText().toString()
                    .startsWith("状态：" + want[i][1] + " · 20"));
        }
        // The third row is done, and tapping it opens the detail screen with that recording's id.
        recent.getChildAt(2).performClick();
        Intent detail = shadowOf(a).getNextStartedActivity();
        assertEquals(RecordingDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(done, detail.getIntExtra("recording_id", 0));

        // device status line follows DeviceManager, blue when not connected, green when connected
        TextView status = a.findViewById(R.id.device_status);
        assertEquals("未连接", status.getText().toString());
        assertEquals(0xFF2563EB, status.getCurrentTextColor());
        // as the SDK reports them: connection (cmd 2), battery (cmd 6; 110 = charging)
        DeviceManager dm = DeviceManager.get(app);
        dm.onDeviceDataEvent("{\"cmd\":2,\"data\":{\"connect_state\":1,\"name\":\"录音卡A\",\"address\":\"AA:BB:CC:DD:EE:01\"}}");
        dm.onDeviceDataEvent("{\"cmd\":6,\"data\":{\"cbc\":80}}");
        // The status line is updated through the main looper, so the looper is drained before each
        // check.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("● 录音卡A · 80%", status.getText().toString());
        assertEquals(0xFF16A34A, status.getCurrentTextColor());
        dm.onDeviceDataEvent("{\"cmd\":6,\"data\":{\"cbc\":110}}");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("● 录音卡A · 充电中", status.getText().toString());
        // A disconnect event returns the line to the not-connected text and colour, whatever
        // battery was last reported.
        dm.onDeviceDataEvent("{\"cmd\":2,\"data\":{\"connect_state\":0}}");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("未连接", status.getText().toString());
        assertEquals(0xFF2563EB, status.getCurrentTextColor());

        // six function cards: the device ones open the device page, import opens the picker, others say "coming soon"
        ViewGroup grid = a.findViewById(R.id.function_grid);
        assertEquals(6, grid.getChildCount());
        assertEquals("录音卡转写", ((TextView) grid.getChildAt(2).findViewById(R.id.title)).getText().toString());
        // Cards 0, 2 and 3, like the status line itself, all start DeviceFlowActivity.
        for (int i : new int[]{0, 2, 3}) {
            grid.getChildAt(i).performClick();
            assertEquals(DeviceFlowActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        }
        status.performClick();
        assertEquals(DeviceFlowActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        grid.getChildAt(1).performClick();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, shadowOf(a).getNextStartedActivity().getAction());
        for (int i : new int[]{4, 5}) {
            // Resetting toasts before each click ensures the message comes from this card rather
            // than the previous one.
            ShadowToast.reset();
            grid.getChildAt(i).performClick();
            assertEquals("该功能正在接入，下一步上线", ShadowToast.getTextOfLatestToast());
            assertNull(shadowOf(a).getNextStartedActivity());
        }
    }
}
