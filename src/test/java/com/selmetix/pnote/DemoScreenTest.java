/*
 * Robolectric tests that run MainActivity against a RecorderCard from CardRig. In the first test,
 * each button press is checked by waiting for a JSON fragment in the logText view, and the file
 * picker must send a .ufw image and refuse any other file with a toast. The second test denies the
 * permissions CardRig lists. It then checks that the activity reports failure and binds no
 * service. up() gives every test a fresh card. ctl is set inside each test, so down() can pause,
 * stop and destroy the activity before the card is released.
 */
package com.selmetix.pnote;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.widget.TextView;

import com.selmetix.pnote.ui.MainActivity;
import com.selmetix.pnote.ui.Permission;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import standin.card.RecorderCard;

/** Job 26: the SDK's demo screen drives the card with its buttons, shows the replies, sends only a .ufw file. */
@RunWith(RobolectricTestRunner.class)
public class DemoScreenTest {
    RecorderCard card;
    /**
     * Null until a test builds the activity; down() skips the activity shutdown when building
     * never happened.
     */
    ActivityController<MainActivity> ctl;
    MainActivity a;

    @Before public void up() { card = CardRig.card(true); }

    @After public void down() {
        // Order matters: the activity is wound down first, then CardRig.tearDown releases the
        // card.
        if (ctl != null) ctl.pause().stop().destroy();
        CardRig.tearDown(card);
    }

    /**
     * Clicks the view and then waits up to 15000 ms through CardRig.until for logText to contain
     * expect, so each step is gated on the card's reply reaching the screen.
     */
    void press(int id, String expect) {
        a.findViewById(id).performClick();
        TextView log = a.findViewById(R.id.logText);
        CardRig.until(() -> log.getText().toString().contains(expect), 15000);
    }

    /**
     * Clicks getStateBtn, which must start a chooser for a result. It writes content to a cache
     * file called name and feeds that file's Uri back as the chooser's RESULT_OK result, as a
     * user's pick would.
     */
    Intent pick(String name, byte[] content) throws Exception {
        a.findViewById(R.id.getStateBtn).performClick();
        Intent chooser = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        File f = new File(a.getCacheDir(), name);
        Files.write(f.toPath(), content);
        shadowOf(a).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
        return chooser;
    }

    @Test public void buttonsDriveTheCardAndThePickerSendsOnlyUfw() throws Exception {
        // setup() takes the activity through create, start and resume before the first press.
        ctl = Robolectric.buildActivity(MainActivity.class).setup();
        a = ctl.get();
        CardRig.run(100);
        // startSreachBtn must list the card by RecorderCard.NAME with productType 3.
        press(R.id.startSreachBtn, "\"productType\":\"3\",\"name\":\"" + RecorderCard.NAME + "\"");
        press(R.id.connectBtn, "\"connect_state\":\"true\"");
        press(R.id.getCbcBtn, "\"cbc\":\"86\"");
        press(R.id.getSnBtn, "\"sn\":\"" + card.sn() + "\"");
        press(R.id.getFileListBtn, "\"name\":\"20251220-090511.opus\"");
        // Once the list is shown, the delete must report delete_state 1, and the next line checks
        // the card no longer holds 20251219-221748.opus.
        press(R.id.deleteBtn, "\"delete_state\":\"1\"");
        assertFalse(card.fileNames().contains("20251219-221748.opus"));
        press(R.id.startRecordBtn, "\"record_state\":\"1\"");
        press(R.id.isConnectBtn, "60  ");   // the sizes of live audio frames
        press(R.id.endRecordBtn, "\"record_state\":\"0\"");
        CardRig.until(() -> card.recordState() == 0, 5000);   // the card takes OTA only when not recording
        press(R.id.requestGotoMode, "\"prepareState\":\"1\"");

        // A 400-byte image of zeros: the log must reach receiveState 1 with progress 400 of total
        // 400, and the card's otaResult must be 1.
        pick("update.ufw", new byte[400]);
        TextView log = a.findViewById(R.id.logText);
        CardRig.until(() -> log.getText().toString().contains("\"receiveState\":\"1\""), 15000);
        assertTrue(log.getText().toString().contains("\"progress\":\"400\",\"total\":\"400\""));
        assertEquals(1, card.otaResult());

        // A .txt pick must not be sent; after 100 ms the latest toast must be the wrong-file text.
        pick("notes.txt", "hello".getBytes());
        CardRig.run(100);
        assertEquals("请选择正确文件", ShadowToast.getTextOfLatestToast());
    }

    @Test public void deniedPermissionsLeaveTheSdkUnstarted() {
        // Denied on the application before the activity is built, so setup finds them missing and
        // asks for them.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(CardRig.PERMISSIONS);
        ctl = Robolectric.buildActivity(MainActivity.class).setup();
        a = ctl.get();
        // Answers exactly the permissions the activity asked for, each with PERMISSION_DENIED,
        // under Permission.REQUEST_CODE.
        String[] asked = shadowOf(a).getLastRequestedPermission().requestedPermissions;
        int[] denied = new int[asked.length];
        Arrays.fill(denied, PackageManager.PERMISSION_DENIED);   // the user taps 拒绝
        a.onRequestPermissionsResult(Permission.REQUEST_CODE, asked, denied);
        assertEquals("获取权限失败", ((TextView) a.findViewById(R.id.logText)).getText().toString());
        // No bound service connections means the SDK's service was never bound after the refusal.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().isEmpty());
    }
}
