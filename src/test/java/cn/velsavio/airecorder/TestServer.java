package cn.velsavio.airecorder;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Scanner;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/**
 * Test support: starts the server stand-in (stubs/server/ApiServer.java) once per test JVM as its own
 * process on a free loopback port, points the app at it, and runs the main looper while the app waits
 * for it. The address is kept in a system property because each Robolectric sandbox loads this class anew.
 */
final class TestServer {
    private static final AtomicInteger SEQ = new AtomicInteger();

    static synchronized String base() {
        String base = System.getProperty("test.api.base");
        if (base != null) return base;
        try {
            File data = Files.createTempDirectory("api-data").toFile();
            System.setProperty("test.api.data", data.getPath());
            Process p = new ProcessBuilder("java", "stubs/server/ApiServer.java", "0", data.getPath())
                    .redirectErrorStream(true).start();
            Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
            BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8));
            for (String line; (line = r.readLine()) != null; ) {
                int at = line.indexOf("http://127.0.0.1:");
                if (at >= 0) { base = line.substring(at).split("\\s")[0]; break; }
            }
            if (base == null) throw new IllegalStateException("server stand-in did not start");
            Thread drain = new Thread(() -> { try { while (r.readLine() != null) { } } catch (Exception ignored) { } });
            drain.setDaemon(true);
            drain.start();
            System.setProperty("test.api.base", base);
            return base;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The server's data folder (e.g. for version.properties). */
    static File dataDir() { base(); return new File(System.getProperty("test.api.data")); }

    /** Points the app's Api at the server; preferences are new in each test. */
    static void use(Context ctx) {
        ctx.getSharedPreferences("app_prefs", Context.MODE_PRIVATE).edit().putString("api_base", base()).commit();
    }

    /** Registers a fresh account on the server and saves it as the app's session; returns the token. */
    static String login(Context ctx) throws Exception {
        use(ctx);
        String email = "u" + System.nanoTime() + "-" + SEQ.incrementAndGet() + "@test.example";
        JSONObject body = new JSONObject().put("email", email).put("password", "secret1").put("name", "测试用户");
        JSONObject data = call("POST", "/auth/register", null, body).getJSONObject("data");
        Session.save(ctx, data.getString("token"), data.getString("name"), data.getString("email"));
        return data.getString("token");
    }

    /** A direct JSON call to the server, beside the app (to set up or check what it holds). */
    static JSONObject call(String method, String path, String token, JSONObject body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(base() + path).openConnection();
        c.setRequestMethod(method);
        if (token != null) c.setRequestProperty("Authorization", "Bearer " + token);
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream o = c.getOutputStream()) { o.write(body.toString().getBytes(StandardCharsets.UTF_8)); }
        }
        int code = c.getResponseCode();
        try (Scanner s = new Scanner(code < 400 ? c.getInputStream() : c.getErrorStream(), "UTF-8").useDelimiter("\\A")) {
            return new JSONObject(s.hasNext() ? s.next() : "{}");
        }
    }

    /** Runs the main looper until cond holds; fails after ms. */
    static void until(BooleanSupplier cond, long ms) { until(cond, ms, Duration.ZERO); }

    /** The same, moving the looper's clock on by step each round (so delayed posts run). */
    static void until(BooleanSupplier cond, long ms, Duration step) {
        long end = System.currentTimeMillis() + ms;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(step);
            if (cond.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    private TestServer() {}
}
