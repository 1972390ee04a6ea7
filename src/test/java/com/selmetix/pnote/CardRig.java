package com.selmetix.pnote;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;

import com.selmetix.pnote.ui.DeviceDataListener;
import com.selmetix.pnote.ui.PNote;

import io.reactivex.plugins.RxJavaPlugins;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import standin.card.RecorderCard;

/**
 * Test support for the device jobs: puts the card stand-in (stubs/card) next to the phone, has the
 * host bind the SDK's real service, runs the main looper with its clock in step with real time (the
 * SDK's loops run on real time), and after a test ends the service, the card and the process-wide
 * parts the SDK and the app leave behind.
 */
public final class CardRig {
    public static final String[] PERMISSIONS = {Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};

    public static RecorderCard card(boolean grant) {
        System.setProperty("robolectric.bindRealServices", "true");
        Application app = RuntimeEnvironment.getApplication();
        if (grant) shadowOf(app).grantPermissions(PERMISSIONS);
        return new RecorderCard().inRange(app);
    }

    /** Binds the SDK with this listener, finds the card and connects to it. */
    public static void connect(Events ev) {
        PNote.init(RuntimeEnvironment.getApplication(), ev);
        run(100);
        PNote.startSearch();
        ev.await("1", o -> true);
        PNote.connectDevice(RecorderCard.NAME, RecorderCard.MAC);
        ev.await("2", o -> "true".equals(o.optJSONObject("data").optString("connect_state")));
    }

    public static void run(long ms) {
        try { loop(() -> false, ms); } catch (AssertionError ignored) { }
    }

    /** Runs the main looper until cond holds; the limit is tripled for slow or busy machines. */
    public static void until(BooleanSupplier cond, long ms) { loop(cond, 3 * ms); }

    /** Runs the main looper until cond holds, advancing its clock by the real time that passes. */
    private static void loop(BooleanSupplier cond, long ms) {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        long end = System.currentTimeMillis() + ms, last = System.currentTimeMillis();
        while (true) {
            long now = System.currentTimeMillis();
            main.idleFor(Duration.ofMillis(Math.max(0, now - last)));
            last = now;
            if (cond.getAsBoolean()) return;
            if (now > end) throw new AssertionError("timed out waiting");
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    public static void tearDown(RecorderCard card) {
        Application app = RuntimeEnvironment.getApplication();
        try { PNote.unBindService(app); } catch (Throwable ignored) { }
        shadowOf(Looper.getMainLooper()).idle();
        try {   // the app's device singleton outlives a test in the same class loader
            java.lang.reflect.Field f = Class.forName("cn.velsavio.airecorder.DeviceManager").getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        } catch (ReflectiveOperationException ignored) { }
        RxJavaPlugins.reset();
        if (card != null) card.close();
    }

    /** What the SDK hands on, kept in order. */
    public static final class Events implements DeviceDataListener {
        public final List<String> raw = new CopyOnWriteArrayList<>();
        public final ByteArrayOutputStream file = new ByteArrayOutputStream(), audio = new ByteArrayOutputStream();
        public int from;

        /** Later awaits look only at what arrives from now on. */
        public Events mark() { from = raw.size(); return this; }

        public JSONObject await(String cmd, Predicate<JSONObject> p) {
            JSONObject[] hit = new JSONObject[1];
            until(() -> {
                for (int i = from; i < raw.size(); i++) {
                    try {
                        JSONObject o = new JSONObject(raw.get(i));
                        if (cmd.equals(o.optString("cmd")) && p.test(o)) { hit[0] = o; return true; }
                    } catch (Exception ignored) { }
                }
                return false;
            }, 15000);
            return hit[0];
        }

        /** The data field of the next event with this cmd. */
        public JSONObject data(String cmd) { return await(cmd, o -> true).optJSONObject("data"); }

        public boolean has(String cmd) {
            for (int i = from; i < raw.size(); i++) if (raw.get(i).contains("\"cmd\":\"" + cmd + "\"")) return true;
            return false;
        }

        @Override public void onDeviceDataEvent(String data) { raw.add(data); }
        @Override public synchronized void onDeviceRecordData(byte[] data) { audio.writeBytes(data); }
        @Override public synchronized void onDeviceFileData(byte[] data) { file.writeBytes(data); }
    }

    private CardRig() { }
}
