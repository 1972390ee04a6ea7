package cn.velsavio.airecorder;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Starts the app the way it runs here (README "Start the app"); a short example of the host's part, not a test.
 * It starts the server stand-in on 127.0.0.1:8787 (or uses the one already listening there), then has
 * Robolectric, the host, with the recorder card stand-in on its Bluetooth, launch the manifest's launcher activity (with "sdk": the SDK demo
 * screen com.selmetix.pnote.ui.MainActivity) and prints the visible texts of the first screen. Where
 * Robolectric's native graphics runs it also saves a screenshot in target/launch/.
 */
public class Launcher {
    static final int PORT = 8787;

    public static void main(String[] args) throws Exception {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        // the screen: an argument, or -Dscreen=sdk under Maven (whose -Dexec.args would reach its build step too)
        System.setProperty("launch.screen", args.length > 0 ? args[0] : System.getProperty("screen", "shell"));
        new File("target/launch").mkdirs();
        Process server = null;
        if (!listening()) {
            server = new ProcessBuilder("java", "stubs/server/ApiServer.java", "" + PORT, "build/api-data")
                    .redirectErrorStream(true).redirectOutput(new File("target/launch/api-server.log")).start();
            for (int i = 0; i < 300 && !listening() && server.isAlive(); i++) Thread.sleep(100);
        }
        System.out.println("Server stand-in on http://127.0.0.1:" + PORT + (server == null ? " (already running)" : ""));
        Result r = new JUnitCore().run(Native.class);
        if (!r.wasSuccessful() && String.valueOf(r.getFailures().get(0).getTrace()).contains("nativeruntime")) {
            System.out.println("Robolectric's native graphics does not run here: no screenshot ("
                    + r.getFailures().get(0).getMessage() + ")");
            r = new JUnitCore().run(Screen.class);
        }
        r.getFailures().forEach(f -> System.out.println(f.getTrace()));
        if (server != null) server.destroy();
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    static boolean listening() {
        try (Socket s = new Socket()) {
            s.connect(new InetSocketAddress("127.0.0.1", PORT), 300);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** The host's part: launch the screen, let its first server calls answer, print what it shows. */
    @RunWith(RobolectricTestRunner.class)
    @Config(qualifiers = "w360dp-h720dp-xhdpi")
    @GraphicsMode(GraphicsMode.Mode.LEGACY)
    public static class Screen {
        @Test public void launch() throws Exception {
            Application app = RuntimeEnvironment.getApplication();
            app.getSharedPreferences("app_prefs", 0).edit().putString("api_base", "http://127.0.0.1:" + PORT).commit();
            // the host's Bluetooth with the recorder card stand-in in range, and the SDK's service bound for real
            System.setProperty("robolectric.bindRealServices", "true");
            new standin.card.RecorderCard().inRange(app);
            System.out.println("Recorder card stand-in in range: " + standin.card.RecorderCard.NAME + " " + standin.card.RecorderCard.MAC);
            Intent it = "sdk".equals(System.getProperty("launch.screen"))
                    ? new Intent(app, com.selmetix.pnote.ui.MainActivity.class)
                    : app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            Class<? extends Activity> cls = Class.forName(it.getComponent().getClassName()).asSubclass(Activity.class);
            Activity a = Robolectric.buildActivity(cls, it).setup().get();
            for (int i = 0; i < 40; i++) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50); }
            View root = a.getWindow().getDecorView();
            System.out.println("First screen: " + cls.getName());
            print(root);
            if (getClass().getSimpleName().equals("Native")) {
                File png = new File("target/launch/" + cls.getSimpleName() + ".png").getAbsoluteFile();
                Bitmap bm = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
                root.draw(new Canvas(bm));
                try (FileOutputStream o = new FileOutputStream(png)) { bm.compress(Bitmap.CompressFormat.PNG, 100, o); }
                System.out.println("Screenshot " + bm.getWidth() + "x" + bm.getHeight() + ": " + png);
            }
        }

        static void print(View v) {
            if (!v.isShown()) return;
            if (v instanceof TextView) {
                TextView t = (TextView) v;
                String s = t.getText().length() > 0 ? t.getText().toString()
                        : t.getHint() != null ? "[" + t.getHint() + "]" : "";
                if (!s.isEmpty()) System.out.println("  " + s.replace("\n", " / "));
            }
            if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
        }
    }

    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Native extends Screen {}
}
