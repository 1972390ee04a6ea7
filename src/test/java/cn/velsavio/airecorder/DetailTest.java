/*
 * Drives RecordingDetailActivity under Robolectric against the test server. Each test first
 * uploads a recording, then asks for its transcription, then opens the screen with the id in the
 * "recording_id" extra. The first test waits on the screen's polling as the status moves from
 * transcribing to done. It then checks transcript folding, the text size set earlier in
 * SystemSettingsActivity, retry, and rename on both the server and the phone's linked file. The
 * second test covers a failed transcription and an id of 0. The helpers open, text and rename are
 * shared by both tests.
 */
package cn.velsavio.airecorder;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

/** Job 7: the recording detail screen (and the font scale of job 14 that it applies). */
@RunWith(RobolectricTestRunner.class)
public class DetailTest {
    /**
     * Runs the activity through setup, so its create, start and resume steps have finished before
     * it is returned. Loading that the screen starts may still be pending, which is why callers
     * wait with until.
     */
    static RecordingDetailActivity open(Application app, int id) {
        return Robolectric.buildActivity(RecordingDetailActivity.class,
                new Intent(app, RecordingDetailActivity.class).putExtra("recording_id", id)).setup().get();
    }

    static String text(RecordingDetailActivity d, int id) { return ((TextView) d.findViewById(id)).getText().toString(); }

    /**
     * Clicks rename, types into the EditText that Screens.find returns from the newest dialog's
     * view tree, then presses the positive button. The closing idle runs whatever the click posted
     * to the main looper, so a refusal toast is already set when the caller checks it.
     */
    private static void rename(RecordingDetailActivity d, String name) {
        d.findViewById(R.id.btn_rename).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        Screens.find(dialog.getWindow().getDecorView(), EditText.class).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test public void detailLoadsPollsFoldsRetriesAndRenames() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String token = TestServer.login(app);
        // job 14: the font scale chosen in settings is what the detail screen uses
        Robolectric.buildActivity(SystemSettingsActivity.class).setup().get().findViewById(R.id.font_xlarge).performClick();
        int id = Screens.upload(app, "项目周会.m4a", 8000, 240); // 240 s: 12 stretches, 12 transcript lines
        TestServer.call("POST", "/recordings/" + id + "/transcribe", token, null);
        // An 8000-byte file with the uploaded name is linked to the same id. This lets the rename
        // at the end prove that the phone's copy is moved and keeps its link.
        File local = new File(LocalStore.dir(app), "项目周会.m4a");
        try (FileOutputStream o = new FileOutputStream(local)) { o.write(new byte[8000]); }
        LocalStore.markUploaded(app, local.getName(), id);

        RecordingDetailActivity d = open(app, id);
        // The texts below are checked while the first load still shows transcribing. This is
        // before the screen's poll moves the status on.
        TestServer.until(() -> "转写中…".equals(text(d, R.id.status)), 5000);
        assertEquals("摘要生成中…", text(d, R.id.summary));
        assertEquals("转写中，请稍候…", text(d, R.id.transcript));
        // The ask button stays hidden until the transcription is done, and the assertion after the
        // poll expects it visible.
        assertEquals(View.GONE, d.findViewById(R.id.btn_ask).getVisibility());
        Screens.until(() -> "已完成".equals(text(d, R.id.status)), 10000); // the 3 s poll finds it done
        JSONObject rec = TestServer.call("GET", "/recordings/" + id, token, null).getJSONObject("data");
        assertEquals("项目周会", text(d, R.id.title));
        // The meta line joins the 240 s duration given at upload with the server's created_at
        // string, taken as is.
        assertEquals("时长 240s · " + rec.getString("created_at"), text(d, R.id.meta));
        assertEquals(rec.getString("summary"), text(d, R.id.summary));
        assertEquals(rec.getString("transcript"), text(d, R.id.transcript));
        assertEquals(View.VISIBLE, d.findViewById(R.id.btn_ask).getVisibility());

        TextView transcript = d.findViewById(R.id.transcript), toggle = d.findViewById(R.id.btn_transcript_toggle);
        // The toggle appears only after the transcript is laid out. Folded, the transcript is
        // capped at 6 lines; one click lifts the cap to Integer.MAX_VALUE and flips the label.
        Screens.until(() -> toggle.getVisibility() == View.VISIBLE, 5000);
        assertEquals(6, transcript.getMaxLines());
        assertEquals("展开全文", toggle.getText().toString());
        toggle.performClick();
        assertEquals(Integer.MAX_VALUE, transcript.getMaxLines());
        assertEquals("收起", toggle.getText().toString());
        // Expected size is a 13 sp base times 1.3, converted with the activity's display metrics.
        // The factor follows from the extra-large option clicked at the start, and both summary
        // and transcript must carry it.
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 13 * 1.3f, d.getResources().getDisplayMetrics());
        assertEquals(px, transcript.getTextSize(), 0.01f);
        assertEquals(px, ((TextView) d.findViewById(R.id.summary)).getTextSize(), 0.01f);

        // retry: transcription asked again, polled until done
        d.findViewById(R.id.btn_retry).performClick();
        TestServer.until(() -> "转写中…".equals(text(d, R.id.status)), 5000);
        // The toast confirms the new request, and the status must go back to transcribing before
        // the poll reaches done again.
        assertEquals("已提交转写", ShadowToast.getTextOfLatestToast());
        Screens.until(() -> "已完成".equals(text(d, R.id.status)), 10000);

        // rename: an empty name refused; a name renames on the server and the phone's linked copy
        rename(d, "  ");
        assertEquals("名称不能为空", ShadowToast.getTextOfLatestToast());
        rename(d, "项目周会定稿");
        TestServer.until(() -> "已修改".equals(ShadowToast.getTextOfLatestToast()), 5000);
        assertEquals("项目周会定稿", text(d, R.id.title));
        assertEquals("项目周会定稿", TestServer.call("GET", "/recordings/" + id, token, null).getJSONObject("data").getString("title"));
        // After the rename, the old local file is gone, the new name exists, and it maps to the
        // same recording id.
        assertFalse(local.exists());
        assertEquals(id, LocalStore.uploadedId(app, "项目周会定稿.m4a"));
        assertTrue(new File(LocalStore.dir(app), "项目周会定稿.m4a").exists());
    }

    /**
     * A 0-byte upload makes the server's transcription fail. The screen then shows the failure
     * reason, a no-summary placeholder and a retry hint, and keeps the ask button hidden.
     */
    @Test public void detailShowsFailedTranscriptionAndRefusesNoId() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String token = TestServer.login(app);
        int id = Screens.upload(app, "空录音.m4a", 0, 10);
        TestServer.call("POST", "/recordings/" + id + "/transcribe", token, null);
        RecordingDetailActivity d = open(app, id);
        Screens.until(() -> text(d, R.id.status).startsWith("转写失败"), 10000);
        assertEquals("转写失败：音频文件为空，无法转写", text(d, R.id.status));
        assertEquals("暂无摘要", text(d, R.id.summary));
        assertEquals("转写失败，请点右上角重试", text(d, R.id.transcript));
        assertEquals(View.GONE, d.findViewById(R.id.btn_ask).getVisibility());

        // Id 0 is refused: the activity finishes itself during setup and shows a toast.
        RecordingDetailActivity none = open(app, 0);
        assertTrue(none.isFinishing());
        assertEquals("录音 ID 无效", ShadowToast.getTextOfLatestToast());
    }
}
