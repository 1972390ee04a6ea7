/*
 * Checks DataSendTools' timing by subscribing the test itself to the EventBus default bus and
 * recording each WRITE event's buffer and arrival time. The frames come from Cmd's builders. The
 * test expects the same array objects back, in order, with the first about two seconds after the
 * list is handed over and the rest about 200 ms apart. A second list must then be sent once the
 * first has finished.
 */
package com.selmetix.pnote;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.selmetix.pnote.bluetooth.BluetoothEvent;
import com.selmetix.pnote.bluetooth.BluetoothType;
import com.selmetix.pnote.bluetooth.Cmd;
import com.selmetix.pnote.bluetooth.DataSendTools;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 27: DataSendTools hands its frames to the service's WRITE queue on a timer. */
@RunWith(RobolectricTestRunner.class)
public class DataSendToolsTest {
    private final List<byte[]> sent = new ArrayList<>();
    private final List<Long> at = new ArrayList<>();

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(BluetoothEvent e) {
        // Only WRITE events count, and the time is taken on receipt, on the main looper.
        if (e.getBluetoothType() == BluetoothType.WRITE) { sent.add(e.getBuffer()); at.add(System.currentTimeMillis()); }
    }

    /**
     * Polls for up to 6 seconds until n frames arrive, then waits 300 ms more and idles again, so
     * an extra frame sent late would show up in the count.
     */
    private void idleUntil(int n) throws InterruptedException {
        long end = System.currentTimeMillis() + 6000;
        while (sent.size() < n && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test public void sendsEachFrameAfterTwoSecondsThenEvery200ms() throws Exception {
        EventBus.getDefault().register(this);
        try {
            List<byte[]> frames = Arrays.asList(Cmd.getBattery().getData(), Cmd.getSn().getData(), Cmd.getVersion().getData());
            long start = System.currentTimeMillis();
            DataSendTools.shareInfo().initDataToDevice(frames);
            idleUntil(3);
            assertEquals(3, sent.size());
            for (int i = 0; i < 3; i++) assertSame(frames.get(i), sent.get(i));
            // The first frame must wait at least about 1.9 s. The gap from frame 0 to frame 2 must
            // be 250 ms or more and under 1.5 s, which allows the two 200 ms gaps with slack.
            assertTrue(at.get(0) - start >= 1900);
            assertTrue(at.get(2) - at.get(0) >= 250 && at.get(2) - at.get(0) < 1500);

            // the finished run starts over at the first item of the next list
            byte[] next = Cmd.getSize().getData();
            DataSendTools.shareInfo().initDataToDevice(Arrays.asList(next));
            idleUntil(4);
            assertEquals(4, sent.size());
            assertSame(next, sent.get(3));
        } finally {
            // Unregistering in finally keeps this object off the process-wide default bus if an
            // assertion fails.
            EventBus.getDefault().unregister(this);
        }
    }
}
