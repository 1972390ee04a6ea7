/*
 * STAND-IN for the phone's on-device speech engine, which can't be had here.
 * It recognises no words. It reads the audio file itself and writes a transcript-shaped text
 * computed from it: the duration (from the WAV header; from the size for raw .pcm, taken as
 * 16 kHz mono 16-bit; estimated from the size at a nominal bit rate for compressed formats) and
 * the stretches of sound found window by window (RMS and peak in dBFS for PCM samples, byte
 * entropy for compressed data). Compiled into the app; cn.velsavio.airecorder.LocalTranscriber
 * calls it. The README names it.
 */
package ondevice.speech;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.Locale;

/**
 * Turns an audio file into a transcript-shaped text without recognising any words. recognize calls
 * probe to learn the format, reads the audio window by window, marks each window as sound or
 * quiet, and writes one line per run of sound windows, then a summary line. probe reads the WAV
 * header chunks; otherwise it takes a .pcm file as 16 kHz mono 16-bit, and for any other file it
 * estimates the duration from the file size at a nominal bit rate chosen by extension. PCM windows
 * are measured by RMS and peak amplitude and compressed data by byte entropy, and classify sets
 * its thresholds from the spread of those levels. The window length grows with the duration so
 * that there are about 7200 windows at most; progress is reported when the percentage reaches a
 * new multiple of five, and language "en" gives English text while anything else gives Chinese.
 */
public final class SpeechEngine {

    /** Progress of one recognition, 0..100, called on the caller's thread. */
    public interface Progress {
        void onProgress(int percent);
    }

    private static final int MAX_WINDOWS = 7200;

    private SpeechEngine() {}

    /**
     * Recognises one audio file. language "en" writes English text, anything else Chinese.
     * Throws when the file is missing, empty or unreadable.
     */
    public static String recognize(File audio, String language, Progress progress) throws IOException {
        if (audio == null || !audio.isFile()) throw new FileNotFoundException("audio file not found");
        if (audio.length() == 0) throw new IOException("audio file is empty");
        boolean en = "en".equals(language);
        Format f = probe(audio);
        if (f.dataBytes <= 0) throw new IOException("no audio data");

        double duration = f.dataBytes / f.bytesPerSecond;
        int winSec = Math.max(1, (int) Math.ceil(duration / MAX_WINDOWS));
        long winBytes;
        if (f.pcm) {
            int frame = f.channels * (f.bits / 8);
            winBytes = (long) frame * f.rate * winSec;
        } else {
            winBytes = Math.max(64, Math.round(f.bytesPerSecond * winSec));
        }
        int nWin = (int) Math.ceil(f.dataBytes / (double) winBytes);
        double[] level = new double[nWin];   // PCM: RMS 0..1; compressed: entropy 0..1
        double[] peak = new double[nWin];
        double[] sumSq = new double[nWin];
        long[] count = new long[nWin];

        byte[] buf = new byte[(int) Math.min(winBytes, Integer.MAX_VALUE - 8)];
        int lastPct = -1;
        try (InputStream in = new BufferedInputStream(new FileInputStream(audio), 65536)) {
            skipFully(in, f.dataOffset);
            long left = f.dataBytes;
            for (int w = 0; w < nWin && left > 0; w++) {
                int want = (int) Math.min(buf.length, left);
                int n = readFully(in, buf, want);
                if (n <= 0) { nWin = w; break; }
                left -= n;
                if (f.pcm) {
                    int bps = f.bits / 8;
                    int whole = n - n % bps;
                    double s2 = 0, pk = 0;
                    for (int i = 0; i < whole; i += bps) {
                        double v = sample(buf, i, f.bits, f.isFloat);
                        s2 += v * v;
                        double a = Math.abs(v);
                        if (a > pk) pk = a;
                    }
                    long c = whole / bps;
                    sumSq[w] = s2;
                    count[w] = c;
                    level[w] = c > 0 ? Math.sqrt(s2 / c) : 0;
                    peak[w] = pk;
                } else {
                    level[w] = entropy(buf, n);
                }
                int pct = (int) ((w + 1) * 100L / nWin);
                if (progress != null && pct / 5 != lastPct / 5) {
                    lastPct = pct;
                    progress.onProgress(pct);
                }
            }
        }
        if (nWin == 0) throw new IOException("no audio data");

        boolean[] voiced = classify(level, nWin, f.pcm);

        StringBuilder sb = new StringBuilder();
        sb.append(en ? "Duration " : "录音时长 ").append(clock(duration)).append(en ? " " : "").append(describe(f, en)).append('\n');
        int segments = 0;
        double voicedSec = 0;
        for (int i = 0; i < nWin; ) {
            if (!voiced[i]) { i++; continue; }
            int j = i;
            double s2 = 0, pk = 0, ent = 0;
            long c = 0;
            while (j < nWin && voiced[j]) {
                s2 += sumSq[j]; c += count[j]; pk = Math.max(pk, peak[j]); ent += level[j];
                j++;
            }
            double start = (double) i * winSec;
            double end = Math.min((double) j * winSec, duration);
            double len = Math.max(0, end - start);
            segments++;
            voicedSec += len;
            sb.append('[').append(clock(start)).append('-').append(clock(end)).append("] ");
            if (en) sb.append("Speech ").append(segments).append(", ").append(Math.round(len)).append(" s, ");
            else sb.append("第 ").append(segments).append(" 段讲话，").append(Math.round(len)).append(" 秒，");
            if (f.pcm) {
                double rms = c > 0 ? Math.sqrt(s2 / c) : 0;
                sb.append(en ? "mean " : "平均 ").append(db(rms)).append(en ? " dBFS, peak " : " dBFS，峰值 ")
                        .append(db(pk)).append(" dBFS");
            } else {
                sb.append(en ? "data activity " : "数据活跃度 ")
                        .append(String.format(Locale.US, "%.2f", ent / (j - i)));
            }
            sb.append('\n');
            i = j;
        }
        double quiet = Math.max(0, duration - voicedSec);
        if (segments == 0) {
            sb.append(en ? "No speech found: all " + clock(duration) + " is silence or low sound."
                         : "未检测到讲话：全程 " + clock(duration) + " 为静音或低声。");
        } else if (en) {
            sb.append("Total ").append(segments).append(" speech segment").append(segments > 1 ? "s" : "")
                    .append(", ").append(Math.round(voicedSec)).append(" s; silence or low sound ")
                    .append(Math.round(quiet)).append(" s.");
        } else {
            sb.append("共 ").append(segments).append(" 段讲话，合计 ").append(Math.round(voicedSec))
                    .append(" 秒；静音或低声 ").append(Math.round(quiet)).append(" 秒。");
        }
        return sb.toString();
    }

