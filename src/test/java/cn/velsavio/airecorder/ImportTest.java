/*
 * Tests importing audio through Home's second function card. Docs is a provider under authority
 * test.docs whose name and MIME type depend only on whether the last path segment starts with "v".
 * pick registers the bytes for a URI, clicks the card, checks the picker asks for audio only, and
 * returns the URI as the picker result. The tests cover the path from copy through upload to the
 * detail screen, and leaving Home mid-upload, which still finishes without opening detail. They
 * also cover the refusals for a logged-out user, a video, and a file over 200 MB.
 */
package cn.velsavio.airecorder;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.view.ViewGroup;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;

/** Job 4: Home's "import audio" card: picker → local store → upload → transcription asked → detail. */
@RunWith(RobolectricTestRunner.class)
public class ImportTest {
    /** The picker's documents: content://test.docs/{id}, named and typed by id. */
    public static class Docs extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Every query returns one row holding only the display name, whatever projection or
         * selection is asked. Ids starting with "v" are a video; others are an audio file whose
         * name contains a space.
         */
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME});
            c.addRow(new Object[]{u.getLastPathSegment().startsWith("v") ? "发布会.mp4" : "周会 录音.m4a"});
            return c;
        }
        @Override public String getType(Uri u) { return u.getLastPathSegment().startsWith("v") ? "video/mp4" : "audio/mp4"; }
        /**
         * Writes are accepted and do nothing; the app only reads from this provider.
         */
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    private ShellActivity shell;

    /**
     * The stream must be registered before the result is delivered, because the app reads it while
     * handling the result. getNextStartedActivity removes the picker start from the plain list, so
     * later detail checks don't see it. The toast reset makes the checked messages come from this
     * pick.
     */
    private void pick(Uri uri, InputStream data) {
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(uri, data);
        ((ViewGroup) shell.findViewById(R.id.function_grid)).getChildAt(1).performClick();
        Intent picker = shadowOf(shell).getNextStartedActivityForResult().intent;
        shadowOf(shell).getNextStartedActivity();
        assertArrayEquals(new String[]{"audio/*"}, picker.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
        ShadowToast.reset();
        shadowOf(shell).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));
    }

    @Test public void importCopiesUploadsTranscribesAndOpensDetail() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String token = TestServer.login(app);
        Robolectric.setupContentProvider(Docs.class, "test.docs");
        shell = Robolectric.buildActivity(ShellActivity.class).setup().get();
        byte[] audio = new byte[5000];
        // Bytes cycle through i % 97 so the copy is compared against varied content.
        for (int i = 0; i < audio.length; i++) audio[i] = (byte) (i % 97);
        pick(Uri.parse("content://test.docs/a1"), new ByteArrayInputStream(audio));
        TestServer.until(() -> shadowOf(shell).peekNextStartedActivity() != null, 10000);
        Intent detail = shadowOf(shell).getNextStartedActivity();
        assertEquals(RecordingDetailActivity.class.getName(), detail.getComponent().getClassName());
        int id = detail.getIntExtra("recording_id", 0);

        File local = new File(LocalStore.dir(app), "周会 录音.m4a");
        assertArrayEquals(audio, Files.readAllBytes(local.toPath()));
        assertEquals(id, LocalStore.uploadedId(app, local.getName()));
        JSONObject rec = TestServer.call("GET", "/recordings/" + id, token, null).getJSONObject("data");
        // The server records the picked MIME type and the exact byte count of the copied stream.
        assertEquals("周会 录音.m4a", rec.getString("title")); // the picked name as is
        assertEquals("audio/mp4", rec.getString("mime"));
        assertEquals(audio.length, rec.getInt("file_size"));
        assertEquals("transcribing", rec.getString("status")); // asked (pending), moved on by this read
    }

    @Test public void leavingHomeDuringUploadStillRecordsIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TestServer.login(app);
        Robolectric.setupContentProvider(Docs.class, "test.docs");
        shell = Robolectric.buildActivity(ShellActivity.class).setup().get();
        pick(Uri.parse("content://test.docs/a4"), new ByteArrayInputStream(new byte[3000]));
        TestServer.until(() -> "上传中：周会 录音.m4a".equals(ShadowToast.getTextOfLatestToast()), 10000);
        // executePendingTransactions completes the tab switch while the upload is still running.
        // The test then expects the upload to finish and no detail screen to open.
        shell.selectTab(R.id.nav_files);
        shell.getSupportFragmentManager().executePendingTransactions();
        TestServer.until(() -> LocalStore.uploadedId(app, "周会 录音.m4a") > 0, 10000);
        TestServer.until(() -> "上传成功，开始转写".equals(ShadowToast.getTextOfLatestToast()), 10000);
        assertNull(shadowOf(shell).getNextStartedActivity());   // no detail page over the tab the user chose
    }

    @Test public void importRefusesLoggedOutVideoAndOver200MB() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // use without login sets up the server connection with no session, so the import is
        // refused before any copy.
        TestServer.use(app);
        Robolectric.setupContentProvider(Docs.class, "test.docs");
        shell = Robolectric.buildActivity(ShellActivity.class).setup().get();
        pick(Uri.parse("content://test.docs/a2"), new ByteArrayInputStream(new byte[10]));
        assertEquals("请先登录后再导入", ShadowToast.getTextOfLatestToast());

        String token = TestServer.login(app);
        pick(Uri.parse("content://test.docs/v1"), new ByteArrayInputStream(new byte[10]));
        assertEquals("暂只支持音频文件，视频请先提取音轨", ShadowToast.getTextOfLatestToast());

        // big is 209,715,201 bytes, one past 200 MB. The stream reports bytes without filling the
        // buffer, so that much data never sits in memory.
        long big = 200L * 1024 * 1024 + 1;
        pick(Uri.parse("content://test.docs/a3"), new InputStream() {
            long left = big;
            @Override public int read() { return left-- > 0 ? 0 : -1; }
            @Override public int read(byte[] b, int off, int len) {
                if (left <= 0) return -1;
                int n = (int) Math.min(len, left);
                left -= n;
                return n;
            }
        });
        shell.selectTab(R.id.nav_files);   // the user leaves Home while the copy runs
        TestServer.until(() -> "文件超过 200MB，请先压缩或分段".equals(ShadowToast.getTextOfLatestToast()), 30000);

        // A refused import leaves nothing in the local store, no recording on the server, and no
        // detail screen.
        assertEquals(Arrays.asList(), LocalStore.list(app));
        assertEquals(0, TestServer.call("GET", "/recordings", token, null).getJSONArray("data").length());
        assertNull(shadowOf(shell).getNextStartedActivity());
    }
}
