/*
 * Drives a Bluetooth recording-card session from one screen: it asks for permissions, scans for
 * devices, connects, and then controls recording, the on-device file list and file download.
 * Device SDK events arrive as JSON in onDeviceDataEvent, which updates the shared flags
 * (connected, connecting, recording, paused and the others) and posts view changes to the UI
 * thread. Three views are swapped by showConnectView, showControlView and the recording-UI
 * methods. Startup must run in this order: onCreate, then ensurePermissions, then initSdk, and
 * only then startScan. A downloaded file is handed to local transcription and to the server upload
 * at the same time, and each path can push a transcript once the upload has an id.
 */
package cn.velsavio.airecorder;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.selmetix.pnote.ui.DeviceDataListener;
import com.selmetix.pnote.ui.PNote;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Registered as the SDK's UI listener in initSdk, so scan, connection, recording, file and
 * audio-level callbacks all land here until onDestroy clears the listener.
 */
public class DeviceFlowActivity extends Activity implements DeviceDataListener {
    private static final String TAG = "DeviceFlow";
    /**
     * Request code that onRequestPermissionsResult matches so that it handles only this activity's
     * permission request.
     */
    private static final int REQ_PERM = 2001;

    // 连接页
    private View connectView, controlView, pulse;
    private TextView scanStatus, scanHint, diag;
    private LinearLayout deviceList;
    private TextView btnScan;
    // 控制页
    private TextView deviceTitle, deviceName, tvSn, deviceNameRec;
    private TextView batteryText;
    private ProgressBar batteryBar;
    private TextView tvCapacity, tvFirmware;
    private TextView recordState, btnRecord;
    private TextView recTimer, recStatus, liveText, btnRecPause;
    private View recordingView;
    private WaveformView waveform;
    private LinearLayout fileList;
    private TextView uploadStatus;
    // 运行状态
    private boolean sdkReady = false;
    private boolean connected = false;
    private boolean recording = false;
    private boolean scanning = false;
    /**
     * Stays empty until a cmd 7 event reports the SN; it is then sent with the disconnect log
     * upload and the recording upload.
     */
    private String boundSn = "";
    /**
     * Fallback display name used whenever the device reports an empty name; connectTo overwrites
     * it.
     */
    private String pendingName = "录音卡";
    private String pendingAddress = "";
    /**
     * True from connectTo until an online or final offline state arrives; the retry branch and
     * addDevice's auto-connect both check it.
     */
    private boolean connecting = false;
    /**
     * Makes sure connectDevice is issued at most once per attempt, whether it comes from addDevice
     * or from the delayed retry; each retry resets it to false.
     */
    private boolean connectRequested = false;
    /**
     * Makes the disconnect log upload happen once per connection; showControlView resets it on
     * every new connection.
     */
    private boolean disconnectLogUploaded = false;
    /**
     * Counts reconnect attempts for the current connectTo; failures are retried only while it is
     * below 2.
     */
    private int connectRetries = 0;
    private TextView btnLog, btnLogControl;

    /**
     * Seconds reported by the device in cmd 10; it is reset when a recording starts and is sent as
     * the duration in uploadRecording.
     */
    private int recordSeconds = 0;
    /**
     * Addresses already listed in this scan, in insertion order; its emptiness decides whether the
     * timeout and the 2.5 s re-search act.
     */
    private final Set<String> deviceAddrs = new LinkedHashSet<>();
    /**
     * Names already shown in the file list, so repeated cmd 4 replies do not add duplicate rows;
     * the refresh button clears it.
     */
    private final Set<String> fileNames = new LinkedHashSet<>();
    /**
     * Non-null only while a transfer is open; onDeviceFileData drops incoming bytes when it is
     * null.
     */
    private FileOutputStream fileOut;
    private File currentFile;
    private String currentFileName;
    private long fileBytes = 0;
    private TextView currentTransferBtn;
    private boolean paused = false;
    /**
     * Locally counted seconds on the recording screen, advanced by timerTick.
     */
    private int uiSeconds = 0;
    /**
     * recHandler carries the recording timer and the stop fallback, and scanHandler carries scan
     * timeouts, delayed SDK commands and confirmDisconnect; onDestroy clears both.
     */
    private final Handler recHandler = new Handler(Looper.getMainLooper());
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Handler scanHandler = new Handler(Looper.getMainLooper());
    /**
     * Posted 10 s after startScan; it gives up only if nothing was found, because addDevice
     * cancels it as soon as the first device appears.
     */
    private final Runnable scanTimeout = () -> {
        if (scanning && deviceAddrs.isEmpty()) {
            scanning = false;
            stopPulse();
            try { PNote.stopSearch(); } catch (Throwable ignored) {}
            scanStatus.setText("搜索不到设备");
            scanHint.setText("请确认录音卡已开机、未被其他手机连接，并靠近手机");
            btnScan.setText("重新搜索");
        }
    };
    /**
     * Posted 3 s after an offline report while connected; an online report in between removes it,
     * so only a lasting drop while the control page is visible returns to scanning.
     */
    private final Runnable confirmDisconnect = () -> {
        if (!connecting && connected && controlView.getVisibility() == View.VISIBLE) {
            showConnectView();
        }
    };

