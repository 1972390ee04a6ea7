/*
 * Runs a bound Android service that talks to a recording device over Bluetooth Low Energy and,
 * optionally, over a TCP socket on the device's Wi-Fi. App requests arrive as BluetoothEvent posts
 * on EventBus. Most become Cmd byte frames appended to the commands deque, and an interval loop
 * writes one frame every 100 ms to the write characteristic; OTA frames go straight to the OTA
 * characteristic instead. Every inbound packet, whether from the three notifying characteristics
 * or from the socket, is appended to backATdatas. A second loop takes one packet every 5 ms and
 * dispatches it in handlerInstruct by data type and command byte, and results reach the UI only
 * through the DeviceDataListener. A CONNECT request needs scanDevice to have filled scanResultList
 * first, and a dropped link clears the queues and starts a new scan.
 */
package com.selmetix.pnote.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.ParcelUuid;

import androidx.core.app.ActivityCompat;

import com.google.gson.Gson;
import com.koushikdutta.async.ByteBufferList;
import com.koushikdutta.async.DataEmitter;
import com.koushikdutta.async.callback.DataCallback;
import com.koushikdutta.async.http.WebSocket;
import com.polidea.rxandroidble2.RxBleClient;
import com.polidea.rxandroidble2.RxBleConnection;
import com.polidea.rxandroidble2.RxBleDevice;
import com.polidea.rxandroidble2.RxBleDeviceServices;
import com.polidea.rxandroidble2.scan.ScanFilter;
import com.polidea.rxandroidble2.scan.ScanResult;
import com.polidea.rxandroidble2.scan.ScanSettings;
import com.selmetix.pnote.bean.PenFileInfo;
import com.selmetix.pnote.bean.WindDeviceInfo;
import com.selmetix.pnote.bluetooth.BaseInstruct;
import com.selmetix.pnote.bluetooth.BluetoothConstants;
import com.selmetix.pnote.bluetooth.BluetoothEvent;
import com.selmetix.pnote.bluetooth.BluetoothType;
import com.selmetix.pnote.bluetooth.Cmd;
import com.selmetix.pnote.bluetooth.response.CBCResponseInstruct;
import com.selmetix.pnote.bluetooth.response.DeviceStateResponseInstruct;
import com.selmetix.pnote.bluetooth.response.DeviceVersionResponseInstruct;
import com.selmetix.pnote.bluetooth.response.FileDataResponseInstruct;
import com.selmetix.pnote.bluetooth.response.FileEndResponseInstruct;
import com.selmetix.pnote.bluetooth.response.FileListResponseInstruct;
import com.selmetix.pnote.bluetooth.response.FileNameResponseInstruct;
import com.selmetix.pnote.bluetooth.response.RealTimeResponseInstruct;
import com.selmetix.pnote.bluetooth.response.SizeResponseInstruct;
import com.selmetix.pnote.bluetooth.response.SnDataResponseInstruct;
import com.selmetix.pnote.bluetooth.response.WiFiDataResponseInstruct;
import com.selmetix.pnote.ui.DeviceDataListener;
import com.selmetix.pnote.util.ByteUtils;
import com.selmetix.pnote.util.PNoteLogger;
import com.selmetix.pnote.util.WindDefine;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.xutils.x;

/**
 * Implements four callback interfaces so that one object receives WebSocket strings, raw socket
 * data, Wi-Fi packets from the device and LongSocketClient events. The two byte-packet callbacks,
 * onDeviceWiFiAvailable and onReceiveBytes, feed backATdatas, so the Wi-Fi path shares the BLE
 * packet parser.
 */
