/*
 * Plain JUnit checks, with no Robolectric, of the frames Cmd builds and the response classes
 * parse. A frame has a 0x5A byte and a sequence byte, then a CRC16-XMODEM and a length (both low
 * byte first), then type, command and payload. Cmd's sequence counter is shared across calls. That
 * is why checkTime runs first to restart it, and why each later Cmd call takes the next number. b,
 * cat, le and entry build the byte arrays the parse tests feed in.
 */
package com.selmetix.pnote;

import static org.junit.Assert.*;

import com.selmetix.pnote.bean.PenFileInfo;
import com.selmetix.pnote.bluetooth.BaseInstruct;
import com.selmetix.pnote.bluetooth.Cmd;
import com.selmetix.pnote.bluetooth.CmdNameAndData;
import com.selmetix.pnote.bluetooth.response.*;
import com.selmetix.pnote.service.BackJsonEncapsulation;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

/** Job 27: the card's frames as Cmd builds them and the response classes read them. */
public class FrameCodecTest {

    /**
     * Each int is cast to byte, keeping its low 8 bits, so 0xF6 stays 0xF6 and 258 becomes 0x02.
     */
    private static byte[] b(int... v) {
        byte[] r = new byte[v.length];
        for (int i = 0; i < v.length; i++) r[i] = (byte) v[i];
        return r;
    }

    private static byte[] cat(byte[]... parts) {
        int n = 0;
        for (byte[] p : parts) n += p.length;
        byte[] r = new byte[n];
        int i = 0;
        for (byte[] p : parts) { System.arraycopy(p, 0, r, i, p.length); i += p.length; }
        return r;
    }

    /**
     * Four bytes, lowest first: le(70000) is 70 11 01 00 and le(-1) is FF FF FF FF.
     */
    private static byte[] le(int v) { return b(v, v >> 8, v >> 16, v >> 24); }

    @Test public void headerSequenceLengthAndCrc() {
        assertEquals(0x31C3, Cmd.CRC16_XMODEM("123456789".getBytes(StandardCharsets.US_ASCII)));

        // checkTime restarts the sequence: it goes out as 0, the next frame as 1.
        byte[] time = Cmd.checkTime().getData();
        // 15 bytes = a 6-byte header plus length 9; bytes 4 to 7 are length 9 0 and then type 0
        // and command 0.
        assertEquals(15, time.length);
        assertArrayEquals(b('Z', 0), Arrays.copyOfRange(time, 0, 2));
        assertArrayEquals(b(9, 0, 0, 0), Arrays.copyOfRange(time, 4, 8));
        int year = Calendar.getInstance().get(Calendar.YEAR);
        assertArrayEquals(b(year, year >> 8), Arrays.copyOfRange(time, 8, 10));

        CmdNameAndData battery = Cmd.getBattery();
        // 'Z', seq 1, CRC16-XMODEM(02 00 00 03) = 0xDD0B low byte first, length 2, payload 00 03
        assertArrayEquals(b(0x5A, 1, 0x0B, 0xDD, 2, 0, 0, 3), battery.getData());
        // getCmdStr is 03 for the 00 03 payload and 22 for getFileData's 02 02, matching the type
        // and command digits joined.
        assertEquals("03", battery.getCmdStr().toString());
        assertEquals(2, battery.getLen());

        // the sequence byte is the counter's low 8 bits: ..., 0xFF, then 0 again
        byte[] last = null;
        // Battery took 1, so these 254 calls take 2 to 255.
        for (int seq = 2; seq <= 255; seq++) last = Cmd.base(new byte[2]);
        assertEquals((byte) 0xFF, last[1]);
        assertEquals(0, Cmd.base(new byte[2])[1]);
    }

    @Test public void payloadFieldsGoLowByteFirst() {
        CmdNameAndData get = Cmd.getFileData("a.opus".getBytes(StandardCharsets.US_ASCII), "258");
        // Offset 258 goes out as 02 01 00 00. The length 12 = type and command (2) + offset (4) +
        // the 6 name bytes, and F6 B4 is this frame's CRC.
        assertArrayEquals(cat(b(0xF6, 0xB4, 12, 0, 2, 2, 2, 1, 0, 0), "a.opus".getBytes(StandardCharsets.US_ASCII)),
                Arrays.copyOfRange(get.getData(), 2, 18));
        assertEquals("22", get.getCmdStr().toString());

        byte[] image = new byte[298];
        Arrays.fill(image, (byte) 0xAB);
        CmdNameAndData ota = Cmd.sendOtaFileData(image);
        // 298 image bytes + type and command = length 300 (2C 01), and 6 header bytes make 306.
        assertEquals(306, ota.getData().length);
        assertArrayEquals(b(0x3E, 0x62, 0x2C, 0x01), Arrays.copyOfRange(ota.getData(), 2, 6));
        assertEquals(300, ota.getLen());
        assertEquals(4, ota.getDataType());

        byte[] del = Cmd.delAudio(new java.util.ArrayList<>(Arrays.asList("a", "bb"))).getData();
        // 46 = type and command (2) + count (4) + two 20-byte name slots, so 'a' starts at 12 and
        // bb at 32, zero-padded.
        assertEquals(6 + 46, del.length);
        assertArrayEquals(b(2, 8, 2, 0, 0, 0, 'a'), Arrays.copyOfRange(del, 6, 13));
        assertArrayEquals(b('b', 'b', 0), Arrays.copyOfRange(del, 32, 35));
    }

