package cn.velsavio.airecorder;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 云端接口。每个调用在后台线程发 HTTP 请求（带登录 token），结果回到主线程。
 * 服务器地址是设置：偏好文件 app_prefs 的 api_base，默认本机 http://127.0.0.1:8787。
 * 服务端答 {"data": …}；权益、套餐、问答、日志上传按各自调用方读取的字段直接放在顶层。
 */
public class Api {

    public interface Callback {
        void onSuccess(JSONObject body);
        void onError(String message);
    }

    private static final String PREFS = "app_prefs";
    private static final String KEY_BASE = "api_base";
    private static final String DEFAULT_BASE = "http://127.0.0.1:8787";

    private static final ExecutorService IO = Executors.newCachedThreadPool();

    private static String base(Context ctx) {
        String b = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_BASE, DEFAULT_BASE);
        if (b == null || b.trim().isEmpty()) b = DEFAULT_BASE;
        b = b.trim();
        while (b.endsWith("/")) b = b.substring(0, b.length() - 1);
        return b;
    }

    // ===== 通用 =====
    public static void get(Context ctx, String path, Callback cb) {
        send(ctx, "GET", path, null, cb);
    }

    public static void post(Context ctx, String path, JSONObject json, Callback cb) {
        send(ctx, "POST", path, json == null ? new JSONObject() : json, cb);
    }

    // ===== 录音 =====
    public static void uploadRecording(Context ctx, File file, String sn, int seconds, Callback cb) {
        uploadRecording(ctx, file, sn, seconds, null, null, cb);
    }

    /** multipart 上传：file + title、mime、sn、seconds */
    public static void uploadRecording(Context ctx, File file, String sn, int seconds,
                                       String title, String mime, Callback cb) {
        final String url = base(ctx) + "/recordings";
        final String token = Session.token(ctx);
        final Handler main = new Handler(Looper.getMainLooper());
        IO.execute(() -> {
            try {
                String boundary = "----rec" + UUID.randomUUID().toString().replace("-", "");
                StringBuilder fields = new StringBuilder();
                field(fields, boundary, "title", title);
                field(fields, boundary, "mime", mime);
                field(fields, boundary, "sn", sn);
                field(fields, boundary, "seconds", String.valueOf(seconds));
                fields.append("--").append(boundary).append("\r\n")
                        .append("Content-Disposition: form-data; name=\"file\"; filename=\"")
                        .append(file.getName().replace("\"", "_")).append("\"\r\n")
                        .append("Content-Type: ").append(mime == null || mime.isEmpty() ? "application/octet-stream" : mime)
                        .append("\r\n\r\n");
                byte[] head = fields.toString().getBytes(StandardCharsets.UTF_8);
                byte[] tail = ("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8);

                HttpURLConnection c = open(url, "POST", token);
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
                c.setFixedLengthStreamingMode(head.length + file.length() + tail.length);
                try (OutputStream os = c.getOutputStream(); InputStream in = new FileInputStream(file)) {
                    os.write(head);
                    byte[] buf = new byte[64 * 1024];
                    int n;
                    while ((n = in.read(buf)) > 0) os.write(buf, 0, n);
                    os.write(tail);
                }
                finish(c, main, cb);
            } catch (Exception e) {
                fail(main, cb, e);
            }
        });
    }

    private static void field(StringBuilder sb, String boundary, String name, String value) {
        if (value == null) return;
        sb.append("--").append(boundary).append("\r\n")
                .append("Content-Disposition: form-data; name=\"").append(name).append("\"\r\n\r\n")
                .append(value).append("\r\n");
    }

    public static void transcribe(Context ctx, int id, Callback cb) {
        post(ctx, "/recordings/" + id + "/transcribe", null, cb);
    }

    public static void saveTranscript(Context ctx, int id, String text, Callback cb) {
        post(ctx, "/recordings/" + id + "/transcript", obj("text", text), cb);
    }

    public static void renameRecording(Context ctx, int id, String title, Callback cb) {
        send(ctx, "PUT", "/recordings/" + id, obj("title", title), cb);
    }

    public static void deleteRecording(Context ctx, int id, Callback cb) {
        send(ctx, "DELETE", "/recordings/" + id, null, cb);
    }

    public static void getRecording(Context ctx, int id, Callback cb) {
        get(ctx, "/recordings/" + id, cb);
    }

    // ===== AI 输出 =====
    public static void getOutputs(Context ctx, int id, Callback cb) {
        get(ctx, "/recordings/" + id + "/outputs", cb);
    }

    public static void generateOutput(Context ctx, int id, String type, Callback cb) {
        post(ctx, "/recordings/" + id + "/outputs", obj("type", type), cb);
    }

    public static void getTemplates(Context ctx, Callback cb) {
        get(ctx, "/templates", cb);
    }

    /** 答 {"answer": …} */
    public static void askRecording(Context ctx, int id, String question, Callback cb) {
        post(ctx, "/recordings/" + id + "/ask", obj("question", question), cb);
    }

    // ===== 会员与订单 =====
    /** 答权益字段在顶层：general_seconds、member_seconds、storage_used、storage_quota、vip_active、vip_expires_at */
    public static void getBenefits(Context ctx, Callback cb) {
        get(ctx, "/benefits", cb);
    }

    /** 答 {"vip": […], "time": […]} */
    public static void getPlans(Context ctx, Callback cb) {
        get(ctx, "/plans", cb);
    }

    public static void createOrder(Context ctx, String type, int planId, Callback cb) {
        JSONObject o = obj("type", type);
        try { o.put("plan_id", planId); } catch (JSONException ignored) {}
        post(ctx, "/orders", o, cb);
    }

    public static void payOrder(Context ctx, int orderId, Callback cb) {
        post(ctx, "/orders/" + orderId + "/pay", null, cb);
    }

    public static void getOrder(Context ctx, int orderId, Callback cb) {
        get(ctx, "/orders/" + orderId, cb);
    }

    public static void getOrders(Context ctx, Callback cb) {
        get(ctx, "/orders", cb);
    }

    // ===== 设备 =====
    /** 答 {"file": 服务端保存的日志文件名} */
    public static void uploadDeviceLog(Context ctx, String sn, String text, Callback cb) {
        JSONObject o = obj("sn", sn == null ? "" : sn);
        try { o.put("text", text == null ? "" : text); } catch (JSONException ignored) {}
        post(ctx, "/devices/logs", o, cb);
    }

    // ===== 内部 =====
    private static JSONObject obj(String key, String value) {
        JSONObject o = new JSONObject();
        try { o.put(key, value); } catch (JSONException ignored) {}
        return o;
    }

    private static void send(Context ctx, String method, String path, JSONObject json, Callback cb) {
        final String url = base(ctx) + path;
        final String token = Session.token(ctx);
        final Handler main = new Handler(Looper.getMainLooper());
        final byte[] body = json == null ? null : json.toString().getBytes(StandardCharsets.UTF_8);
        IO.execute(() -> {
            try {
                HttpURLConnection c = open(url, method, token);
                if (body != null) {
                    c.setDoOutput(true);
                    c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                    try (OutputStream os = c.getOutputStream()) { os.write(body); }
                }
                finish(c, main, cb);
            } catch (Exception e) {
                fail(main, cb, e);
            }
        });
    }

    private static HttpURLConnection open(String url, String method, String token) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod(method);
        c.setConnectTimeout(10000);
        c.setReadTimeout(60000);
        c.setRequestProperty("Accept", "application/json");
        if (token != null && !token.isEmpty()) c.setRequestProperty("Authorization", "Bearer " + token);
        return c;
    }

    /** 2xx 的 JSON 交 onSuccess；否则取服务端的 error / message 交 onError */
    private static void finish(HttpURLConnection c, Handler main, Callback cb) throws Exception {
        int code = c.getResponseCode();
        InputStream in = code >= 400 ? c.getErrorStream() : c.getInputStream();
        String text = "";
        if (in != null) {
            try (InputStream is = in) {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                int n;
                while ((n = is.read(buf)) > 0) bos.write(buf, 0, n);
                text = new String(bos.toByteArray(), StandardCharsets.UTF_8);
            }
        }
        c.disconnect();
        JSONObject json = null;
        try { json = new JSONObject(text.trim().isEmpty() ? "{}" : text); } catch (JSONException ignored) {}
        if (code >= 200 && code < 300) {
            if (json == null) { deliver(main, () -> cb.onError("返回数据格式错误")); return; }
            final JSONObject ok = json;
            deliver(main, () -> cb.onSuccess(ok));
        } else {
            String msg = json == null ? "" : json.optString("error", json.optString("message", ""));
            final String m = msg.isEmpty() ? "HTTP " + code : msg;
            deliver(main, () -> cb.onError(m));
        }
    }

    private static void fail(Handler main, Callback cb, Exception e) {
        final String m = e.getMessage() != null ? e.getMessage() : e.toString();
        deliver(main, () -> cb.onError(m));
    }

    private static void deliver(Handler main, Runnable r) {
        main.post(r);
    }
}
