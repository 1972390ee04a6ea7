/*
 * Manages the phone's recording folder and the data tied to each file by name: an
 * uploaded-recording id in a private SharedPreferences file, and a transcript text file under the
 * transcripts subfolder. Because both are keyed by the file name, rename and delete carry or drop
 * them together with the file, and uniqueFile keeps new names from overwriting existing ones.
 * renameForRecording and renameByTitle walk list() and hand the first match to rename.
 * saveTranscript writes the text that transcript and hasTranscript read back.
 */
package cn.velsavio.airecorder;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 手机上的录音库：录音卡传来的文件和导入的音频都在 dir() 里。
 * 上传关系（文件名 → 云端录音 id）记在自己的 SharedPreferences 里；
 * 本地转写文本放在 dir()/transcripts/ 下，名为 "录音文件名.txt"，随文件改名和删除。
 */
public class LocalStore {
    private static final String PREFS = "local_store";
    private static final String KEY_UPLOADED = "uploaded:";   // + 文件名 → 云端录音 id
    private static final String TRANSCRIPTS = "transcripts";

    /** 录音目录：与 DeviceFlowActivity.startTransfer 写入的是同一个目录。 */
    public static File dir(Context ctx) {
        // The folder is created on demand, so callers can list or write into it right away.
        File d = new File(ctx.getExternalFilesDir(Environment.DIRECTORY_MUSIC), "recordings");
        if (!d.exists()) d.mkdirs();
        return d;
    }

    /** 目录里的录音文件（不含转写子目录），最新修改的在前。 */
    public static List<File> list(Context ctx) {
        List<File> out = new ArrayList<>();
        File[] fs = dir(ctx).listFiles();
        // Only regular files are kept, which leaves out the transcripts subfolder; an unreadable
        // folder gives null here and so an empty list.
        if (fs != null) for (File f : fs) if (f.isFile()) out.add(f);
        out.sort((a, b) -> {
            // A newer modification time sorts first; equal times fall back to name order so the
            // result is stable.
            int c = Long.compare(b.lastModified(), a.lastModified());
            return c != 0 ? c : a.getName().compareTo(b.getName());
        });
        return out;
    }

    public static long totalBytes(Context ctx) {
        long sum = 0;
        for (File f : list(ctx)) sum += f.length();
        return sum;
    }

    /** 1023 → "1023 B"，1536 → "1.5 KB"，再往上 MB / GB，各保留一位小数。 */
    public static String fmtBytes(long b) {
        if (b < 1024) return b + " B";
        // Locale.US keeps the decimal separator a dot whatever the phone's language; 5,242,880
        // bytes falls through to the next line as "5.0 MB".
        if (b < 1024L * 1024) return String.format(Locale.US, "%.1f KB", b / 1024.0);
        if (b < 1024L * 1024 * 1024) return String.format(Locale.US, "%.1f MB", b / 1024.0 / 1024.0);
        return String.format(Locale.US, "%.1f GB", b / 1024.0 / 1024.0 / 1024.0);
    }

