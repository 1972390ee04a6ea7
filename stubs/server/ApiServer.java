/*
 * ApiServer: server stand-in (stubs/server). A small working replacement of the recorder app's cloud
 * backend, for runs and tests on loopback, because the real backend can't be had here. JDK only:
 *
 *     java stubs/server/ApiServer.java [port=8787] [dataDir=build/api-data] [version] [version_code]
 *
 * It listens on 127.0.0.1 only. State lives in memory and in dataDir: state.json (accounts, tokens,
 * recordings, outputs, orders, devices), files/ (uploaded audio), device-logs/, downloads/ (PPT
 * outlines, the app package). The app's version comes from the arguments (default 1.0.0 / 1); a
 * file dataDir/version.properties (version, version_code, notes), read on every check, overrides
 * them, so a run can publish a newer version without a restart. The speech-to-text, the generated
 * outputs and the answers are plain stand-ins computed from each recording's own data (its saved
 * transcript, title, duration, size and audio bytes), never a fixed text.
 *
 * Every answer is JSON. Errors: HTTP 4xx with {"error": "message"}. Calls marked * need the header
 * "Authorization: Bearer <token>" (401 otherwise). Paths (the app's Api prepends its base address):
 *
 *   POST   /auth/register              {email,password,name}        -> {data:{token,name,email}}   409 if taken
 *   POST   /auth/login                 {email,password}             -> {data:{token,name,email}}   401 if wrong
 *   GET    /recordings?per_page=N    * (default 20, max 100)        -> {data:[recording…]} newest first
 *   POST   /recordings               * multipart file,title,mime,sn,seconds -> {data:recording}
 *   GET    /recordings/{id}          * (each read moves pending -> transcribing -> done) -> {data:recording}
 *   PUT    /recordings/{id}          * {title}                      -> {data:recording}
 *   DELETE /recordings/{id}          *                              -> {data:{id,deleted:true}}
 *   POST   /recordings/{id}/transcribe *                            -> {data:recording} (status pending)
 *   POST   /recordings/{id}/transcript * {text}                     -> {data:recording} (status done)
 *   GET    /recordings/{id}/outputs  * (each read moves pending -> running -> done|failed)
 *                                                                   -> {data:{type:{type,status,content,error,download_url}}}
 *   POST   /recordings/{id}/outputs  * {type}                       -> {data:output} (status pending)
 *   POST   /recordings/{id}/ask      * {question}                   -> {answer}
 *   GET    /templates                                               -> {data:[{code,name}]}
 *   GET    /benefits                 *                              -> {general_seconds,member_seconds,storage_used,
 *                                                                       storage_quota,vip_active,vip_expires_at}
 *   GET    /plans                                                   -> {vip:[{id,name,price_cents,days,benefits}],
 *                                                                       time:[{id,name,price_cents,hours}]}
 *   POST   /orders                   * {type,plan_id}               -> {data:order}
 *   GET    /orders                   *                              -> {data:[order…]} newest first
 *   GET    /orders/{id}              *                              -> {data:order}
 *   POST   /orders/{id}/pay          *                              -> {data:{id,order_no,pay_string}}
 *   POST   /devices/bind             * {sn,name,model}              -> {data:device}   409 if bound elsewhere
 *   POST   /devices/logs               {sn,text} (token optional)   -> {file}
 *   GET    /app/version?version_code=N                              -> {data:{version,version_code,url,has_update,notes}}
 *   GET    /download/{name}                                         -> the file (app package, PPT outline)
 *
 * recording = {id,title,status(uploaded|pending|transcribing|done|failed),duration,file_size,mime,sn,
 *              created_at,recorded_at,transcript,summary,error}
 * order     = {id,order_no,type,plan_id,title,amount_cents,status(pending|paid|cancelled),created_at,paid_at}
 * An order turns paid only on the billing side, which never pays here: orders stay pending.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HexFormat;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ApiServer {

    static final long FREE_SECONDS = 3 * 3600;               // free general transcription time
    static final long QUOTA_FREE = 1L << 30;                 // 1 GB cloud storage
    static final long QUOTA_VIP = 50L << 30;                 // 50 GB for members
    static final String[][] TEMPLATES = {
            {"minutes", "会议纪要"}, {"news", "新闻稿件"}, {"notes", "课堂笔记"}, {"interview", "访谈纪要"},
            {"sales", "销售复盘"}, {"consult", "咨询纪要"}, {"retro", "项目复盘"}, {"email", "商务邮件"},
            {"mindmap", "思维导图"}, {"ppt", "PPT 大纲"}};

    final File dataDir;
    final String argVersion;
    final long argVersionCode;
    final Map<String, Object> state;
    final SecureRandom random = new SecureRandom();
    HttpServer http;

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8787;
        File dir = new File(args.length > 1 ? args[1] : "build/api-data");
        String version = args.length > 2 ? args[2] : "1.0.0";
        long code = args.length > 3 ? Long.parseLong(args[3]) : 1;
        ApiServer s = new ApiServer(dir, version, code);
        s.start(port);
        System.out.println("ApiServer listening on http://127.0.0.1:" + s.http.getAddress().getPort()
                + " data=" + dir.getAbsolutePath());
    }

    ApiServer(File dataDir, String version, long versionCode) throws IOException {
        this.dataDir = dataDir;
        this.argVersion = version;
        this.argVersionCode = versionCode;
        dataDir.mkdirs();
        File f = new File(dataDir, "state.json");
        Map<String, Object> st = f.exists() ? Json.obj(Json.parse(Files.readString(f.toPath()))) : null;
        if (st == null) st = new LinkedHashMap<>();
        for (String k : new String[]{"users", "recordings", "orders", "devices"}) st.putIfAbsent(k, new ArrayList<>());
        st.putIfAbsent("tokens", new LinkedHashMap<>());
        st.putIfAbsent("next_id", 1L);
        st.putIfAbsent("secret", hex(bytes(16)));
        this.state = st;
        save();
    }

    void start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
        http.setExecutor(Executors.newCachedThreadPool());
        http.createContext("/", this::handle);
        http.start();
    }

    // ───────────────────────── HTTP plumbing ─────────────────────────

    static class HttpError extends Exception {
        final int code;
        HttpError(int code, String message) { super(message); this.code = code; }
    }

    static class Req {
        HttpExchange ex;
        String method, path;
        Map<String, String> query = new LinkedHashMap<>();
        byte[] body;
        Map<String, Object> user;            // null when no valid token
        Map<String, Object> json() throws HttpError {
            if (body == null || body.length == 0) return new LinkedHashMap<>();
            try {
                Map<String, Object> m = Json.obj(Json.parse(new String(body, StandardCharsets.UTF_8)));
                if (m == null) throw new HttpError(400, "请求体应为 JSON 对象");
                return m;
            } catch (IllegalArgumentException e) {
                throw new HttpError(400, "请求体不是合法 JSON：" + e.getMessage());
            }
        }
        String baseUrl() {
            String host = ex.getRequestHeaders().getFirst("Host");
            if (host == null || host.isEmpty()) host = "127.0.0.1:" + ex.getLocalAddress().getPort();
            return "http://" + host;
        }
    }

    void handle(HttpExchange ex) throws IOException {
        try {
            Req r = new Req();
            r.ex = ex;
            r.method = ex.getRequestMethod().toUpperCase(Locale.ROOT);
            r.path = ex.getRequestURI().getPath();
            String q = ex.getRequestURI().getRawQuery();
            if (q != null) for (String kv : q.split("&")) {
                int i = kv.indexOf('=');
                if (kv.isEmpty()) continue;
                r.query.put(dec(i < 0 ? kv : kv.substring(0, i)), i < 0 ? "" : dec(kv.substring(i + 1)));
            }
            try (InputStream in = ex.getRequestBody()) { r.body = in.readAllBytes(); }
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            if (auth != null && auth.startsWith("Bearer ")) r.user = userByToken(auth.substring(7).trim());
            Object answer = route(r);
            if (answer instanceof File) { sendFile(ex, (File) answer); return; }
            send(ex, 200, answer);
        } catch (HttpError e) {
            send(ex, e.code, Json.map("error", e.getMessage()));
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, Json.map("error", "服务器内部错误：" + e));
        } finally {
            ex.close();
        }
    }

    static void send(HttpExchange ex, int code, Object body) throws IOException {
        byte[] b = Json.write(body).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, b.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(b); }
    }

    static void sendFile(HttpExchange ex, File f) throws IOException {
        String n = f.getName();
        String type = n.endsWith(".apk") ? "application/vnd.android.package-archive"
                : n.endsWith(".md") ? "text/markdown; charset=utf-8" : "application/octet-stream";
        ex.getResponseHeaders().set("Content-Type", type);
        ex.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + n + "\"");
        ex.sendResponseHeaders(200, f.length());
        try (OutputStream os = ex.getResponseBody(); InputStream in = new FileInputStream(f)) { in.transferTo(os); }
    }

    Object route(Req r) throws Exception {
        String p = r.path.length() > 1 && r.path.endsWith("/") ? r.path.substring(0, r.path.length() - 1) : r.path;
        String m = r.method;
        Matcher x;
        if (p.equals("/auth/register") && m.equals("POST")) return register(r);
        if (p.equals("/auth/login") && m.equals("POST")) return login(r);
        if (p.equals("/templates") && m.equals("GET")) return templates();
        if (p.equals("/plans") && m.equals("GET")) return plans();
        if (p.equals("/app/version") && m.equals("GET")) return appVersion(r);
        if ((x = match("/download/([^/]+)", p)).matches() && m.equals("GET")) return download(x.group(1));
        if (p.equals("/devices/logs") && m.equals("POST")) return deviceLog(r);
        // everything below belongs to an account
        if (r.user == null) throw new HttpError(401, "请先登录");
        if (p.equals("/recordings")) {
            if (m.equals("GET")) return listRecordings(r);
            if (m.equals("POST")) return upload(r);
        }
        if ((x = match("/recordings/(\\d+)", p)).matches()) {
            if (m.equals("GET")) return getRecording(r, id(x));
            if (m.equals("PUT")) return rename(r, id(x));
            if (m.equals("DELETE")) return deleteRecording(r, id(x));
        }
        if ((x = match("/recordings/(\\d+)/transcribe", p)).matches() && m.equals("POST")) return transcribe(r, id(x));
        if ((x = match("/recordings/(\\d+)/transcript", p)).matches() && m.equals("POST")) return saveTranscript(r, id(x));
        if ((x = match("/recordings/(\\d+)/outputs", p)).matches()) {
            if (m.equals("GET")) return outputs(r, id(x));
            if (m.equals("POST")) return generate(r, id(x));
        }
        if ((x = match("/recordings/(\\d+)/ask", p)).matches() && m.equals("POST")) return ask(r, id(x));
        if (p.equals("/benefits") && m.equals("GET")) return benefits(r.user);
        if (p.equals("/orders")) {
            if (m.equals("GET")) return listOrders(r);
            if (m.equals("POST")) return createOrder(r);
        }
        if ((x = match("/orders/(\\d+)", p)).matches() && m.equals("GET")) return Json.map("data", pub(order(r, id(x))));
        if ((x = match("/orders/(\\d+)/pay", p)).matches() && m.equals("POST")) return pay(r, id(x));
        if (p.equals("/devices/bind") && m.equals("POST")) return bind(r);
        throw new HttpError(404, "没有这个接口：" + m + " " + p);
    }

    static Matcher match(String regex, String path) { return Pattern.compile(regex).matcher(path); }
    static long id(Matcher x) { return Long.parseLong(x.group(1)); }

    // ───────────────────────── accounts ─────────────────────────

    synchronized Object register(Req r) throws HttpError, IOException {
        Map<String, Object> b = r.json();
        String email = str(b, "email").trim().toLowerCase(Locale.ROOT);
        String password = str(b, "password");
        String name = str(b, "name").trim();
        if (email.isEmpty() || password.isEmpty()) throw new HttpError(400, "邮箱和密码不能为空");
        if (!email.matches("[^@\\s]+@[^@\\s]+")) throw new HttpError(400, "邮箱格式不正确");
        if (password.length() < 6) throw new HttpError(400, "密码至少 6 位");
        for (Map<String, Object> u : list("users")) if (email.equals(u.get("email"))) throw new HttpError(409, "该邮箱已注册");
        if (name.isEmpty()) name = email.substring(0, email.indexOf('@'));
        Map<String, Object> u = new LinkedHashMap<>();
        u.put("id", nextId());
        u.put("email", email);
        u.put("name", name);
        String salt = hex(bytes(8));
        u.put("salt", salt);
        u.put("hash", sha256(salt + password));
        u.put("created_at", now());
        list("users").add(u);
        return session(u);
    }

    synchronized Object login(Req r) throws HttpError, IOException {
        Map<String, Object> b = r.json();
        String email = str(b, "email").trim().toLowerCase(Locale.ROOT);
        String password = str(b, "password");
        if (email.isEmpty() || password.isEmpty()) throw new HttpError(400, "邮箱和密码不能为空");
        for (Map<String, Object> u : list("users")) {
            if (email.equals(u.get("email")) && sha256(u.get("salt") + password).equals(u.get("hash"))) return session(u);
        }
        throw new HttpError(401, "邮箱或密码错误");
    }

    Object session(Map<String, Object> u) throws IOException {
        String token = hex(bytes(20));
        Json.obj(state.get("tokens")).put(token, u.get("id"));
        save();
        return Json.map("data", Json.map("token", token, "name", u.get("name"), "email", u.get("email")));
    }

    synchronized Map<String, Object> userByToken(String token) {
        Object uid = Json.obj(state.get("tokens")).get(token);
        if (uid == null) return null;
        for (Map<String, Object> u : list("users")) if (uid.equals(u.get("id"))) return u;
        return null;
    }

    // ───────────────────────── recordings ─────────────────────────

    synchronized Object listRecordings(Req r) {
        int perPage = 20;
        try { if (r.query.containsKey("per_page")) perPage = Integer.parseInt(r.query.get("per_page")); } catch (NumberFormatException ignored) {}
        perPage = Math.max(1, Math.min(100, perPage));
        List<Map<String, Object>> mine = new ArrayList<>();
        for (Map<String, Object> rec : list("recordings")) if (rec.get("_owner").equals(r.user.get("id"))) mine.add(rec);
        mine.sort((a, b) -> {
            int c = str(b, "created_at").compareTo(str(a, "created_at"));
            return c != 0 ? c : Long.compare(num(b, "id"), num(a, "id"));
        });
        List<Object> out = new ArrayList<>();
        for (int i = 0; i < mine.size() && i < perPage; i++) out.add(pub(mine.get(i)));
        return Json.map("data", out);
    }

    Object upload(Req r) throws Exception {
        String ct = r.ex.getRequestHeaders().getFirst("Content-Type");
        Map<String, Part> parts = Multipart.parse(r.body, ct);
        Part file = parts.get("file");
        if (file == null || file.filename == null) throw new HttpError(400, "缺少录音文件");
        String title = text(parts.get("title")).trim();
        if (title.isEmpty()) title = file.filename.replaceAll("\\.[^.]*$", "");
        if (title.isEmpty()) title = "未命名录音";
        String mime = text(parts.get("mime")).trim();
        if (mime.isEmpty()) mime = file.contentType == null ? "" : file.contentType;
        if (mime.isEmpty() || mime.equals("application/octet-stream")) mime = guessMime(file.filename);
        if (mime.startsWith("video/")) throw new HttpError(415, "暂只支持音频文件");
        String sn = text(parts.get("sn")).trim();
        long seconds = 0;
        try { seconds = Long.parseLong(text(parts.get("seconds")).trim()); } catch (NumberFormatException ignored) {}
        synchronized (this) {
            Map<String, Object> ben = benefits(r.user);
            if (num(ben, "storage_used") + file.data.length > num(ben, "storage_quota")) throw new HttpError(413, "云存储空间不足");
            long id = nextId();
            File dir = new File(dataDir, "files");
            dir.mkdirs();
            File f = new File(dir, id + "-" + file.filename.replaceAll("[^\\w.\\-]", "_"));
            Files.write(f.toPath(), file.data);
            Map<String, Object> rec = new LinkedHashMap<>();
            rec.put("id", id);
            rec.put("title", title);
            rec.put("status", "uploaded");
            rec.put("duration", seconds > 0 ? seconds : estimateSeconds(file.data.length, mime));
            rec.put("file_size", (long) file.data.length);
            rec.put("mime", mime);
            rec.put("sn", sn);
            String t = now();
            rec.put("created_at", t);
            rec.put("recorded_at", t);
            rec.put("transcript", "");
            rec.put("summary", "");
            rec.put("error", "");
            rec.put("outputs", new LinkedHashMap<String, Object>());
            rec.put("_owner", r.user.get("id"));
            rec.put("_file", f.getName());
            rec.put("_billed", 0L);
            list("recordings").add(rec);
            save();
            return Json.map("data", pub(rec));
        }
    }

    synchronized Map<String, Object> recording(Req r, long id) throws HttpError {
        return owned("recordings", r, id, "录音不存在");
    }

    /** The caller's own item of a list by id; 404 with the given message otherwise. */
    synchronized Map<String, Object> owned(String listName, Req r, long id, String missing) throws HttpError {
        for (Map<String, Object> item : list(listName)) {
            if (num(item, "id") == id && item.get("_owner").equals(r.user.get("id"))) return item;
        }
        throw new HttpError(404, missing);
    }

    /** Each read of a recording moves its transcription one step on: pending → transcribing → done / failed. */
    synchronized Object getRecording(Req r, long id) throws Exception {
        Map<String, Object> rec = recording(r, id);
        String st = str(rec, "status");
        if (st.equals("pending")) {
            rec.put("status", "transcribing");
            save();
        } else if (st.equals("transcribing")) {
            finishTranscription(rec);
            save();
        }
        return Json.map("data", pub(rec));
    }

    void finishTranscription(Map<String, Object> rec) throws IOException {
        if (num(rec, "file_size") == 0) {
            rec.put("status", "failed");
            rec.put("error", "音频文件为空，无法转写");
            return;
        }
        String transcript = str(rec, "transcript");
        if (transcript.isEmpty()) {
            transcript = SpeechStandIn.transcribe(audioFile(rec), str(rec, "title"), num(rec, "duration"));
            // server-side transcription uses the account's general time
            rec.put("_billed", num(rec, "duration"));
        }
        rec.put("transcript", transcript);
        rec.put("summary", Writer.summary(rec));
        rec.put("status", "done");
        rec.put("error", "");
    }

    File audioFile(Map<String, Object> rec) { return new File(new File(dataDir, "files"), str(rec, "_file")); }

    synchronized Object rename(Req r, long id) throws Exception {
        Map<String, Object> rec = recording(r, id);
        String title = str(r.json(), "title").trim();
        if (title.isEmpty()) throw new HttpError(400, "名称不能为空");
        rec.put("title", title);
        save();
        return Json.map("data", pub(rec));
    }

    synchronized Object deleteRecording(Req r, long id) throws Exception {
        Map<String, Object> rec = recording(r, id);
        list("recordings").remove(rec);
        audioFile(rec).delete();
        save();
        return Json.map("data", Json.map("id", id, "deleted", true));
    }

    synchronized Object transcribe(Req r, long id) throws Exception {
        Map<String, Object> rec = recording(r, id);
        String st = str(rec, "status");
        if (st.equals("pending") || st.equals("transcribing")) throw new HttpError(409, "正在转写中，请稍候");
        rec.put("status", "pending");
        rec.put("error", "");
        save();
        return Json.map("data", pub(rec));
    }

    synchronized Object saveTranscript(Req r, long id) throws Exception {
        Map<String, Object> rec = recording(r, id);
        String text = str(r.json(), "text").trim();
        if (text.isEmpty()) throw new HttpError(400, "转写文本为空");
        rec.put("transcript", text);
        rec.put("summary", Writer.summary(rec));
        rec.put("status", "done");
        rec.put("error", "");
        save();
        return Json.map("data", pub(rec));
    }

    // ───────────────────────── outputs, templates, questions ─────────────────────────

    static String templateName(String code) {
        for (String[] t : TEMPLATES) if (t[0].equals(code)) return t[1];
        return null;
    }

    Object templates() {
        List<Object> out = new ArrayList<>();
        for (String[] t : TEMPLATES) out.add(Json.map("code", t[0], "name", t[1]));
        return Json.map("data", out);
    }

    synchronized Object generate(Req r, long id) throws Exception {
        Map<String, Object> rec = recording(r, id);
        String type = str(r.json(), "type");
        if (templateName(type) == null) throw new HttpError(400, "未知的输出类型：" + type);
        Map<String, Object> outs = Json.obj(rec.get("outputs"));
        Map<String, Object> o = Json.obj(outs.get(type));
        if (o != null && ("pending".equals(o.get("status")) || "running".equals(o.get("status")))) {
            return Json.map("data", o);
        }
        o = Json.map("type", type, "status", "pending", "content", "", "error", "", "download_url", "",
                "updated_at", now());
        outs.put(type, o);
        save();
        return Json.map("data", o);
    }

    /** Each read moves every unfinished output one step on: pending → running → done (or failed without a transcript). */
    synchronized Object outputs(Req r, long id) throws Exception {
        Map<String, Object> rec = recording(r, id);
        Map<String, Object> outs = Json.obj(rec.get("outputs"));
        boolean changed = false;
        for (Object v : outs.values()) {
            Map<String, Object> o = Json.obj(v);
            String st = str(o, "status");
            if (st.equals("pending")) {
                o.put("status", "running");
                changed = true;
            } else if (st.equals("running")) {
                changed = true;
                o.put("updated_at", now());
                if (str(rec, "transcript").isEmpty()) {
                    o.put("status", "failed");
                    o.put("error", "录音还没有转写文本，请先完成转写");
                    continue;
                }
                String type = str(o, "type");
                String content = Writer.output(type, templateName(type), rec);
                o.put("content", content);
                if (type.equals("ppt")) {
                    File dir = new File(dataDir, "downloads");
                    dir.mkdirs();
                    String name = "ppt-" + num(rec, "id") + "-" + hex(bytes(4)) + ".md";
                    Files.writeString(new File(dir, name).toPath(), content);
                    o.put("download_url", r.baseUrl() + "/download/" + name);
                }
                o.put("status", "done");
                o.put("error", "");
            }
        }
        if (changed) save();
        return Json.map("data", outs);
    }

    synchronized Object ask(Req r, long id) throws Exception {
        Map<String, Object> rec = recording(r, id);
        String q = str(r.json(), "question").trim();
        if (q.isEmpty()) throw new HttpError(400, "请输入问题");
        if (str(rec, "transcript").isEmpty()) throw new HttpError(409, "录音还没有转写文本，无法提问");
        return Json.map("answer", Writer.answer(q, rec));
    }

    // ───────────────────────── benefits, plans, orders ─────────────────────────

    Object plans() {
        List<Object> vip = new ArrayList<>();
        List<Object> time = new ArrayList<>();
        for (Map<String, Object> p : planList()) (p.get("type").equals("vip") ? vip : time).add(pub(p));
        return Json.map("vip", vip, "time", time);
    }

    static List<Map<String, Object>> planList() {
        List<Map<String, Object>> l = new ArrayList<>();
        l.add(Json.map("id", 1L, "type", "vip", "name", "月度会员", "price_cents", 1990L, "days", 31L,
                "benefits", "31 天 · 无限转写 · 50G 云存储 · 文档导出"));
        l.add(Json.map("id", 2L, "type", "vip", "name", "年度会员", "price_cents", 19900L, "days", 366L,
                "benefits", "366 天 · 无限转写 · 50G 云存储 · 文档导出"));
        l.add(Json.map("id", 11L, "type", "time", "name", "10 小时时长包", "price_cents", 1900L, "hours", 10L));
        l.add(Json.map("id", 12L, "type", "time", "name", "50 小时时长包", "price_cents", 7900L, "hours", 50L));
        return l;
    }

    /** Computed from the account's recordings and its paid orders. */
    synchronized Map<String, Object> benefits(Map<String, Object> user) {
        long used = 0, billed = 0, bought = 0, vipUntil = 0;
        for (Map<String, Object> rec : list("recordings")) {
            if (!rec.get("_owner").equals(user.get("id"))) continue;
            used += num(rec, "file_size");
            billed += num(rec, "_billed");
        }
        List<Map<String, Object>> paid = new ArrayList<>();
        for (Map<String, Object> o : list("orders")) {
            if (o.get("_owner").equals(user.get("id")) && "paid".equals(o.get("status"))) paid.add(o);
        }
        paid.sort((a, b) -> str(a, "paid_at").compareTo(str(b, "paid_at")));
        for (Map<String, Object> o : paid) {
            Map<String, Object> plan = plan(str(o, "type"), num(o, "plan_id"));
            if (plan == null) continue;
            if (o.get("type").equals("time")) bought += num(plan, "hours") * 3600;
            else vipUntil = Math.max(vipUntil, parseTime(str(o, "paid_at"))) + num(plan, "days") * 86400000L;
        }
        boolean vip = vipUntil > System.currentTimeMillis();
        // purchased hours are spent before the free allowance
        long member = Math.max(0, bought - billed);
        long general = Math.max(0, FREE_SECONDS - Math.max(0, billed - bought));
        return Json.map("general_seconds", general, "member_seconds", member,
                "storage_used", used, "storage_quota", vip ? QUOTA_VIP : QUOTA_FREE,
                "vip_active", vip, "vip_expires_at", vipUntil > 0 ? iso(vipUntil) : "");
    }

    static Map<String, Object> plan(String type, long id) {
        for (Map<String, Object> p : planList()) if (p.get("type").equals(type) && num(p, "id") == id) return p;
        return null;
    }

    synchronized Object createOrder(Req r) throws Exception {
        Map<String, Object> b = r.json();
        String type = str(b, "type");
        Map<String, Object> plan = plan(type, num(b, "plan_id"));
        if (plan == null) throw new HttpError(400, "套餐不存在");
        long id = nextId();
        Map<String, Object> o = new LinkedHashMap<>();
        o.put("id", id);
        o.put("order_no", new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date()) + String.format(Locale.US, "%06d", id));
        o.put("type", type);
        o.put("plan_id", num(plan, "id"));
        o.put("title", plan.get("name"));
        o.put("amount_cents", plan.get("price_cents"));
        o.put("status", "pending");
        o.put("created_at", now());
        o.put("paid_at", "");
        o.put("_owner", r.user.get("id"));
        list("orders").add(o);
        save();
        return Json.map("data", pub(o));
    }

    synchronized Map<String, Object> order(Req r, long id) throws HttpError {
        return owned("orders", r, id, "订单不存在");
    }

    synchronized Object listOrders(Req r) {
        List<Map<String, Object>> mine = new ArrayList<>();
        for (Map<String, Object> o : list("orders")) if (o.get("_owner").equals(r.user.get("id"))) mine.add(o);
        mine.sort((a, b) -> Long.compare(num(b, "id"), num(a, "id")));
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> o : mine) out.add(pub(o));
        return Json.map("data", out);
    }

    /** The signed order string handed to the payment SDK. Paying happens on the billing side only. */
    synchronized Object pay(Req r, long id) throws Exception {
        Map<String, Object> o = order(r, id);
        if (!"pending".equals(o.get("status"))) throw new HttpError(409, "订单状态为 " + o.get("status") + "，不能支付");
        String content = "app_id=stand-in"
                + "&method=trade.app.pay"
                + "&out_trade_no=" + o.get("order_no")
                + "&subject=" + URLEncoder.encode(str(o, "title"), StandardCharsets.UTF_8)
                + "&total_amount=" + String.format(Locale.US, "%.2f", num(o, "amount_cents") / 100.0)
                + "&timestamp=" + URLEncoder.encode(now(), StandardCharsets.UTF_8);
        String sign = sha256(state.get("secret") + content);
        return Json.map("data", Json.map("id", id, "order_no", o.get("order_no"), "pay_string", content + "&sign=" + sign));
    }

    // ───────────────────────── devices ─────────────────────────

    synchronized Object bind(Req r) throws Exception {
        Map<String, Object> b = r.json();
        String sn = str(b, "sn").trim();
        if (sn.isEmpty()) throw new HttpError(400, "缺少设备 SN");
        Map<String, Object> dev = null;
        for (Map<String, Object> d : list("devices")) if (sn.equals(d.get("sn"))) dev = d;
        if (dev != null && !dev.get("_owner").equals(r.user.get("id"))) throw new HttpError(409, "该设备已绑定其他账号");
        if (dev == null) {
            dev = new LinkedHashMap<>();
            dev.put("sn", sn);
            list("devices").add(dev);
        }
        dev.put("name", str(b, "name"));
        dev.put("model", str(b, "model"));
        dev.put("bound_at", now());
        dev.put("_owner", r.user.get("id"));
        save();
        return Json.map("data", pub(dev));
    }

    Object deviceLog(Req r) throws Exception {
        Map<String, Object> b = r.json();
        String text = str(b, "text");
        if (text.trim().isEmpty()) throw new HttpError(400, "日志为空");
        String sn = str(b, "sn").replaceAll("[^\\w\\-]", "_");
        File dir = new File(dataDir, "device-logs");
        dir.mkdirs();
        String stamp = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(new Date());
        String name = (sn.isEmpty() ? "unknown" : sn) + "-" + stamp + "-" + hex(bytes(3)) + ".log";
        String who = r.user == null ? "anonymous" : String.valueOf(r.user.get("email"));
        Files.writeString(new File(dir, name).toPath(), "# account: " + who + "\n" + text);
        return Json.map("file", name);
    }

    // ───────────────────────── app version and downloads ─────────────────────────

    synchronized Object appVersion(Req r) throws Exception {
        String version = argVersion, notes = "";
        long code = argVersionCode;
        File pf = new File(dataDir, "version.properties");
        if (pf.exists()) {
            Properties p = new Properties();
            try (java.io.Reader in = Files.newBufferedReader(pf.toPath(), StandardCharsets.UTF_8)) { p.load(in); }
            version = p.getProperty("version", version);
            code = Long.parseLong(p.getProperty("version_code", String.valueOf(code)).trim());
            notes = p.getProperty("notes", "");
        }
        long client = 0;
        try { client = Long.parseLong(r.query.getOrDefault("version_code", "0")); } catch (NumberFormatException ignored) {}
        String name = "airecorder-" + version.replaceAll("[^\\w.\\-]", "_") + ".apk";
        File apk = new File(new File(dataDir, "downloads"), name);
        if (!apk.exists()) writePackage(apk, version, code);
        return Json.map("data", Json.map("version", version, "version_code", code,
                "url", r.baseUrl() + "/download/" + name, "has_update", code > client, "notes", notes));
    }

    /** The served package: a zip (like an APK) holding a note with the version it stands for. */
    static void writePackage(File apk, String version, long code) throws IOException {
        apk.getParentFile().mkdirs();
        File tmp = new File(apk.getPath() + ".tmp");
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(tmp))) {
            z.putNextEntry(new ZipEntry("stand-in.txt"));
            z.write(("Package stand-in served by ApiServer\nversion=" + version + "\nversion_code=" + code + "\n")
                    .getBytes(StandardCharsets.UTF_8));
            z.closeEntry();
        }
        Files.move(tmp.toPath(), apk.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    Object download(String name) throws HttpError {
        File f = new File(new File(dataDir, "downloads"), name);
        if (name.contains("..") || !f.isFile()) throw new HttpError(404, "文件不存在");
        return f;
    }

    // ───────────────────────── state helpers ─────────────────────────

    @SuppressWarnings("unchecked")
    List<Map<String, Object>> list(String key) { return (List<Map<String, Object>>) (List<?>) state.get(key); }

    long nextId() {
        long id = num(state, "next_id");
        state.put("next_id", id + 1);
        return id;
    }

    synchronized void save() throws IOException {
        File f = new File(dataDir, "state.json");
        File tmp = new File(dataDir, "state.json.tmp");
        Files.writeString(tmp.toPath(), Json.write(state));
        Files.move(tmp.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    /** A copy without the internal fields (those starting with "_" and the outputs map). */
    static Map<String, Object> pub(Map<String, Object> m) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : m.entrySet()) {
            if (!e.getKey().startsWith("_") && !e.getKey().equals("outputs")) out.put(e.getKey(), e.getValue());
        }
        return out;
    }

    static String str(Map<String, Object> m, String k) {
        Object v = m == null ? null : m.get(k);
        return v == null ? "" : String.valueOf(v);
    }

    static long num(Map<String, Object> m, String k) {
        Object v = m == null ? null : m.get(k);
        if (v instanceof Number) return ((Number) v).longValue();
        try { return v == null ? 0 : Long.parseLong(String.valueOf(v).trim()); } catch (NumberFormatException e) { return 0; }
    }

    static String text(Part p) { return p == null ? "" : new String(p.data, StandardCharsets.UTF_8); }
    static String dec(String s) { return URLDecoder.decode(s, StandardCharsets.UTF_8); }
    byte[] bytes(int n) { byte[] b = new byte[n]; random.nextBytes(b); return b; }
    static String hex(byte[] b) { return HexFormat.of().formatHex(b); }

    static String sha256(String s) {
        try {
            return hex(MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String now() { return iso(System.currentTimeMillis()); }

    static String iso(long ms) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(ms));
    }

    static long parseTime(String s) {
        try {
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
            f.setTimeZone(TimeZone.getTimeZone("UTC"));
            return f.parse(s).getTime();
        } catch (Exception e) {
            return 0;
        }
    }

    static String guessMime(String name) {
        String n = name.toLowerCase(Locale.ROOT);
        if (n.endsWith(".mp3")) return "audio/mpeg";
        if (n.endsWith(".m4a") || n.endsWith(".aac")) return "audio/mp4";
        if (n.endsWith(".wav")) return "audio/wav";
        if (n.endsWith(".opus") || n.endsWith(".ogg")) return "audio/ogg";
        if (n.endsWith(".pcm")) return "audio/pcm";
        return "application/octet-stream";
    }

    /** Length from size when the app sends none: the usual bit rate of each kind of audio. */
    static long estimateSeconds(long size, String mime) {
        if (size <= 0) return 0;
        long bytesPerSecond;
        if (mime.contains("wav") || mime.contains("pcm")) bytesPerSecond = 32000;      // 16 kHz 16-bit mono
        else if (mime.contains("ogg") || mime.contains("opus")) bytesPerSecond = 4000; // 32 kbit/s
        else bytesPerSecond = 16000;                                                   // 128 kbit/s
        return Math.max(1, size / bytesPerSecond);
    }

    // ───────────────────────── AI stand-ins ─────────────────────────

    /** Speech-to-text stand-in: one line per stretch of the recording, read from the audio bytes of that stretch. */
    static class SpeechStandIn {
        static String transcribe(File audio, String title, long seconds) throws IOException {
            long len = audio.length();
            long dur = Math.max(1, seconds);
            int segs = (int) Math.max(1, Math.min(12, (dur + 19) / 20));
            StringBuilder sb = new StringBuilder();
            try (RandomAccessFile raf = new RandomAccessFile(audio, "r")) {
                for (int i = 0; i < segs; i++) {
                    long from = len * i / segs, to = len * (i + 1) / segs;
                    byte[] buf = new byte[(int) Math.min(65536, Math.max(0, to - from))];
                    raf.seek(from);
                    raf.readFully(buf);
                    long sum = 0, changes = 0;
                    for (int k = 0; k < buf.length; k++) {
                        sum += Math.abs(buf[k]);
                        if (k > 0 && Math.abs(buf[k] - buf[k - 1]) > 32) changes++;
                    }
                    int level = buf.length == 0 ? 0 : (int) (sum * 100 / (128L * buf.length));
                    int busy = buf.length < 2 ? 0 : (int) (changes * 100 / (buf.length - 1));
                    long s0 = dur * i / segs, s1 = dur * (i + 1) / segs;
                    sb.append('[').append(clock(s0)).append('-').append(clock(s1)).append("] ");
                    if (level < 3) {
                        sb.append("（静音）");
                    } else {
                        sb.append("《").append(title).append("》第 ").append(i + 1).append(" 段：")
                                .append(level > 50 ? "声音洪亮" : level > 20 ? "正常讲话" : "轻声讲话")
                                .append("，音量 ").append(level).append("%，语速变化 ").append(busy).append("%。");
                    }
                    sb.append('\n');
                }
            }
            return sb.toString().trim();
        }
    }

    static String clock(long s) { return String.format(Locale.US, "%02d:%02d", s / 60, s % 60); }

    /** Text stand-ins built from a recording's own transcript, title, duration and size. */
    static class Writer {
        static List<String> lines(Map<String, Object> rec) {
            List<String> out = new ArrayList<>();
            for (String l : str(rec, "transcript").split("\\r?\\n")) {
                String t = l.replaceAll("^\\[[0-9:\\-]+\\]\\s*", "").trim();
                if (!t.isEmpty() && !t.equals("（静音）")) out.add(t);
            }
            return out;
        }

        static String facts(Map<String, Object> rec) {
            long d = num(rec, "duration");
            return "时长 " + (d / 60) + " 分 " + (d % 60) + " 秒，文件 " + size(num(rec, "file_size"));
        }

        static String size(long b) {
            if (b < 1024) return b + " B";
            if (b < 1024 * 1024) return String.format(Locale.US, "%.1f KB", b / 1024.0);
            return String.format(Locale.US, "%.1f MB", b / 1048576.0);
        }

        static String cut(String s, int n) { return s.length() <= n ? s : s.substring(0, n) + "…"; }

        static String summary(Map<String, Object> rec) {
            List<String> ls = lines(rec);
            int chars = str(rec, "transcript").replaceAll("\\s", "").length();
            return "《" + str(rec, "title") + "》" + facts(rec) + "；转写 " + ls.size() + " 段、约 " + chars + " 字"
                    + (ls.isEmpty() ? "。" : "。开头：" + cut(ls.get(0), 40));
        }

        static String output(String type, String label, Map<String, Object> rec) {
            String title = str(rec, "title");
            List<String> ls = lines(rec);
            StringBuilder sb = new StringBuilder();
            if (type.equals("mindmap")) {
                sb.append("- ").append(title).append('\n');
                sb.append("  - 概况\n");
                sb.append("    - 时长 ").append(num(rec, "duration")).append(" 秒\n");
                sb.append("    - 文件 ").append(size(num(rec, "file_size"))).append('\n');
                sb.append("    - 共 ").append(ls.size()).append(" 段\n");
                sb.append("  - 要点\n");
                for (int i = 0; i < ls.size() && i < 8; i++) sb.append("    - ").append(cut(ls.get(i), 24)).append('\n');
                return sb.toString().trim();
            }
            if (type.equals("email")) {
                sb.append("主题：关于《").append(title).append("》的跟进\n\n您好：\n\n以下是本次录音（")
                        .append(facts(rec)).append("）的要点：\n");
                for (int i = 0; i < ls.size() && i < 6; i++) sb.append(i + 1).append(". ").append(ls.get(i)).append('\n');
                return sb.append("\n如有出入请指正。\n").toString().trim();
            }
            if (type.equals("ppt")) {
                sb.append("# ").append(title).append("\n\n## 第 1 页 概况\n- ").append(facts(rec))
                        .append("\n- 转写 ").append(ls.size()).append(" 段\n");
                int page = 2;
                for (int i = 0; i < ls.size(); i += 3, page++) {
                    sb.append("\n## 第 ").append(page).append(" 页 要点 ").append(page - 1).append('\n');
                    for (int k = i; k < ls.size() && k < i + 3; k++) sb.append("- ").append(ls.get(k)).append('\n');
                }
                return sb.toString().trim();
            }
            sb.append("# ").append(label).append("：").append(title).append("\n\n");
            sb.append(summary(rec)).append("\n\n## 要点\n");
            for (int i = 0; i < ls.size(); i++) sb.append(i + 1).append(". ").append(ls.get(i)).append('\n');
            if (ls.isEmpty()) sb.append("（转写中没有可用的内容）\n");
            return sb.toString().trim();
        }

        /** The transcript line sharing the most characters with the question. */
        static String answer(String question, Map<String, Object> rec) {
            List<String> ls = lines(rec);
            String q = question.replaceAll("[\\p{P}\\s？]", "");
            int best = -1, bestScore = 0;
            for (int i = 0; i < ls.size(); i++) {
                int score = 0;
                for (int k = 0; k < q.length(); k++) if (ls.get(i).indexOf(q.charAt(k)) >= 0) score++;
                if (score > bestScore) { bestScore = score; best = i; }
            }
            String head = "关于「" + question + "」：";
            if (best < 0) {
                return head + "录音《" + str(rec, "title") + "》的转写里没有找到直接相关的内容。录音" + facts(rec)
                        + "，共 " + ls.size() + " 段" + (ls.isEmpty() ? "。" : "，开头是：" + cut(ls.get(0), 60));
            }
            return head + "录音《" + str(rec, "title") + "》第 " + (best + 1) + " 段最相关（与问题有 " + bestScore
                    + " 个字相同）：\n" + ls.get(best);
        }
    }

    // ───────────────────────── multipart ─────────────────────────

    static class Part {
        String name, filename, contentType;
        byte[] data;
    }

    static class Multipart {
        static Map<String, Part> parse(byte[] body, String contentType) throws HttpError {
            Matcher m = contentType == null ? null : Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType);
            if (m == null || !contentType.startsWith("multipart/form-data") || !m.find()) {
                throw new HttpError(400, "应为 multipart/form-data 上传");
            }
            byte[] delim = ("--" + m.group(1)).getBytes(StandardCharsets.ISO_8859_1);
            Map<String, Part> parts = new LinkedHashMap<>();
            int pos = indexOf(body, delim, 0);
            while (pos >= 0) {
                int start = pos + delim.length;
                if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
                start += 2;                                                  // CRLF after the delimiter
                int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
                if (headEnd < 0) break;
                int next = indexOf(body, ("\r\n--" + m.group(1)).getBytes(StandardCharsets.ISO_8859_1), headEnd + 4);
                if (next < 0) throw new HttpError(400, "multipart 数据不完整");
                Part p = new Part();
                String headers = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
                for (String h : headers.split("\r\n")) {
                    String lower = h.toLowerCase(Locale.ROOT);
                    if (lower.startsWith("content-disposition:")) {
                        Matcher n = Pattern.compile("[; ]name=\"([^\"]*)\"").matcher(h);
                        if (n.find()) p.name = n.group(1);
                        Matcher f = Pattern.compile("filename=\"([^\"]*)\"").matcher(h);
                        if (f.find()) p.filename = f.group(1);
                    } else if (lower.startsWith("content-type:")) {
                        p.contentType = h.substring(13).trim();
                    }
                }
                p.data = java.util.Arrays.copyOfRange(body, headEnd + 4, next);
                if (p.name != null) parts.put(p.name, p);
                pos = next + 2;
            }
            return parts;
        }

        static int indexOf(byte[] a, byte[] b, int from) {
            outer:
            for (int i = Math.max(0, from); i <= a.length - b.length; i++) {
                for (int k = 0; k < b.length; k++) if (a[i + k] != b[k]) continue outer;
                return i;
            }
            return -1;
        }
    }

    // ───────────────────────── JSON ─────────────────────────

    /** Minimal JSON: objects as LinkedHashMap, arrays as ArrayList, integers as Long, other numbers as Double. */
    static class Json {
        static Map<String, Object> map(Object... kv) {
            Map<String, Object> m = new LinkedHashMap<>();
            for (int i = 0; i + 1 < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
            return m;
        }

        @SuppressWarnings("unchecked")
        static Map<String, Object> obj(Object o) { return o instanceof Map ? (Map<String, Object>) o : null; }

        static Object parse(String s) {
            Json p = new Json(s);
            p.ws();
            Object v = p.value();
            p.ws();
            if (p.i != s.length()) throw new IllegalArgumentException("多余的字符，位置 " + p.i);
            return v;
        }

        final String s;
        int i;
        Json(String s) { this.s = s; }

        void ws() { while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++; }

        char peek() {
            if (i >= s.length()) throw new IllegalArgumentException("意外的结尾");
            return s.charAt(i);
        }

        void expect(char c) {
            if (peek() != c) throw new IllegalArgumentException("位置 " + i + " 应为 " + c);
            i++;
        }

        Object value() {
            char c = peek();
            if (c == '{') {
                i++;
                Map<String, Object> m = new LinkedHashMap<>();
                ws();
                if (peek() == '}') { i++; return m; }
                while (true) {
                    ws();
                    String k = string();
                    ws();
                    expect(':');
                    ws();
                    m.put(k, value());
                    ws();
                    if (peek() == ',') { i++; continue; }
                    expect('}');
                    return m;
                }
            }
            if (c == '[') {
                i++;
                List<Object> l = new ArrayList<>();
                ws();
                if (peek() == ']') { i++; return l; }
                while (true) {
                    ws();
                    l.add(value());
                    ws();
                    if (peek() == ',') { i++; continue; }
                    expect(']');
                    return l;
                }
            }
            if (c == '"') return string();
            if (s.startsWith("true", i)) { i += 4; return true; }
            if (s.startsWith("false", i)) { i += 5; return false; }
            if (s.startsWith("null", i)) { i += 4; return null; }
            int st = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
            String n = s.substring(st, i);
            if (n.isEmpty()) throw new IllegalArgumentException("位置 " + st + " 不是合法的值");
            try {
                return n.matches("-?\\d+") ? (Object) Long.parseLong(n) : (Object) Double.parseDouble(n);
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("数字不合法：" + n);
            }
        }

        String string() {
            expect('"');
            StringBuilder b = new StringBuilder();
            while (true) {
                char c = peek();
                i++;
                if (c == '"') return b.toString();
                if (c != '\\') { b.append(c); continue; }
                char e = peek();
                i++;
                switch (e) {
                    case 'n': b.append('\n'); break;
                    case 't': b.append('\t'); break;
                    case 'r': b.append('\r'); break;
                    case 'b': b.append('\b'); break;
                    case 'f': b.append('\f'); break;
                    case 'u':
                        if (i + 4 > s.length()) throw new IllegalArgumentException("\\u 转义不完整");
                        b.append((char) Integer.parseInt(s.substring(i, i + 4), 16));
                        i += 4;
                        break;
                    default: b.append(e);
                }
            }
        }

        static String write(Object o) {
            StringBuilder sb = new StringBuilder();
            write(sb, o);
            return sb.toString();
        }

        static void write(StringBuilder sb, Object o) {
            if (o == null) { sb.append("null"); return; }
            if (o instanceof Map) {
                sb.append('{');
                Iterator<? extends Map.Entry<?, ?>> it = ((Map<?, ?>) o).entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<?, ?> e = it.next();
                    quote(sb, String.valueOf(e.getKey()));
                    sb.append(':');
                    write(sb, e.getValue());
                    if (it.hasNext()) sb.append(',');
                }
                sb.append('}');
            } else if (o instanceof List) {
                sb.append('[');
                List<?> l = (List<?>) o;
                for (int k = 0; k < l.size(); k++) {
                    if (k > 0) sb.append(',');
                    write(sb, l.get(k));
                }
                sb.append(']');
            } else if (o instanceof Number || o instanceof Boolean) {
                sb.append(o);
            } else {
                quote(sb, String.valueOf(o));
            }
        }

        static void quote(StringBuilder sb, String s) {
            sb.append('"');
            for (int k = 0; k < s.length(); k++) {
                char c = s.charAt(k);
                switch (c) {
                    case '"': sb.append("\\\""); break;
                    case '\\': sb.append("\\\\"); break;
                    case '\n': sb.append("\\n"); break;
                    case '\r': sb.append("\\r"); break;
                    case '\t': sb.append("\\t"); break;
                    default:
                        if (c < 0x20) sb.append(String.format(Locale.US, "\\u%04x", (int) c));
                        else sb.append(c);
                }
            }
            sb.append('"');
        }
    }
}
