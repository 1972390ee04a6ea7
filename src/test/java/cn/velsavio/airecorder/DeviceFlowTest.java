/*
 * Exercises DeviceFlowActivity, reached from ShellActivity's connect button, against a
 * RecorderCard made by CardRig and against the test server. up makes a fresh card for each test
 * and down releases the activity and then the card. Because of this, the fields ctl and a, which
 * open sets, are shared with down. open covers the permission grant, and connect goes on to pick
 * the single scanned device and wait for battery and serial. The tests cover pairing with a retry
 * and account binding, recording from the page and from the card's buttons, copying card files to
 * the phone, and the log dialog.
 */
package cn.velsavio.airecorder;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selmetix.pnote.CardRig;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;

import standin.card.RecorderCard;

/** Jobs 15-18: the device page (DeviceFlowActivity) opened from Home, against the card stand-in and the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DeviceFlowTest {
    final Application app = RuntimeEnvironment.getApplication();
    RecorderCard card;
    /**
     * ctl stays null in a test that never calls open, which is why down checks it before
     * destroying.
     */
    ActivityController<DeviceFlowActivity> ctl;
    DeviceFlowActivity a;

    /**
     * A new card before each test keeps recordings, refused connections and link state from
     * carrying over between tests.
     */
    @Before public void up() { card = CardRig.card(false); }

    @After public void down() {
        // Pause, stop and destroy run on the page before CardRig.tearDown releases the card.
        if (ctl != null) ctl.pause().stop().destroy();
        CardRig.tearDown(card);
    }

    /** Home's connect entry opens the device page; the user grants what it asks for. */
    void open() {
        ShellActivity shell = Robolectric.buildActivity(ShellActivity.class).setup().get();
        shell.findViewById(R.id.btn_connect).performClick();
        // The page is built from the very intent Home started, so any extras Home adds reach it.
        Intent i = shadowOf(shell).getNextStartedActivity();
        ctl = Robolectric.buildActivity(DeviceFlowActivity.class, i).setup();
        a = ctl.get();
        // The page asks for permissions during setup. The test reads back the list, checks that
        // BLUETOOTH_SCAN is in it, and checks that the diag line shows nearby devices as not
        // granted.
        String[] asked = shadowOf(a).getLastRequestedPermission().requestedPermissions;
        assertTrue(Arrays.asList(asked).contains(android.Manifest.permission.BLUETOOTH_SCAN));
        assertTrue(text(R.id.diag).endsWith("附近设备 未授权"));
        shadowOf(app).grantPermissions(CardRig.PERMISSIONS);
        // After granting, the result callback is called by hand with a zeroed int array, meaning
        // PERMISSION_GRANTED for each entry. The diag line must then report all three checks as on
        // or granted.
        a.onRequestPermissionsResult(2001, asked, new int[asked.length]);
        assertEquals("蓝牙 开 · 定位 开 · 附近设备 已授权", text(R.id.diag));
        // Drops the activity starts recorded on the page so far, so later getNextStartedActivity
        // calls see only what the tests trigger.
        shadowOf(a).clearNextStartedActivities();
    }

    void connect() {
        open();
        ViewGroup list = a.findViewById(R.id.device_list);
        CardRig.until(() -> list.getChildCount() == 1, 10000);
        list.getChildAt(0).findViewById(R.id.btn_connect).performClick();
        // Battery 86% and the card's serial both come from the card, so waiting for both shows the
        // connection has exchanged data.
        CardRig.until(() -> text(R.id.battery_text).equals("电量 86%") && text(R.id.tv_sn).equals("SN：" + card.sn()), 20000);
    }

    String text(int id) { return ((TextView) a.findViewById(id)).getText().toString(); }
    boolean shown(int id) { return a.findViewById(id).getVisibility() == View.VISIBLE; }

    @Test public void pairing() throws Exception {   // job 15
        TestServer.login(app);
        open();
        ViewGroup list = a.findViewById(R.id.device_list);
        CardRig.until(() -> list.getChildCount() == 1, 10000);
        View item = list.getChildAt(0);
        assertEquals(RecorderCard.NAME, ((TextView) item.findViewById(R.id.name)).getText().toString());
        // The address row is the card's MAC followed by " · 3", the same type value that appears
        // in the scan event line checked in deviceLogDialog.
        assertEquals(RecorderCard.MAC + " · 3", ((TextView) item.findViewById(R.id.address)).getText().toString());
        // The card refuses one connection, so reaching the connected state also proves the page
        // retried, and the device log must record retry 1.
        card.refuseConnections(1);
        item.findViewById(R.id.btn_connect).performClick();
        CardRig.until(() -> text(R.id.battery_text).equals("电量 86%") && text(R.id.tv_sn).equals("SN：" + card.sn()), 20000);
        assertTrue(shown(R.id.control_view));
        assertEquals(RecorderCard.NAME, text(R.id.device_title));
        assertTrue(DeviceLog.dump().contains("connect failed, retry 1"));
        CardRig.until(() -> text(R.id.upload_status).equals("设备已绑定当前账号"), 10000);
        assertEquals("● " + RecorderCard.NAME + " · 86%", DeviceManager.get(app).getSummary());
        // A second account, registered with a unique email built from nanoTime, tries to bind the
        // same serial. It is refused, which shows the earlier bind belongs to the first account.
        String other = TestServer.call("POST", "/auth/register", null, new JSONObject().put("email", "o" + System.nanoTime() + "@test.example")
                .put("password", "secret1").put("name", "另一人")).getJSONObject("data").getString("token");
        assertEquals("该设备已绑定其他账号", TestServer.call("POST", "/devices/bind", other, new JSONObject().put("sn", card.sn())).getString("error"));

        // Disconnecting switches back to the connect view at once, before the card has finished
        // dropping its link.
        a.findViewById(R.id.btn_disconnect).performClick();
        assertTrue(shown(R.id.connect_view));
        assertEquals("设备已断开", text(R.id.scan_status));
        // After disconnect the device log reaches the server as a file under device-logs whose
        // name starts with the serial. list returns null while the folder is missing, hence the
        // null check.
        File logs = new File(TestServer.dataDir(), "device-logs");
        CardRig.until(() -> logs.list((d, n) -> n.startsWith(card.sn())) != null && logs.list((d, n) -> n.startsWith(card.sn())).length > 0, 10000);
        String uploaded = Files.readString(new File(logs, logs.list((d, n) -> n.startsWith(card.sn()))[0]).toPath());
        assertTrue(uploaded.contains("[STATE] connect_state=true"));
        // The card then drops its link and a new scan lists it again.
        CardRig.until(() -> !card.linked() && list.getChildCount() == 1 && text(R.id.scan_status).equals("发现以下设备"), 10000);
        assertFalse(DeviceManager.get(app).isConnected());
    }

    /**
     * Reads WaveformView's private bars array by reflection and returns its largest value, or 0
     * for an empty array.
     */
    static float loudest(WaveformView w) throws Exception {
        Field f = WaveformView.class.getDeclaredField("bars");
        f.setAccessible(true);
        float max = 0;
        for (float b : (float[]) f.get(w)) max = Math.max(max, b);
        return max;
    }

    @Test public void recording() throws Exception {   // job 16
        connect();
        ViewGroup files = a.findViewById(R.id.file_list);
        a.findViewById(R.id.btn_record).performClick();
        assertTrue(shown(R.id.recording_view));
        CardRig.until(() -> card.recordState() == 1 && text(R.id.record_state).equals("录音中…"), 10000);
        WaveformView wave = a.findViewById(R.id.waveform);
        // A reflection failure counts as not yet, so until keeps polling rather than failing.
        CardRig.until(() -> { try { return loudest(wave) > 0.99f; } catch (Exception e) { return false; } }, 5000);   // the card's live audio, louder than the idle motion
        a.findViewById(R.id.btn_rec_pause).performClick();
        assertEquals("已暂停", text(R.id.rec_status));
        CardRig.until(() -> card.recordState() == 2, 5000);
        a.findViewById(R.id.btn_rec_pause).performClick();
        CardRig.until(() -> card.recordState() == 1 && text(R.id.rec_status).equals("• 录音中"), 5000);
        CardRig.run(1200);
        assertNotEquals("00:00", text(R.id.rec_timer));
        a.findViewById(R.id.btn_rec_stop).performClick();
        // Stopping grows the file list from the card's 2 starting files to 3. The card's newest
        // name, index 2 in its own list, must head the page's list.
        CardRig.until(() -> card.recordState() == 0 && shown(R.id.control_view) && files.getChildCount() == 3, 10000);
        String newest = card.fileNames().get(2);
        assertEquals(newest, ((TextView) files.getChildAt(0).findViewById(R.id.title)).getText().toString());
        assertEquals("录音已停止", text(R.id.record_state));

        card.pressRecord();   // the card's own buttons
        CardRig.until(() -> shown(R.id.recording_view) && text(R.id.record_state).equals("录音中…"), 10000);
        card.pressPause();
        CardRig.until(() -> text(R.id.rec_status).equals("已暂停") && text(R.id.record_state).equals("录音已暂停"), 10000);
        card.pressPause();
        CardRig.until(() -> text(R.id.rec_status).equals("• 录音中"), 10000);
        card.pressRecord();
        // The card's own start and stop buttons add a fourth file, seen both on the page and on
        // the card.
        CardRig.until(() -> shown(R.id.control_view) && files.getChildCount() == 4, 10000);
        assertEquals(4, card.fileNames().size());
    }

    @Test public void pausedRecordingOpensAndContinues() throws Exception {   // job 16, from the page's controls
        connect();
        com.selmetix.pnote.ui.PNote.startRecord();   // a recording under way while the page shows its controls
        CardRig.until(() -> card.recordState() == 1 && text(R.id.record_state).equals("录音中…"), 10000);
        a.findViewById(R.id.btn_pause).performClick();
        CardRig.until(() -> card.recordState() == 2 && text(R.id.record_state).equals("录音已暂停"), 10000);
        a.findViewById(R.id.btn_record).performClick();   // 继续录音
        assertTrue(shown(R.id.recording_view));
        CardRig.until(() -> card.recordState() == 1, 5000);
        a.findViewById(R.id.btn_rec_pause).performClick();
        CardRig.until(() -> card.recordState() == 2 && text(R.id.rec_status).equals("已暂停"), 5000);
    }

    @Test public void filesToThePhone() throws Exception {   // job 17
        String token = TestServer.login(app);
        connect();
        ViewGroup files = a.findViewById(R.id.file_list);
        a.findViewById(R.id.btn_refresh_files).performClick();
        CardRig.until(() -> files.getChildCount() == 2, 10000);
        View first = files.getChildAt(0);
        String name = ((TextView) first.findViewById(R.id.title)).getText().toString();
        // The meta line is the size in KB with one decimal, using Locale.US so the point is a dot,
        // plus the duration; for example 10240 bytes reads "10.0 KB · 27 秒".
        assertEquals("20251220-090511.opus", name);   // newest first by the time in the name
        byte[] bytes = card.file(name);
        assertEquals(String.format(java.util.Locale.US, "%.1f KB · 27 秒", bytes.length / 1024.0),
                ((TextView) first.findViewById(R.id.meta)).getText().toString());
        TextView transfer = first.findViewById(R.id.btn_transfer);
        transfer.performClick();
        // While copying, the status line names the file; when done, the row's button reads 已传输 and
        // the local copy matches the card's bytes.
        CardRig.until(() -> text(R.id.upload_status).startsWith("正在传输 " + name + " · "), 5000);
        CardRig.until(() -> transfer.getText().toString().equals("已传输"), 10000);
        File local = new File(LocalStore.dir(app), name);
        assertArrayEquals(bytes, Files.readAllBytes(local.toPath()));
        // After the copy the page uploads the file and opens the detail screen. The new recording
        // carries the card's serial and the same byte size, and a transcript is later saved
        // locally under the file's name.
        CardRig.until(() -> shadowOf(a).peekNextStartedActivity() != null, 20000);
        Intent detail = shadowOf(a).getNextStartedActivity();
        assertEquals(RecordingDetailActivity.class.getName(), detail.getComponent().getClassName());
        int id = detail.getIntExtra("recording_id", 0);
        JSONObject rec = TestServer.call("GET", "/recordings/" + id, token, null).getJSONObject("data");
        assertEquals(card.sn(), rec.getString("sn"));
        assertEquals(bytes.length, rec.getInt("file_size"));
        CardRig.until(() -> LocalStore.hasTranscript(app, name), 10000);
        assertEquals(id, LocalStore.uploadedId(app, name));
    }

    @Test public void deviceLogDialog() throws Exception {   // job 18
        open();
        CardRig.until(() -> ((ViewGroup) a.findViewById(R.id.device_list)).getChildCount() == 1, 10000);
        a.findViewById(R.id.btn_log).performClick();
        // The log button opens a titled dialog whose text includes the scan event logged for the
        // card.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("设备日志", shadowOf(dialog).getTitle().toString());
        String shownLog = DeviceLog.dump();
        assertTrue(shownLog.contains("[EVENT] device name=" + RecorderCard.NAME + " address=" + RecorderCard.MAC + " type=3"));
        // The positive button shares the log through a chooser whose wrapped intent's text starts
        // with the log's first 40 characters. CardRig.run(50) first lets the posted click work
        // run.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        CardRig.run(50);
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith(shownLog.substring(0, 40)));
        a.findViewById(R.id.btn_log).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        CardRig.run(50);
        assertEquals("日志已清空", ShadowToast.getTextOfLatestToast());
        assertFalse(DeviceLog.dump().contains("[EVENT] device name="));
    }
}
