/*
 * Exercises LocalStore's file rules: unique naming, renaming that carries the upload link and
 * transcript to the new name, unlinking by recording id, deletion and size totals. It then checks
 * LocalTranscriber storing its text under the recording's own file name. The put and pcm helpers
 * write straight into LocalStore.dir, so every assertion sees exactly the names written before it.
 * Order matters within each test, because later names depend on earlier renames.
 */
package cn.velsavio.airecorder;

import static org.junit.Assert.*;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

/** LocalStore's rules (issue 5) and LocalTranscriber keeping its text with the file. */
@RunWith(RobolectricTestRunner.class)
public class LocalStoreTest {
    private final Application ctx = RuntimeEnvironment.getApplication();

    /**
     * Writes raw bytes without going through LocalStore, so the tests control names and sizes
     * exactly. SettingsTest reuses it.
     */
    static File put(Application ctx, String name, byte[] data) throws Exception {
        File f = new File(LocalStore.dir(ctx), name);
        Files.write(f.toPath(), data);
        return f;
    }

    /** 1 s of a 440 Hz tone, then 1 s of silence: raw 16 kHz mono 16-bit. */
    static byte[] pcm() {
        // 64000 bytes hold 32000 two-byte samples, which is 2 s at 16 kHz. Only the first 16000
        // samples are filled, so the second half stays zero.
        byte[] b = new byte[64000];
        for (int i = 0; i < 16000; i++) {
            short s = (short) (12000 * Math.sin(2 * Math.PI * 440 * i / 16000.0));
            // Little-endian order: the low byte comes first, and the high byte comes from the
            // shift.
            b[2 * i] = (byte) s;
            b[2 * i + 1] = (byte) (s >> 8);
        }
        return b;
    }

    @Test public void uniqueNamesAndRenameKeepExtensionUploadLinkAndTranscript() throws Exception {
        File a = put(ctx, "a.wav", new byte[10]);
        assertEquals("a (1).wav", LocalStore.uniqueFile(ctx, "a.wav").getName());
        put(ctx, "a (1).wav", new byte[10]);
        assertEquals("a (2).wav", LocalStore.uniqueFile(ctx, "a.wav").getName());
        // A slash in the requested name comes back as an underscore, and a blank name falls back
        // to a fixed default.
        assertEquals("x_y.mp3", LocalStore.uniqueFile(ctx, "x/y.mp3").getName());
        assertEquals("录音", LocalStore.uniqueFile(ctx, "  ").getName());

        // Id 7 and a transcript are attached to a.wav first, so the rename below can be checked to
        // move both.
        LocalStore.markUploaded(ctx, "a.wav", 7);
        LocalStore.saveTranscript(ctx, "a.wav", "第一段");
        File b = LocalStore.rename(ctx, a, "周会");
        assertEquals("周会.wav", b.getName());
        assertFalse(a.exists());
        assertEquals(7, LocalStore.uploadedId(ctx, "周会.wav"));
        assertEquals(0, LocalStore.uploadedId(ctx, "a.wav"));
        assertEquals("第一段", LocalStore.transcript(ctx, "周会.wav"));
        assertFalse(LocalStore.hasTranscript(ctx, "a.wav"));

        // the typed extension is not doubled; a taken name is numbered; an empty name is refused
        put(ctx, "c.wav", new byte[10]);
        // The typed "c.WAV" matches the existing extension regardless of case. Because c.wav
        // already exists, the result is numbered.
        File c1 = LocalStore.rename(ctx, b, "c.WAV");
        assertEquals("c (1).wav", c1.getName());
        // Trimmed and stripped of its extension, the name is empty, so rename returns null and
        // leaves c1 in place.
        assertNull(LocalStore.rename(ctx, c1, " .wav "));
        assertTrue(c1.exists());

        // the detail screen's renames: by recording id, else by title
        assertEquals("日报.wav", LocalStore.renameForRecording(ctx, 7, "日报").getName());
        assertNull(LocalStore.renameForRecording(ctx, 8, "x"));
        assertEquals("d.wav", LocalStore.renameByTitle(ctx, "c", "d").getName());
        // Three files remain: a (1).wav, the file renamed through id 7, and d.wav renamed by its
        // title "c". The single transcript followed a.wav through every rename.
        assertEquals(3, LocalStore.list(ctx).size());
        assertEquals(1, LocalStore.transcriptCount(ctx));
    }

    @Test public void unlinkByRecordingIdAndDelete() throws Exception {
        File p = put(ctx, "p.wav", new byte[1000]);
        put(ctx, "q.wav", new byte[536]);
        File r = put(ctx, "r.wav", new byte[10]);
        LocalStore.markUploaded(ctx, "p.wav", 5);
        LocalStore.markUploaded(ctx, "q.wav", 5);
        LocalStore.markUploaded(ctx, "r.wav", 6);
        LocalStore.saveTranscript(ctx, "p.wav", "t");
        // The three recordings sum to 1000 + 536 + 10 = 1546.
        assertEquals(1546, LocalStore.totalBytes(ctx));   // the transcripts folder is not counted

        // p.wav and q.wav share id 5, so one call clears both links while r.wav keeps 6.
        LocalStore.clearUploadLinkByRecordingId(ctx, 5);
        assertEquals(0, LocalStore.uploadedId(ctx, "p.wav"));
        assertEquals(0, LocalStore.uploadedId(ctx, "q.wav"));
        assertEquals(6, LocalStore.uploadedId(ctx, "r.wav"));

        assertTrue(LocalStore.delete(ctx, r));
        assertTrue(LocalStore.delete(ctx, p));
        assertFalse(r.exists() || p.exists());
        assertEquals(0, LocalStore.uploadedId(ctx, "r.wav"));
        // Deleting p.wav also removed its transcript, leaving none.
        assertEquals(0, LocalStore.transcriptCount(ctx));
        // a new file under a deleted name starts without link or transcript
        put(ctx, "r.wav", new byte[10]);
        assertEquals(0, LocalStore.uploadedId(ctx, "r.wav"));
    }

    @Test public void localTranscriberKeepsTextWithFileInPresetLanguage() throws Exception {
        Prefs.setTranscriptLanguage(ctx, Prefs.LANG_EN);
        // The file is raw PCM with no header, laid out the way pcm() builds it.
        File f = put(ctx, "tone.pcm", pcm());
        String[] out = new String[2];
        LocalTranscriber.Callback cb = new LocalTranscriber.Callback() {
            @Override public void onProgress(String stage, int percent) {}
            @Override public void onDone(String text) { out[0] = text; }
            @Override public void onError(String message) { out[1] = message; }
        };
        LocalTranscriber.enqueue(ctx, f, cb);
        // Waits up to 10 s for either callback: out[0] receives the text and out[1] the error.
        TestServer.until(() -> out[0] != null || out[1] != null, 10000);
        assertNull(out[1]);
        // The duration of two seconds follows from 64000 bytes at 32000 bytes per second. The only
        // speech span is the tone's first second.
        assertTrue(out[0], out[0].startsWith("Duration 00:02 (PCM 16000 Hz mono 16-bit)"));
        assertTrue(out[0], out[0].contains("[00:00-00:01] Speech 1"));
        assertEquals(out[0], LocalStore.transcript(ctx, "tone.pcm"));

        // A zero-byte file is refused through onError, and no transcript is stored for it.
        LocalTranscriber.enqueue(ctx, put(ctx, "empty.wav", new byte[0]), cb);
        TestServer.until(() -> out[1] != null, 10000);
        assertEquals("录音文件不存在或为空", out[1]);
        assertFalse(LocalStore.hasTranscript(ctx, "empty.wav"));
    }
}