public class WindBluetoothService extends Service implements WebSocket.StringCallback, DataCallback, DeviceWiFiDataCallback, LongSocketClient.SocketCallback {
    private static final String TAG = "BluetoothService";
    /**
     * Returned to every binding client; LocalBinder.getService gives direct access to this
     * instance, which is how a client reaches setDeviceDataListener.
     */
    private final IBinder binder = new LocalBinder();
    private RxBleClient rxBleClient;
    /**
     * Each live RxJava subscription is kept so it can be disposed: on a new scan or connection, on
     * a DISCONNECTED state, and in disconnect. getData restarts commandDisposable and
     * writeDisposable, the two interval loops.
     */
    private Disposable scanDisposable, connectDisposable, connectStateDisposable, commandDisposable, writeDisposable, notifyDisposable, reocordDataNotifyDisposable, otaDisposable;
    /**
     * Filled in by connectToDevice from the service with SERVICE_UUID. writeToDevice and
     * writeOTADataToDevice do nothing while the connection or their own characteristic is null.
     */
    private BluetoothGattCharacteristic writeBluetoothGattCharacteristic, notifyBluetoothGattCharacteristic, reocordDataNotifyBluetoothGattCharacteristic, otaBluetoothGattCharacteristic;
    private DeviceDataListener dataListener;
    private WindDeviceInfo deviceInfo;
    /**
     * Holds each device seen by the current scan once, keyed by MAC address. scanDevice clears it
     * on every restart, and a CONNECT event can only connect to an address listed here.
     */
    private List<ScanResult> scanResultList;
    private boolean isUserScan, isPauseRecord;
    /**
     * backATdatas is the inbound packet queue, which getData replaces with a synchronized LinkedList.
     * backRecorddatas is only ever cleared in this class.
     */
    private List<byte[]> backATdatas = new ArrayList<>(), backRecorddatas = new ArrayList<>();
    private Gson gson;
    /**
     * Outbound frames waiting for the write loop in getData, which sends the head every 100 ms.
     * Events on the main thread append while the loop runs on an RxJava thread, hence a concurrent
     * deque. It is cleared in disconnect and when the link drops.
     */
    private ConcurrentLinkedDeque<byte[]> commands = new ConcurrentLinkedDeque<>();
    private RxBleConnection rxBleConnection;
    private byte[] sessionIv;
    private StringBuffer resultBuffer = new StringBuffer(), tmpBuffer = new StringBuffer();
    private String asrUrl, btName, connectName, pcmFileName, mp3FileName;
    private String jointMp3FileName;
    private long tranferCount;
    private boolean isRecording, isTransferJoint, isCheck;
    private long progress;
    /**
     * Counts writes of the current head frame; the write loop removes the head once the count
     * reaches one and resets it.
     */
    private int sendTimes = 0;
    /**
     * Set true when an OTA upload starts and after each confirmed socket send, and false just
     * before each socket send.
     */
    private boolean isCanSendData;
    private LongSocketClient wiFiSocket;
    /**
     * Passed to LongSocketClient by initWiFiSocket. It stays 0 until a type 0x00 response with
     * command 0x1E sets it from that response's second data byte.
     */
    private int pinCode;
    /**
     * -1 for a whole-file transfer; otherwise the parsed start offset of a ranged TRANSFERFILE
     * request.
     */
    private int fromIndex;

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Single listener slot: a new call replaces the old listener, and null silences every report
     * because each report checks for null first.
     */
    public void setDeviceDataListener(DeviceDataListener listener) {
        this.dataListener = listener;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Installs a process-wide RxJava error handler. Any error RxJava cannot deliver elsewhere
        // then restarts both interval loops through getData and reports the current connection
        // state. onDestroy sets the handler back to null.
        RxJavaPlugins.setErrorHandler(new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                getData();
                if (dataListener != null) {
                    dataListener.onDeviceDataEvent(
                            BackJsonEncapsulation.backConnectJson(deviceInfo.name, deviceInfo.MAC, deviceInfo.isConnected));
                }
            }
        });
        // Initialises xUtils with the application context before anything in this service uses it.
        x.Ext.init(getApplication());
        isTransferJoint = false;
        isCheck = true;
        scanResultList = new ArrayList<>();
        //构造RxBleClient单例对象
        rxBleClient = RxBleClient.create(this);
        // Registers both onMessageEvent handlers. This must pair with the unregister in onDestroy,
        // or EventBus would keep delivering events to a destroyed service.
        EventBus.getDefault().register(this);
        deviceInfo = new WindDeviceInfo();
    }

    /**
     * Returns true when this service is already connected, or when the adapter reports a connected
     * state and some bonded device answers isConnected with true. It returns false in every other
     * case, including a failed permission check or any reflective call that throws.
     * BluetoothAdapter.getConnectionState and BluetoothDevice.isConnected are hidden platform
     * methods, reached through reflection. When the connected device's name contains pnote in any
     * letter case, the method derives connectName and btName, stores the device in deviceInfo and
     * starts scanDevice.
     */
    private boolean connectedBtDevice(boolean isUser) {
        int eventType = isUser ? WindDefine.BACK_CONNECT : WindDefine.BACK_DEVICESTATE;
        if (deviceInfo.isConnected) {
            PNoteLogger.e("设备已连接，如果需要新建连接，请先断开连接");
            if (dataListener != null) {
                dataListener.onDeviceDataEvent(
                        BackJsonEncapsulation.backConnectJson(deviceInfo.name, deviceInfo.MAC, deviceInfo.isConnected));
            }
            return true;
        } else {
            PNoteLogger.e("开始连接");
            BluetoothAdapter defaultAdapter = BluetoothAdapter.getDefaultAdapter();
            Class<BluetoothAdapter> defaultAdapterClass = BluetoothAdapter.class;
            //通过反射调用获取连接状态
            try {
                Method method = defaultAdapterClass.getDeclaredMethod("getConnectionState");
                method.setAccessible(true);
                int connectionState = (int) method.invoke(defaultAdapter);
                // Any state other than STATE_CONNECTED returns false without notifying the
                // listener.
                if (connectionState != BluetoothAdapter.STATE_CONNECTED) {
                    return false;
                }
                PNoteLogger.i("BluetoothAdapter.STATE_CONNECTED");

                boolean isConn = false;
                Set<BluetoothDevice> bondedDevices;
                // On API levels above 30, getBondedDevices needs the BLUETOOTH_CONNECT runtime
                // permission; without it the current state is reported and false is returned.
                if (Build.VERSION.SDK_INT > 30) {
                    if (ActivityCompat.checkSelfPermission(
                            this,
                            android.Manifest.permission.BLUETOOTH_CONNECT
                    ) != PackageManager.PERMISSION_GRANTED) {
                        PNoteLogger.e("获取权限失败");
                        if (dataListener != null) {
                            dataListener.onDeviceDataEvent(
                                    BackJsonEncapsulation.backConnectJson(deviceInfo.name, deviceInfo.MAC, deviceInfo.isConnected));
                        }
                        return false;
                    } else {
                        bondedDevices = defaultAdapter.getBondedDevices();
                    }
                } else {
                    bondedDevices = defaultAdapter.getBondedDevices();
                }
                PNoteLogger.i("devices:" + bondedDevices.size());
                // The first bonded device that reports connected ends the loop with true, whether
                // or not its name matches. A null device name makes toLowerCase throw, and the
                // catch turns that into false.
                for (BluetoothDevice device : bondedDevices) {
                    Method m = BluetoothDevice.class.getDeclaredMethod("isConnected");
                    method.setAccessible(true);
                    isConn = (Boolean) m.invoke(device);
                    if (isConn) {
                        PNoteLogger.i("connected:" + device.getName());
                        String bleName = device.getName();
                        String bLower = bleName.toLowerCase();
                        if (!(bLower.indexOf("pnote") == -1)) {
                            // A name with a hyphen is used as it stands. For example, PNote-A1
                            // gives connectName pnote-a1 and btName PNote, the part before the
                            // first hyphen.
                            if (!(bLower.indexOf("-") == -1)) {
                                connectName = bleName.toLowerCase();
                                btName = bleName.substring(0, bleName.indexOf("-"));
                            } else {
                                // Without a hyphen, the suffix is the last six hex digits of the
                                // colon-stripped address. For example, the name PNote with an
                                // address ending in AB:CD:EF gives connectName pnote-abcdef and
                                // btName PNote.
                                String address = device.getAddress().replaceAll(":", "");
                                connectName = bLower + "-" + address.substring(address.length() - 6);
                                connectName = connectName.toLowerCase();
                                btName = bleName;
                            }
                            deviceInfo.isbtConnected = true;
                            deviceInfo.MAC = device.getAddress();
                            deviceInfo.name = bleName;
                            scanDevice();
                        }
                        return true;
                    }
                }
                if (dataListener != null) {
                    dataListener.onDeviceDataEvent(
                            BackJsonEncapsulation.backConnectJson(deviceInfo.name, deviceInfo.MAC, deviceInfo.isConnected));
                }
                return false;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }
    }

    /**
     * Tears down in order. disconnect disposes every BLE subscription and reports the disconnected
     * state while the listener is still set. Then the socket closes, the global RxJava handler is
     * removed, and EventBus stops delivering.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        disconnect();
        if (wiFiSocket != null) {
            wiFiSocket.disconnect();
        }
        RxJavaPlugins.setErrorHandler(null);
        EventBus.getDefault().unregister(this);
    }

    /**
     * Main dispatcher for app requests, run on the main thread by EventBus. Most cases only append
     * a frame to commands, so the write happens up to 100 ms later on the write loop, in arrival
     * order. The two OTA request cases call writeOTADataToDevice at once, and TESTBUF parses its
     * buffer on the spot.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(BluetoothEvent bluetoothEvent) {
        byte[] buffer;
        switch (bluetoothEvent.getBluetoothType()) {
            case SCAN:
                isUserScan = false;
                scanDevice();
                break;
            // When already connected, the current state is reported instead of scanning; SCAN
            // above rescans even while connected.
            case BACKSCAN:
                if (deviceInfo.isConnected) {
                    if (dataListener != null) {
                        dataListener.onDeviceDataEvent(
                                BackJsonEncapsulation.backConnectJson(deviceInfo.name, deviceInfo.MAC, deviceInfo.isConnected));
                    }
                } else {
                    isUserScan = false;
                    scanDevice();
                }
                break;
            case STOPSCAN:
                if (scanDisposable != null && !scanDisposable.isDisposed()) {
                    scanDisposable.dispose();
                }
                break;
            case WRITE:
                // Raw frames from sendData enter the queue here unchanged.
                commands.addLast(bluetoothEvent.getBuffer());
                break;
            // Resets the transfer and recording flags, then looks up the MAC address carried in
            // the buffer bytes (decoded with the platform default charset) in scanResultList. A
            // match goes to connectToDevice. No match reports the requested address with the
            // current connection state, so a CONNECT sent before the scan has seen the device
            // fails at once.
            case CONNECT:
                isTransferJoint = false;
                isRecording = false;
                isPauseRecord = false;
                if (deviceInfo.isConnected) {
                    if (dataListener != null) {
                        dataListener.onDeviceDataEvent(
                                BackJsonEncapsulation.backConnectJson(deviceInfo.name, deviceInfo.MAC, deviceInfo.isConnected));
                    }
                } else {
                    Boolean isRight = false;
                    ScanResult result = null;
                    String address = new String(bluetoothEvent.getBuffer());
                    for (int i = 0; i < scanResultList.size(); i++) {
                        ScanResult scanResult = scanResultList.get(i);
                        RxBleDevice bluetoothDevice = scanResult.getBleDevice();
                        if (bluetoothDevice.getMacAddress() != null) {
                            if (bluetoothDevice.getMacAddress().equals(address)) {
                                result = scanResult;
                                isRight = true;
                                connectToDevice(result);
                                break;
                            }
                        }
                    }
                    if (!isRight) {
                        if (dataListener != null) {
                            dataListener.onDeviceDataEvent(
                                    BackJsonEncapsulation.backConnectJson(deviceInfo.name, address, deviceInfo.isConnected));
                        }
                    }
                }
                break;
            case CANCLESCAN:
                if (scanDisposable != null && !scanDisposable.isDisposed()) {
                    scanDisposable.dispose();
                }
                break;
            case DISCONNECT:
                disconnect();
                break;
            case ISCONNECTBLE:
                if (dataListener != null) {
                    dataListener.onDeviceDataEvent(
                            BackJsonEncapsulation.backConnectJson(deviceInfo.name, deviceInfo.MAC, deviceInfo.isConnected));
                }
                break;
            case DELETEFILE:
                buffer = bluetoothEvent.getBuffer();
                commands.addLast(Cmd.delFileData(buffer).getData());
                break;
            case DELETEALLFILE:
                commands.addLast(Cmd.delAllFileData().getData());
                break;
            case SENDAPPSHOWSTATE:
                buffer = bluetoothEvent.getBuffer();
                // Only the first buffer byte is sent; the same holds for the gain, low-power and
                // file-time cases below.
                commands.addLast(Cmd.sendAppShowState(buffer[0]).getData());
                break;
            // All three start cases set the recording flags and take the file name from the
            // buffer, or use an empty name when there is none. STARTRECORDONLYAPP sends no frame,
            // so only this side starts collecting audio. recordState becomes 1 when connected;
            // otherwise it becomes 0 and the name is emptied.
            case STARTRECORDONLYAPP:
            case STARTBTNBACKRECORD:
            case STARTRECORD:
                isPauseRecord = false;
                isRecording = true;
                byte[] recodBuffer = bluetoothEvent.getBuffer();
                if (recodBuffer != null) {
                    pcmFileName = new String(recodBuffer);
                } else {
                    pcmFileName = "";
                }
                byte[] sendRecordData;
                if (deviceInfo.isConnected) {
                    deviceInfo.recordState = 1;
                } else {
                    deviceInfo.recordState = 0;
                    pcmFileName = "";
                }
                if (bluetoothEvent.getBluetoothType() == BluetoothType.STARTBTNBACKRECORD) {
                    BaseInstruct baseInstruct = Cmd.startBtnBackRecord();
                    sendRecordData = baseInstruct.getData();
                    commands.addLast(sendRecordData);
                } else if (bluetoothEvent.getBluetoothType() == BluetoothType.STARTRECORD) {
                    BaseInstruct baseInstruct = Cmd.startRecord();
                    sendRecordData = baseInstruct.getData();
                    commands.addLast(sendRecordData);
                }
                break;
            // Pause sets recordState to 2 and reports it before the queued frame is written;
            // isPauseRecord is set last.
            case PAUSEBTNBACKRECORD:
            case PAUSERECORD:
                deviceInfo.recordState = 2;
                byte[] sendData;
                if (bluetoothEvent.getBluetoothType() == BluetoothType.PAUSEBTNBACKRECORD) {
                    BaseInstruct baseInstruct = Cmd.pauseBtnBackRecord();
                    sendData = baseInstruct.getData();
                } else {
                    BaseInstruct baseInstruct = Cmd.pauseRecord();
                    sendData = baseInstruct.getData();
                }
                commands.addLast(sendData);
                if (dataListener != null) {
                    dataListener.onDeviceDataEvent(
                            BackJsonEncapsulation.backRecordJson(this, "", deviceInfo.recordState, pcmFileName));
                }
                isPauseRecord = true;
                break;
            // Continue returns recordState to 1 and reports it, again ahead of the queued frame.
            case CONTINUEBTNBACKRECORD:
            case CONTINUERECORD:
                isPauseRecord = false;
                deviceInfo.recordState = 1;
                byte[] continueData;
                if (bluetoothEvent.getBluetoothType() == BluetoothType.CONTINUEBTNBACKRECORD) {
                    BaseInstruct baseInstruct = Cmd.continueBtnBackRecord();
                    continueData = baseInstruct.getData();
                } else {
                    BaseInstruct baseInstruct = Cmd.continueRecord();
                    continueData = baseInstruct.getData();
                }
                commands.addLast(continueData);
                if (dataListener != null) {
                    dataListener.onDeviceDataEvent(
                            BackJsonEncapsulation.backRecordJson(this, "", deviceInfo.recordState, pcmFileName));
                }
                break;
            // Stop reports recordState 0 right away, ahead of the queued stop frame. A later type
            // 0x01 packet with command 0x04 from the device reports 0 again.
            case STOPBTNBACKRECORD:
            case STOPRECORD:
                isPauseRecord = false;
                isRecording = false;
                deviceInfo.recordState = 0;
                if (dataListener != null) {
                    dataListener.onDeviceDataEvent(
                            BackJsonEncapsulation.backRecordJson(this, "", deviceInfo.recordState, pcmFileName));
                }
                if (bluetoothEvent.getBluetoothType() == BluetoothType.STOPBTNBACKRECORD) {
                    BaseInstruct baseInstruct = Cmd.stopBtnBackRecord();
                    commands.addLast(baseInstruct.getData());
                } else {
                    BaseInstruct baseInstruct = Cmd.stopRecord();
                    commands.addLast(baseInstruct.getData());
                }
                break;
            case GETFILELIST:
                BaseInstruct instruct = Cmd.getAudioList();
                commands.addLast(instruct.getData());
                break;
            // Resets progress, tranferCount and fromIndex before the request so that a new
            // transfer counts from zero. A non-null end offset selects a ranged request and names
            // the local file temp_ plus the UTF-8-decoded name. Otherwise the whole file is
            // requested from the start offset.
            case TRANSFERFILE:
                progress = 0;
                tranferCount = 0;
                isTransferJoint = false;
                fromIndex = -1;
                String endOffset = bluetoothEvent.getEndOffset();
                if (endOffset != null) {
                    isTransferJoint = true;
                    try {
                        String name = new String(bluetoothEvent.getBuffer(), "UTF-8");
                        jointMp3FileName = new String("temp_" + name);
                    } catch (UnsupportedEncodingException e) {
                        throw new RuntimeException(e);
                    }
                    // getStartOffset must hold a decimal integer here. The same string also goes
                    // unparsed into the ranged request.
                    fromIndex = Integer.parseInt(bluetoothEvent.getStartOffset());
                    PNoteLogger.e("TRANSFERFILE:name" + jointMp3FileName + ",fromIndex:" + fromIndex + ",end:" + endOffset);
                    BaseInstruct baseInstruct = Cmd.getFileDataByFromToEnd(bluetoothEvent.getBuffer(), bluetoothEvent.getStartOffset(), endOffset);
                    commands.addLast(baseInstruct.getData());
                } else {
                    PNoteLogger.e("TRANSFERFILE1:name" + jointMp3FileName);
                    BaseInstruct baseInstruct = Cmd.getFileData(bluetoothEvent.getBuffer(), bluetoothEvent.getStartOffset());
                    commands.addLast(baseInstruct.getData());
                }
                break;
            case STOPTRANSFERFILE:
                isTransferJoint = false;
                // isTransferJoint is cleared at once, before the stop frame is written.
                BaseInstruct baseInstruct = Cmd.stopFileInput();
                commands.addLast(baseInstruct.getData());
                break;
            case GETCBC:
                commands.addLast(Cmd.getBattery().getData());
                break;
            case GETDEVICEVERSION:
                commands.addLast(Cmd.getVersion().getData());
                break;
            case SyncTime:
                commands.addLast(Cmd.syncTime(bluetoothEvent.getBuffer()).getData());
                break;
            case GetSn:
                commands.addLast(Cmd.getSnData().getData());
                break;
            case GETDEVICESTATE:
                commands.addLast(Cmd.getDeviceStateData().getData());
                break;
            case GETRECORDTIME:
                commands.addLast(Cmd.getRecordTime().getData());
                break;
            case GETRECORDFILENAME:
                commands.addLast(Cmd.getRecordFileName().getData());
                break;
            case OPENWIFI:
                commands.addLast(Cmd.openWiFi().getData());
                break;
            case CLOSEWIFI:
                commands.addLast(Cmd.closeWiFi().getData());
                break;
            // Opens the TCP link to the device; OPENWIFI above only asks the device, over BLE, to
            // enable its Wi-Fi.
            case CONNECTWIFI:
                initWiFiSocket();
                break;
            // With no socket, state 3 is sent directly; this is the same code onDisconnect
            // reports.
            case DISCONNECTWIFI:
                if (wiFiSocket != null) {
                    wiFiSocket.disconnect();
                    wiFiSocket = null;
                } else {
                    if (dataListener != null) {
                        dataListener.onDeviceDataEvent(BackJsonEncapsulation.backWiFiStateJson(3, ""));
                    }
                }
                break;
            // Reports 2 for a connected socket and 3 otherwise, the same codes that
            // onConnectSuccess and onDisconnect send.
            case WIFISTATE:
                if (wiFiSocket != null) {
                    if (wiFiSocket.isConnected()) {
                        if (dataListener != null) {
                            dataListener.onDeviceDataEvent(BackJsonEncapsulation.backWiFiStateJson(2, ""));
                        }
                    } else {
                        if (dataListener != null) {
                            dataListener.onDeviceDataEvent(BackJsonEncapsulation.backWiFiStateJson(3, ""));
                        }
                    }
                } else {
                    if (dataListener != null) {
                        dataListener.onDeviceDataEvent(BackJsonEncapsulation.backWiFiStateJson(3, ""));
                    }
                }
                break;
            case HOTSPOT:
                commands.addLast(Cmd.hotspotState().getData());
                break;
            // Runs the given buffer through the packet parser on the main thread, bypassing
            // backATdatas and the read loop.
            case TESTBUF:
                byte[] bufferData = bluetoothEvent.getBuffer();
                handlerInstruct(bufferData);
                break;
            case GETDEVICECAPACITY:
                commands.addLast(Cmd.getSize().getData());
                break;
            case GETDEVICEGAIN:
                commands.addLast(Cmd.getCurDeviceGain().getData());
                break;
            case SETDEVICEGAIN:
                byte[] gainBuffer = bluetoothEvent.getBuffer();
                commands.addLast(Cmd.setCurDeviceGain(gainBuffer[0]).getData());
                break;
            case GETDEVICELOWPOWER:
                commands.addLast(Cmd.getCurDeviceLowPowerRecordMode().getData());
                break;
            case SETDEVICELOWPOWER:
                byte[] lowPowerData = bluetoothEvent.getBuffer();
                commands.addLast(Cmd.setCurDeviceLowPowerRecordMode(lowPowerData[0]).getData());
                break;
            // These two OTA requests skip the commands deque and write to the OTA characteristic
            // at once, so they are not ordered behind queued commands.
            case GETDEVICEVERSIONCODE:
                writeOTADataToDevice(Cmd.getDeviceVersionCode().getData());
                break;
            case REQUESTDEVICEOTAGOTO:
                writeOTADataToDevice(Cmd.requestDeviceGotoOtaMode().getData());
                break;
            case SENDFILEDATA:
                buffer = bluetoothEvent.getBuffer();
                sendOtaDataToDevice(buffer);
                break;
            case SENDFILETIME:
                byte[] fileTimeBuffer = bluetoothEvent.getBuffer();
                commands.addLast(Cmd.setCurDeviceTime(fileTimeBuffer[0]).getData());
                break;
            case BK_GETHDVERSION:
                commands.addLast(Cmd.sendBK_GETHDVERSION().getData());
                break;
            case BK_UPGRADEHD:
                byte[] upGradeHdData = bluetoothEvent.getBuffer();
                commands.addLast(Cmd.sendBK_UPGRADEHD(upGradeHdData).getData());
                break;
            default:
                break;
        }
    }

    /**
     * Reuses a connected socket and reports state 2. Otherwise it builds a newly configured client
     * from LongSocketClient.getInstance and connects with this service as callback. The pin code
     * is whatever the device last reported, or 0 if it has reported none.
     */
    private void initWiFiSocket() {
        if (wiFiSocket != null) {
            if (wiFiSocket.isConnected()) {
                if (dataListener != null) {
                    dataListener.onDeviceDataEvent(BackJsonEncapsulation.backWiFiStateJson(2, ""));
                }
                return;
            }
        }
        // The card's hotspot address; the system property "pnote.wifi.host" points it elsewhere (e.g. 127.0.0.1).
        String serverAddress = System.getProperty("pnote.wifi.host", "192.168.1.1");
        int serverPort = 27689;
        wiFiSocket = LongSocketClient.getInstance()
                .setDebugLogEnable(true)
                .setHeartbeatConfig(30000, new byte[]{0x01}) // 心跳间隔30秒
                .setMaxTempBufferSize(1024 * 1024)          // 安全长度
                .setConnectTimeout(5000)                    // 连接超时5秒
                .setPinCode(pinCode)                   // 密码
                .setMaxReconnectCount(5);                   // 最大重连5次
        // 启动连接
        wiFiSocket.init(serverAddress, serverPort, this);
        wiFiSocket.connect();
    }

    /**
     * Uploads a firmware image in chunks on a new thread, rechecking the BLE link before each
     * chunk. Over a connected socket, chunks are 1024 bytes with 10 ms pauses; otherwise they are
     * 160 bytes written to the OTA characteristic with 100 ms pauses. The choice is made per
     * chunk, so the path can change mid-upload. Example: 1000 bytes over BLE go as six 160-byte
     * chunks and a final 40-byte chunk. Progress is reported at the start, after every 30th chunk
     * and at the end.
     */
    private void sendOtaDataToDevice(byte[] buffer) {
        Thread downloadThread = new Thread() {
            public void run() {
                super.run();
                int total = buffer.length;
                int pro = 0, sendLen = 0, sleepTime = 100;
                isCanSendData = true;
                if (dataListener != null) {
                    dataListener.onDeviceDataEvent(BackJsonEncapsulation.backDataReceiveProgressJson(pro, total));
                }
                sendLen = 160;
                int index = 0;
                int count = 0;
                while (pro < total) {
                    // A lost BLE link ends the upload with no final progress report and no closing
                    // frame, even when the socket is carrying the chunks.
                    if (!deviceInfo.isConnected) {
                        return;
                    }
                    if(wiFiSocket != null && wiFiSocket.isConnected()){
                        sendLen = 1024;
                        sleepTime = 10;
                    }else{
                        sendLen = 160;
                        sleepTime = 100;
                    }
                    if (pro + sendLen < total) {
                        count = sendLen;
                    } else {
                        count = total - pro;
                    }
                    index++;
                    byte[] data = new byte[count];
                    System.arraycopy(buffer, pro, data, 0, count);
                    if(wiFiSocket != null && wiFiSocket.isConnected()){
                        isCanSendData = false;
                        wiFiSocket.sendBytes(data);
                    }else{
                        writeOTADataToDevice(data);
                    }
                    // The reported progress excludes the chunk just sent, because pro grows only
                    // after the pause. After 30 chunks of 160 bytes, the report says 4640 of
                    // total.
                    if (index >= 30) {
                        index = 0;
                        if (dataListener != null) {
                            dataListener.onDeviceDataEvent(BackJsonEncapsulation.backDataReceiveProgressJson(pro, total));
                        }
                    }
                    try {
                        Thread.sleep(sleepTime);
                    } catch (InterruptedException e) {
                        PNoteLogger.e("" + e.getLocalizedMessage());
                    }
                    pro += count;
                }
                if (dataListener != null) {
                    dataListener.onDeviceDataEvent(BackJsonEncapsulation.backDataReceiveProgressJson(total, total));
                }
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    PNoteLogger.e("" + e.getLocalizedMessage());
                }
                // The closing frame's payload is the total length as four little-endian bytes; a
                // 1000-byte image gives E8 03 00 00. It is sent 500 ms after the last chunk.
                byte[] fileDataMD5 = ByteUtils.intToBytesLittleEndian(total);
                BaseInstruct baseInstruct = Cmd.sendOtaFileMD5(fileDataMD5);
                byte[] backData = baseInstruct.getData();
                writeOTADataToDevice(backData);
            }
        };
        downloadThread.start();
    }

    /**
     * Receives the state changes that connectToDevice's observer posts, on the main thread.
     * CONNECTED clears stale inbound packets, and the success report comes 1.5 s later from a new
     * thread while discovery and notification setup run in parallel. DISCONNECTED reports the drop
     * and starts a new scan, so the service keeps looking for devices after every disconnect.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(RxBleConnection.RxBleConnectionState state) {
        switch (state) {
            case CONNECTED:
                deviceInfo.isConnected = true;
                isUserScan = false;
                backATdatas.clear();
                Thread connectThreads = new Thread() {
                    @Override
                    public void run() {
                        super.run();
                        try {
                            Thread.sleep(1500);
                        } catch (InterruptedException e) {
                            PNoteLogger.e(e.getMessage());
                        }
                        if (dataListener != null) {
                            PNoteLogger.e("连接成功");
                            dataListener.onDeviceDataEvent(
                                    BackJsonEncapsulation.backConnectJson(deviceInfo.name, deviceInfo.MAC, deviceInfo.isConnected));
                        }
                    }
                };
                connectThreads.start();
                break;
            case DISCONNECTED:
                isUserScan = false;
                deviceInfo.isConnected = false;
                if (dataListener != null) {
                    dataListener.onDeviceDataEvent(
                            BackJsonEncapsulation.backConnectJson(deviceInfo.name, deviceInfo.MAC, deviceInfo.isConnected));
                }
                scanDevice();
                break;
            default:
                break;
        }
    }

    /**
     * Restarts a low-latency scan filtered to devices advertising SEARCH_UUID. With
     * CALLBACK_TYPE_ALL_MATCHES the same device arrives on every advertisement, so results are
     * deduplicated by MAC, and only the first sighting is stored and reported. The product type
     * sent with each report is the first byte of the manufacturer data XORed with 0x35, or 0 when
     * there is none. A scan error reports the current connection state.
     */
    private void scanDevice() {
        PNoteLogger.e("开始搜索");
        if (scanDisposable != null && !scanDisposable.isDisposed()) {
            scanDisposable.dispose();
        }
        scanResultList.clear();
        scanDisposable = rxBleClient.scanBleDevices(new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES).build(),
                        new ScanFilter.Builder().setServiceUuid(ParcelUuid.fromString(BluetoothConstants.SEARCH_UUID)).build())
                .subscribe(new Consumer<ScanResult>() {
                    @Override
                    public void accept(ScanResult scanResult) throws Exception {

                        PNoteLogger.e("搜索到设备: " + scanResult.getBleDevice().getMacAddress() + "," + scanResult.toString());
                        boolean isRight = false;
                        String address = scanResult.getBleDevice().getMacAddress();
                        for (int i = 0; i < scanResultList.size(); i++) {
                            ScanResult tempScanResult = scanResultList.get(i);
                            RxBleDevice bluetoothDevice = tempScanResult.getBleDevice();
                            if (bluetoothDevice.getMacAddress().equals(address)) {
                                isRight = true;
                                break;
                            }
                        }

                        byte[] scanRecord = scanResult.getScanRecord().getBytes();
                        byte[] dataSN = parseScanRecord(scanRecord);

                        int productType = 0;
                        if (dataSN!=null) {
                            productType = dataSN[0] ^ 0x35;
                        }

                        if (!isRight) {
                            scanResultList.add(scanResult);
                            if (dataListener != null) {
                                if (dataListener != null) {
                                    dataListener.onDeviceDataEvent(BackJsonEncapsulation.backSeachJson(scanResult.getBleDevice().getName(), scanResult.getBleDevice().getMacAddress(), productType));
                                }
                            }
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        throwable.printStackTrace();
                        if (dataListener != null) {
                            dataListener.onDeviceDataEvent(BackJsonEncapsulation.backConnectJson(deviceInfo.name, deviceInfo.MAC, deviceInfo.isConnected));
                        }
                    }
                });
    }

    // 从扫描记录中解析指定类型的数据
    private byte[] parseScanRecord(byte[] scanRecord) {
        // Walks the advertising record as length-type-data structures, where the length byte
        // counts the type byte plus the data. Example: bytes 02 01 06 03 FF AA BB give first a
        // type 01 structure with data 06, then a type FF structure with data AA BB, which is
        // returned. A zero length marks the end padding and stops the walk. Null means no
        // manufacturer structure was found.
        int index = 0;
        while (index < scanRecord.length) {
            int length = scanRecord[index++] & 0xFF;
            if (length == 0) {
                break;
            }
            int type = scanRecord[index++] & 0xFF;
            // Arrays.copyOfRange pads with zero bytes when a structure claims more bytes than
            // remain in the record.
            byte[] data = Arrays.copyOfRange(scanRecord, index, index + length - 1);
            index += length - 1;
            // 0xFF 为厂商自定义数据
            if (type == 0xFF) {
                return data;
            }
        }
        return null;
    }


    /**
     * Stops scanning and drops any earlier connection attempt before connecting. Name and MAC are
     * recorded at once, so reports name the target even if the connection fails.
     * establishConnection(false) connects directly rather than waiting for the device to come in
     * range. The state observer and the getData loops start immediately, before the connection
     * completes; frames the write loop takes before the characteristics are found are not written.
     */
    private void connectToDevice(ScanResult scanResult) {
        if (scanDisposable != null && !scanDisposable.isDisposed()) {
            scanDisposable.dispose();
        }

        if (connectDisposable != null && !connectDisposable.isDisposed()) {
            connectDisposable.dispose();
        }
        deviceInfo.name = scanResult.getBleDevice().getName();
        deviceInfo.MAC = scanResult.getBleDevice().getMacAddress();
        //连接设备
        connectDisposable = scanResult.getBleDevice()
                .establishConnection(false)
                .subscribe(
                        new Consumer<RxBleConnection>() {
                            @Override
                            public void accept(RxBleConnection rxBleConnection) {
                                // Marked connected here, and again by the CONNECTED state event.
                                deviceInfo.isConnected = true;
                                WindBluetoothService.this.rxBleConnection = rxBleConnection;
                                rxBleConnection
                                        .discoverServices()
                                        .subscribe(new Consumer<RxBleDeviceServices>() {
                                            @Override
                                            public void accept(RxBleDeviceServices rxBleDeviceServices) {
                                                List<BluetoothGattService> services = rxBleDeviceServices.getBluetoothGattServices();
                                                for (BluetoothGattService service : services) {
                                                    // Only the first service with SERVICE_UUID is
                                                    // searched; the break after its loop skips the rest.
                                                    // Each characteristic is matched by both a property
                                                    // bit and its UUID. A match on the notify, OTA or
                                                    // record UUID starts that notification subscription
                                                    // at once.
                                                    if (service.getUuid().equals(UUID.fromString(BluetoothConstants.SERVICE_UUID))) {
                                                        List<BluetoothGattCharacteristic> bluetoothGattCharacteristics = service.getCharacteristics();
                                                        for (BluetoothGattCharacteristic bluetoothGattCharacteristic : bluetoothGattCharacteristics) {
                                                            if ((bluetoothGattCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0
                                                                    || (bluetoothGattCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0) {
                                                                if (bluetoothGattCharacteristic.getUuid().equals(UUID.fromString(BluetoothConstants.WRITE_UUID))) {
                                                                    writeBluetoothGattCharacteristic = bluetoothGattCharacteristic;
                                                                }
                                                            }
                                                            if ((bluetoothGattCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                                                                if (bluetoothGattCharacteristic.getUuid().equals(UUID.fromString(BluetoothConstants.NOTIFY_UUID))) {
                                                                    notifyBluetoothGattCharacteristic = bluetoothGattCharacteristic;
                                                                    notifyByDevice(rxBleConnection);
                                                                }
                                                            }

                                                            if ((bluetoothGattCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0
                                                                    || (bluetoothGattCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0) {
                                                                if (bluetoothGattCharacteristic.getUuid().equals(UUID.fromString(BluetoothConstants.OTA_UUID))) {
                                                                    otaBluetoothGattCharacteristic = bluetoothGattCharacteristic;
                                                                    notifyOtaByDevice(rxBleConnection);
                                                                }
                                                            }

                                                            if ((bluetoothGattCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                                                                if (bluetoothGattCharacteristic.getUuid().equals(UUID.fromString(BluetoothConstants.NOTIFY_BTN_UUID))) {
                                                                    reocordDataNotifyBluetoothGattCharacteristic = bluetoothGattCharacteristic;
                                                                    recordDataNotifyByDevice(rxBleConnection);
                                                                }
                                                            }
                                                        }
                                                        break;
                                                    }

                                                }

                                                // Requests a 515-byte MTU after the characteristic
                                                // search, and the granted value is only logged.
                                                // Since the ATT payload is the MTU minus 3, a grant
                                                // of 515 leaves room for the 256-byte pieces the
                                                // write methods produce.
                                                rxBleConnection.requestMtu(515).subscribe(new Consumer<Integer>()
                                                {
                                                    @Override
                                                    public void accept(Integer integer) throws Exception
                                                    {
                                                        PNoteLogger.e("设置MTU:"+integer);
                                                    }
                                                });
                                            }
                                        }, new Consumer<Throwable>() {
                                            @Override
                                            public void accept(Throwable throwable) throws Exception {
                                                throwable.printStackTrace();
                                                if (dataListener != null) {
                                                    dataListener.onDeviceDataEvent(
                                                            BackJsonEncapsulation.backConnectJson(deviceInfo.name, deviceInfo.MAC, deviceInfo.isConnected));
                                                }
                                            }
                                        });
                            }
                        },
                        new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) throws Exception {
                                throwable.printStackTrace();
                                if (dataListener != null) {
                                    dataListener.onDeviceDataEvent(
                                            BackJsonEncapsulation.backConnectJson(deviceInfo.name, deviceInfo.MAC, deviceInfo.isConnected));
                                }
                            }
                        }
                );

        // Every state change is reposted on EventBus for the state handler above. On DISCONNECTED
        // this observer disposes the notification, connection, loop and OTA subscriptions, itself
        // included, and clears all three queues, so nothing queued for the old link is sent on a
        // new one.
        connectStateDisposable = scanResult.getBleDevice()
                .observeConnectionStateChanges()
                .subscribe(
                        new Consumer<RxBleConnection.RxBleConnectionState>() {
                            @Override
                            public void accept(RxBleConnection.RxBleConnectionState rxBleConnectionState) {
                                EventBus.getDefault().post(rxBleConnectionState);
                                if (rxBleConnectionState == RxBleConnection.RxBleConnectionState.DISCONNECTED) {
                                    if (notifyDisposable != null && !notifyDisposable.isDisposed()) {
                                        notifyDisposable.dispose();
                                    }
                                    if (reocordDataNotifyDisposable != null && !reocordDataNotifyDisposable.isDisposed()) {
                                        reocordDataNotifyDisposable.dispose();
                                    }
                                    if (connectDisposable != null && !connectDisposable.isDisposed()) {
                                        connectDisposable.dispose();
                                    }
                                    if (connectStateDisposable != null && !connectStateDisposable.isDisposed()) {
                                        connectStateDisposable.dispose();
                                    }
                                    if (writeDisposable != null && !writeDisposable.isDisposed()) {
                                        writeDisposable.dispose();
                                    }
                                    if (commandDisposable != null && !commandDisposable.isDisposed()) {
                                        commandDisposable.dispose();
                                    }

                                    if (otaDisposable != null && !otaDisposable.isDisposed()) {
                                        otaDisposable.dispose();
                                    }

                                    backRecorddatas.clear();
                                    backATdatas.clear();
                                    commands.clear();
                                }
                            }
                        },
                        new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) throws Exception {
                                // An error in the state stream marks the device disconnected and
                                // reports it, without disposing the other subscriptions.
                                throwable.printStackTrace();
                                deviceInfo.isConnected = false;
                                if (dataListener != null) {
                                    dataListener.onDeviceDataEvent(
                                            BackJsonEncapsulation.backConnectJson(deviceInfo.name, deviceInfo.MAC, deviceInfo.isConnected));
                                }
                            }
                        }
                );

        getData();
    }

    /**
     * Restarts the two polling loops that separate Bluetooth I/O from the rest of the service.
     * Both start after 1 s and run on RxJava's computation scheduler, the default for interval, so
     * handlerInstruct and most listener calls run off the main thread. The write loop ticks every
     * 100 ms and sends at most one frame, about ten per second. The read loop ticks every 5 ms and
     * parses at most one packet, up to 200 per second, so bursts wait in backATdatas.
     */
    private void getData() {
        if (commandDisposable != null && !commandDisposable.isDisposed()) {
            commandDisposable.dispose();
        }

        if (writeDisposable != null && !writeDisposable.isDisposed()) {
            writeDisposable.dispose();
        }

        // Packets still unparsed in the old list are discarded when the list is replaced.
        backATdatas = Collections.synchronizedList(new LinkedList<>());
        writeDisposable = Observable.interval(1000, 100, TimeUnit.MILLISECONDS)
                .subscribe(new Consumer<Long>() {
                    @Override
                    public void accept(Long aLong) {
                        // The head is peeked, written and then removed, so a frame the main thread
                        // appends meanwhile stays behind it. writeToDevice returns without writing
                        // when there is no connection or write characteristic, and the head is
                        // removed anyway.
                        if (commands.size() != 0) {
                            writeToDevice(commands.getFirst());
                            sendTimes++;
                            if (sendTimes >= 1) {
                                sendTimes = 0;
                                commands.removeFirst();
                            }
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        throwable.printStackTrace();
                    }
                });

        commandDisposable = Observable.interval(1000, 5, TimeUnit.MILLISECONDS)
                .subscribe(new Consumer<Long>() {
                    @Override
                    public void accept(Long aLong) {
                        // Only this loop removes packets, so the size check and remove(0) cannot
                        // race with another taker; appends come from notification and socket
                        // threads. handlerInstruct catches its own exceptions, so a bad packet
                        // does not end this loop.
                        if (backATdatas.size() > 0) {
                            byte[] recordData = backATdatas.remove(0);
                            handlerInstruct(recordData);
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // If the loop itself fails, it restarts both loops through getData and
                        // reports the connection state.
                        throwable.printStackTrace();
                        getData();
                        if (dataListener != null) {
                            dataListener.onDeviceDataEvent(
                                    BackJsonEncapsulation.backConnectJson(deviceInfo.name, deviceInfo.MAC, deviceInfo.isConnected));
                        }
                    }
                });

    }

    /**
     * Subscribes to the main notify characteristic on the io scheduler. The flatMap flattens the
     * Observable emitted by setup into single packets, and each packet is appended unparsed to
     * backATdatas. A setup or notification error reports the current connection state.
     */
    private void notifyByDevice(RxBleConnection rxBleConnection) {
        notifyDisposable = rxBleConnection
                .setupNotification(notifyBluetoothGattCharacteristic)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .flatMap(new Function<Observable<byte[]>, ObservableSource<byte[]>>() {
                    @Override
                    public ObservableSource<byte[]> apply(Observable<byte[]> observable) {
                        return observable;
                    }
                })
                .subscribe(new Consumer<byte[]>() {
                    @Override
                    public void accept(byte[] bytes) {
                        backATdatas.add(bytes);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        throwable.printStackTrace();
                        if (dataListener != null) {
                            dataListener.onDeviceDataEvent(
                                    BackJsonEncapsulation.backConnectJson(deviceInfo.name, deviceInfo.MAC, deviceInfo.isConnected));
                        }
                    }
                });
    }

    /**
     * Uses the same pattern for the OTA characteristic, whose replies share backATdatas and the
     * parser; errors are only printed.
     */
    private void notifyOtaByDevice(RxBleConnection rxBleConnection) {
        otaDisposable = rxBleConnection
                .setupNotification(otaBluetoothGattCharacteristic)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .flatMap(new Function<Observable<byte[]>, ObservableSource<byte[]>>() {
                    @Override
                    public ObservableSource<byte[]> apply(Observable<byte[]> observable) {
                        return observable;
                    }
                })
                .subscribe(new Consumer<byte[]>() {
                    @Override
                    public void accept(byte[] bytes) {
                        backATdatas.add(bytes);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        throwable.printStackTrace();
                    }
                });
    }


    /**
     * Uses the same pattern for the record characteristic. No error consumer is given, so an error
     * goes to the global RxJava handler from onCreate, which restarts the loops and reports the
     * connection state.
     */
    private void recordDataNotifyByDevice(RxBleConnection rxBleConnection) {
        reocordDataNotifyDisposable = rxBleConnection
                .setupNotification(reocordDataNotifyBluetoothGattCharacteristic)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .flatMap(new Function<Observable<byte[]>, ObservableSource<byte[]>>() {
                    @Override
                    public ObservableSource<byte[]> apply(Observable<byte[]> observable) {
                        return observable;
                    }
                })
                .subscribe(new Consumer<byte[]>() {
                    @Override
                    public void accept(byte[] bytes) {
                        backATdatas.add(bytes);
                    }
                });
    }

    /**
     * Writes to the OTA characteristic without going through the commands deque. Buffers over 256
     * bytes are cut by ByteUtils.splitBytes, and each piece is issued as its own write
     * subscription, in order. Each successful write logs the whole original buffer, so a split
     * buffer is logged once per piece.
     */
    private void writeOTADataToDevice(byte[] buffer) {
        if (rxBleConnection == null || otaBluetoothGattCharacteristic == null)
            return;
        if (buffer.length > 256) {
            byte[][] splitBytes = ByteUtils.splitBytes(buffer, 256);
            for (byte[] tmp : splitBytes) {
                rxBleConnection.writeCharacteristic(otaBluetoothGattCharacteristic, tmp)
                        .subscribe(
                                new Consumer<byte[]>() {
                                    @Override
                                    public void accept(byte[] bytes) {
                                        PNoteLogger.deviceLog(1, buffer);
                                    }
                                }, new Consumer<Throwable>() {
                                    @Override
                                    public void accept(Throwable throwable) throws Exception {
                                        throwable.printStackTrace();
                                    }
                                });
            }
        } else {
            rxBleConnection.writeCharacteristic(otaBluetoothGattCharacteristic, buffer)
                    .subscribe(
                            new Consumer<byte[]>() {
                                @Override
                                public void accept(byte[] bytes) {
                                    PNoteLogger.deviceLog(1, buffer);
                                }
                            }, new Consumer<Throwable>() {
                                @Override
                                public void accept(Throwable throwable) throws Exception {
                                    throwable.printStackTrace();
                                }
                            });
        }
    }

    /**
     * Works like writeOTADataToDevice but targets the write characteristic; it is called only from
     * the write loop in getData.
     */
    private void writeToDevice(byte[] buffer) {
        if (rxBleConnection == null || writeBluetoothGattCharacteristic == null)
            return;
        if (buffer.length > 256) {
            byte[][] splitBytes = ByteUtils.splitBytes(buffer, 256);
            for (byte[] tmp : splitBytes) {
                rxBleConnection.writeCharacteristic(writeBluetoothGattCharacteristic, tmp)
                        .subscribe(
                                new Consumer<byte[]>() {
                                    @Override
                                    public void accept(byte[] bytes) {
                                        PNoteLogger.deviceLog(1, buffer);
                                    }
                                }, new Consumer<Throwable>() {
                                    @Override
                                    public void accept(Throwable throwable) throws Exception {
                                        throwable.printStackTrace();
                                    }
                                });
            }
        } else {
            rxBleConnection.writeCharacteristic(writeBluetoothGattCharacteristic, buffer)
                    .subscribe(
                            new Consumer<byte[]>() {
                                @Override
                                public void accept(byte[] bytes) {
                                    PNoteLogger.deviceLog(1, buffer);
                                }
                            }, new Consumer<Throwable>() {
                                @Override
                                public void accept(Throwable throwable) throws Exception {
                                    throwable.printStackTrace();
                                }
                            });
        }
    }

    /**
     * Clears the three queues and the transfer and pause flags, disposes every subscription
     * including the scan, and reports disconnected. It leaves the Wi-Fi socket open. Disposing
     * connectDisposable is what releases the BLE link in RxAndroidBle.
     */
    private void disconnect() {
        isTransferJoint = false;
        isPauseRecord = false;
        commands.clear();
        backRecorddatas.clear();
        backATdatas.clear();
        if (scanDisposable != null && !scanDisposable.isDisposed()) {
            scanDisposable.dispose();
        }
        if (notifyDisposable != null && !notifyDisposable.isDisposed()) {
            notifyDisposable.dispose();
        }
        if (reocordDataNotifyDisposable != null && !reocordDataNotifyDisposable.isDisposed()) {
            reocordDataNotifyDisposable.dispose();
        }
        if (connectDisposable != null && !connectDisposable.isDisposed()) {
            connectDisposable.dispose();
        }

        if (otaDisposable != null && !otaDisposable.isDisposed()) {
            otaDisposable.dispose();
        }

        if (connectStateDisposable != null && !connectStateDisposable.isDisposed()) {
            connectStateDisposable.dispose();
        }
        if (commandDisposable != null && !commandDisposable.isDisposed()) {
            commandDisposable.dispose();
        }
        if (writeDisposable != null && !writeDisposable.isDisposed()) {
            writeDisposable.dispose();
        }
        isUserScan = false;
        deviceInfo.isConnected = false;
        if (dataListener != null) {
            dataListener.onDeviceDataEvent(
                    BackJsonEncapsulation.backConnectJson(deviceInfo.name, deviceInfo.MAC, deviceInfo.isConnected));
        }
    }

    /**
     * Lets any caller queue a raw frame from any thread. The WRITE event is delivered on the main
     * thread and appended to commands, so the frame is sent in turn by the write loop.
     */
    public static void sendData(byte[] buffer) {
        BluetoothEvent writeEvent = new BluetoothEvent(BluetoothType.WRITE);
        writeEvent.setBuffer(buffer);
        EventBus.getDefault().post(writeEvent);
    }

    /**
     * Parses one inbound packet and reports it. BaseInstruct splits the packet: getDataType
     * selects the group and the first data byte selects the command, and most branches wrap the
     * same buffer in a response class and pass its values to the listener. Any exception, such as
     * a packet too short for the fixed offsets read below, is printed and the packet dropped,
     * which keeps the read loop running. Each command value is a sign-extended byte and each
     * constant is cast to byte the same way, so the comparisons hold for every value.
     */
    private void handlerInstruct(byte[] buffer) {
        try {
            PNoteLogger.deviceLog(2, buffer);
            BaseInstruct baseInstruct = new BaseInstruct(buffer);
            BaseInstruct responseInstruct;
            switch (baseInstruct.getDataType()) {
                case (byte) 0x00:
                    int cmd = baseInstruct.getData()[0];
                    if (cmd == (byte) 0x0B) {
                        DeviceVersionResponseInstruct versionResponseInstruct = new DeviceVersionResponseInstruct(buffer);
                        if (dataListener != null) {
                            dataListener.onDeviceDataEvent(BackJsonEncapsulation.backGetVersionJson(versionResponseInstruct.getDeviceVersion()));
                        }
                    } else if (cmd == (byte) 0x04) {
                        CBCResponseInstruct cbcResponseInstruct = new CBCResponseInstruct(buffer);
                        if (dataListener != null) {
                            dataListener.onDeviceDataEvent(BackJsonEncapsulation.backCbcJson(cbcResponseInstruct.getCbc()));
                        }
                    } else if (cmd == (byte) 0x02) {
                        SizeResponseInstruct sizeResponseInstruct = new SizeResponseInstruct(buffer);
                        if (dataListener != null) {
                            dataListener.onDeviceDataEvent(BackJsonEncapsulation.backSpaceJson(sizeResponseInstruct.getResidueSpace(), sizeResponseInstruct.getTotalSpace()));
                        }
                    } else if (cmd == (byte) 0x0D) {
                        SnDataResponseInstruct snResponseInstruct = new SnDataResponseInstruct(buffer);
                        if (dataListener != null) {
                            dataListener.onDeviceDataEvent(BackJsonEncapsulation.backSnJson(snResponseInstruct.getSnData()));
                        }
                    } else if (cmd == (byte) 0x14) {
                        WiFiDataResponseInstruct wifiResponseInstruct = new WiFiDataResponseInstruct(buffer);
                        if (dataListener != null) {
                            dataListener.onDeviceDataEvent(BackJsonEncapsulation.backWiFiStateJson(wifiResponseInstruct.getState(), wifiResponseInstruct.getWifiNameData()));
                        }
                    } else if (cmd == (byte) 0x16) {
                        // Reports Wi-Fi state 1, then closes the local socket and drops it.
                        if (dataListener != null) {
                            dataListener.onDeviceDataEvent(BackJsonEncapsulation.backWiFiStateJson(1, ""));
                        }
                        if (wiFiSocket != null) {
                            wiFiSocket.disconnect();
                            wiFiSocket = null;
                        }
                    }else if(cmd  == (byte)0x17){
                        if (dataListener != null) {
                            int state = baseInstruct.getData()[1];
                            if(state == 1){
                                dataListener.onDeviceDataEvent(BackJsonEncapsulation.backWiFiStateJson(4, ""));
                            }else{
                                dataListener.onDeviceDataEvent(BackJsonEncapsulation.backWiFiStateJson(5, ""));
                            }
                        }
                    } else if (cmd == (byte) 0x1A) {
                        int type = baseInstruct.getData()[1];
                        if (dataListener != null) {
                            dataListener.onDeviceDataEvent(BackJsonEncapsulation.backLowPowerRecordModeJson(type));
                        }
                    } else if (cmd == (byte) 0x1C) {
                        int state = baseInstruct.getData()[1];
                        if (dataListener != null) {
                            dataListener.onDeviceDataEvent(BackJsonEncapsulation.backSetLowPowerRecordModeJson(state));
                        }
                    } else if (cmd == (byte) 0x1E) {
                        int state = baseInstruct.getData()[1];
                        pinCode = state;
                    }
                    break;
                case (byte) 0x01:
                    int cmdtype = baseInstruct.getData()[0];
                    if (cmdtype == (byte) 0x01) {
                        RealTimeResponseInstruct realTimeResponseInstruct = new RealTimeResponseInstruct(buffer);
                        byte[] opusdata = realTimeResponseInstruct.getAudioData();
                        // Real-time audio goes through handlerRecordDataInstruction, which
                        // forwards it only while isRecording is set.
                        handlerRecordDataInstruction(opusdata);
                    } else if (cmdtype == (byte) 0x00) {
                        // The bytes after the command byte are the UTF-8 name. It replaces
                        // pcmFileName only during a recording, and an empty name is ignored.
                        byte[] data = new byte[baseInstruct.getData().length - 1];
                        System.arraycopy(baseInstruct.getData(), 1, data, 0, baseInstruct.getData().length - 1);
                        String name = new String(data, "UTF-8");
                        if (name.length() > 0) {
                            if (isRecording) {
                                pcmFileName = name;
                                if (dataListener != null) {
                                    dataListener.onDeviceDataEvent(
                                            BackJsonEncapsulation.backRecordJson(this, "", deviceInfo.recordState, pcmFileName));
                                }
                            }
                        }
                    } else if (cmdtype == (byte) 0x05) {
                        if (dataListener != null) {
                            dataListener.onDeviceDataEvent(BackJsonEncapsulation.backKeyPointJson(1));
                        }
                    } else if (cmdtype == (byte) 0x04) {
                        // The device's stop notice sets recordState to 0, but only when a listener
                        // is set.
                        PNoteLogger.e("设备端返回:" + ByteUtils.bytesToHex(buffer));
                        if (dataListener != null) {
                            deviceInfo.recordState = 0;
                            dataListener.onDeviceDataEvent(
                                    BackJsonEncapsulation.backRecordJson(this, "", deviceInfo.recordState, pcmFileName));
                        }
                    }
                    break;
                case (byte) 0x02:
                    int commandType = baseInstruct.getData()[0];
                    if (commandType == (byte) 0x01) {
                        FileListResponseInstruct fileListResponseInstruct = new FileListResponseInstruct(buffer);
                        if (dataListener != null) {
                            dataListener.onDeviceDataEvent(BackJsonEncapsulation.backRecordFileJson(fileListResponseInstruct.getPenFileInfoList(), 0));
                        }
                    } else if (commandType == (byte) 0x0A || commandType == (byte) 0x0D) {
                        if (dataListener != null) {
                            int state = baseInstruct.getData()[1];
                            dataListener.onDeviceDataEvent(BackJsonEncapsulation.backDeleteJson(state));
                        }
                    } else if (commandType == (byte) 0x12) {
                        List<PenFileInfo> penFileInfoList = new ArrayList<>();
                        if (dataListener != null) {
                            dataListener.onDeviceDataEvent(BackJsonEncapsulation.backRecordFileJson(penFileInfoList, 1));
                        }
                    } else if (commandType == (byte) 0x03) {
                        // Starts a file transfer: the name is kept for later reports and progress
                        // is reset to 0. Data packets (0x04) then add their audio length, and the
                        // end packet (0x05) reports the total. Example: three data packets of 200
                        // bytes each leave progress at 600 in the end report.
                        FileNameResponseInstruct fileNameResponseInstruct = new FileNameResponseInstruct(buffer);
                        mp3FileName = fileNameResponseInstruct.getFileName();
                        PNoteLogger.e("返回:" + mp3FileName);
                        progress = 0;
                        tranferCount = 0;
                        if (dataListener != null) {
                            dataListener.onDeviceDataEvent(BackJsonEncapsulation.backRecordTransferJson(this, 4, mp3FileName, progress));
                        }
                    } else if (commandType == (byte) 0x04) {
                        FileDataResponseInstruct fileDataResponseInstruct = new FileDataResponseInstruct(buffer);
                        byte[] datas = fileDataResponseInstruct.getAudioData();
                        progress += datas.length;
                        if (dataListener != null) {
                            // File audio goes to onDeviceFileData as raw bytes rather than through
                            // onDeviceDataEvent.
                            dataListener.onDeviceFileData(datas);
                        }
                    } else if (commandType == (byte) 0x05) {
                        FileEndResponseInstruct fileEndResponseInstruct = new FileEndResponseInstruct(buffer);
                        fileEndResponseInstruct.getFileEnd();
                        if (dataListener != null) {
                            dataListener.onDeviceDataEvent(BackJsonEncapsulation.backRecordTransferJson(this, fileEndResponseInstruct.getFileEnd(), mp3FileName, progress));
                        }
                    } else if (commandType == (byte) 0x21) {
                        responseInstruct = new FileListResponseInstruct(buffer);
                    }
                    break;
                case (byte) 0x03:
                    int ctype = baseInstruct.getData()[0];
                    if (ctype == (byte) 0x14) {
                        DeviceStateResponseInstruct stateResponseInstruct = new DeviceStateResponseInstruct(buffer);
                        if (dataListener != null) {
                            dataListener.onDeviceDataEvent(BackJsonEncapsulation.backRecordStateStateJson("" + stateResponseInstruct.getDeviceState()));
                        }
                    } else if (ctype == (byte) 0x16) {
                        // A record-time reply also sets isRecording, so real-time audio from then
                        // on is forwarded even if recording was not started from the app. The data
                        // holds a 2-byte time at offsets 1 and 2, read by getShort with false, and
                        // a 4-byte little-endian storage value at offsets 3 to 6. A shorter packet
                        // throws and is dropped.
                        isRecording = true;
                        byte[] timeBuf = new byte[2];
                        System.arraycopy(baseInstruct.getData(), 1, timeBuf, 0, 2);
                        short time = ByteUtils.getShort(timeBuf, false);
                        byte[] sizeBuf = new byte[4];
                        System.arraycopy(baseInstruct.getData(), 3, sizeBuf, 0, 4);
                        int storage = ByteUtils.byteArrayToIntLittleEndian(sizeBuf);
                        if (dataListener != null) {
                            dataListener.onDeviceDataEvent(BackJsonEncapsulation.backRecordTimeJson(time, storage));
                        }
                    } else if (ctype == (byte) 0x18) {
                        byte[] data = new byte[baseInstruct.getData().length - 1];
                        System.arraycopy(baseInstruct.getData(), 1, data, 0, baseInstruct.getData().length - 1);
                        String name = new String(data, "UTF-8");
                        if (dataListener != null) {
                            dataListener.onDeviceDataEvent(BackJsonEncapsulation.backRecordNameJson("" + name));
                        }
                    } else if (ctype == (byte) 0x1A) {
                        int type = baseInstruct.getData()[1];
                        if (dataListener != null) {
                            dataListener.onDeviceDataEvent(BackJsonEncapsulation.backGainJson(type));
                        }
                    } else if (ctype == (byte) 0x1E) {
                        // This reply goes to the listener as hex of the whole packet, not as a
                        // built report.
                        if (dataListener != null) {
                            dataListener.onDeviceDataEvent(ByteUtils.bytesToHex(buffer));
                        }
                    } else if (ctype == (byte) 0x1C) {
                        int state = baseInstruct.getData()[1];
                        if (dataListener != null) {
                            dataListener.onDeviceDataEvent(BackJsonEncapsulation.backSetGainJson(state));
                        }
                    } else {
                        // Any other 0x03 command byte is logged and reported as a device button
                        // event carrying that byte.
                        PNoteLogger.e("03设备端返回:" + ByteUtils.bytesToHex(buffer));
                        if (dataListener != null) {
                            dataListener.onDeviceDataEvent(BackJsonEncapsulation.deviceRecordBtnEventJson(ctype));
                        }
                    }
                    break;
                case (byte) 0x04:
                    PNoteLogger.e("OTA:" + ByteUtils.bytesToHex(buffer));
                    // OTA replies: 0x01 carries the version code, and 0x03 and 0x06 carry a state
                    // in the second data byte.
                    int ctypes = baseInstruct.getData()[0];
                    if (ctypes == (byte) 0x01) {
                        DeviceVersionResponseInstruct versionResponseInstruct = new DeviceVersionResponseInstruct(buffer);
                        if (dataListener != null) {
                            dataListener.onDeviceDataEvent(BackJsonEncapsulation.backGetVersionCodeJson(versionResponseInstruct.getDeviceVersion()));
                        }
                    } else if (ctypes == (byte) 0x03) {
                        int state = baseInstruct.getData()[1];
                        if (dataListener != null) {
                            dataListener.onDeviceDataEvent(BackJsonEncapsulation.backGoToJson(state));
                        }
                    } else if (ctypes == (byte) 0x06) {
                        int state = baseInstruct.getData()[1];
                        if (dataListener != null) {
                            dataListener.onDeviceDataEvent(BackJsonEncapsulation.backDataReceiveJson(state));
                        }
                    }
                    break;
                case (byte) 0x05:
                    // Group 0x05 forwards the whole packet as hex for logging.
                    if (dataListener != null) {
                        dataListener.onDeviceDataEvent(BackJsonEncapsulation.backTestLogJson(ByteUtils.bytesToHex(buffer)));
                    }
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Drops real-time audio unless isRecording is set. The start events and a record-time reply
     * set it; the stop events and CONNECT clear it.
     */
    private void handlerRecordDataInstruction(byte[] data) {
        if (!isRecording) return;
        if (dataListener != null) {
            dataListener.onDeviceRecordData(data);
        }
    }

    @Override
    public void onDataAvailable(DataEmitter dataEmitter, ByteBufferList byteBufferList) {
        // Raw data from this callback is released and discarded.
        byteBufferList.recycle();
    }

    @Override
    public void onStringAvailable(String s) {
        // The received string is passed to backRecordJson together with the current record state
        // and file name.
        if (dataListener != null) {
            dataListener.onDeviceDataEvent(
                    BackJsonEncapsulation.backRecordJson(this, s, deviceInfo.recordState, pcmFileName));
        }
    }

    @Override
    public void onDeviceWiFiAvailable(byte[] data) {
        // Wi-Fi packets join the BLE notifications in backATdatas and are parsed by the same read
        // loop.
        backATdatas.add(data);
    }

    @Override
    public void onConnectSuccess() {
        if (dataListener != null) {
            dataListener.onDeviceDataEvent(BackJsonEncapsulation.backWiFiStateJson(2, ""));
        }
    }

    @Override
    public void onDisconnect() {
        if (dataListener != null) {
            dataListener.onDeviceDataEvent(BackJsonEncapsulation.backWiFiStateJson(3, ""));
        }
        // Clearing wiFiSocket makes the next CONNECTWIFI build a new client, and makes
        // sendOtaDataToDevice fall back to 160-byte BLE chunks.
        wiFiSocket = null;
    }

    @Override
    public void onSendSuccess(byte[] sendData) {
        // Reopens isCanSendData after the socket confirms a send.
        isCanSendData = true;
    }

    @Override
    public void onReceiveBytes(byte[] receiveData) {
        // Socket bytes go into the same queue as BLE notifications.
        backATdatas.add(receiveData);
    }

    @Override
    public void onProgress(String progress) {
    }

    @Override
    public void onError(String errorMsg) {
        PNoteLogger.e("❌ 错误：" + errorMsg);
    }

    /**
     * Binder for in-process clients; getService returns this running service instance.
     */
    public class LocalBinder extends Binder {
        public WindBluetoothService getService() {
            return WindBluetoothService.this;
        }
    }
}