    @Test public void baseInstructKeepsDataWithinLengthAndArray() {
        // Header 5A, sequence 7, CRC 0x1234 low byte first, length 5, type 02, then data.
        byte[] frame = b(0x5A, 7, 0x34, 0x12, 5, 0, 0x02, 0x11, 0x22, 0x33, 0x44, 0x55, 0x66, 0, 0, 0, 0, 0, 0, 0);
        BaseInstruct in = new BaseInstruct(frame);
        assertEquals(0x1234, in.getCrcCheck());
        assertEquals(2, in.getDataType());
        assertArrayEquals(b(0x11, 0x22, 0x33, 0x44), in.getData()); // len 5 counts the type byte
        frame[4] = 0;
        assertEquals(0, new BaseInstruct(frame).getData().length);
        frame[4] = 100; // longer than the array: only what it holds
        // A 20-byte array with data from index 7 leaves 13 bytes, so a length of 100 yields 13.
        assertEquals(13, new BaseInstruct(frame).getData().length);
    }

    /**
     * One list entry: 4-byte time, 4-byte size, then the name bytes with no padding added.
     */
    private static byte[] entry(int time, int size, String name) {
        return cat(le(time), le(size), name.getBytes(StandardCharsets.US_ASCII));
    }

    @Test public void fileListCountTimeSizeAndNames() {
        byte[] two = cat(entry(125, 70000, "20240612_101500.opus"), entry(3600, 1, "REC00000000000000001"));
        List<PenFileInfo> l = new FileListResponseInstruct(Cmd.base(cat(b(2, 1), le(2), two))).getPenFileInfoList();
        assertEquals(2, l.size());
        assertEquals(125, l.get(0).time);
        assertEquals(70000, l.get(0).storage);
        assertEquals("20240612_101500.opus", l.get(0).name);
        assertEquals(3600, l.get(1).time);
        assertEquals("REC00000000000000001opus", l.get(1).name); // "opus" added when missing

        // a count above what the frame holds is cut to it; a negative count gives none
        assertEquals(2, new FileListResponseInstruct(Cmd.base(cat(b(2, 1), le(5), two))).getPenFileInfoList().size());
        assertEquals(0, new FileListResponseInstruct(Cmd.base(cat(b(2, 1), le(-1), two))).getPenFileInfoList().size());

        // bytes beyond 20 per name are shared out evenly: 24-byte names
        byte[] longer = cat(entry(1, 2, "2024-06-12_10-15-00.opus"), entry(3, 4, "2024-06-12_11-15-00.opus"));
        // Each entry is 8 + 24 = 32 bytes, 64 in all; at 28 per entry (8 + 20) that leaves 8
        // extra, 4 per name, so both names read whole.
        l = new FileListResponseInstruct(Cmd.base(cat(b(2, 1), le(2), longer))).getPenFileInfoList();
        assertEquals("2024-06-12_11-15-00.opus", l.get(1).name);
        assertEquals(4, l.get(1).storage);
    }

    @Test public void pushedJsonKeepsNamesWhole() throws Exception {
        String name = "say \"hi\" 1.opus\0\0\0\0\0";   // a quoted name, zero-padded to 20 bytes
        byte[] one = entry(5, 6, name);
        PenFileInfo f = new FileListResponseInstruct(Cmd.base(cat(b(2, 1), le(1), one))).getPenFileInfoList().get(0);
        // The quotes and trailing NULs must survive JSON encoding and parsing unchanged.
        JSONObject list = new JSONObject(BackJsonEncapsulation.backRecordFileJson(Arrays.asList(f), 1));
        assertEquals(name, list.getJSONArray("data").getJSONObject(0).getString("name"));
        // The same holds for a device name with quotes and a backslash in the search reply.
        JSONObject found = new JSONObject(BackJsonEncapsulation.backSeachJson("Rec \"A\\B\"", "AA:BB", 3));
        assertEquals("Rec \"A\\B\"", found.getJSONObject("data").getString("name"));
    }

    @Test public void otherResponsesReadTheirFields() {
        // Residue comes first and total second, each read as four bytes low byte first.
        SizeResponseInstruct size = new SizeResponseInstruct(Cmd.base(cat(b(0, 2), le(1000), le(4096000))));
        assertEquals(1000, size.getResidueSpace());
        assertEquals(4096000, size.getTotalSpace());

        WiFiDataResponseInstruct wifi = new WiFiDataResponseInstruct(Cmd.base(b(0, 0x14, 0, 'c', 'a', 'r', 'd')));
        assertEquals(0, wifi.getState());
        assertEquals("card", wifi.getWifiNameData());
        // State 0 carries the WiFi name after it; state 1 gives a null name.
        assertNull(new WiFiDataResponseInstruct(Cmd.base(b(0, 0x14, 1, 'x'))).getWifiNameData());

        // Each response reads the bytes after its type and command: audio, version text or the end
        // flag.
        assertArrayEquals(b(1, 2, 3), new FileDataResponseInstruct(Cmd.base(b(2, 4, 1, 2, 3))).getAudioData());
        assertArrayEquals(b(9, 8), new RealTimeResponseInstruct(Cmd.base(b(1, 1, 9, 8))).getAudioData());
        assertEquals("V1.2", new DeviceVersionResponseInstruct(Cmd.base(b(4, 1, 'V', '1', '.', '2'))).getDeviceVersion());
        assertEquals(1, new FileEndResponseInstruct(Cmd.base(b(2, 5, 1))).getFileEnd());
    }
}
