package cn.velsavio.airecorder;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

/** Test support for the screen tests: seed recordings through the app's Api, wait with the clock running, find views. */
final class Screens {
    /** Uploads a recording of `size` varying bytes through Api (the app's session); returns its id. */
    static int upload(Context ctx, String name, int size, int seconds) throws Exception {
        File f = new File(ctx.getCacheDir(), name);
        byte[] b = new byte[size];
        for (int i = 0; i < size; i++) b[i] = (byte) (i * 37 % 251 - 125);
        try (FileOutputStream o = new FileOutputStream(f)) { o.write(b); }
        AtomicReference<JSONObject> got = new AtomicReference<>();
        Api.uploadRecording(ctx, f, null, seconds, name.replaceAll("\\.[^.]*$", ""), "audio/mp4", new Api.Callback() {
            @Override public void onSuccess(JSONObject body) { got.set(body); }
            @Override public void onError(String m) { got.set(new JSONObject()); }
        });
        TestServer.until(() -> got.get() != null, 10000);
        return got.get().getJSONObject("data").getInt("id");
    }

    /** Runs the main looper with its clock moving on (so the screens' delayed polls run) until cond holds. */
    static void until(BooleanSupplier cond, long ms) { TestServer.until(cond, ms, Duration.ofMillis(500)); }

    /** The first view of the given type under v (depth first). */
    static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = find(((ViewGroup) v).getChildAt(i), type);
                if (t != null) return t;
            }
        }
        return null;
    }

    private Screens() {}
}
