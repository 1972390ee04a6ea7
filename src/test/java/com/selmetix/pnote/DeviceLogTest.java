/*
 * Checks that PNoteLogger hands frames to the device-log listener on PNote only while show-log is
 * on. A built battery frame is logged as sent (direction 1). A file-list frame posted on the
 * EventBus as a TESTBUF event reaches WindBluetoothService, which logs it as received and decodes
 * it into a data event. After show-log is switched off, a further deviceLog call adds nothing. The
 * finally block resets the static PNote settings and destroys the service so other tests do not
 * inherit them.
 */
package com.selmetix.pnote;

import static org.junit.Assert.*;

import com.selmetix.pnote.bluetooth.BluetoothEvent;
import com.selmetix.pnote.bluetooth.BluetoothType;
import com.selmetix.pnote.bluetooth.Cmd;
import com.selmetix.pnote.service.WindBluetoothService;
import com.selmetix.pnote.ui.DeviceDataListener;
import com.selmetix.pnote.ui.PNote;
import com.selmetix.pnote.util.PNoteLogger;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/** The device-log listener hears each frame sent (1) and received (2). */
@RunWith(RobolectricTestRunner.class)
public class DeviceLogTest {

    @Test public void framesSentAndReceivedReachTheDeviceLogListener() throws Exception {
        List<String> log = new ArrayList<>();
        List<String> events = new ArrayList<>();
        PNote.setShowLog(true);
        PNote.setDevicesLogDataListener(log::add);
        // Only create() runs; the service is never bound, and the test attaches its listener
        // directly.
        ServiceController<WindBluetoothService> sc = Robolectric.buildService(WindBluetoothService.class).create();
        try {
            sc.get().setDeviceDataListener(new DeviceDataListener() {
                public void onDeviceDataEvent(String data) { events.add(data); }
                public void onDeviceRecordData(byte[] data) {}
                public void onDeviceFileData(byte[] data) {}
            });
            PNoteLogger.deviceLog(1, Cmd.getBattery().getData());

            // a received file-list frame (one file: 125 s, 70000 bytes) handed to the service
            byte[] list = Cmd.base(new byte[]{2, 1, 1, 0, 0, 0, 125, 0, 0, 0, 0x70, 0x11, 1, 0,
                    '2', '0', '2', '4', '0', '6', '1', '2', '_', '1', '0', '1', '5', '0', '0', '.', 'o', 'p', 'u', 's'});
            // The frame reads as type 2, command 1, then little-endian count 1, time 125 and size
            // 0x70 0x11 0x01 0x00 = 0x011170 = 70000, then the 20-byte name.
            BluetoothEvent e = new BluetoothEvent(BluetoothType.TESTBUF);
            e.setBuffer(list);
            EventBus.getDefault().post(e);

            // Exactly two lines: the sent battery frame and the received list, each logged once.
            assertEquals(2, log.size());
            // The sent line is the frame in hex: the 5A header first and the length and payload 02
            // 00 00 03 last.
            assertTrue(log.get(0), log.get(0).startsWith("发送:5A") && log.get(0).endsWith("02000003"));
            assertTrue(log.get(1), log.get(1).startsWith("接收:") && log.get(1).endsWith("2E6F707573"));
            // The service's first data event carries the decoded list, with the one file in
            // data[0].
            JSONObject file = new JSONObject(events.get(0)).getJSONArray("data").getJSONObject(0);
            assertEquals("20240612_101500.opus", file.getString("name"));
            assertEquals(70000, file.getInt("size"));
            assertEquals(125, file.getInt("time"));

            PNote.setShowLog(false);
            // Show-log is off, so even a direct deviceLog call must leave the count at 2.
            PNoteLogger.deviceLog(2, list);
            assertEquals(2, log.size());
        } finally {
            // These PNote settings are static, so they are reset even when an assertion fails.
            PNote.setShowLog(false);
            PNote.setDevicesLogDataListener(null);
            sc.destroy();
        }
    }
}
