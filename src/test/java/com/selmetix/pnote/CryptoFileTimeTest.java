/*
 * Exercises three utility classes directly, with no UI. AES256GCM's single-record and
 * packet-stream formats are written to a temp file, read back, decrypted and then tampered with.
 * FileUtil's named files under the external cache's pnote folder are tested for append, 16-bit
 * reads and merging. TimeUtil's week, month, parsing and duration-formatting helpers are checked
 * against fixed inputs.
 */
package com.selmetix.pnote;

import static org.junit.Assert.*;

import android.content.Context;

import com.selmetix.pnote.util.AES256GCM;
import com.selmetix.pnote.util.FileUtil;
import com.selmetix.pnote.util.TimeUtil;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 28: AES-GCM records and packet streams, FileUtil's save folder, TimeUtil's dates. */
@RunWith(RobolectricTestRunner.class)
public class CryptoFileTimeTest {

    /**
     * Lets thrown() take lambdas that throw checked exceptions.
     */
    private interface Io { void run() throws Exception; }

    /**
     * Returns null when the action succeeds and the exception message otherwise, so tests can
     * compare error text. A null message looks the same as success.
     */
    private static String thrown(Io r) {
        try { r.run(); return null; } catch (Exception e) { return e.getMessage(); }
    }

    @Test public void aesRecordAndPacketStreamReadBack() throws Exception {
        // The same key id and version are passed at encryption, and readEncrypted reports the id
        // back from the header.
        byte[] key = AES256GCM.getDefaultKey("shengyun-v2", 2);
        byte[] plain = new byte[1000];
        for (int i = 0; i < plain.length; i++) plain[i] = (byte) (i * 7);
        File f = File.createTempFile("rec", ".bin");

        byte[] rec = AES256GCM.encryptFile(plain, key, "shengyun-v2", 2);
        // A record is a 64-byte header, the 1000 plaintext bytes and a 16-byte GCM tag: 1080 bytes
        // in all.
        assertEquals(64 + 1000 + 16, rec.length);
        AES256GCM.writeBytesToFile(rec, f);
        AES256GCM.RecordInfo info = AES256GCM.readEncrypted(f);
        assertEquals("FSAESGCM", info.format);
        assertEquals("shengyun-v2", info.keyId);
        assertEquals("AES256-GCM", info.algName);
        assertEquals(1000, info.plainLen);
        assertArrayEquals(plain, AES256GCM.decryptFile(f, key));
        rec[50]++; // an unused header byte is still covered by the tag
        AES256GCM.writeBytesToFile(rec, f);
        assertTrue(thrown(() -> AES256GCM.decryptFile(f, key)).startsWith("Decryption failed"));

        // A 465-byte chunk size splits 1000 bytes into 465, 465 and 70, so three packets. Each
        // adds 22 bytes after a 38-byte stream header, giving 38 + 66 + 1000 = 1104.
        AES256GCM.EncryptResult r = AES256GCM.encryptFilePacket(plain, key, "shengyun-v2", 2, 465);
        assertEquals(3, r.packetCount);
        assertEquals(38 + 3 * 22 + 1000, r.encryptedData.length);
        AES256GCM.writeBytesToFile(r.encryptedData, f);
        info = AES256GCM.readEncrypted(f);
        assertEquals("RAGC_PACKET_STREAM", info.format);
        assertEquals(1, info.sessions.size());
        assertEquals(2, info.packets.get(2).seq);
        // The last packet, index 2, carries the 70-byte remainder and has seq 2, so sequence
        // numbers start at 0.
        assertEquals(70, info.packets.get(2).ciphertext.length);
        assertArrayEquals(plain, AES256GCM.decryptFile(f, key));
        r.encryptedData[600]++; // inside packet seq 1's ciphertext
        AES256GCM.writeBytesToFile(r.encryptedData, f);
        // Offset 600 is past the 38-byte header and the first packet's 22 + 465 = 487 bytes, which
        // end at 525, and before 1012, so the error must name seq 1.
        assertTrue(thrown(() -> AES256GCM.decryptFile(f, key)).startsWith("Decryption failed for packet seq 1"));

        // Key length is checked with this exact message when a 16-byte key is given.
        assertEquals("Key must be 32 bytes for AES256-GCM", thrown(() -> AES256GCM.encryptFile(plain, new byte[16], "k", 2)));
        // A chunk size of 466 is rejected, while 465 above is accepted; only the presence of a
        // message is checked.
        assertNotNull(thrown(() -> AES256GCM.encryptFilePacket(plain, key, "k", 2, 466)));
        // Key version 1 is rejected by getDefaultKey.
        assertNotNull(thrown(() -> AES256GCM.getDefaultKey("shengyun-v2", 1)));
        f.delete();
    }

    @Test public void fileUtilSavePathWriteReadMerge() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        // Save paths resolve to a pnote folder under the app's external cache directory. They are
        // compared as File paths so separators match.
        String a = FileUtil.getSavePath(ctx, "a.pcm");
        assertEquals(new File(ctx.getExternalCacheDir(), "pnote/a.pcm").getPath(), new File(a).getPath());

