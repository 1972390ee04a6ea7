/*
 * Singleton that receives every PNote device callback, parses the JSON events for connection,
 * battery and serial number into its own fields, then hands the raw event or byte data on to
 * whichever UI listener is set. Each state change queues a main-thread pass over the registered
 * Listeners, which then re-read the getters. init() must run before PNote delivers anything, since
 * that is where this object is registered with PNote.
 */
package cn.velsavio.airecorder;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.selmetix.pnote.ui.DeviceDataListener;
import com.selmetix.pnote.ui.PNote;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

/**
 * 录音卡设备单例：作为 PNote 的数据监听，维护连接状态，
 * 并把设备数据转发给当前 UI 监听器。
 */
public class DeviceManager implements DeviceDataListener {

    /** 设备状态变化监听（连接/断开/电量），在主线程回调 */
    public interface Listener {
        void onDeviceStateChanged();
    }

    /**
     * Created lazily by the synchronized get(); later calls ignore their Context argument and
     * return the first instance.
     */
    private static DeviceManager instance;

    private final Context appContext;
    /**
     * Bound to the main looper so notifyChanged() callbacks reach Listeners on the UI thread,
     * whatever thread PNote calls back on.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Copy-on-write so a Listener may add or remove itself while notifyChanged() is iterating.
     */
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();

    private boolean initialized = false;
    private DeviceDataListener uiListener;  // 当前前台页面的回调（可空）

    private boolean connected = false;
    private String name = "";
    private String address = "";
    private String sn = "";
    /**
     * -1 means unknown; it is reset to -1 on disconnect, and getSummary then omits the battery
     * part.
     */
    private int battery = -1;

    private DeviceManager(Context context) {
        this.appContext = context.getApplicationContext();
    }

    public static synchronized DeviceManager get(Context context) {
        if (instance == null) instance = new DeviceManager(context);
        return instance;
    }

    /** 初始化 PNote。幂等：只会执行一次。 */
    public void init() {
        // The flag makes a second call a no-op, so PNote.init is not run again.
        if (initialized) return;
        PNote.setShowLog(true);
        PNote.setLogDataListener(info -> DeviceLog.add("SDK", info));
        PNote.setDevicesLogDataListener(info -> DeviceLog.add("DEV", info));
        PNote.init(appContext, this);
        initialized = true;
    }

    // ── 监听注册 ─────────────────────────────────────────────────
    /** 注册当前前台 UI 的设备数据回调 */
    public void setUiListener(DeviceDataListener listener) { this.uiListener = listener; }

    /** 注册状态变化监听，重复注册无效 */
    public void addListener(Listener l) { if (l != null && !listeners.contains(l)) listeners.add(l); }
    public void removeListener(Listener l) { listeners.remove(l); }

    // ── 状态读取 ─────────────────────────────────────────────────
    public boolean isConnected() { return connected; }
    public String getName() { return name; }
    public String getAddress() { return address; }
    public String getSn() { return sn; }
    public int getBattery() { return battery; }

    /** 设备状态的一行摘要 */
    public String getSummary() {
        // Example: connected with an empty name and battery 57 gives "● 录音卡 · 57%"; battery 110
        // gets the charging label instead of a percentage, and -1 shows only the name.
        if (!connected) return "未连接";
        String n = (name == null || name.isEmpty()) ? "录音卡" : name;
        if (battery == 110) return "● " + n + " · 充电中";
        if (battery >= 0) return "● " + n + " · " + battery + "%";
        return "● " + n;
    }

    /** 置为已连接，并记录非空的名称和地址 */
    public void setConnected(String deviceName, String deviceAddress) {
        connected = true;
        // Null or empty arguments keep the previously stored name or address rather than blanking
        // it.
        if (deviceName != null && !deviceName.isEmpty()) name = deviceName;
        if (deviceAddress != null && !deviceAddress.isEmpty()) address = deviceAddress;
        notifyChanged();
    }

    /** 断开后清状态 */
    public void setDisconnected() {
        connected = false;
        // Name, address and SN are kept across a disconnect; only the flag and battery are reset.
        battery = -1;
        notifyChanged();
    }

    /** 回写电量（负值忽略） */
    public void setBattery(int b) {
        if (b >= 0) {
            battery = b;
            notifyChanged();
        }
    }

    /** 回写 SN（空值忽略） */
    public void setSn(String s) {
        if (s != null && !s.isEmpty()) {
            sn = s;
            notifyChanged();
        }
    }

    // ── PNote 数据回调 ───────────────────────────────────────────
    @Override
    public void onDeviceDataEvent(String data) {
        // Parse errors, including non-JSON input, are swallowed so the raw event is still
        // forwarded to the UI listener below.
        try {
            JSONObject p = new JSONObject(data);
            int cmd = p.optInt("cmd", -1);
            JSONObject d = p.optJSONObject("data");
            if (cmd == 2 && d != null) {          // 连接状态
                // connect_state may arrive as a boolean, number or string; isTruthy normalises all
                // three.
                boolean cs = isTruthy(d.opt("connect_state"));
                if (cs) {
                    connected = true;
                    String n = d.optString("name", name);
                    // The literal text "null" is rejected too, so a JSON null or missing field
                    // never overwrites a known name; the address follows the same rule.
                    if (n != null && !n.isEmpty() && !"null".equals(n)) name = n;
                    String a = d.optString("address", address);
                    if (a != null && !a.isEmpty() && !"null".equals(a)) address = a;
                } else {
                    connected = false;
                    battery = -1;
                }
                notifyChanged();
            } else if (cmd == 6 && d != null) {   // 电量
                // A missing or negative cbc leaves the last battery value and sends no
                // notification.
                int cbc = d.optInt("cbc", -1);
                if (cbc >= 0) { battery = cbc; notifyChanged(); }
            } else if (cmd == 7 && d != null) {   // SN
                String s = d.optString("sn", "");
                if (!s.isEmpty()) { sn = s; notifyChanged(); }
            }
        } catch (Throwable ignored) {}

        // Read once into a local so the null check and the call see the same listener; the byte
        // callbacks below use the same pattern.
        DeviceDataListener listener = uiListener;
        if (listener != null) listener.onDeviceDataEvent(data);
    }

    @Override
    public void onDeviceRecordData(byte[] data) {
        DeviceDataListener listener = uiListener;
        if (listener != null) listener.onDeviceRecordData(data);
    }

    @Override
    public void onDeviceFileData(byte[] data) {
        DeviceDataListener listener = uiListener;
        if (listener != null) listener.onDeviceFileData(data);
    }

    /**
     * Each change is queued as its own main-thread task; a Listener that throws is skipped so the
     * remaining ones still run.
     */
    private void notifyChanged() {
        main.post(() -> {
            for (Listener l : listeners) {
                try { l.onDeviceStateChanged(); } catch (Throwable ignored) {}
            }
        });
    }

    private boolean isTruthy(Object value) {
        if (value == null) return false;
        if (value instanceof Boolean) return (Boolean) value;
        // Example: Boolean true, the number 1 (or 1.7, truncated to 1), and the strings " 1 ",
        // "TRUE" or "yes" count as true; 0, 2 and "on" count as false.
        if (value instanceof Number) return ((Number) value).intValue() == 1;
        String s = String.valueOf(value).trim();
        return "1".equals(s) || "true".equalsIgnoreCase(s) || "yes".equalsIgnoreCase(s);
    }
}
