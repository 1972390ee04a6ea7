/*
 * Tests FilesFragment inside ShellActivity for recordings kept on the phone. Files are placed with
 * LocalStoreTest.put and given transcripts or upload ids through LocalStore, then the tab is
 * opened with openFiles. The helpers find rows by title, drive the long-press menu and dialogs,
 * and press positive buttons. The first test runs logged out and covers row text, copying a
 * transcript, opening detail, rename and delete. The second logs in, uploads a local file by
 * tapping it, and renames it locally and on the server.
 */
package cn.velsavio.airecorder;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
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

/** Job 6: the phone's recordings in Files (logged out, or not uploaded) against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LocalFilesTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ShellActivity shell;

    /**
     * The shell is reused. Going to Home first makes selecting Files a real tab change, and the
     * wait ends once FilesFragment is in the container and its list exists.
     */
    private void openFiles() {
        if (shell == null) shell = Robolectric.buildActivity(ShellActivity.class).setup().get();
        else shell.selectTab(R.id.nav_home);
        shell.selectTab(R.id.nav_files);
        TestServer.until(() -> shell.getSupportFragmentManager().findFragmentById(R.id.fragment_container)
                instanceof FilesFragment && shell.findViewById(R.id.file_list) != null, 5000);
    }

    /** The last row whose title is t (the phone's rows follow the cloud's), or null. */
    private View row(String t) {
        // Scans from the bottom because phone rows come after cloud rows. Header rows without a
        // title view are skipped. Titles omit the extension, so 周会.pcm is found as 周会.
        ViewGroup list = shell.findViewById(R.id.file_list);
        for (int i = list.getChildCount() - 1; i >= 0; i--) {
            TextView title = list.getChildAt(i).findViewById(R.id.title);
            if (title != null && title.getText().toString().equals(t)) return list.getChildAt(i);
        }
        return null;
    }

    /**
     * Throws if no row has that title, so callers use it only where the row must exist.
     */
    private String meta(String t) { return ((TextView) row(t).findViewById(R.id.meta)).getText().toString(); }

    private static AlertDialog dialog() {
        // Waits up to 3 s for the latest dialog to be showing, since menus and confirms open via
        // the main looper.
        TestServer.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 3000);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Long-press → 重命名 → type name → 保存. */
    private void rename(String t, String name) {
        row(t).performLongClick();
        // Menu item 0 is rename; the delete test below uses item 1.
        dialog().getListView().performItemClick(null, 0, 0);
        AlertDialog d = dialog();
        find(d.getWindow().getDecorView()).setText(name);
        ok(d);
    }

    /** Presses the dialog's positive button; its handler runs on the main looper. */
    private static void ok(AlertDialog d) {
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestServer.until(() -> !d.isShowing(), 3000);
    }

    /**
     * Depth-first search that returns the first EditText in the tree, or null.
     */
    private static EditText find(View v) {
        if (v instanceof EditText) return (EditText) v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            EditText e = find(((ViewGroup) v).getChildAt(i));
            if (e != null) return e;
        }
        return null;
    }

    @Test public void loggedOutListsPhoneRecordingsWithTheirStateAndActions() throws Exception {
        TestServer.use(app);
        // pcm() gives 64000 bytes, shown as 62.5 KB. With 2048 and 100 more bytes the total is
        // 66148 bytes, which gives the header's 64.6 KB.
        LocalStoreTest.put(app, "周会.pcm", LocalStoreTest.pcm());
        LocalStore.saveTranscript(app, "周会.pcm", "周会的转写");
        LocalStoreTest.put(app, "采访.mp3", new byte[2048]);
        LocalStore.markUploaded(app, "采访.mp3", 42);
        LocalStoreTest.put(app, "课堂.m4a", new byte[100]);
        openFiles();

        ViewGroup list = shell.findViewById(R.id.file_list);
        // The first two children are header lines: a logged-out notice and the count with total
        // size.
        assertEquals("未登录：下面是本机录音，登录后可查看云端文件", ((TextView) list.getChildAt(0)).getText().toString());
        assertEquals("共 3 个 · 64.6 KB　（长按可删除）", ((TextView) list.getChildAt(1)).getText().toString());
        assertTrue(meta("周会"), meta("周会").startsWith("62.5 KB · ") && meta("周会").endsWith(" · 本地已转写 · 点击查看"));
        assertTrue(meta("采访").endsWith(" · 已传输"));
        // A file under 1 KB is shown in bytes. Each row ends with its state: transcribed locally,
        // uploaded, or not uploaded.
        assertTrue(meta("课堂").startsWith("100 B · ") && meta("课堂").endsWith(" · 未传输 · 点击上传转写"));

        // transcript → dialog, copy
        row("周会").performClick();
        AlertDialog d = dialog();
        assertEquals("周会的转写", ((TextView) d.findViewById(android.R.id.message)).getText().toString());
        ok(d);
        ClipboardManager cm = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("周会的转写", cm.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("已复制", ShadowToast.getTextOfLatestToast());

        // uploaded → detail; not uploaded and logged out → asked to log in
        row("采访").performClick();
        Intent it = shadowOf(shell).getNextStartedActivity();
        assertEquals(RecordingDetailActivity.class.getName(), it.getComponent().getClassName());
        assertEquals(42, it.getIntExtra("recording_id", 0));
        row("课堂").performClick();
        assertEquals("请先登录后再上传", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(shell).getNextStartedActivity());

        // rename: an empty name is refused; a name keeps the extension and the transcript
        rename("周会", "  ");
        assertEquals("文件名不能为空", ShadowToast.getTextOfLatestToast());
        assertNotNull(row("周会"));
        rename("周会", "例会");
        // The new name keeps the .pcm extension, and the transcript moves with it.
        assertEquals("已改名为 例会.pcm", ShadowToast.getTextOfLatestToast());
        assertNull(row("周会"));
        assertTrue(meta("例会").endsWith("本地已转写 · 点击查看"));

        // delete: confirmed, the file and its link go
        row("采访").performLongClick();
        // Item 1 deletes after a confirm; the file goes and its upload link reads 0.
        dialog().getListView().performItemClick(null, 1, 1);
        ok(dialog());
        assertEquals("已删除", ShadowToast.getTextOfLatestToast());
        assertNull(row("采访"));
        assertFalse(new File(LocalStore.dir(app), "采访.mp3").exists());
        assertEquals(0, LocalStore.uploadedId(app, "采访.mp3"));
    }

    @Test public void notUploadedIsUploadedAndTranscribedThenRenamedInTheCloud() throws Exception {
        TestServer.use(app);
        LocalStoreTest.put(app, "访谈.pcm", LocalStoreTest.pcm());
        // Logging in after the file is placed makes the list show the cloud first, with this phone
        // file below it.
        String token = TestServer.login(app);
        openFiles();
        TestServer.until(() -> row("访谈") != null, 5000);   // below the cloud list
        row("访谈").performClick();
        TestServer.until(() -> LocalStore.uploadedId(app, "访谈.pcm") > 0, 10000);
        int id = LocalStore.uploadedId(app, "访谈.pcm");
        TestServer.until(() -> shadowOf(shell).peekNextStartedActivity() != null, 10000);
        Intent it = shadowOf(shell).getNextStartedActivity();
        assertEquals(RecordingDetailActivity.class.getName(), it.getComponent().getClassName());
        assertEquals(id, it.getIntExtra("recording_id", 0));
        JSONObject rec = TestServer.call("GET", "/recordings/" + id, token, null).getJSONObject("data");
        assertEquals("访谈", rec.getString("title"));
        // The cloud title drops the extension and the size equals the 64000 local bytes.
        assertEquals(64000, rec.getLong("file_size"));
        assertNotEquals("uploaded", rec.getString("status"));   // transcription was asked for

        // the phone's uploaded file is renamed here and in the cloud
        TestServer.until(() -> row("访谈") != null && meta("访谈").endsWith(" · 已传输"), 5000);
        rename("访谈", "专访");
        assertEquals(id, LocalStore.uploadedId(app, "专访.pcm"));
        // The cloud title is polled because the rename reaches the server later. A failing call
        // becomes an AssertionError instead of counting as not yet.
        TestServer.until(() -> {
            try {
                return "专访".equals(TestServer.call("GET", "/recordings/" + id, token, null)
                        .getJSONObject("data").getString("title"));
            } catch (Exception e) { throw new AssertionError(e); }
        }, 5000);
    }
}