    // ── format ──────────────────────────────────────────────────────
    private static final class Format {
        boolean pcm;
        boolean isFloat;
        int rate, channels, bits;
        long dataOffset, dataBytes;
        double bytesPerSecond;
        String kind;          // "WAV", "PCM", or the extension of a compressed file
        int nominalKbps;      // compressed only
    }

    private static Format probe(File audio) throws IOException {
        Format f = new Format();
        long len = audio.length();
        String name = audio.getName().toLowerCase(Locale.US);
        try (RandomAccessFile raf = new RandomAccessFile(audio, "r")) {
            byte[] h = new byte[12];
            if (len >= 12 && raf.read(h) == 12 && tag(h, 0, "RIFF") && tag(h, 8, "WAVE")) {
                int format = -1, byteRate = 0;
                long pos = 12;
                byte[] ch = new byte[8];
                while (pos + 8 <= len) {
                    raf.seek(pos);
                    if (raf.read(ch) != 8) break;
                    long size = u32(ch, 4);
                    if (tag(ch, 0, "fmt ") && size >= 16) {
                        byte[] fm = new byte[16];
                        raf.readFully(fm);
                        format = u16(fm, 0);
                        f.channels = u16(fm, 2);
                        f.rate = (int) u32(fm, 4);
                        byteRate = (int) u32(fm, 8);
                        f.bits = u16(fm, 14);
                    } else if (tag(ch, 0, "data")) {
                        f.dataOffset = pos + 8;
                        f.dataBytes = (size == 0 || size == 0xFFFFFFFFL || f.dataOffset + size > len)
                                ? len - f.dataOffset : size;
                        break;
                    }
                    pos += 8 + size + (size & 1);
                }
                f.kind = "WAV";
                boolean known = (format == 1 || format == 3 || format == 0xFFFE)
                        && f.channels > 0 && f.rate > 0
                        && (f.bits == 8 || f.bits == 16 || f.bits == 24 || f.bits == 32);
                if (known && f.dataOffset > 0) {
                    f.pcm = true;
                    f.isFloat = format == 3;
                    f.bytesPerSecond = (double) f.rate * f.channels * (f.bits / 8);
                    return f;
                }
                if (f.dataOffset > 0 && byteRate > 0) {   // another WAV coding: size over the header's byte rate
                    f.bytesPerSecond = byteRate;
                    f.nominalKbps = byteRate * 8 / 1000;
                    return f;
                }
            }
        }
        if (name.endsWith(".pcm")) {
            f.pcm = true;
            f.kind = "PCM";
            f.rate = 16000; f.channels = 1; f.bits = 16;
            f.dataOffset = 0; f.dataBytes = len;
            f.bytesPerSecond = 32000;
            return f;
        }
        int dot = name.lastIndexOf('.');
        f.kind = dot > 0 ? name.substring(dot + 1).toUpperCase(Locale.US) : "AUDIO";
        f.nominalKbps = nominalKbps(f.kind);
        f.dataOffset = 0;
        f.dataBytes = len;
        f.bytesPerSecond = f.nominalKbps * 1000 / 8.0;
        return f;
    }

