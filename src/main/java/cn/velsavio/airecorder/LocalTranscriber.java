/*
 * Runs on-device speech recognition for one file at a time on a single background thread and
 * reports back through a main-thread Handler. enqueue first posts a queued state. The worker then
 * checks the file, runs SpeechEngine.recognize with a progress callback, saves the text through
 * LocalStore and reports done; any Throwable becomes onError.
 */
package cn.velsavio.airecorder;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import ondevice.speech.SpeechEngine;

/**
 * 本地（端侧）转写：文件排队，一次转一个，在后台线程跑识别引擎；
 * 结果存到文件旁边（LocalStore.transcript / hasTranscript 读得到），回调都在主线程。
 * 识别语言取自「语言预设」（Prefs.transcriptLanguage）。
 */
public class LocalTranscriber {

    public interface Callback {
        void onProgress(String stage, int percent);
        void onDone(String text);
        void onError(String message);
    }

    /**
     * With one daemon thread, jobs run in submission order and do not keep the process alive.
     */
    private static final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "local-transcriber");
        t.setDaemon(true);
        return t;
    });

    public static void enqueue(Context ctx, File file, Callback cb) {
        final Context app = ctx.getApplicationContext();
        final Handler main = new Handler(Looper.getMainLooper());
        // The language is read when the file is queued, so a later preference change does not
        // affect a queued file.
        final String lang = Prefs.transcriptLanguage(app);
        main.post(() -> cb.onProgress("本地转写排队中…", 0));
        worker.execute(() -> {
            try {
                if (file == null || !file.isFile() || file.length() == 0) {
                    main.post(() -> cb.onError("录音文件不存在或为空"));
                    return;
                }
                main.post(() -> cb.onProgress("本地转写中…", 0));
                String text = SpeechEngine.recognize(file, lang,
                        p -> main.post(() -> cb.onProgress("本地转写中 " + p + "%", p)));
                // The text is saved before onDone, so the callback can already read the
                // transcript.
                LocalStore.saveTranscript(app, file.getName(), text);
                main.post(() -> cb.onDone(text));
            } catch (Throwable t) {
                String msg = t.getMessage() != null ? t.getMessage() : t.getClass().getSimpleName();
                main.post(() -> cb.onError(msg));
            }
        });
    }
}