    /**
     * Binds every view and listener before ensurePermissions, because initSdk may switch straight
     * to the control page and write to these views.
     */
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_flow);

        connectView = findViewById(R.id.connect_view);
        controlView = findViewById(R.id.control_view);
        pulse = findViewById(R.id.pulse);
        scanStatus = findViewById(R.id.scan_status);
        scanHint = findViewById(R.id.scan_hint);
        diag = findViewById(R.id.diag);
        deviceList = findViewById(R.id.device_list);
        btnScan = findViewById(R.id.btn_scan);
        deviceTitle = findViewById(R.id.device_title);
        deviceName = findViewById(R.id.device_name);
        batteryText = findViewById(R.id.battery_text);
        batteryBar = findViewById(R.id.battery_bar);
        tvCapacity = findViewById(R.id.tv_capacity);
        tvFirmware = findViewById(R.id.tv_firmware);
        tvSn = findViewById(R.id.tv_sn);
        recordState = findViewById(R.id.record_state);
        btnRecord = findViewById(R.id.btn_record);
        fileList = findViewById(R.id.file_list);
        uploadStatus = findViewById(R.id.upload_status);

        recordingView = findViewById(R.id.recording_view);
        recTimer = findViewById(R.id.rec_timer);
        recStatus = findViewById(R.id.rec_status);
        liveText = findViewById(R.id.live_text);
        btnRecPause = findViewById(R.id.btn_rec_pause);
        deviceNameRec = findViewById(R.id.device_name_rec);
        waveform = findViewById(R.id.waveform);

        btnLog = findViewById(R.id.btn_log);
        btnLogControl = findViewById(R.id.btn_log_control);
        // Initialised before the first add so the version line and every later event are captured.
        DeviceLog.init(this);
        DeviceLog.add("APP", "示例AI录音卡 v1.0.2");
        btnLog.setOnClickListener(v -> showLogDialog());
        btnLogControl.setOnClickListener(v -> showLogDialog());

        findViewById(R.id.btn_back).setOnClickListener(v -> finish());
        findViewById(R.id.btn_back_control).setOnClickListener(v -> finish());
        // connected is still true when showConnectView runs, so its wasConnected branch uploads
        // the log and schedules a rescan.
        findViewById(R.id.btn_disconnect).setOnClickListener(v -> { PNote.closeConnect(); showConnectView(); });
        btnScan.setOnClickListener(v -> onScanButton());
        refreshDiagnostics();
        btnRecord.setOnClickListener(v -> startRecordingUi());
        findViewById(R.id.btn_rec_pause).setOnClickListener(v -> togglePause());
        findViewById(R.id.btn_rec_stop).setOnClickListener(v -> stopRecording());
        findViewById(R.id.btn_rec_mark).setOnClickListener(v -> Toast.makeText(this, "已标记当前录音", Toast.LENGTH_SHORT).show());
        // While recording, leaving the recording screen needs confirmation and then goes through
        // stopRecording; otherwise it just returns to the control page.
        findViewById(R.id.btn_rec_back).setOnClickListener(v -> {
            if (recording) {
                new AlertDialog.Builder(this).setTitle("关闭录制").setMessage("您确定要关闭录制吗？")
                    .setPositiveButton("停止并保存", (d, w) -> stopRecording())
                    .setNegativeButton("继续录制", null).show();
            } else {
                finishRecordingUi();
            }
        });
        // Both buttons send nothing when no device is connected.
        findViewById(R.id.btn_pause).setOnClickListener(v -> { if (connected) PNote.pauseRecord(); });
        findViewById(R.id.btn_resume).setOnClickListener(v -> { if (connected) PNote.continueRecord(); });
        // Clearing fileNames as well as the views is required; otherwise addFile would skip every
        // name from the previous list when the cmd 4 reply comes back.
        findViewById(R.id.btn_refresh_files).setOnClickListener(v -> {
            if (!connected) return;
            fileList.removeAllViews(); fileNames.clear();
            uploadStatus.setText("读取文件列表…");
            PNote.getRecordFileList();
        });
        // Runs last, because a full grant calls initSdk at once and initSdk may touch the views
        // bound above.
        ensurePermissions();
    }

    /**
     * Builds the permission list by API level; on API 33, for example, it asks for fine location,
     * scan, connect and notifications, and on API 28 for fine location and external storage write.
     * Only missing ones are requested.
     */
    private void ensurePermissions() {
        List<String> need = new ArrayList<>();
        need.add(Manifest.permission.ACCESS_FINE_LOCATION);
        if (Build.VERSION.SDK_INT >= 31) {
            need.add(Manifest.permission.BLUETOOTH_SCAN);
            need.add(Manifest.permission.BLUETOOTH_CONNECT);
        }
        if (Build.VERSION.SDK_INT >= 33) need.add(Manifest.permission.POST_NOTIFICATIONS);
        if (Build.VERSION.SDK_INT <= 28) need.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        List<String> missing = new ArrayList<>();
        for (String p : need) if (checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED) missing.add(p);
        if (missing.isEmpty()) initSdk();
        else requestPermissions(missing.toArray(new String[0]), REQ_PERM);
    }

    /**
     * initSdk runs even when something was denied; startScan then shows the missing-permission
     * state on screen instead of scanning.
     */
    @Override public void onRequestPermissionsResult(int code, String[] p, int[] g) {
        super.onRequestPermissionsResult(code, p, g);
        if (code == REQ_PERM) {
            // An empty result array (a cancelled request) counts as not granted.
            boolean all = g != null && g.length > 0;
            if (g != null) for (int r : g) if (r != PackageManager.PERMISSION_GRANTED) all = false;
            if (!all) Toast.makeText(this, "需要蓝牙和定位权限才能搜索设备", Toast.LENGTH_LONG).show();
            refreshDiagnostics();
            initSdk();
        }
    }

    /**
     * Guarded by sdkReady so a second call does nothing. If DeviceManager already holds a
     * connection, it goes straight to the control page and re-queries battery and SN after 500 ms;
     * otherwise it starts a scan after 900 ms. Any failure is shown in the scan status.
     */
    private void initSdk() {
        if (sdkReady) return;
        try {
            DeviceLog.add("SDK", "init start");
            DeviceManager dm = DeviceManager.get(this);
            dm.init();
            dm.setUiListener(this);
            sdkReady = true;
            DeviceLog.add("SDK", "init called");
            if (dm.isConnected()) {
                showControlView(dm.getName());
                // A negative battery value means none is cached yet, so the view is left
                // unchanged.
                if (dm.getBattery() >= 0) setBattery(dm.getBattery());
                if (dm.getSn() != null && !dm.getSn().isEmpty()) tvSn.setText("SN：" + dm.getSn());
                recordState.setText("已连接，可以开始录音");
                scanHandler.postDelayed(() -> { if (connected) { PNote.getCBC(); PNote.getSn(); } }, 500);
            } else {
                scanHandler.postDelayed(this::startScan, 900);
            }
        } catch (Throwable t) {
            scanStatus.setText("蓝牙初始化失败"); scanHint.setText(t.getMessage());
        }
    }

    /**
     * Checks the same three preconditions as startScan, in the same order, but opens the matching
     * system screen, matching the button labels startScan sets; only when all pass does it toggle
     * scanning.
     */
    private void onScanButton() {
        if (!hasScanPermission()) {
            Toast.makeText(this, "请先允许附近设备/定位权限", Toast.LENGTH_LONG).show();
            openAppSettings();
            return;
        }
        if (!bluetoothOn()) {
            startActivity(new Intent(android.bluetooth.BluetoothAdapter.ACTION_REQUEST_ENABLE));
            return;
        }
        if (!locationOn()) {
            Toast.makeText(this, "请打开手机定位服务后再搜索", Toast.LENGTH_LONG).show();
            startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            return;
        }
        if (scanning) stopScan(); else startScan();
    }

    /**
     * Each failed precondition sets the status text and button label and leaves scanning false, so
     * the button press is routed to onScanButton's fix-up path.
     */
    private void startScan() {
        if (!sdkReady) return;
        DeviceLog.add("APP", "startScan");
        refreshDiagnostics();
        if (!hasScanPermission()) {
            scanStatus.setText("缺少蓝牙/定位权限");
            scanHint.setText("点下方按钮去系统设置授权");
            btnScan.setText("去授权");
            return;
        }
        if (!bluetoothOn()) {
            scanStatus.setText("蓝牙未打开");
            scanHint.setText("请打开手机蓝牙后重新搜索");
            btnScan.setText("打开蓝牙");
            return;
        }
        if (!locationOn()) {
            scanStatus.setText("定位服务未打开");
            scanHint.setText("安卓扫描 BLE 需要打开定位服务");
            btnScan.setText("打开定位");
            return;
        }
        scanning = true;
        deviceList.removeAllViews();
        deviceAddrs.clear();
        scanStatus.setText("设备扫描中...");
        scanHint.setText("请将手机尽量靠近要添加的设备");
        btnScan.setText("停止搜索");
        startPulse();
        // Removing first keeps repeated scans from stacking several timeouts.
        scanHandler.removeCallbacks(scanTimeout);
        scanHandler.postDelayed(scanTimeout, 10000);
        PNote.startSearch();
        // Issues one more search 2.5 s later if nothing has been found yet; any exception from it
        // is ignored.
        scanHandler.postDelayed(() -> { if (scanning && deviceAddrs.isEmpty()) { try { PNote.startSearch(); } catch (Throwable ignored) {} } }, 2500);
    }

    /**
     * Status text afterwards depends on whether anything was found in this scan.
     */
    private void stopScan() {
        DeviceLog.add("APP", "stopScan");
        scanning = false;
        scanHandler.removeCallbacks(scanTimeout);
        PNote.stopSearch(); stopPulse();
        btnScan.setText("重新搜索");
        if (deviceAddrs.isEmpty()) { scanStatus.setText("搜索不到设备"); scanHint.setText("请确认录音卡已开机、未被其他手机连接，并靠近手机"); }
        else { scanStatus.setText("发现以下设备"); scanHint.setText("点击设备右侧「连接」"); }
    }

    /**
     * On API 31 and above only the nearby-device permissions count; below that, fine location
     * alone decides.
     */
    private boolean hasScanPermission() {
        if (Build.VERSION.SDK_INT >= 31) {
            return checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED
                && checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED;
        }
        return checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Falls back to the default adapter when the system service is unavailable; a missing adapter
     * counts as off.
     */
    private boolean bluetoothOn() {
        BluetoothManager bm = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = bm != null ? bm.getAdapter() : BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled();
    }

    /**
     * Before API 28 either the GPS or the network provider being enabled counts as on.
     */
    private boolean locationOn() {
        LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (lm == null) return false;
        if (Build.VERSION.SDK_INT >= 28) return lm.isLocationEnabled();
        return lm.isProviderEnabled(LocationManager.GPS_PROVIDER) || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    private void openAppSettings() {
        Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.parse("package:" + getPackageName()));
        startActivity(i);
    }

    /**
     * Shows Bluetooth, location and permission state in one line; it is skipped when the layout
     * has no diag view.
     */
    private void refreshDiagnostics() {
        if (diag == null) return;
        diag.setText("蓝牙 " + (bluetoothOn() ? "开" : "关")
            + " · 定位 " + (locationOn() ? "开" : "关")
            + " · 附近设备 " + (hasScanPermission() ? "已授权" : "未授权"));
    }

    /**
     * Deduplicates by address on the calling thread before posting view work, and the first new
     * device cancels the scan timeout. If connectTo restarted a scan, the row for the pending
     * address (matched case-insensitively) triggers the connect exactly once.
     */
    private void addDevice(String name, String address, String productType) {
        if (address == null || address.isEmpty() || deviceAddrs.contains(address)) return;
        DeviceLog.add("EVENT", "device name=" + name + " address=" + address + " type=" + productType);
        deviceAddrs.add(address);
        scanHandler.removeCallbacks(scanTimeout);
        runOnUiThread(() -> {
            View item = LayoutInflater.from(this).inflate(R.layout.item_device, deviceList, false);
            ((TextView) item.findViewById(R.id.name)).setText(name == null || name.isEmpty() ? "录音卡" : name);
            ((TextView) item.findViewById(R.id.address)).setText(address + (productType == null || productType.isEmpty() ? "" : " · " + productType));
            item.findViewById(R.id.btn_connect).setOnClickListener(v -> connectTo(name == null || name.isEmpty() ? "录音卡" : name, address));
            deviceList.addView(item);
            if (scanning) scanStatus.setText("发现以下设备");
            if (connecting && !connectRequested && address.equalsIgnoreCase(pendingAddress)) {
                connectRequested = true;
                PNote.connectDevice(name == null || name.isEmpty() ? "录音卡" : name, address);
            }
        });
    }

    /**
     * An empty address stops here. While scanning, it connects at once and leaves the scan flag
     * for the online event to clear. Otherwise it rescans, and addDevice connects when the address
     * shows up again.
     */
    private void connectTo(String name, String address) {
        pendingName = name == null || name.isEmpty() ? "录音卡" : name;
        pendingAddress = address == null ? "" : address;
        DeviceLog.add("APP", "connectTo name=" + pendingName + " address=" + pendingAddress + " scanning=" + scanning);
        if (pendingAddress.isEmpty()) {
            scanStatus.setText("设备地址为空，请重新搜索");
            return;
        }
        connecting = true;
        connectRetries = 0;
        connectRequested = false;
        scanHandler.removeCallbacks(scanTimeout);
        btnScan.setText("重新搜索");
        // scanning stays true here, so a failed attempt takes the retry branch that reconnects
        // after 500 ms.
        if (scanning) {
            scanStatus.setText("正在连接 " + pendingName + " …");
            scanHint.setText("请保持手机靠近设备");
            stopPulse();
            PNote.connectDevice(pendingName, pendingAddress);
        } else {
            startScan();
            scanStatus.setText("正在重新搜索录音卡…");
            scanHint.setText("找到后会自动连接");
        }
    }

    /**
     * wasConnected must be read before the flags are cleared. Only a drop from a real connection
     * uploads the log (once per connection), resets the SDK link and rescans after 1.2 s; a failed
     * connect just shows the page.
     */
    private void showConnectView() {
        boolean wasConnected = connected;
        connected = false; connecting = false; connectRequested = false; connectRetries = 0;
        scanHandler.removeCallbacks(confirmDisconnect);
        recording = false; paused = false;
        stopPulse(); stopTimer();
        if (waveform != null) waveform.setActive(false);
        recordingView.setVisibility(View.GONE);
        controlView.setVisibility(View.GONE);
        connectView.setVisibility(View.VISIBLE);
        scanStatus.setText("设备已断开");
        scanHint.setText("可重新搜索并连接");
        btnScan.setText("重新搜索");
        if (wasConnected) {
            DeviceManager.get(this).setDisconnected();
            // 上传日志
            if (!disconnectLogUploaded) {
                disconnectLogUploaded = true;
                Api.uploadDeviceLog(this, boundSn, DeviceLog.dump(),
                    new Api.Callback() {
                        @Override public void onSuccess(org.json.JSONObject body) {
                            DeviceLog.add("LOG", "uploaded " + body.optString("file"));
                        }
                        @Override public void onError(String message) {
                            DeviceLog.add("LOG", "upload failed: " + message);
                        }
                    });
            }
            // 重置 SDK 后自动重搜
            try { PNote.closeConnect(); } catch (Throwable ignored) {}
            try { PNote.stopSearch(); } catch (Throwable ignored) {}
            DeviceLog.add("APP", "disconnected: reset sdk, rescan in 1.2s");
            scanHandler.postDelayed(this::startScan, 1200);
        }
    }

    /**
     * Also records the name and pendingAddress, the address last passed to connectTo, in
     * DeviceManager, which initSdk reads to restore the page.
     */
    private void showControlView(String name) {
        connected = true; connecting = false; connectRequested = false;
        disconnectLogUploaded = false;
        connectRetries = 0;
        scanHandler.removeCallbacks(confirmDisconnect);
        recording = false; paused = false;
        connectView.setVisibility(View.GONE);
        recordingView.setVisibility(View.GONE);
        controlView.setVisibility(View.VISIBLE);
        String display = name == null || name.isEmpty() ? "录音卡" : name;
        deviceTitle.setText(display); deviceName.setText(display); deviceNameRec.setText(display);
        DeviceManager.get(this).setConnected(display, pendingAddress);
    }

    // ─── 事件回调 ──────────────────────────────────────────────────────
    @Override public void onDeviceDataEvent(String json) {
        DeviceLog.add("EVENT", json);
        try {
            JSONObject o = new JSONObject(json);
            int cmd = o.optInt("cmd", -1);
            JSONObject d = o.optJSONObject("data");
            switch (cmd) {
                // cmd 1 is a scan hit; a missing name becomes the default name.
                case 1:
                    if (d != null) addDevice(d.optString("name", "录音卡"), d.optString("address", ""), d.optString("productType", ""));
                    break;
                // cmd 2 is a connection state; connect_state is read loosely through isTruthy, and
                // the branches below are online, retry, confirm-later and give-up.
                case 2: {
                    if (d == null) break;
                    Object stateValue = d.opt("connect_state");
                    DeviceLog.add("STATE", "connect_state=" + stateValue + " name=" + d.optString("name") + " address=" + d.optString("address"));
                    boolean online = isTruthy(stateValue);
                    if (online) {
                        // A repeated online report while already connected only refreshes the
                        // shown name; a first one switches pages and stops searching.
                        boolean firstConnect = !connected;
                        connecting = false; connectRetries = 0;
                        scanHandler.removeCallbacks(confirmDisconnect);
                        String name = d.optString("name", pendingName);
                        if (name == null || name.isEmpty()) name = pendingName;
                        String connectedName = name;
                        if (firstConnect) {
                            runOnUiThread(() -> { showControlView(connectedName); recordState.setText("已连接，可以开始录音"); });
                            scanning = false; runOnUiThread(() -> btnScan.setText("重新搜索"));
                            try { PNote.stopSearch(); } catch (Throwable ignored) {}
                            // Time sync, battery and SN queries are staggered 50 ms apart,
                            // starting 2 s after connecting, and each is skipped if the link
                            // dropped meanwhile.
                            scanHandler.postDelayed(() -> { if (connected) { DeviceLog.add("CMD", "syncTime"); PNote.syncTime(); } }, 2000);
                            scanHandler.postDelayed(() -> { if (connected) { DeviceLog.add("CMD", "getCBC"); PNote.getCBC(); } }, 2050);
                            scanHandler.postDelayed(() -> { if (connected) { DeviceLog.add("CMD", "getSn"); PNote.getSn(); } }, 2100);
                        } else {
                            runOnUiThread(() -> { deviceTitle.setText(connectedName); deviceName.setText(connectedName); deviceNameRec.setText(connectedName); });
                        }
                    } else if (connecting && connectRetries < 2) {
                        connectRetries++;
                        connectRequested = false;
                        DeviceLog.add("STATE", "connect failed, retry " + connectRetries);
                        int attempt = connectRetries;
                        runOnUiThread(() -> { scanStatus.setText("连接断开，正在重新搜索…"); scanHint.setText("第 " + attempt + " 次重连，请保持手机靠近设备"); });
                        // While scanning, it reconnects directly after 500 ms; otherwise a fresh
                        // scan lets addDevice reconnect once the address reappears.
                        if (scanning) {
                            scanHandler.postDelayed(() -> { if (connecting && !connectRequested) { connectRequested = true; PNote.connectDevice(pendingName, pendingAddress); } }, 500);
                        } else {
                            runOnUiThread(this::startScan);
                        }
                    } else if (connected) {
                        scanHandler.removeCallbacks(confirmDisconnect);
                        runOnUiThread(() -> {
                            scanStatus.setText("连接波动，正在确认…");
                            scanHint.setText("如果持续断开会自动重新搜索");
                        });
                        scanHandler.postDelayed(confirmDisconnect, 3000);
                    } else {
                        connecting = false;
                        runOnUiThread(this::showConnectView);
                    }
                    break;
                }
                // record_state 0 means stopped and 1 means recording; any other value is treated
                // as paused. The recording screen is updated only when it is open.
                case 3: {
                    if (d == null) break;
                    int rs = d.optInt("record_state", 0);
                    runOnUiThread(() -> {
                        if (rs == 0) {
                            recording = false; paused = false;
                            btnRecord.setText("开始\n录音"); btnRecord.setBackgroundResource(R.drawable.bg_record);
                            recordState.setText("录音已停止");
                            if (recordingView.getVisibility() == View.VISIBLE) finishRecordingUi();
                        } else if (rs == 1) {
                            recording = true; paused = false;
                            btnRecord.setText("停止\n录音"); btnRecord.setBackgroundResource(R.drawable.bg_record_active);
                            recordState.setText("录音中…");
                            if (recordingView.getVisibility() == View.VISIBLE) { recStatus.setText("• 录音中"); btnRecPause.setText("暂停"); waveform.setActive(true); startTimer(); }
                        } else {
                            recording = true; paused = true;
                            btnRecord.setText("继续\n录音"); btnRecord.setBackgroundResource(R.drawable.bg_record);
                            recordState.setText("录音已暂停");
                            if (recordingView.getVisibility() == View.VISIBLE) { recStatus.setText("已暂停"); btnRecPause.setText("继续"); waveform.setActive(false); stopTimer(); }
                        }
                    });
                    break;
                }
                // A missing cbc gives -1, which setBattery ignores.
                case 6:
                    if (d != null) { int cbc = d.optInt("cbc", -1); DeviceManager.get(this).setBattery(cbc); runOnUiThread(() -> setBattery(cbc)); }
                    break;
                // cmd 7 carries the SN; it is cached in DeviceManager, shown, and bound to the
                // logged-in account.
                case 7:
                    if (d == null) break;
                    boundSn = d.optString("sn", "");
                    DeviceManager.get(this).setSn(boundSn);
                    runOnUiThread(() -> tvSn.setText("SN：" + boundSn));
                    bindDevice(boundSn);
                    break;
                // The list is sorted newest first only when every name yields a timestamp; if any
                // name does not, the device order is simply reversed. Rows are then added through
                // addFile, which skips duplicates.
                case 4:
                    JSONArray arr = o.optJSONArray("data");
                    if (arr != null) {
                        List<JSONObject> items = new ArrayList<>();
                        for (int i = 0; i < arr.length(); i++) { JSONObject f = arr.optJSONObject(i); if (f != null) items.add(f); }
                        boolean allHaveTime = true;
                        for (JSONObject f : items) { if (parseFileTime(f.optString("name", "")) <= 0) { allHaveTime = false; break; } }
                        if (allHaveTime) items.sort((a, b) -> Long.compare(parseFileTime(b.optString("name", "")), parseFileTime(a.optString("name", ""))));
                        else Collections.reverse(items);
                        for (JSONObject f : items) addFile(f.optString("name", "?"), f.optLong("size", 0), f.optLong("time", 0));
                    }
                    break;
                // record_file_state 0 completes the transfer, 4 refreshes progress, and 1 or 3
                // fail it; other values change nothing.
                case 5:
                    if (d == null) break;
                    int st = d.optInt("record_file_state", -1);
                    runOnUiThread(() -> {
                    if (st == 0) finishTransfer(true);
                    else if (st == 4) updateTransferProgress();
                    else if (st == 1 || st == 3) finishTransfer(false);
                    });
                    break;
                // Button presses on the device: 1 start, 3 stop, 5 pause, 7 resume. Each is
                // acknowledged to the SDK with the matching BtnBackRecord call before the screen
                // is updated.
                case 8:
                    if (d == null) break;
                    int event = d.optInt("event", -1);
                    runOnUiThread(() -> {
                    if (event == 1) {
                        if (recordingView.getVisibility() != View.VISIBLE) showRecordingUi();
                        PNote.startBtnBackRecord();
                    } else if (event == 3) {
                        PNote.stopBtnBackRecord();
                        if (recordingView.getVisibility() == View.VISIBLE) finishRecordingUi();
                    } else if (event == 5) {
                        PNote.pauseBtnBackRecord(); paused = true;
                        if (recordingView.getVisibility() == View.VISIBLE) { recStatus.setText("已暂停"); btnRecPause.setText("继续"); waveform.setActive(false); }
                    } else if (event == 7) {
                        PNote.continueBtnBackRecord(); paused = false;
                        if (recordingView.getVisibility() == View.VISIBLE) { recStatus.setText("• 录音中"); btnRecPause.setText("暂停"); waveform.setActive(true); }
                    }
                    });
                    break;
                // A missing recordState defaults to 2, which shows as not recording.
                case 9:
                    if (d == null) break;
                    runOnUiThread(() -> recordState.setText(d.optInt("recordState", 2) == 1 ? "录音中…" : "未录音"));
                    break;
                // The device's elapsed seconds; the timer shows whichever is larger, this or the
                // local tick.
                case 10:
                    if (d == null) break;
                    recordSeconds = d.optInt("recordTime", 0);
                    runOnUiThread(() -> { recordState.setText("录音时长 " + recordSeconds + " 秒"); if (recordingView.getVisibility()==View.VISIBLE) recTimer.setText(formatTime(recordSeconds)); });
                    break;
                // Both sizes default to 0 and are formatted by fmtBytes.
                case 13:
                    if (d == null) break;
                    long residue = d.optLong("residueSpace", 0), total = d.optLong("totalSpace", 0);
                    runOnUiThread(() -> tvCapacity.setText("容量：" + fmtBytes(residue) + " 可用 / " + fmtBytes(total)));
                    break;
                case 17:
                    if (d == null) break;
                    String version = d.optString("version", "");
                    runOnUiThread(() -> tvFirmware.setText("固件：" + version));
                    break;
                default: break;
            }
        } catch (Throwable t) { Log.w(TAG, "event parse failed", t); }
    }

    /**
     * Level estimate: each byte is read as a signed value divided by 128, and the RMS is scaled by
     * 3.5 and capped at 1. All bytes at 32 give 0.25 × 3.5 = 0.875; all at 64 give 1.75, capped to
     * 1.
     */
    @Override public void onDeviceRecordData(byte[] opusData) {
        if (opusData == null || opusData.length == 0 || waveform == null) return;
        float sum = 0f; for (byte b : opusData) { float v=(b/128f); sum += v*v; }
        float rms = (float) Math.sqrt(sum / opusData.length);
        waveform.addLevel(Math.min(1f, rms * 3.5f));
    }

    // ─── 录音 UI ───────────────────────────────────────────────────
    private void startRecordingUi() {
        if (!connected) return;
        // startRecord is sent only when not already recording, so opening the screen mid-recording
        // just shows it; a paused recording is continued, as the button reads 继续录音.
        if (!recording) { recordSeconds = 0; PNote.startRecord(); }
        else if (paused) PNote.continueRecord();
        showRecordingUi();
    }
    /**
     * Sets recording and clears the counters before the device confirms; a later cmd 3 event
     * corrects the state if the device disagrees.
     */
    private void showRecordingUi() {
        recordingView.setVisibility(View.VISIBLE); controlView.setVisibility(View.GONE);
        recording = true; paused = false; recordSeconds = 0; uiSeconds = 0;
        recTimer.setText("00:00"); recStatus.setText("• 录音中"); btnRecPause.setText("暂停");
        liveText.setText("正在聆听…\n录音停止后将自动上传并转写"); waveform.setActive(true); startTimer();
    }
    /**
     * Local state flips at once, without waiting for the device's record_state echo.
     */
    private void togglePause() {
        if (!recording) return;
        if (paused) { PNote.continueRecord(); paused = false; recStatus.setText("• 录音中"); btnRecPause.setText("暂停"); waveform.setActive(true); startTimer(); }
        else { PNote.pauseRecord(); paused = true; recStatus.setText("已暂停"); btnRecPause.setText("继续"); waveform.setActive(false); stopTimer(); }
    }
    /**
     * If no stop event closes the screen within 1.5 s, the delayed check closes it anyway.
     */
    private void stopRecording() {
        if (!recording) { finishRecordingUi(); return; }
        PNote.stopRecord(); recStatus.setText("正在停止…"); waveform.setActive(false); stopTimer();
        recHandler.postDelayed(() -> { if (recordingView.getVisibility()==View.VISIBLE) finishRecordingUi(); }, 1500);
    }
    /**
     * When disconnected, it only hides the recording screen. Otherwise it returns to the control
     * page and requests the file list, which arrives as cmd 4.
     */
    private void finishRecordingUi() {
        stopTimer(); if (waveform != null) waveform.setActive(false);
        recording = false; paused = false; recordingView.setVisibility(View.GONE);
        if (!connected) return;
        controlView.setVisibility(View.VISIBLE); btnRecord.setText("开始\n录音"); btnRecord.setBackgroundResource(R.drawable.bg_record);
        recordState.setText("录音已停止"); uploadStatus.setText("录音已停止，正在读取文件…"); PNote.getRecordFileList();
    }
    /**
     * stopTimer first keeps a single tick chain. The tick ends itself once the recording screen is
     * hidden and shows the larger of the two counts: uiSeconds 5 with recordSeconds 7 shows 00:07.
     */
    private void startTimer() { stopTimer(); timerTick = new Runnable(){ @Override public void run(){ if(recordingView.getVisibility()!=View.VISIBLE) return; uiSeconds++; recTimer.setText(formatTime(Math.max(uiSeconds, recordSeconds))); recHandler.postDelayed(this, 1000); }}; recHandler.postDelayed(timerTick, 1000); }
    private void stopTimer() { if(timerTick!=null){ recHandler.removeCallbacks(timerTick); timerTick=null; } }
    /**
     * Minutes are not wrapped: 125 gives 02:05 and 3725 gives 62:05.
     */
    private String formatTime(int sec){ return String.format(Locale.US,"%02d:%02d", sec/60, sec%60); }

    /**
     * Online only for true, a number whose int value is 1 (1.9 truncates to 1), or the strings 1,
     * true or yes ignoring case; everything else, including null, is offline.
     */
    private boolean isTruthy(Object value) {
        if (value == null) return false;
        if (value instanceof Boolean) return (Boolean) value;
        if (value instanceof Number) return ((Number) value).intValue() == 1;
        String s = String.valueOf(value).trim();
        return "1".equals(s) || "true".equalsIgnoreCase(s) || "yes".equalsIgnoreCase(s);
    }

    /**
     * Null whenever no timer is running; startTimer and stopTimer own it.
     */
    private Runnable timerTick;

    // ─── 日志对话框 ─────────────────────────────────────────────────
    private void showLogDialog() {
        TextView tv = new TextView(this);
        tv.setText(DeviceLog.dump());
        tv.setTextSize(10); tv.setTypeface(android.graphics.Typeface.MONOSPACE); tv.setTextIsSelectable(true);
        tv.setPadding(dp(12), dp(8), dp(12), dp(8));
        android.widget.ScrollView sv = new android.widget.ScrollView(this); sv.addView(tv);
        new android.app.AlertDialog.Builder(this).setTitle("设备日志").setView(sv)
            .setPositiveButton("分享", (d, w) -> shareLog())
            .setNeutralButton("清空", (d, w) -> { DeviceLog.clear(); Toast.makeText(this, "日志已清空", Toast.LENGTH_SHORT).show(); })
            .setNegativeButton("关闭", null)
            .show();
    }
    /**
     * Shares the full current log as plain text through the system chooser.
     */
    private void shareLog() {
        android.content.Intent i = new android.content.Intent(android.content.Intent.ACTION_SEND);
        i.setType("text/plain");
        i.putExtra(android.content.Intent.EXTRA_SUBJECT, "示例AI录音卡设备日志");
        i.putExtra(android.content.Intent.EXTRA_TEXT, DeviceLog.dump());
        startActivity(android.content.Intent.createChooser(i, "分享设备日志"));
    }
    /**
     * Converts dp to pixels with rounding; at density 2.75, dp(12) is 33.
     */
    private int dp(int v){ return Math.round(v * getResources().getDisplayMetrics().density); }

    // ─── 文件传输 ────────────────────────────────────────────────────
    @Override public void onDeviceFileData(byte[] data){
        if (data==null||fileOut==null) return;
        try { fileOut.write(data); fileBytes+=data.length; }
        catch(Throwable t){ runOnUiThread(()->uploadStatus.setText("写入文件失败："+t.getMessage())); finishTransfer(false); }
    }
    /**
     * 110 is shown as charging with a full bar, and negative values are ignored. The bar is
     * clamped to 0–100 but the text is not: 130 shows 130% with a full bar.
     */
    private void setBattery(int cbc){ if(cbc==110){ batteryText.setText("电量 充电中"); batteryBar.setProgress(100);} else if(cbc>=0){ batteryText.setText("电量 "+cbc+"%"); batteryBar.setProgress(Math.max(0,Math.min(100,cbc))); } }
    /**
     * Runs only for a logged-in session and a non-empty SN; the server's answer is shown in the
     * upload status, and JSON build errors are ignored.
     */
    private void bindDevice(String sn){
        if(sn==null||sn.isEmpty()||!Session.isLoggedIn(this)) return;
        try{ JSONObject json=new JSONObject(); json.put("sn",sn); json.put("name","示例AI录音卡"); json.put("model","pnote");
            Api.post(this,"/devices/bind",json,new Api.Callback(){
                @Override public void onSuccess(JSONObject body){ runOnUiThread(()->uploadStatus.setText("设备已绑定当前账号")); }
                @Override public void onError(String message){ runOnUiThread(()->uploadStatus.setText("设备绑定失败："+message)); }
            });
        }catch(Throwable ignored){}
    }
    /**
     * Needs eight digits starting with 20, at most one non-digit separator, then six digits,
     * parsed in the default time zone. It returns 0 when there is no match or the parse fails,
     * which callers treat as no timestamp.
     */
    private long parseFileTime(String name){ Matcher m=Pattern.compile("(20\\d{6})[^0-9]?(\\d{6})").matcher(name); if(!m.find()) return 0; try{ java.text.SimpleDateFormat f=new java.text.SimpleDateFormat("yyyyMMddHHmmss",Locale.US); return f.parse(m.group(1)+m.group(2)).getTime(); }catch(Exception e){ return 0; } }
    /**
     * Names are deduplicated before posting. A row counts as already downloaded when a non-empty
     * file with the sanitised name exists in LocalStore.dir.
     */
    private void addFile(String name,long size,long time){
        if(name==null||name.isEmpty()||fileNames.contains(name)) return; fileNames.add(name);
        runOnUiThread(()->{
            View item=LayoutInflater.from(this).inflate(R.layout.item_device_file,fileList,false);
            ((TextView)item.findViewById(R.id.title)).setText(name);
            ((TextView)item.findViewById(R.id.meta)).setText(fmtBytes(size)+" · "+time+" 秒");
            TextView tvTransfer=item.findViewById(R.id.btn_transfer);
            // Every character other than letters, digits, dot, underscore or hyphen becomes an
            // underscore, and .opus is appended unless the name ends in .opus or .pcm: rec 01.wav
            // becomes rec_01.wav.opus.
            String safe=name.replaceAll("[^a-zA-Z0-9._-]","_"); if(!safe.endsWith(".opus") && !safe.endsWith(".pcm")) safe=safe+".opus";
            File local = new File(LocalStore.dir(this), safe);
            boolean downloaded = local.exists() && local.length()>0;
            if (downloaded) { tvTransfer.setText("已传输"); tvTransfer.setTextColor(0xFF9AA7B8); tvTransfer.setOnClickListener(v -> Toast.makeText(this, "这个文件已经在手机里了", Toast.LENGTH_SHORT).show()); }
            else { tvTransfer.setOnClickListener(v -> startTransfer(name, tvTransfer)); }
            fileList.addView(item);
        });
    }
    /**
     * Closes any running transfer first, marking its button for retry and setting a failure text
     * that this method then overwrites. It writes to recordings under the app's music directory
     * and requests the file from offset 0; data then arrives in onDeviceFileData.
     */
    private void startTransfer(String name, TextView tvTransfer){
        try{
            finishTransfer(false); File dir=new File(getExternalFilesDir(Environment.DIRECTORY_MUSIC),"recordings"); if(!dir.exists() && !dir.mkdirs()){ uploadStatus.setText("无法创建录音目录"); return; }
            String safe=name.replaceAll("[^a-zA-Z0-9._-]","_"); if(!safe.endsWith(".opus") && !safe.endsWith(".pcm")) safe=safe+".opus";
            currentFile=new File(dir,safe); currentFileName=name; currentTransferBtn=tvTransfer; fileBytes=0; fileOut=new FileOutputStream(currentFile); tvTransfer.setText("传输中"); uploadStatus.setText("正在传输 "+name); PNote.startGetFile(name,0);
        }catch(Throwable t){ uploadStatus.setText("开始传输失败："+t.getMessage()); }
    }
    /**
     * Progress is the byte count received so far, not a percentage.
     */
    private void updateTransferProgress(){ if(currentTransferBtn!=null) currentTransferBtn.setText(fmtBytes(fileBytes)); uploadStatus.setText("正在传输 "+currentFileName+" · "+fmtBytes(fileBytes)); }
    /**
     * State is cleared before the follow-up work, so a new transfer can start at once. On success,
     * local transcription and the upload run side by side on the same file.
     */
    private void finishTransfer(boolean ok){
        try{ if(fileOut!=null){ fileOut.flush(); fileOut.close(); } }catch(Throwable ignored){} fileOut=null; File finished=currentFile;
        if(currentTransferBtn!=null) currentTransferBtn.setText(ok?"已传输":"重试"); currentFile=null; currentFileName=null; currentTransferBtn=null;
        if(ok&&finished!=null&&finished.exists()) { uploadStatus.setText("传输完成，准备上传…"); startLocalTranscription(finished); uploadRecording(finished); }
        else if(!ok) uploadStatus.setText("传输失败，请重试");
    }

    // ─── 本地转写 + 上传 ────────────────────────────────────────────
    private void startLocalTranscription(final File file) {
        LocalTranscriber.enqueue(getApplicationContext(), file, new LocalTranscriber.Callback() {
            @Override public void onProgress(String stage, int percent) {
                runOnUiThread(() -> uploadStatus.setText(stage));
            }
            @Override public void onDone(String text) {
                int id = LocalStore.uploadedId(getApplicationContext(), file.getName());
                if (id > 0) {
                    Api.saveTranscript(getApplicationContext(), id, text, new Api.Callback() {
                        @Override public void onSuccess(JSONObject body) {}
                        @Override public void onError(String message) {}
                    });
                }
                runOnUiThread(() -> uploadStatus.setText("本地转写完成，共 " + text.length() + " 字"));
            }
            @Override public void onError(String message) {
                runOnUiThread(() -> uploadStatus.setText("本地转写失败：" + message));
            }
        });
    }
    /**
     * The detail screen takes the server recording id.
     */
    private void openDetail(int id) { Intent intent=new Intent(this,RecordingDetailActivity.class); intent.putExtra("recording_id",id); startActivity(intent); }
    /**
     * Without a login, the file stays only on the phone. On success, the id (0 when the reply has
     * none) is stored for the file. A positive id then sends the local transcript if one exists,
     * or else asks the server to transcribe, and then opens the detail screen.
     */
    private void uploadRecording(final File file){
        if(!Session.isLoggedIn(this)){ uploadStatus.setText("未登录：文件已保存到手机，登录后可上传"); return; }
        Api.uploadRecording(this,file,boundSn,recordSeconds,new Api.Callback(){
            @Override public void onSuccess(JSONObject body){
                JSONObject data=body.optJSONObject("data"); int id=data==null?0:data.optInt("id",0);
                LocalStore.markUploaded(DeviceFlowActivity.this, file.getName(), id);
                runOnUiThread(()->uploadStatus.setText("上传成功，已提交转写 #"+id));
                if(id>0){
                    String localText = LocalStore.transcript(DeviceFlowActivity.this, file.getName());
                    if (!localText.isEmpty()) {
                        Api.saveTranscript(DeviceFlowActivity.this, id, localText, new Api.Callback(){
                            @Override public void onSuccess(JSONObject body){ openDetail(id); }
                            @Override public void onError(String message){ runOnUiThread(()->uploadStatus.setText("回传本地转写失败："+message)); openDetail(id); }
                        });
                    } else {
                        Api.transcribe(DeviceFlowActivity.this,id,new Api.Callback(){
                            @Override public void onSuccess(JSONObject body){ openDetail(id); }
                            @Override public void onError(String message){ runOnUiThread(()->uploadStatus.setText("提交转写失败："+message)); }
                        });
                    }
                }
            }
            @Override public void onError(String message){ runOnUiThread(()->uploadStatus.setText("上传失败："+message)); }
        });
    }

    /**
     * Fades the pulse view between 35% and full alpha, 1.1 s each way, until it is stopped.
     */
    private void startPulse(){ stopPulse(); pulse.setAlpha(0.35f); pulseAnim=ObjectAnimator.ofFloat(pulse,"alpha",0.35f,1f); pulseAnim.setDuration(1100); pulseAnim.setRepeatMode(ObjectAnimator.REVERSE); pulseAnim.setRepeatCount(ObjectAnimator.INFINITE); pulseAnim.start(); }
    /**
     * Restores full alpha so a cancelled animation does not leave the view dimmed.
     */
    private void stopPulse(){ if(pulseAnim!=null){ pulseAnim.cancel(); pulseAnim=null; } pulse.setAlpha(1f); }
    private ObjectAnimator pulseAnim;
    /**
     * 1023 gives 1023 B, 1536 gives 1.5 KB and 5242880 gives 5.0 MB.
     */
    private String fmtBytes(long b){ if(b<1024) return b+" B"; if(b<1024*1024) return String.format(Locale.US,"%.1f KB",b/1024.0); return String.format(Locale.US,"%.1f MB",b/1024.0/1024.0); }

    /**
     * Reports visible (1) on resume and hidden (2) on pause to the SDK, only after it is
     * initialised.
     */
    @Override protected void onResume(){ super.onResume(); refreshDiagnostics(); if(sdkReady) try{ PNote.sendAppShowState(1);}catch(Throwable ignored){} }
    @Override protected void onPause(){ if(sdkReady) try{ PNote.sendAppShowState(2);}catch(Throwable ignored){} super.onPause(); }
    /**
     * Clearing the listener stops SDK events from reaching this activity after it is destroyed.
     * Any open transfer file is closed first, and posted scan and command steps are dropped.
     */
    @Override protected void onDestroy(){ scanHandler.removeCallbacksAndMessages(null); recHandler.removeCallbacksAndMessages(null); stopPulse(); stopTimer(); if(waveform!=null) waveform.setActive(false); finishTransfer(false); try{ DeviceManager.get(this).setUiListener(null); }catch(Throwable ignored){} super.onDestroy(); }
}
