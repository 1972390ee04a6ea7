/*
 * Runs the Files tab against the test server while logged in. It uploads two recordings, gives the
 * first one a transcript and puts a linked local copy of the second on the phone. It then checks
 * the cloud rows and their metadata, checks that tapping a row opens RecordingDetailActivity with
 * that recording's id, and checks that confirming a long-press delete removes the recording on the
 * server while the phone's file stays but loses its link.
 */
package cn.velsavio.airecorder;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/** Job 5: the Files tab, logged in: cloud recordings newest first; tap opens the detail; long-press deletes. */
@RunWith(RobolectricTestRunner.class)
public class CloudFilesTest {
    private static String text(android.view.View row, int id) { return ((TextView) row.findViewById(id)).getText().toString(); }

    @Test public void cloudFilesListOpenAndDelete() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String token = TestServer.login(app);
        int first = Screens.upload(app, "周一例会.m4a", 2048, 65);
        // The assertions read these numbers back: 1500 bytes and 3725 seconds show as 1.5 KB and
        // 1:02:05, and 2048 and 65 show as 2.0 KB and 1:05.
        int second = Screens.upload(app, "客户访谈.m4a", 1500, 3725);
        TestServer.call("POST", "/recordings/" + first + "/transcript", token, new JSONObject().put("text", "例会内容"));
        File copy = new File(LocalStore.dir(app), "客户访谈.m4a");
        try (FileOutputStream o = new FileOutputStream(copy)) { o.write(new byte[1500]); }
        // The copy is linked to the second upload so the delete below can be checked to unlink it.
        LocalStore.markUploaded(app, copy.getName(), second);

        ShellActivity a = Robolectric.buildActivity(ShellActivity.class).setup().get();
        a.selectTab(R.id.nav_files);
        // Six children means the cloud heading and both cloud rows have been built ahead of the
        // phone section.
        TestServer.until(() -> a.findViewById(R.id.file_list) != null
                && ((LinearLayout) a.findViewById(R.id.file_list)).getChildCount() == 6, 5000);   // then the phone's: heading, count, its copy
        LinearLayout list = a.findViewById(R.id.file_list);
        assertEquals("云端录音 2 条　（长按可删除）", ((TextView) list.getChildAt(0)).getText().toString());
        // The second upload comes first because the list is newest first.
        assertEquals("客户访谈", text(list.getChildAt(1), R.id.title));
        assertTrue(text(list.getChildAt(1), R.id.meta), text(list.getChildAt(1), R.id.meta)
                .matches("\\d\\d-\\d\\d \\d\\d:\\d\\d · 1:02:05 · 1\\.5 KB · 已传输"));
        assertEquals("周一例会", text(list.getChildAt(2), R.id.title));
        assertTrue(text(list.getChildAt(2), R.id.meta).endsWith(" · 1:05 · 2.0 KB · 已完成"));
        assertEquals("本机录音", ((TextView) list.getChildAt(3)).getText().toString());

        // Child 2 is the first upload, so the detail intent must carry its id.
        list.getChildAt(2).performClick();
        Intent detail = shadowOf(a).getNextStartedActivity();
        assertEquals(RecordingDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(first, detail.getIntExtra("recording_id", 0));

        // long-press → confirm → deleted on the server, the phone's copy kept but no longer linked
        list.getChildAt(1).performLongClick();
        // The most recent dialog is the delete confirmation opened by the long-press.
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestServer.until(() -> LocalStore.uploadedId(app, copy.getName()) == 0, 5000);
        // With one cloud row fewer there are five children, and the remaining cloud row moves up
        // to index 1.
        TestServer.until(() -> list.getChildCount() == 5, 5000);
        assertEquals("周一例会", text(list.getChildAt(1), R.id.title));
        assertTrue(copy.exists());
        assertEquals("录音不存在", TestServer.call("GET", "/recordings/" + second, token, null).getString("error"));
    }
}