    private static int nominalKbps(String ext) {
        switch (ext) {
            case "OPUS": return 16;
            case "AMR": return 12;
            case "MP3": return 128;
            case "M4A": case "MP4": case "AAC": return 96;
            case "OGG": return 64;
            case "FLAC": return 700;
            default: return 64;
        }
    }

    private static String describe(Format f, boolean en) {
        if (f.pcm) {
            String chs = f.channels == 1 ? (en ? "mono" : "单声道")
                    : f.channels == 2 ? (en ? "stereo" : "立体声") : f.channels + (en ? " channels" : " 声道");
            return en ? "(" + f.kind + " " + f.rate + " Hz " + chs + " " + f.bits + "-bit)"
                      : "（" + f.kind + " " + f.rate + " Hz " + chs + " " + f.bits + " 位）";
        }
        return en ? "(" + f.kind + " compressed, duration estimated at " + f.nominalKbps + " kbps)"
                  : "（" + f.kind + " 压缩音频，时长按 " + f.nominalKbps + " kbps 估算）";
    }

    // ── analysis ────────────────────────────────────────────────────
    /**
     * PCM: a window is sound when it is above -50 dBFS and either about 10 dB over the quietest
     * tenth of the windows or above -26 dBFS. Compressed: windows in the upper half of the
     * entropy range; when all windows are alike, they are all sound.
     */
    private static boolean[] classify(double[] level, int n, boolean pcm) {
        boolean[] v = new boolean[n];
        double[] sorted = Arrays.copyOf(level, n);
        Arrays.sort(sorted);
        if (pcm) {
            double floor = sorted[n / 10];
            for (int i = 0; i < n; i++) {
                v[i] = level[i] >= 0.003 && (level[i] > floor * 3 || level[i] >= 0.05);
            }
        } else {
            double min = sorted[0], max = sorted[n - 1];
            boolean flat = max - min < 0.05;
            double cut = min + (max - min) * 0.5;
            for (int i = 0; i < n; i++) v[i] = flat ? level[i] > 0.3 : level[i] >= cut;
        }
        return v;
    }

    private static double sample(byte[] b, int i, int bits, boolean isFloat) {
        switch (bits) {
            case 8: return ((b[i] & 0xff) - 128) / 128.0;
            case 16: return (short) ((b[i + 1] << 8) | (b[i] & 0xff)) / 32768.0;
            case 24: return ((b[i + 2] << 16) | ((b[i + 1] & 0xff) << 8) | (b[i] & 0xff)) / 8388608.0;
            default: {
                int x = (b[i + 3] << 24) | ((b[i + 2] & 0xff) << 16) | ((b[i + 1] & 0xff) << 8) | (b[i] & 0xff);
                if (isFloat) return Math.max(-1.0, Math.min(1.0, Float.intBitsToFloat(x)));
                return x / 2147483648.0;
            }
        }
    }

    /** Shannon entropy of the bytes, scaled to 0..1 (8 bits per byte = 1). */
    private static double entropy(byte[] b, int n) {
        int[] c = new int[256];
        for (int i = 0; i < n; i++) c[b[i] & 0xff]++;
        double h = 0;
        for (int k : c) {
            if (k == 0) continue;
            double p = k / (double) n;
            h -= p * Math.log(p) / Math.log(2);
        }
        return h / 8.0;
    }

    private static String db(double amplitude) {
        if (amplitude <= 0) return "-inf";
        return String.format(Locale.US, "%.1f", 20 * Math.log10(amplitude));
    }

    /** 83 s → "01:23"; 3725 s → "1:02:05". */
    private static String clock(double seconds) {
        long s = Math.round(seconds);
        long h = s / 3600, m = (s % 3600) / 60, r = s % 60;
        return h > 0 ? String.format(Locale.US, "%d:%02d:%02d", h, m, r)
                     : String.format(Locale.US, "%02d:%02d", m, r);
    }

    // ── bytes ───────────────────────────────────────────────────────
    private static boolean tag(byte[] b, int off, String t) {
        for (int i = 0; i < 4; i++) if (b[off + i] != (byte) t.charAt(i)) return false;
        return true;
    }

    private static int u16(byte[] b, int off) {
        return (b[off] & 0xff) | ((b[off + 1] & 0xff) << 8);
    }

    private static long u32(byte[] b, int off) {
        return (b[off] & 0xffL) | ((b[off + 1] & 0xffL) << 8) | ((b[off + 2] & 0xffL) << 16) | ((b[off + 3] & 0xffL) << 24);
    }

    private static void skipFully(InputStream in, long n) throws IOException {
        while (n > 0) {
            long s = in.skip(n);
            if (s <= 0) {
                if (in.read() < 0) return;
                s = 1;
            }
            n -= s;
        }
    }

    private static int readFully(InputStream in, byte[] buf, int want) throws IOException {
        int got = 0;
        while (got < want) {
            int r = in.read(buf, got, want - got);
            if (r < 0) break;
            got += r;
        }
        return got;
    }
}
