/*
 * A test console activity that drives a PNote recording device from a grid of buttons and prepends
 * each reply to one on-screen log. onCreate installs an RxJava error handler, binds every button
 * to onClick, registers with EventBus and calls PNote.init only when permissions are already held.
 * Otherwise init runs from onRequestPermissionsResult or the check button. Replies reach logText
 * as String events through EventBus on the main thread, and through the DeviceDataListener
 * callbacks, which hop to the UI thread themselves. A file picked in the chooser is passed to
 * onActivityResult and sent as an OTA image.
 */
package com.selmetix.pnote.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.selmetix.pnote.R;
import com.selmetix.pnote.util.FileUtil;
import com.selmetix.pnote.util.PNoteLogger;

import io.reactivex.functions.Consumer;
import io.reactivex.plugins.RxJavaPlugins;

import java.util.Calendar;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The activity is its own click handler and device listener, and it passes itself as both
 * arguments to PNote.init.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener, DeviceDataListener {

    /**
     * A running log: each update puts the new text before the old, so the newest entry is at the
     * top.
     */
    private TextView logText;
    private static final int REQUEST_STORAGE_PERMISSION = 1001;

    /**
     * Links the chooser launched in openFileSelector to the branch that handles its result in
     * onActivityResult.
     */
    private static final int REQUEST_SELECT_FILE = 1002;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Errors that RxJava cannot deliver to a subscriber go to this global handler, which logs
        // them under the "error" tag instead of passing them to the thread's uncaught-exception
        // handler. Prefixing "" turns a null message into the text "null".
        RxJavaPlugins.setErrorHandler(new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                Log.e("error", "" + throwable.getLocalizedMessage());
            }
        });

        setContentView(R.layout.activity_main);

        // logText must be assigned before the permission result, EventBus or device callbacks
        // write to it.
        logText = findViewById(R.id.logText);
        findViewById(R.id.getStateBtn).setOnClickListener(this);
        findViewById(R.id.connectBtn).setOnClickListener(this);
        findViewById(R.id.timeBtn).setOnClickListener(this);
        findViewById(R.id.getCbcBtn).setOnClickListener(this);
        findViewById(R.id.deleteBtn).setOnClickListener(this);
        findViewById(R.id.checkBtn).setOnClickListener(this);

        findViewById(R.id.disConnectBtn).setOnClickListener(this);
        findViewById(R.id.startRecordBtn).setOnClickListener(this);
        findViewById(R.id.endRecordBtn).setOnClickListener(this);
        findViewById(R.id.startSreachBtn).setOnClickListener(this);
        findViewById(R.id.stopSreachBtn).setOnClickListener(this);
        findViewById(R.id.getFileListBtn).setOnClickListener(this);
        findViewById(R.id.transferBtn).setOnClickListener(this);
        findViewById(R.id.stopTransferBtn).setOnClickListener(this);
        findViewById(R.id.startBackRecordBtn).setOnClickListener(this);
        findViewById(R.id.endBackRecordBtn).setOnClickListener(this);
        findViewById(R.id.pauseBackRecordBtn).setOnClickListener(this);
        findViewById(R.id.continueBackBtn).setOnClickListener(this);
        findViewById(R.id.isConnectBtn).setOnClickListener(this);
        findViewById(R.id.getSizeBtn).setOnClickListener(this);
        findViewById(R.id.getSnBtn).setOnClickListener(this);
        findViewById(R.id.getRecordStateBtn).setOnClickListener(this);
        findViewById(R.id.getRecordStateBtn).setOnClickListener(this);
        findViewById(R.id.openWiFiBtn).setOnClickListener(this);
        findViewById(R.id.closeWiFiBtn).setOnClickListener(this);
        findViewById(R.id.connectWiFiBtn).setOnClickListener(this);
        findViewById(R.id.stopWiFiBtn).setOnClickListener(this);
        findViewById(R.id.wifiStateBtn).setOnClickListener(this);
        findViewById(R.id.getGainBtn).setOnClickListener(this);
        findViewById(R.id.settingGainBtn).setOnClickListener(this);
        findViewById(R.id.settingGainBtn2).setOnClickListener(this);
        findViewById(R.id.settingGainBtn3).setOnClickListener(this);
        findViewById(R.id.deleteAllBtn).setOnClickListener(this);
        findViewById(R.id.getCode).setOnClickListener(this);

        findViewById(R.id.requestGotoMode).setOnClickListener(this);
        findViewById(R.id.sendOtaFile).setOnClickListener(this);
        findViewById(R.id.getVersionBtn).setOnClickListener(this);

        // Registering is what routes posted String events to onDeviceStateEvent, and onDestroy
        // undoes it.
        EventBus.getDefault().register(this);
        // When this returns false, PNote.init is deferred until onRequestPermissionsResult or the
        // check button finds the permissions granted.
        if (Permission.checkPermission(this)) {
            PNote.init(this,this);
        }

        // Both listeners just forward text to Logcat with an empty tag.
        PNote.setShowLog(true);
        PNote.setLogDataListener(new LogDataListener() {
            @Override
            public void onLogInfo(String data) {
                Log.i("", "" + data);
            }
        });
        PNote.setDevicesLogDataListener(new DevicesLogDataListener() {
            @Override
            public void onDeviceLogInfo(String data) {
                Log.i("", "" + data);
            }
        });

    }

    /**
     * 打开文件选择器
     */
    private void openFileSelector() {
        // Any MIME type is accepted here, so filtering for an OTA file happens later, in
        // onActivityResult.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*"); // 全类型文件
        startActivityForResult(Intent.createChooser(intent, "选择文件"), REQUEST_SELECT_FILE);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The isRegistered guard keeps teardown from unregistering a subscriber that is not
        // registered.
        if (EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().unregister(this);
    }

    private void closeApp() {

    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // This path runs for any request code; init waits until every permission is granted.
        if (!Permission.isPermissionGranted(this)) {
            logText.setText("获取权限失败");
            return;
        }
        logText.setText("获取权限成功");
        PNote.init(this,this);
    }

    /**
     * Packs the current local time into 7 bytes: the year little-endian in two bytes, then month,
     * day, hour, minute and second. For example, year 2025 gives 2025 % 256 = 233 and 2025 / 256 =
     * 7, since 7 × 256 + 233 = 2025. Calendar.MONTH counts from 0, so 1 is added to send January
     * as 1.
     */
    public static byte[] checkTime() {
        byte[] timeByte = new byte[7];
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        timeByte[0] = (byte) (year % 256);
        timeByte[1] = (byte) (year / 256);
        int month = calendar.get(Calendar.MONTH);
        timeByte[2] = (byte) (month + 1);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        timeByte[3] = (byte) day;
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        timeByte[4] = (byte) hour;
        int minute = calendar.get(Calendar.MINUTE);
        timeByte[5] = (byte) minute;
        int second = calendar.get(Calendar.SECOND);
        timeByte[6] = (byte) second;
        return timeByte;
    }

    @Override
    public void onClick(View v) {

        // Dispatches on the view id. An id that matches no branch does nothing, and the
        // getStateBtn branch opens the file picker instead of calling PNote.
        int viewID = v.getId();
        if (viewID == R.id.getStateBtn) {
            openFileSelector();
        } else if (viewID == R.id.connectBtn) {
            PNote.connectDevice("", "FD:77:E9:27:D4:58");
        } else if (viewID == R.id.timeBtn) {
            PNote.syncTime();
        } else if (viewID == R.id.getCbcBtn) {
            PNote.getCBC();
        } else if (viewID == R.id.disConnectBtn) {
            PNote.closeConnect();
        } else if (viewID == R.id.startRecordBtn) {
            PNote.startRecord();
        } else if (viewID == R.id.endRecordBtn) {
            PNote.stopRecord();
        } else if (viewID == R.id.startBackRecordBtn) {
            PNote.startBtnBackRecord();
        } else if (viewID == R.id.endBackRecordBtn) {
            PNote.stopBtnBackRecord();
        } else if (viewID == R.id.pauseBackRecordBtn) {
            PNote.pauseBtnBackRecord();
        } else if (viewID == R.id.continueBackBtn) {
            PNote.continueBtnBackRecord();
        } else if (viewID == R.id.startSreachBtn) {
            PNoteLogger.e("startSearch");
            PNote.startSearch();
        } else if (viewID == R.id.stopSreachBtn) {
            PNote.stopSearch();
        } else if (viewID == R.id.checkBtn) {
            // Repeats the onCreate permission check so init can be retried by hand after
            // permissions are granted.
            if (Permission.checkPermission(this)) {
                logText.setText("获取权限成功");
                PNote.init(this, this);
            }
        } else if (viewID == R.id.transferBtn) {
            // The stop button below names the same file, so the two buttons start and stop one
            // transfer.
            PNote.startGetFile("note 2026-07-16_19-34-03.opus", 0);
        } else if (viewID == R.id.stopTransferBtn) {
            PNote.stopGetFile("note 2026-07-16_19-34-03.opus");
        } else if (viewID == R.id.deleteBtn) {
            PNote.deleteReordFile("20251219-221748.opus");
        } else if (viewID == R.id.isConnectBtn) {
            PNote.isDeviceConnected();
        } else if (viewID == R.id.getFileListBtn) {
            PNote.getRecordFileList();
        } else if (viewID == R.id.getSizeBtn) {
            PNote.getDeviceCapacity();
        } else if (viewID == R.id.getSnBtn) {
            PNote.getSn();
        } else if (viewID == R.id.getRecordStateBtn) {
            PNote.getRecordState();
        }else if (viewID == R.id.openWiFiBtn) {
            PNote.openWiFi();
        } else if (viewID == R.id.closeWiFiBtn) {
            PNote.closeWiFi();
        } else if (viewID == R.id.connectWiFiBtn) {
            PNote.connectDeviceWiFi();
        } else if (viewID == R.id.stopWiFiBtn) {
            PNote.disconnectDeviceWiFi();
        } else if (viewID == R.id.wifiStateBtn) {
            PNote.getWiFiHotspotState();
        } else if (viewID == R.id.getGainBtn) {
            PNote.getDeviceGain();
        } else if (viewID == R.id.settingGainBtn) {
            PNote.setDeviceGain(1);
        } else if (viewID == R.id.settingGainBtn2) {
            PNote.setDeviceGain(2);
        } else if (viewID == R.id.settingGainBtn3) {
            PNote.setDeviceGain(3);
        } else if (viewID == R.id.deleteAllBtn) {
            PNote.deleteAllReordFile();
        }else if (viewID == R.id.getCode) {
            PNote.getDeviceVersionCode();
        }else if (viewID == R.id.requestGotoMode) {
            PNote.requestDeviceGotoOtaMode();
        }else if (viewID == R.id.sendOtaFile) {
            // Reads update.ufw from the app's save path and hands its bytes to the OTA send, with
            // no picker involved.
            String path = FileUtil.getSavePath(this,"update.ufw");
            byte[] data = FileUtil.readFile(path);
            PNote.sendOtaFile(data);
        }else if (viewID == R.id.getVersionBtn) {
            PNote.getDeviceVersion();
        }


    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Other request codes fall through to super only. A cancelled pick or a null Intent is
        // ignored.
        if (requestCode == REQUEST_SELECT_FILE && resultCode == RESULT_OK && data != null) {
            Uri path = data.getData();
            if (path==null)
                return;

            String filePath = "无法解析路径";// 实际路径
            if (path.getPath()!=null) {
                // Removes the raw-document prefix that some pickers add, for example
                // "/document/raw:/storage/emulated/0/Download/update.ufw" becomes
                // "/storage/emulated/0/Download/update.ufw". Paths in other forms are kept as they
                // are.
                filePath = path.getPath().replace("/document/raw:", "");
            }
            // This matches "ufw" anywhere in the path, not only as the extension. For example,
            // both ".../update.ufw" and ".../ufw_notes.txt" pass.
            if (filePath.indexOf("ufw")!=-1){
                byte[] otaData = FileUtil.readFile(filePath);
                PNote.sendOtaFile(otaData);
            }else {
                Toast.makeText(this, "请选择正确文件", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Receives every String posted to the default EventBus. ThreadMode.MAIN delivers it on the UI
     * thread, so setText is called directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDeviceStateEvent(String backData) {
        logText.setText(backData + "\n" + logText.getText());
    }

    @Override
    public void onDeviceDataEvent(final String data) {
        PNoteLogger.i("onDeviceDataEvent:" + data);

        // runOnUiThread posts the update when the callback arrives off the main thread, and runs
        // it at once when it is already on it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                logText.setText(data + "\n" + logText.getText());
            }
        });


    }

    @Override
    public void onDeviceRecordData(byte[] data) {
        PNoteLogger.i("onDeviceRecordData:" + data.length);
        // Only the chunk length is logged, followed by two spaces and no newline. Successive
        // lengths therefore pile up on the same line, for example "320  320  ".
        runOnUiThread(() -> logText.setText(data.length + "  " + logText.getText()));
    }

    @Override
    public void onDeviceFileData(byte[] data) {
        PNoteLogger.i("onDeviceFileData:" + data.length);
        // Uses the same length-only format as the record-data callback, so file chunks and record
        // chunks look alike in the log.
        runOnUiThread(() -> logText.setText(data.length + "  " + logText.getText()));
    }
}
