/*
 * Drives the SDK through the static PNote calls against a RecorderCard joined by CardRig.connect.
 * It checks both the JSON events the SDK reports and the card's own state. Events gather in ev, a
 * CardRig.Events, and are looked up by a type string such as 2 for connection state or 3 for
 * record state. ev.mark() is called before any step whose reply must be told apart from earlier
 * replies of the same type. Live audio lands in ev.audio, fetched file bytes in ev.file and raw
 * event text in ev.raw.
 */
package com.selmetix.pnote;

import static org.junit.Assert.*;

import com.selmetix.pnote.ui.PNote;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import standin.card.RecorderCard;

/** Jobs 19-25: the SDK's calls through PNote and WindBluetoothService against the card stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DeviceSdkTest {
    RecorderCard card;
    final CardRig.Events ev = new CardRig.Events();

    @Before public void up() { card = CardRig.card(true); }
    @After public void down() { CardRig.tearDown(card); }

    /**
     * Reads data.key as a string; a missing key gives an empty string, so predicates built on st
     * just fail to match.
     */
    static String st(JSONObject o, String key) { return o.optJSONObject("data").optString(key); }

    @Test public void connection() throws Exception {   // job 19
        CardRig.connect(ev);
        // Type 1 is the search result, checked against the card's name, MAC and product type 3.
        JSONObject found = ev.data("1");
        assertEquals(RecorderCard.NAME, found.getString("name"));
        assertEquals(RecorderCard.MAC, found.getString("address"));
        assertEquals("3", found.getString("productType"));
        assertTrue(card.linked());
        ev.mark();
        PNote.isDeviceConnected();
        assertEquals("true", ev.data("2").getString("connect_state"));
        ev.mark();
        // closeConnect reports false at once; the card's side of the link is then polled until it
        // drops.
        PNote.closeConnect();
        assertEquals("false", ev.data("2").getString("connect_state"));
        CardRig.until(() -> !card.linked(), 5000);
    }

    @Test public void recording() throws Exception {   // job 20
        CardRig.connect(ev);
        ev.mark();
        PNote.startRecord();
        // The first type-3 event whose fileName ends in .opus names the new recording;
        // record_state 1 is expected next.
        String name = st(ev.await("3", o -> st(o, "fileName").endsWith(".opus")), "fileName");
        assertEquals("1", st(ev.await("3", o -> true), "record_state"));
        // At least 600 live audio bytes must arrive before state, name and length are queried.
        CardRig.until(() -> ev.audio.size() >= 600, 5000);
        PNote.getRecordState();
        assertEquals("1", ev.data("9").getString("recordState"));
        PNote.getFileNameOnlyRecording();
        assertEquals(name, ev.data("11").getString("recordName"));
        PNote.getTimeOnlyRecording();
        assertTrue(ev.data("10").getInt("fileLength") >= 600);
        // A mark pressed on the card arrives unasked as type 24 with key_point 1.
        card.pressMark();
        assertEquals("1", ev.data("24").getString("key_point"));
        ev.mark();
        PNote.pauseRecord();
        assertEquals("2", ev.data("3").getString("record_state"));
        CardRig.until(() -> card.recordState() == 2, 3000);
        // After the card reports pause, 300 ms lets in-flight audio land, and the size must then
        // hold still for 600 ms.
        CardRig.run(300);
        int paused = ev.audio.size();
        CardRig.run(600);
        assertEquals(paused, ev.audio.size());
        ev.mark();
        PNote.continueRecord();
        assertEquals("1", ev.data("3").getString("record_state"));
        // Resume must bring more than 300 new bytes past the paused count.
        CardRig.until(() -> ev.audio.size() > paused + 300, 5000);
        ev.mark();
        PNote.stopRecord();
        ev.await("3", o -> "0".equals(st(o, "record_state")));
        // The file must appear on the card, and 300 ms more lets trailing audio arrive before the
        // byte comparison.
        CardRig.until(() -> card.fileNames().contains(name), 3000);
        CardRig.run(300);
        assertArrayEquals(card.file(name), ev.audio.toByteArray());   // what was heard live is what the card kept

        // the variants that answer the card's own buttons (cmd 8)
        ev.mark();
        // A record press on the card arrives as type 8 event 1; startBtnBackRecord answers it, and
        // the card must then be recording.
        card.pressRecord();
        assertEquals("1", ev.data("8").getString("event"));
        PNote.startBtnBackRecord();
        String second = st(ev.await("3", o -> st(o, "fileName").endsWith(".opus")), "fileName");
        assertEquals(1, card.recordState());
        ev.mark();
        card.pressPause();
        // Pause on the card is event 5, answered with record_state 2. A second pause is event 7
        // (continue), and a record press while recording is event 3 (stop).
        assertEquals("5", ev.data("8").getString("event"));
        PNote.pauseBtnBackRecord();
        assertEquals("2", ev.data("3").getString("record_state"));
        card.pressPause();
        // No mark since event 5, so the predicate is what skips it and picks event 7.
        assertEquals("7", ev.await("8", o -> "7".equals(st(o, "event"))).getJSONObject("data").getString("event"));
        PNote.continueBtnBackRecord();
        ev.mark();
        card.pressRecord();
        assertEquals("3", ev.data("8").getString("event"));
        PNote.stopBtnBackRecord();
        assertEquals("0", ev.data("3").getString("record_state"));
        assertTrue(card.fileNames().contains(second));
    }

    @Test public void files() throws Exception {   // job 21
        CardRig.connect(ev);
        ev.mark();
        PNote.getRecordFileList();
        // The list comes as a type-4 event with finish 0 carrying data, then one with finish 1
        // ending it.
        JSONArray list = ev.await("4", o -> "0".equals(o.optString("finish"))).getJSONArray("data");
        ev.await("4", o -> "1".equals(o.optString("finish")));
        List<String> names = card.fileNames();
        assertEquals(names.size(), list.length());
        JSONObject first = list.getJSONObject(0);
        String name = first.getString("name");
        // The first entry must match the card's first file in name, byte size and seconds.
        assertEquals(names.get(0), name);
        assertEquals(card.file(name).length, first.getInt("size"));
        assertEquals(card.seconds(name), first.getInt("time"));

        ev.mark();
        PNote.startGetFile(name, 0);
        assertEquals(name, ev.data("5").getString("name"));   // state 4: started
        // record_file_state 0 marks the transfer complete, and ev.file must then equal the whole
        // file.
        ev.await("5", o -> "0".equals(st(o, "record_file_state")));
        assertArrayEquals(card.file(name), ev.file.toByteArray());
        ev.file.reset();
        ev.mark();
        // From 1000 to 3000 yields bytes 1000 to 2999, 2000 in all, matching copyOfRange's
        // end-exclusive range.
        PNote.startGetFileByFromToEnd(name, 1000, 3000);
        ev.await("5", o -> "0".equals(st(o, "record_file_state")));
        assertArrayEquals(Arrays.copyOfRange(card.file(name), 1000, 3000), ev.file.toByteArray());

        ev.mark();
        // 100 is 0x64, the last byte of the hex the raw event must end with; the card must then
        // report 100.
        PNote.sendFileTimeInterval((byte) 100);
        CardRig.until(() -> ev.raw.stream().anyMatch(s -> s.endsWith("031E64")), 5000);   // handed on as hex
        assertEquals(100, card.transferInterval());
        ev.file.reset();
        PNote.startGetFile(name, 0);
        CardRig.until(() -> ev.file.size() > 0, 5000);
        // Stopping once some bytes have arrived gives record_file_state 1 and fewer bytes than the
        // file holds.
        PNote.stopGetFile(name);
        ev.await("5", o -> "1".equals(st(o, "record_file_state")));
        assertTrue(ev.file.size() < card.file(name).length);

        ev.mark();
        // Deleting an existing file gives delete_state 1; deleting the same name again gives 0.
        PNote.deleteReordFile(name);
        assertEquals("1", ev.data("14").getString("delete_state"));
        assertFalse(card.fileNames().contains(name));
        ev.mark();
        PNote.deleteReordFile(name);
        assertEquals("0", ev.data("14").getString("delete_state"));
        ev.mark();
        // After deleting all, the list reply's data is empty and the card holds no files.
        PNote.deleteAllReordFile();
        assertEquals("1", ev.data("14").getString("delete_state"));
        PNote.getRecordFileList();
        assertEquals(0, ev.await("4", o -> true).getJSONArray("data").length());
        assertTrue(card.fileNames().isEmpty());
    }

    @Test public void infoAndSettings() throws Exception {   // job 22
        CardRig.connect(ev);
        ev.mark();
        PNote.getCBC();
        assertEquals("86", ev.data("6").getString("cbc"));
        PNote.getSn();
        assertEquals(card.sn(), ev.data("7").getString("sn"));
        PNote.getDeviceVersion();
        assertEquals("V1.4.7", ev.data("17").getString("version"));
        PNote.getDeviceCapacity();
        JSONObject cap = ev.data("13");
        // Used space is a 16 << 20 = 16777216-byte base plus every file's length. With 2097152
        // bytes of files, residue is 1073741824 - 18874368 = 1054867456.
        long used = 16 << 20;
        for (String n : card.fileNames()) used += card.file(n).length;
        assertEquals(1L << 30, cap.getLong("totalSpace"));
        assertEquals((1L << 30) - used, cap.getLong("residueSpace"));

        // The card's clock starts more than a day (86400000 ms) off, so the sync is observable;
        // afterwards it must be within 3000 ms.
        assertTrue(Math.abs(card.clock().getTime() - System.currentTimeMillis()) > 86_400_000L);
        PNote.syncTime();
        CardRig.until(() -> Math.abs(card.clock().getTime() - System.currentTimeMillis()) < 3000, 5000);
        PNote.sendAppShowState(2);
        CardRig.until(() -> card.appShowState() == 2, 5000);

        PNote.getDeviceGain();
        // Gain reads 2. Setting 4 gives gain_state 1 and a card gain of 4, while 9 gives
        // gain_state 0 and is not taken.
        assertEquals("2", ev.data("15").getString("gain"));
        PNote.setDeviceGain(4);
        assertEquals("1", ev.data("16").getString("gain_state"));
        assertEquals(4, card.gain());
        ev.mark();
        PNote.setDeviceGain(9);
        assertEquals("0", ev.data("16").getString("gain_state"));
        PNote.getDeviceLowPowerRecordMode();
        assertEquals("0", ev.data("22").getString("low_power_state"));
        PNote.setDeviceLowPowerRecordMode(1);
        assertEquals("1", ev.data("23").getString("low_power_state"));
        assertEquals(1, card.lowPower());

        PNote.getBKHDVersion();
        // The BK version comes back inside the type-40 log string, which must end with
        // hex("BK-2.3.1").
        assertTrue(ev.data("40").getString("log").endsWith(hex("BK-2.3.1")));
        StringBuilder url = new StringBuilder("https://updates.example/bk/");   // a frame longer than one 256-byte write
        while (url.length() < 400) url.append("part/");
        // The card must end up holding the exact string, so every piece of the split write must
        // arrive in order.
        PNote.setBK_UPGRADEHD(url.toString());
        CardRig.until(() -> url.toString().equals(card.upgradeUrl()), 5000);
    }

    @Test public void wifi() throws Exception {   // job 23
        // Set before connecting so the property is in place for the whole WiFi sequence; it is not
        // cleared afterwards.
        System.setProperty("pnote.wifi.host", "127.0.0.1");
        CardRig.connect(ev);
        ev.mark();
        PNote.getWiFiHotspotState();
        // wifi_state codes seen here: 5 before the hotspot is up, 3 for device WiFi down, 0 on
        // open (with the SSID), 4 hotspot up, 2 connected.
        assertEquals("5", ev.data("12").getString("wifi_state"));
        ev.mark();
        PNote.getDeviceWiFiState();
        assertEquals("3", ev.data("12").getString("wifi_state"));
        ev.mark();
        PNote.openWiFi();
        JSONObject open = ev.data("12");
        assertEquals("0", open.getString("wifi_state"));
        assertEquals(RecorderCard.SSID, open.getString("wifiName"));
        ev.mark();
        PNote.getWiFiHotspotState();
        assertEquals("4", ev.data("12").getString("wifi_state"));
        ev.mark();
        PNote.connectDeviceWiFi();
        assertEquals("2", ev.data("12").getString("wifi_state"));
        CardRig.until(card::wifiPeer, 5000);
        ev.mark();
        PNote.getDeviceWiFiState();
        assertEquals("2", ev.data("12").getString("wifi_state"));

        // Fetches the second file; more than 2 WiFi frames on the card shows the bytes went over
        // that link.
        String name = card.fileNames().get(1);   // a transfer over the WiFi link
        ev.mark();
        PNote.startGetFile(name, 0);
        ev.await("5", o -> "0".equals(st(o, "record_file_state")));
        assertArrayEquals(card.file(name), ev.file.toByteArray());
        assertTrue(card.wifiFrames() > 2);

        ev.mark();   // an OTA image over the WiFi link right after: the phone's ACK lines stay out of it
        PNote.requestDeviceGotoOtaMode();
        assertEquals("1", ev.data("19").getString("prepareState"));
        byte[] image = new byte[5000];
        new Random(7).nextBytes(image);
        PNote.sendOtaFile(image);
        assertEquals("1", ev.data("21").getString("receiveState"));
        // The card's stored image must equal the 5000 seeded random bytes exactly.
        assertArrayEquals(image, card.otaImage());

        ev.mark();
        PNote.closeWiFi();   // the card's reply, and the link's own report of the card closing it
        ev.await("12", o -> "1".equals(st(o, "wifi_state")));
        // After the close, the card's hotspot is off and device WiFi reads 3 again.
        assertFalse(card.hotspot());
        ev.mark();
        PNote.getDeviceWiFiState();
        assertEquals("3", ev.data("12").getString("wifi_state"));
    }

    @Test public void ota() throws Exception {   // job 24
        CardRig.connect(ev);
        ev.mark();
        PNote.getDeviceVersionCode();
        // versionCode 147 is the digit form of the V1.4.7 string seen in infoAndSettings.
        assertEquals("147", ev.data("18").getString("versionCode"));
        PNote.requestDeviceGotoOtaMode();
        assertEquals("1", ev.data("19").getString("prepareState"));
        byte[] image = new byte[5000];
        new Random(7).nextBytes(image);
        PNote.sendOtaFile(image);
        // An intermediate progress of 4640 of 5000 before the final 5000 shows the image goes out
        // in pieces.
        ev.await("20", o -> "4640".equals(st(o, "progress")) && "5000".equals(st(o, "total")));
        ev.await("20", o -> "5000".equals(st(o, "progress")));
        assertEquals("1", ev.data("21").getString("receiveState"));
        assertEquals(1, card.otaResult());
    }

    @Test public void logs() throws Exception {   // job 25
        List<String> log = new ArrayList<>(), frames = new ArrayList<>();
        PNote.setShowLog(true);
        PNote.setLogDataListener(log::add);
        PNote.setDevicesLogDataListener(frames::add);
        CardRig.connect(ev);
        // The call-trace listener gets an entry for the search CardRig.connect starts.
        assertTrue(log.contains("调用startSearch"));
        ev.mark();
        PNote.getCBC();
        ev.data("6");
        // Sent frame: 5A, then six hex digits for sequence and CRC, length 02 00, payload 00 03.
        assertTrue(frames.stream().anyMatch(s -> s.matches("发送:5A[0-9A-F]{6}02000003")));
        // The received length is 03 00, with payload 00 04 56; 0x56 = 86 is the cbc value.
        assertTrue(frames.stream().anyMatch(s -> s.matches("接收:5A[0-9A-F]{6}0300000456")));
        PNote.setShowLog(false);
        log.clear();
        frames.clear();
        ev.mark();
        PNote.getSn();
        ev.data("7");
        // With show-log off, neither listener gets anything across a full getSn round trip.
        assertTrue(log.isEmpty() && frames.isEmpty());
    }

    /**
     * Uppercase two-digit hex of each byte of s in the default charset; ASCII text is one byte per
     * character, so 'B' becomes 42.
     */
    static String hex(String s) {
        StringBuilder b = new StringBuilder();
        for (byte x : s.getBytes()) b.append(String.format("%02X", x));
        return b.toString();
    }
}
