/*
 * Tests the app's update flow against the test server. Writing a version.properties file into the
 * server's data folder makes it offer a newer version, and the tests then watch the upgrade row of
 * the Mine menu, the system settings screen and Robolectric's DownloadManager shadow. Each test
 * reads the download id the app saved through AppUpdater.savedId, then checks the request URL, the
 * progress text, the completion broadcast and the install intent. The @Before and @After methods
 * keep download ids above zero and remove the published version, so each test starts with the
 * server reporting the current version. The third test uses its own small HTTP server, which
 * offers an update without a download address.
 */
package cn.velsavio.airecorder;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

/** Job 10: the version check on the server, the download through DownloadManager, the install step. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    /**
     * The Robolectric application shared by the app code under test and the helpers; its
     * preferences and system services are the ones the app reads.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Publishing a newer version only means writing the properties file the server reads. Version
     * 1.1.0 with version_code 2 is what the app then shows, and download() expects an apk name
     * built from it.
     */
    private static void publish() throws Exception {
        Files.write(new File(TestServer.dataDir(), "version.properties").toPath(),
                "version=1.1.0\nversion_code=2\nnotes=修复录音上传\n".getBytes("UTF-8"));
    }

    /** A real DownloadManager's ids start at 1; Robolectric's hands out 0 first, which the app takes for "none". */
    @Before public void skipIdZero() {
        ((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(new DownloadManager.Request(Uri.parse("http://127.0.0.1/none")));
    }

    /**
     * Removing the file makes the next test's first check report no update again. The delete
     * result is ignored, so a test that never published is fine.
     */
    @After public void unpublish() { new File(TestServer.dataDir(), "version.properties").delete(); }

    private static ViewGroup menu(ShellActivity a) { return a.findViewById(R.id.menu_list); }

    /**
     * Returns null until the menu has been inflated, so until() conditions can poll it before the
     * Mine page exists.
     */
    private static String upgradeSub(ShellActivity a) {     // menu: device, orders, language, settings, upgrade, notes, about
        return menu(a) == null ? null : ((TextView) menu(a).getChildAt(4).findViewById(R.id.sub)).getText().toString();
    }

    /**
     * Fetches the shadowed request behind the app's download id and checks that it points at the
     * server's download path for 1.1.0, so the test fails if the app downloads from another
     * address.
     */
    private ShadowDownloadManager.ShadowRequest download(long id) {
        DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        ShadowDownloadManager.ShadowRequest r = shadowOf(shadowOf(dm).getRequest(id));
        assertEquals(TestServer.base() + "/download/airecorder-1.1.0.apk", r.getUri().toString());
        return r;
    }

    @Test public void mineFindsNewerVersionDownloadsAndInstalls() throws Exception {
        TestServer.login(app);
        ActivityController<ShellActivity> c = Robolectric.buildActivity(ShellActivity.class).setup();
        ShellActivity a = c.get();
        a.selectTab(R.id.nav_mine);
        // The first check runs when the Mine tab opens, before anything is published, so the row
        // first shows the current-version text.
        TestServer.until(() -> "已是最新版本 v1.0.0".equals(upgradeSub(a)), 10000);

        // Publishing only after that first check makes the tap, not the tab opening, find the
        // newer version.
        publish();
        menu(a).getChildAt(4).performClick();             // the tap checks again and starts the download
        TestServer.until(() -> "正在下载 0%".equals(upgradeSub(a)), 10000);
        ShadowDownloadManager.ShadowRequest r = download(AppUpdater.savedId(app));
        // The shadow request never moves by itself. The test sets the status and sizes, here 50 of
        // 200 bytes, which the app must show as 25%.
        r.setStatus(DownloadManager.STATUS_RUNNING);
        r.setTotalSize(200);
        r.setBytesSoFar(50);
        // Moves the looper clock on by 700 ms so the app's delayed progress poll runs and reads
        // the new byte counts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        assertEquals("正在下载 25%", upgradeSub(a));
        r.setStatus(DownloadManager.STATUS_SUCCESSFUL);                // the system's broadcast says it is done
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, AppUpdater.savedId(app)));
        // Runs the receiver for the completion broadcast on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        // installs of unknown apps not allowed: no installer, the download kept for the next try
        assertEquals("请允许「安装未知应用」后，再点一次升级", upgradeSub(a));
        // The shadow package manager does not yet allow installs of unknown apps, so no install
        // activity may start and the download id must stay saved.
        assertNull(shadowOf(a).getNextStartedActivity());
        assertTrue(AppUpdater.savedId(app) > 0);

        // Granting the install permission and then cycling pause/resume makes the app pick up the
        // finished download it kept.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        c.pause().resume();                                   // on resume the finished download is installed
        Intent install = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("下载完成，正在安装…", upgradeSub(a));
        // After the file is handed to the installer, the saved id is reset to -1, so a later
        // resume will not install it again.
        assertEquals(-1, AppUpdater.savedId(app));
        // the resume's own check finds the newer version and shows its notes
        TestServer.until(() -> "发现新版本 v1.1.0，点击升级".equals(upgradeSub(a)), 10000);
        // Child 5 is the notes row below the upgrade row; it becomes visible once a check has
        // found a version with notes.
        TextView notes = (TextView) menu(a).getChildAt(5);
        assertEquals(View.VISIBLE, notes.getVisibility());
        assertEquals("修复录音上传", notes.getText().toString());
    }

    /**
     * The settings screen checks for updates with only the server address set and no session. The
     * first tap gives the up-to-date toast. After publishing, the second tap opens a dialog whose
     * positive button starts the download.
     */
    @Test public void settingsCheck() throws Exception {
        TestServer.use(app);
        SystemSettingsActivity s = Robolectric.buildActivity(SystemSettingsActivity.class).setup().get();
        s.findViewById(R.id.btn_check_update).performClick();
        TestServer.until(() -> "已是最新版本".equals(ShadowToast.getTextOfLatestToast()), 10000);

        publish();
        s.findViewById(R.id.btn_check_update).performClick();
        TestServer.until(() -> ShadowDialog.getLatestDialog() != null, 10000);
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();   // 立即更新
        shadowOf(Looper.getMainLooper()).idle();
        download(AppUpdater.savedId(app));
        assertEquals("已开始下载，完成后在通知栏点安装", ShadowToast.getTextOfLatestToast());
    }

    /**
     * A local server always answers /app/version with has_update true and an empty url, and counts
     * each version request. Tapping the upgrade row must then cause exactly one more check within
     * 1.5 seconds.
     */
    @Test public void updateWithoutDownloadAddressIsCheckedOncePerTap() throws Exception {
        AtomicInteger checks = new AtomicInteger();
        HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        s.createContext("/", x -> {   // a server that has a newer version but names no download
            boolean version = x.getRequestURI().getPath().equals("/app/version");
            if (version) checks.incrementAndGet();
            // Every other path gets an empty JSON object, so only version requests are counted.
            byte[] body = (version ? "{\"data\":{\"version\":\"1.1.0\",\"version_code\":2,\"url\":\"\",\"has_update\":true}}" : "{}").getBytes("UTF-8");
            x.sendResponseHeaders(200, body.length);
            x.getResponseBody().write(body);
            x.close();
        });
        s.start();
        try {
            app.getSharedPreferences("app_prefs", Context.MODE_PRIVATE).edit()
                    .putString("api_base", "http://127.0.0.1:" + s.getAddress().getPort()).commit();
            ShellActivity a = Robolectric.buildActivity(ShellActivity.class).setup().get();
            a.selectTab(R.id.nav_mine);
            TestServer.until(() -> "发现新版本 v1.1.0，点击升级".equals(upgradeSub(a)), 10000);
            int before = checks.get();
            menu(a).getChildAt(4).performClick();
            long end = System.currentTimeMillis() + 1500;
            // The condition only waits for real time to pass. With a zero step the looper runs
            // what is already due but its clock stays put, so the wait lasts about 1.5 seconds of
            // real time.
            TestServer.until(() -> System.currentTimeMillis() > end, 5000);
            assertEquals(before + 1, checks.get());
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            s.stop(0);
        }
    }
}