        FileUtil.writeDataToFile(ctx, "a.pcm", new byte[]{1, 0, 2, 0});
        FileUtil.writeDataToFile(ctx, "a.pcm", new byte[]{3, 1, 9}); // appended
        // readFile(ctx, name) pairs bytes little-endian into shorts: (1,0) gives 1, (2,0) gives 2
        // and (3,1) gives 0x0103.
        assertArrayEquals(new short[]{1, 2, 0x0103}, FileUtil.readFile(ctx, "a.pcm")); // odd byte dropped
        // The path overload returns the raw bytes, all seven of them.
        assertEquals(7, FileUtil.readFile(a).length);
        // A missing file reads as an empty array, not an error.
        assertEquals(0, FileUtil.readFile(ctx, "none.pcm").length);

        FileUtil.writeDataToFile(ctx, "b.pcm", new byte[]{5, 6});
        // Merging appends the first file's bytes before the second's into the second file, then
        // deletes the first.
        assertTrue(FileUtil.mergeTwoFiles(ctx, "a.pcm", "b.pcm"));
        assertArrayEquals(new byte[]{1, 0, 2, 0, 3, 1, 9, 5, 6}, Files.readAllBytes(new File(FileUtil.getSavePath(ctx, "b.pcm")).toPath()));
        assertFalse(new File(a).exists());
        assertFalse(FileUtil.mergeTwoFiles(ctx, "a.pcm", "b.pcm")); // the first one is gone
        assertEquals(9, FileUtil.getFileSize(ctx, "b.pcm"));
    }

    @Test public void timeUtilDateHelpers() {
        // Months are 1-based here. The time is 10:00 on a Wednesday, and the week helpers treat
        // Monday as the first day and Sunday as the last.
        long wed = TimeUtil.getTimeInMillis(2024, 6, 12) + 10 * 3600_000L;
        assertEquals("2024-06-10", TimeUtil.getFirstDayOfTheWeek(wed));
        assertEquals("2024-06-16", TimeUtil.getLastDayOfTheWeek(wed));
        assertEquals("2024-06-03", TimeUtil.getFirstDayOfLastWeek(wed));
        assertEquals("2024-06-09", TimeUtil.getLastDayOfLastWeek(wed));
        assertEquals("2024-06-17", TimeUtil.getFirstDayOfNextWeek(wed));
        assertEquals("2024-06-23", TimeUtil.getLastDayOfNextWeek(wed));

        long mar31 = TimeUtil.getTimeInMillis(2024, 3, 31);
        // Last month's first and last days and next month's last day are found even from the 31st,
        // where next month has only 30 days; the leap February has 29 days.
        assertEquals("2024-02-01", TimeUtil.getFirstDayOfLastMonth(mar31));
        assertEquals("2024-02-29", TimeUtil.getLastDayOfLastMonth(mar31));
        assertEquals("2024-04-30", TimeUtil.getLastDayOfNextMonth(mar31));
        // getMonthLastDay returns the last second of that month's last day.
        assertEquals("2024-02-29 23:59:59", TimeUtil.getDateTimeString(TimeUtil.getMonthLastDay(2024, 2)));
        // Day 30 of a 29-day February rolls over to the first day of the following month instead
        // of failing.
        assertEquals("2024-03-01", TimeUtil.getDateString(TimeUtil.getTimeInMillis(2024, 2, 30)));

        // Moments 47 hours apart count as 2 days, in either argument order.
        assertEquals(2, TimeUtil.calcDayInterval(wed, wed + 47 * 3600_000L));
        assertEquals(2, TimeUtil.calcDayInterval(wed + 47 * 3600_000L, wed));
        long t = TimeUtil.getTimeInMillis("2024-06-12 10:15:00");
        assertEquals(wed + 15 * 60_000L, t);
        // Empty and unparsable text both give 0, and getDate gives null for slash-separated text.
        assertEquals(0, TimeUtil.getTimeInMillis(""));
        assertNull(TimeUtil.getDate("12/06/2024"));
        assertEquals(0, TimeUtil.getTimeInMillis("12/06/2024 10:15"));   // text that does not parse counts as none
        assertEquals(0, TimeUtil.getDayTimeInMillis("12/06/2024"));

        // Accepts either year-month or a full date. 1900 is not a leap year because it is
        // divisible by 100 but not 400, and month 13 yields -1.
        assertEquals(29, TimeUtil.getDayNumOfMonth("2024-02"));
        assertEquals(28, TimeUtil.getDayNumOfMonth("1900-02-01"));
        assertEquals(-1, TimeUtil.getDayNumOfMonth("2024-13"));
        // 3725 seconds is 1 h 2 min 5 s. It is shown as hh:mm:ss, as total minutes 62:05, and as
        // hours and minutes without seconds.
        assertEquals("01:02:05", TimeUtil.convertTimeToDateFormat(3725));
        assertEquals("62:05", TimeUtil.convertTimeToDate(3725));
        assertEquals("1小时2分钟", TimeUtil.convertElapsedTime2(3725));
        // 5400 seconds is 1.5 hours, printed with two decimals; 125 seconds is 2 minutes 5
        // seconds.
        assertEquals("1.50", TimeUtil.convertTimeToDecimalsFormat(5400));
        assertEquals("2'5''", TimeUtil.getTimeBySeconds(125));
    }
}