    /** 毫秒时间戳 → 本机时区的 "yyyy-MM-dd HH:mm"。 */
    public static String fmtTime(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new Date(millis));
    }

    /** 显示名：文件名去掉扩展名（".opus" 等）；没有扩展名时就是文件名。 */
    public static String title(File f) {
        String n = f.getName();
        // Example: "memo.opus" has the extension ".opus", so the title is "memo".
        return n.substring(0, n.length() - ext(n).length());
    }

    /** 按扩展名给出上传用的 MIME；认不出的按 audio/mpeg（与导入时的缺省一致）。 */
    public static String mimeOf(File f) {
        switch (ext(f.getName()).toLowerCase(Locale.US)) {
            case ".mp3": return "audio/mpeg";
            case ".m4a": case ".mp4": return "audio/mp4";
            case ".aac": return "audio/aac";
            case ".wav": return "audio/wav";
            case ".ogg": return "audio/ogg";
            case ".opus": return "audio/opus";
            case ".flac": return "audio/flac";
            case ".amr": return "audio/amr";
            case ".pcm": return "audio/L16";
            default: return "audio/mpeg";
        }
    }

    /**
     * 目录里一个还没被占用的文件：name 原样可用就用它，否则 "名 (1).ext"、"名 (2).ext"…
     * 路径分隔符换成 "_"，空名用 "录音"。
     */
    public static File uniqueFile(Context ctx, String name) {
        // "a/b.m4a" becomes "a_b.m4a"; null, blank, "." or ".." fall back to the default name on
        // the next line.
        String n = name == null ? "" : name.replace('/', '_').replace('\\', '_').trim();
        if (n.isEmpty() || n.equals(".") || n.equals("..")) n = "录音";
        String ext = ext(n);
        String base = n.substring(0, n.length() - ext.length());
        File d = dir(ctx);
        File f = new File(d, n);
        // If "a_b.m4a" exists, the loop tries "a_b (1).m4a", then "a_b (2).m4a", until a name is
        // free; the number goes before the extension.
        for (int i = 1; f.exists(); i++) f = new File(d, base + " (" + i + ")" + ext);
        return f;
    }

    /**
     * 改名，保留原扩展名；上传关系和本地转写跟着新文件名走。
     * 新名字已被别的文件占用时按 uniqueFile 加序号。返回新文件，失败返回 null。
     */
    public static File rename(Context ctx, File f, String name) {
        String ext = ext(f.getName());
        String base = name == null ? "" : name.replace('/', '_').replace('\\', '_').trim();
        // 输入里已带同样的扩展名时不再重复
        if (!ext.isEmpty() && base.toLowerCase(Locale.US).endsWith(ext.toLowerCase(Locale.US))) {
            base = base.substring(0, base.length() - ext.length()).trim();
        }
        if (base.isEmpty() || base.equals(".") || base.equals("..")) return null;
        String target = base + ext;
        // When the name is unchanged, the same File comes back without touching storage or
        // preferences.
        if (target.equals(f.getName())) return f;
        File nf = uniqueFile(ctx, target);
        // When renameTo fails nothing else has changed yet, so the old link and transcript stay
        // with the old name.
        if (!f.renameTo(nf)) return null;

        String oldName = f.getName(), newName = nf.getName();
        // The id is read before its old key is removed; a file that was never uploaded (id 0) gets
        // no new key.
        int id = uploadedId(ctx, oldName);
        SharedPreferences.Editor e = prefs(ctx).edit().remove(KEY_UPLOADED + oldName);
        if (id > 0) e.putInt(KEY_UPLOADED + newName, id);
        e.apply();
        File t = transcriptFile(ctx, oldName);
        // A failed transcript move is not reported, because the recording itself is already
        // renamed.
        if (t.exists()) t.renameTo(transcriptFile(ctx, newName));
        return nf;
    }

    /** 删除手机上的文件，连同它的上传关系和本地转写；云端不动。 */
    public static boolean delete(Context ctx, File f) {
        // A file that is already gone still counts as deleted, so its leftover link and transcript
        // get cleaned up.
        if (f.exists() && !f.delete()) return false;
        prefs(ctx).edit().remove(KEY_UPLOADED + f.getName()).apply();
        transcriptFile(ctx, f.getName()).delete();
        return true;
    }

    /** 把上传为 recordingId 的本地文件改名；没有这样的本地文件（或改名失败）返回 null。 */
    public static File renameForRecording(Context ctx, int recordingId, String name) {
        if (recordingId <= 0) return null;
        for (File f : list(ctx)) {
            // list() is newest first, so if several files carry the same id, the newest one is
            // renamed.
            if (uploadedId(ctx, f.getName()) == recordingId) return rename(ctx, f, name);
        }
        return null;
    }

    /** 把显示名等于 oldTitle 的第一个本地文件改名；找不到返回 null。 */
    public static File renameByTitle(Context ctx, String oldTitle, String name) {
        if (oldTitle == null) return null;
        for (File f : list(ctx)) {
            // Titles ignore the extension, so "a.m4a" and "a.wav" both match "a", and the newest
            // wins.
            if (title(f).equals(oldTitle)) return rename(ctx, f, name);
        }
        return null;
    }

    /** 文件对应的云端录音 id，未上传为 0。 */
    public static int uploadedId(Context ctx, String fileName) {
        return prefs(ctx).getInt(KEY_UPLOADED + fileName, 0);
    }

    public static void markUploaded(Context ctx, String fileName, int recordingId) {
        prefs(ctx).edit().putInt(KEY_UPLOADED + fileName, recordingId).apply();
    }

    /** 云端录音被删后，解除所有指向它的本地文件的上传关系。 */
    public static void clearUploadLinkByRecordingId(Context ctx, int recordingId) {
        SharedPreferences sp = prefs(ctx);
        SharedPreferences.Editor e = sp.edit();
        // Every stored entry is scanned; only "uploaded:" keys whose value is this Integer id are
        // removed, all in one apply.
        for (Map.Entry<String, ?> en : sp.getAll().entrySet()) {
            if (en.getKey().startsWith(KEY_UPLOADED) && en.getValue() instanceof Integer
                    && (Integer) en.getValue() == recordingId) {
                e.remove(en.getKey());
            }
        }
        e.apply();
    }

    /** 本地转写文本，没有时为 ""。 */
    public static String transcript(Context ctx, String fileName) {
        File t = transcriptFile(ctx, fileName);
        if (!t.isFile()) return "";
        try (InputStream in = new FileInputStream(t)) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) bos.write(buf, 0, n);
            return new String(bos.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return "";
        }
    }

    public static boolean hasTranscript(Context ctx, String fileName) {
        File t = transcriptFile(ctx, fileName);
        return t.isFile() && t.length() > 0;
    }

    public static int transcriptCount(Context ctx) {
        File[] ts = new File(dir(ctx), TRANSCRIPTS).listFiles();
        int n = 0;
        // Only .txt files are counted, so the count matches what clearTranscripts deletes.
        if (ts != null) for (File t : ts) if (t.isFile() && t.getName().endsWith(".txt")) n++;
        return n;
    }

    /** 删除全部本地转写文本（录音文件不动），返回删掉的条数。 */
    public static int clearTranscripts(Context ctx) {
        File[] ts = new File(dir(ctx), TRANSCRIPTS).listFiles();
        int n = 0;
        // A file that fails to delete is not counted.
        if (ts != null) for (File t : ts) if (t.isFile() && t.getName().endsWith(".txt") && t.delete()) n++;
        return n;
    }

    /** LocalTranscriber 用：把转写文本存到文件旁边，transcript / hasTranscript 由此读到。 */
    static void saveTranscript(Context ctx, String fileName, String text) throws IOException {
        File t = transcriptFile(ctx, fileName);
        File parent = t.getParentFile();
        // The transcripts folder is created on the first save; if that fails, the caller gets an
        // IOException.
        if (parent != null && !parent.exists() && !parent.mkdirs()) throw new IOException("无法创建转写目录");
        try (OutputStream os = new FileOutputStream(t)) {
            os.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    private static File transcriptFile(Context ctx, String fileName) {
        // Example: "memo.m4a" maps to transcripts/memo.m4a.txt, which keeps the audio extension in
        // the name.
        return new File(new File(dir(ctx), TRANSCRIPTS), fileName + ".txt");
    }

    /** ".opus" 这样的扩展名（含点）；没有扩展名或以点开头的名字返回 ""。 */
    private static String ext(String name) {
        int dot = name.lastIndexOf('.');
        // dot > 0 skips a leading dot: ".nomedia" gives "" and "a.b.opus" gives ".opus".
        return dot > 0 ? name.substring(dot) : "";
    }

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
