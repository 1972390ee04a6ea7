/*
 * Keeps a process-wide, bounded list of timestamped log lines that any thread may write. add
 * appends a "time [tag] text" line and drops the oldest past MAX_LINES, dump joins the lines
 * oldest first, clear empties them, and init writes one phone-and-app line once per process.
 */
package cn.velsavio.airecorder;

import android.content.Context;
import android.os.Build;

import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Date;
import java.util.Locale;

/**
 * 设备日志：APP、SDK、设备帧和事件按时间记在内存里，最多 MAX_LINES 行，旧的先丢。
 * 日志对话框显示和分享 dump()，断开连接时上传到服务器。SDK 回调线程也会写，所以全部加锁。
 */
public class DeviceLog {
    static final int MAX_LINES = 2000;

    private static final ArrayDeque<String> lines = new ArrayDeque<>();
    /**
     * SimpleDateFormat keeps mutable state, so it is only used inside the synchronized add.
     */
    private static final SimpleDateFormat TIME = new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US);
    private static boolean started = false;

    /** 每个进程第一次调用时记一行手机和应用信息，之后再调用不重复记。 */
    public static void init(Context ctx) {
        // Only the flag check is locked, so two racing calls still log once; the lookup below runs
        // outside the lock, and add takes the lock again.
        synchronized (DeviceLog.class) {
            if (started) return;
            started = true;
        }
        String version = "";
        try {
            version = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
        } catch (Exception ignored) {}
        add("PHONE", Build.MANUFACTURER + " " + Build.MODEL + " · Android " + Build.VERSION.RELEASE
                + " (API " + Build.VERSION.SDK_INT + ") · " + ctx.getPackageName() + " " + version);
    }

    public static synchronized void add(String tag, String text) {
        lines.addLast(TIME.format(new Date()) + " [" + tag + "] " + text);
        while (lines.size() > MAX_LINES) lines.removeFirst();
    }

    /** 全部日志，一行一条，旧的在前；没有日志时为 ""。 */
    public static synchronized String dump() {
        StringBuilder sb = new StringBuilder();
        for (String l : lines) {
            if (sb.length() > 0) sb.append('\n');
            sb.append(l);
        }
        return sb.toString();
    }

    public static synchronized void clear() {
        lines.clear();
    }
}
