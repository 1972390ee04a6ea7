/*
 * Static facade over a bound Bluetooth service. init binds WindBluetoothService and, once the bind
 * completes, hands the stored DeviceDataListener to it. Every command method builds a
 * BluetoothEvent tagged with a BluetoothType, sometimes fills its byte buffer or offset strings,
 * and posts it on the default EventBus. Callers should call init first so the listener reaches the
 * service, and should pair it with unBindService on the same static connection. Command methods
 * return nothing, so any device reply has to arrive outside these calls. Logging switches and log
 * listeners are forwarded to the shared PNoteLogger.
 */
package com.selmetix.pnote.ui;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.selmetix.pnote.bluetooth.BluetoothEvent;
import com.selmetix.pnote.bluetooth.BluetoothType;
import com.selmetix.pnote.service.WindBluetoothService;
import com.selmetix.pnote.util.PNoteLogger;

import java.io.UnsupportedEncodingException;
import java.util.Calendar;

import org.greenrobot.eventbus.EventBus;

public class PNote {
    /**
     * Static so the connection callback, which runs after binding finishes asynchronously, can
     * read it; a later init overwrites the value the next onServiceConnected hands over.
     */
    static DeviceDataListener dataListener;
    /**
     * 使用前需先调用此方法，绑定WindBluetoothService并设置设备数据监听。
     */
    public static void init(Context context, DeviceDataListener deviceDataListener){
        // Assigned before bindService so the listener is already stored when onServiceConnected
        // fires.
        dataListener=deviceDataListener;
        Intent intent=new Intent(context, WindBluetoothService.class);
        // BIND_AUTO_CREATE starts the service if it is not running; the listener is set on the
        // service only when onServiceConnected runs, not when this call returns.
        context.bindService(intent,connection,Context.BIND_AUTO_CREATE);
    }
    public static void unBindService(Context context){
        // Uses the same static connection given to bindService; Android throws
        // IllegalArgumentException if that connection is not currently bound through this context.
        context.unbindService(connection);
    }

    /**
     * 是否需要打印日志
     */
    public static void setShowLog(boolean isShowLog){
        // Writes a static field of PNoteLogger, so the setting is process-wide rather than per
        // caller.
        PNoteLogger.isShowLog=isShowLog;
    }

    /**
     * 设置打印的监听事件
     */
    public static void setLogDataListener(LogDataListener logDataListener){
        // Stored on the shared instance from sharePNoteLogger; a new call replaces the previous
        // listener, and null clears it.
        PNoteLogger.sharePNoteLogger().logDataListener = logDataListener;
    }

    public static void setDevicesLogDataListener(DevicesLogDataListener devicesLogDataListener){
        PNoteLogger.sharePNoteLogger().devicesLogDataListener = devicesLogDataListener;
    }
    /**
     * One shared connection object serves every init call; it keeps no state of its own and reads
     * dataListener only at connect time.
     */
    static ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder serviceBinder) {
            WindBluetoothService wbService;
            try {
                // The cast works only for the in-process LocalBinder; any other binder throws
                // ClassCastException, which the catch below logs instead of letting it propagate.
                WindBluetoothService.LocalBinder binder = (WindBluetoothService.LocalBinder) serviceBinder;
                wbService = binder.getService();
                // Hands over whatever dataListener holds at this moment, including null if init
                // was given null.
                wbService.setDeviceDataListener(dataListener);
            } catch (Exception e) {
                // On failure the error is printed and logged, and the service is left without a
                // listener from this bind.
                e.printStackTrace();
                PNoteLogger.e(e.getLocalizedMessage());
            }
        }

        // Nothing is reset here; dataListener keeps its value, so a later onServiceConnected
        // passes it on again.
        @Override
        public void onServiceDisconnected(ComponentName className) {
        }
    };

    /**
     * 开始搜索蓝牙
     */
    public static void startSearch() {
        PNoteLogger.e("调用startSearch");
        // The scan start command carries no payload; only the event type tells the receiver what
        // to do.
        BluetoothEvent event = new BluetoothEvent(BluetoothType.BACKSCAN);
        EventBus.getDefault().post(event);
    }

    /**
     * 停止搜索蓝牙
     */
    public static void stopSearch() {
        PNoteLogger.e("调用stopSearch");
        BluetoothEvent event = new BluetoothEvent(BluetoothType.STOPSCAN);
        EventBus.getDefault().post(event);
    }

    /**
     * 判断是否连接了蓝牙，蓝牙返回是否连接 当前是连接状态或未连接状态
     */
    public static void isDeviceConnected(){
        PNoteLogger.e("调用isDeviceConnected");
        // Posts a query and returns nothing; the connection state must come back through another
        // channel.
        BluetoothEvent event = new BluetoothEvent(BluetoothType.ISCONNECTBLE);
        EventBus.getDefault().post(event);
    }

    /**
     * 连接由name,address指定的设备
     */
    public static void connectDevice(String name,String address) {
        PNoteLogger.e("调用connectDevice name:" + name+",address:" + address);
        BluetoothEvent event = new BluetoothEvent(BluetoothType.CONNECT);
        // Only the address goes into the buffer, encoded with the platform default charset; the
        // name is used only in the log line.
        event.setBuffer(address.getBytes());
        EventBus.getDefault().post(event);
    }

    /**
     * 关闭连接
     */
    public static void closeConnect() {
        PNoteLogger.e("调用closeConnect");
        BluetoothEvent event = new BluetoothEvent(BluetoothType.DISCONNECT);
        EventBus.getDefault().post(event);
    }

    /**
     * 开启蓝牙后台录音
     */
    public static void startBtnBackRecord() {
        PNoteLogger.e("调用startBtnBackRecord");
        // The Btn back-record commands use their own BluetoothType values, separate from the plain
        // record commands further down.
        BluetoothEvent event = new BluetoothEvent(BluetoothType.STARTBTNBACKRECORD);
        EventBus.getDefault().post(event);
    }

    /**
     * 暂停蓝牙后台录音
     */
    public static void pauseBtnBackRecord() {
        PNoteLogger.e("调用 pauseBtnBackRecord");
        BluetoothEvent event = new BluetoothEvent(BluetoothType.PAUSEBTNBACKRECORD);
        EventBus.getDefault().post(event);
    }

    /**
     * 继续蓝牙后台录音
     */
    public static void continueBtnBackRecord() {
        PNoteLogger.e("调用 continueBtnBackRecord");
        BluetoothEvent event = new BluetoothEvent(BluetoothType.CONTINUEBTNBACKRECORD);
        EventBus.getDefault().post(event);
    }

    /**
     * 停止蓝牙后台录音
     */
    public static void stopBtnBackRecord() {
        PNoteLogger.e("调用 stopBtnBackRecord");
        BluetoothEvent event = new BluetoothEvent(BluetoothType.STOPBTNBACKRECORD);
        EventBus.getDefault().post(event);
    }

    /**
     * 开始录音
     */
    public static void startRecord() {
        PNoteLogger.e("调用 startRecord");
        BluetoothEvent event = new BluetoothEvent(BluetoothType.STARTRECORD);
        EventBus.getDefault().post(event);
    }

    /**
     * 暂停录音
     */
    public static void pauseRecord() {
        PNoteLogger.e("调用 pauseRecord");
        BluetoothEvent event = new BluetoothEvent(BluetoothType.PAUSERECORD);
        EventBus.getDefault().post(event);
    }

    /**
     * 继续录音
     */
    public static void continueRecord() {
        PNoteLogger.e("调用 continueRecord");
        BluetoothEvent event = new BluetoothEvent(BluetoothType.CONTINUERECORD);
        EventBus.getDefault().post(event);
    }

    /**
     * 停止录音
     */
    public static void stopRecord() {
        PNoteLogger.e("调用 stopRecord");
        BluetoothEvent event = new BluetoothEvent(BluetoothType.STOPRECORD);
        EventBus.getDefault().post(event);
    }

    /**
     * 获取录音文件列表
     */
    public static void getRecordFileList() {
        PNoteLogger.e("调用 getRecordFileList");
        BluetoothEvent event = new BluetoothEvent(BluetoothType.GETFILELIST);
        EventBus.getDefault().post(event);
    }

    /**
     * 传输/下载文件开始
     * @param fileName 文件名
     * @param offset 文件偏移量
     */
    public static void startGetFile(String fileName,int offset){
        PNoteLogger.e("调用 startGetFile fileName:" + fileName + ",offset:" + offset);
        BluetoothEvent event = new BluetoothEvent(BluetoothType.TRANSFERFILE);
        try {
            // UTF-8 is a charset every Java platform must support, so the wrapped
            // UnsupportedEncodingException is not expected in practice.
            event.setBuffer(fileName.getBytes("UTF-8"));
            // The offset travels as a decimal string, e.g. 4096 becomes "4096"; no end offset is
            // set, unlike startGetFileByFromToEnd.
            event.setStartOffset(""+offset);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
        EventBus.getDefault().post(event);
    }
    /**
     * 传输/下载文件开始，startGetFile
     * @param fileName 文件名
     * @param offset 传输起始位置
     * @param end 传输结束位置
     */
    public static void startGetFileByFromToEnd(String fileName,int offset,int end){
        PNoteLogger.e("调用 startGetFileByFromToEnd fileName:" + fileName + ",offset:" + offset+",end:"+end);
        BluetoothEvent event = new BluetoothEvent(BluetoothType.TRANSFERFILE);
        try {
            PNoteLogger.e("startGetFileByFromToEnd:fileName:" + fileName + ",offset:" + offset+",end:"+end);
            event.setBuffer(fileName.getBytes("UTF-8"));
            event.setStartOffset(""+offset);
            // Both bounds become decimal strings; nothing here checks that offset is at most end
            // or that either is non-negative.
            event.setEndOffset(""+end);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
        EventBus.getDefault().post(event);
    }

    /**
     * 传输文件停止
     */
    public static void stopGetFile(String fileName){
        PNoteLogger.e("调用 fileName fileName:" + fileName);
        BluetoothEvent event = new BluetoothEvent(BluetoothType.STOPTRANSFERFILE);
        try {
            // The name is UTF-8 encoded, matching startGetFile, so the same file name yields the
            // same bytes for start and stop.
            event.setBuffer(fileName.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
        EventBus.getDefault().post(event);
    }

    /**
     * 获取CBC
     */
    public static void getCBC() {
        PNoteLogger.e("调用 getCBC");
        BluetoothEvent event = new BluetoothEvent(BluetoothType.GETCBC);
        EventBus.getDefault().post(event);
    }

    /**
     * 获取设备版本号
     */
    public static void getDeviceVersion() {
        PNoteLogger.e("调用 getDeviceVersion");
        BluetoothEvent event = new BluetoothEvent(BluetoothType.GETDEVICEVERSION);
        EventBus.getDefault().post(event);
    }

    /**
     * 同步时间
     */
    public static void syncTime() {
        PNoteLogger.e("调用 syncTime");
        // Seven bytes in order: year low, year high, month, day, hour, minute, second, read from a
        // Calendar in the default time zone.
        byte[] timeData=new byte[7];
        Calendar instance = Calendar.getInstance();
        int year = instance.get(Calendar.YEAR);
        // The year is split little-endian: byte 0 is year % 256 and byte 1 is year / 256, so a
        // year value of 1000 gives 232 then 3.
        timeData[0] = (byte) (year % 256);
        timeData[1] = (byte) (year / 256);
        // Calendar.MONTH is zero-based, so January (0) is sent as 1.
        int monthOfYear = instance.get(Calendar.MONTH) + 1;
        timeData[2] = (byte) monthOfYear;
        timeData[3] = (byte) instance.get(Calendar.DAY_OF_MONTH);
        // HOUR_OF_DAY ranges over 0 to 23, so the device receives 24-hour time.
        timeData[4] = (byte) instance.get(Calendar.HOUR_OF_DAY);
        timeData[5] = (byte) instance.get(Calendar.MINUTE);
        timeData[6] = (byte) instance.get(Calendar.SECOND);
        BluetoothEvent event = new BluetoothEvent(BluetoothType.SyncTime);
        event.setBuffer(timeData);
        EventBus.getDefault().post(event);
    }

    /**
     * 发送App显示状态
     */
    public static void sendAppShowState(int state) {
        PNoteLogger.e("调用 sendAppShowState state:" + state);
        BluetoothEvent event = new BluetoothEvent(BluetoothType.SENDAPPSHOWSTATE);
        // The cast keeps only the low 8 bits, e.g. state 300 is sent as 44 and 255 as the byte -1
        // (0xFF).
        byte[] stateData = {(byte) state};
        event.setBuffer(stateData);
        EventBus.getDefault().post(event);
    }

    /**
     * 删除录音文件
     */
    public static void deleteReordFile(String fileName){
        PNoteLogger.e("调用 deleteReordFile fileName:" + fileName);
        BluetoothEvent event = new BluetoothEvent(BluetoothType.DELETEFILE);
        // Encoded with the platform default charset rather than the explicit UTF-8 used by
        // startGetFile and stopGetFile.
        event.setBuffer(fileName.getBytes());
        EventBus.getDefault().post(event);
    }
    /**
     * 删除全部录音文件
     */
    public static void deleteAllReordFile(){
        PNoteLogger.e("调用 deleteAllReordFile ");
        BluetoothEvent event = new BluetoothEvent(BluetoothType.DELETEALLFILE);
        EventBus.getDefault().post(event);
    }

    /**
     * 设置文件传输时间间隔
     */
    public static void sendFileTimeInterval(byte interval){
        // The 13 ms floor in the log text is not enforced here; the byte is sent as given, and
        // intervals above 127 must be passed as negative byte values.
        PNoteLogger.e("调用 设置文件传输时间间隔，最低使用13毫秒");
        BluetoothEvent event = new BluetoothEvent(BluetoothType.SENDFILETIME);
        event.setBuffer(new byte[]{interval});
        EventBus.getDefault().post(event);
    }

    /**
     * 获取SN码
     */
    public static void getSn(){
        PNoteLogger.e("调用 getSn ");
        BluetoothEvent event = new BluetoothEvent(BluetoothType.GetSn);
        EventBus.getDefault().post(event);
    }

    /**
     * 获取录音状态
     */
    public static void getRecordState(){
        PNoteLogger.e("调用 getRecordState ");
        BluetoothEvent event = new BluetoothEvent(BluetoothType.GETDEVICESTATE);
        EventBus.getDefault().post(event);
    }
    /**
     * 获取录音时的文件名
     */
    public static void getFileNameOnlyRecording(){
        PNoteLogger.e("调用 getFileNameOnlyRecording ");
        BluetoothEvent event = new BluetoothEvent(BluetoothType.GETRECORDFILENAME);
        EventBus.getDefault().post(event);
    }
    /**
     * 获取录音时长
     */
    public static void getTimeOnlyRecording(){
        PNoteLogger.e("调用 getTimeOnlyRecording ");
        BluetoothEvent event = new BluetoothEvent(BluetoothType.GETRECORDTIME);
        EventBus.getDefault().post(event);
    }

    /**
     * 获取设备容量
     */
    public static void getDeviceCapacity(){
        PNoteLogger.e("调用 getDeviceCapacity ");
        BluetoothEvent event = new BluetoothEvent(BluetoothType.GETDEVICECAPACITY);
        EventBus.getDefault().post(event);
    }

    /**
     * 获取设备增益
     */
    public static void getDeviceGain(){
        PNoteLogger.e("调用 getDeviceGain ");
        BluetoothEvent event = new BluetoothEvent(BluetoothType.GETDEVICEGAIN);
        EventBus.getDefault().post(event);
    }


    public static void setDeviceGain(int gain){
        PNoteLogger.e("调用 setDeviceGain gain:"+gain);
        BluetoothEvent event = new BluetoothEvent(BluetoothType.SETDEVICEGAIN);
        // Same low-8-bit truncation as sendAppShowState, so gains outside 0 to 255 wrap, e.g. 256
        // is sent as 0.
        byte[] gainData = {(byte) gain};
        event.setBuffer(gainData);
        EventBus.getDefault().post(event);
    }

    public static void getDeviceWiFiState(){
        // Unlike most commands, this and getWiFiHotspotState write no log line before posting.
        BluetoothEvent wifiEvent = new BluetoothEvent(BluetoothType.WIFISTATE);
        EventBus.getDefault().post(wifiEvent);
    }
    public static void getWiFiHotspotState(){
        BluetoothEvent wifiEvent = new BluetoothEvent(BluetoothType.HOTSPOT);
        EventBus.getDefault().post(wifiEvent);
    }

    public static void openWiFi(){
        PNoteLogger.e("调用 openWiFi ");
        BluetoothEvent event = new BluetoothEvent(BluetoothType.OPENWIFI);
        EventBus.getDefault().post(event);
    }

    public static void closeWiFi(){
        PNoteLogger.e("调用 closeWiFi ");
        BluetoothEvent event = new BluetoothEvent(BluetoothType.CLOSEWIFI);
        EventBus.getDefault().post(event);
    }
    public static void connectDeviceWiFi(){
        PNoteLogger.e("调用 connectDeviceWiFi ");
        BluetoothEvent event = new BluetoothEvent(BluetoothType.CONNECTWIFI);
        EventBus.getDefault().post(event);
    }

    public static void disconnectDeviceWiFi(){
        PNoteLogger.e("调用 disconnectDeviceWiFi ");
        BluetoothEvent event = new BluetoothEvent(BluetoothType.DISCONNECTWIFI);
        EventBus.getDefault().post(event);
    }

    public static void getDeviceVersionCode(){
        PNoteLogger.e("获取版本号code getDeviceVersionCode");
        BluetoothEvent event = new BluetoothEvent(BluetoothType.GETDEVICEVERSIONCODE);
        EventBus.getDefault().post(event);
    }

    public static void requestDeviceGotoOtaMode(){
        PNoteLogger.e("请求进入升级模式 requestDeviceGotoOtaMode");
        BluetoothEvent event = new BluetoothEvent(BluetoothType.REQUESTDEVICEOTAGOTO);
        EventBus.getDefault().post(event);
    }

    public static void sendOtaFile(byte[] data){
        PNoteLogger.e("发送文件数据 sendOtaFile");
        BluetoothEvent event = new BluetoothEvent(BluetoothType.SENDFILEDATA);
        // No framing, length or sequence number is added here; the buffer is attached exactly as
        // supplied, so any splitting of the OTA image is up to the caller.
        event.setBuffer(data);
        EventBus.getDefault().post(event);
    }

    public static void getDeviceLowPowerRecordMode(){
        PNoteLogger.e("获取当前设备是否低功耗录音模式 getDeviceLowPowerRecordMode ");
        BluetoothEvent event = new BluetoothEvent(BluetoothType.GETDEVICELOWPOWER);
        EventBus.getDefault().post(event);
    }

    public static void setDeviceLowPowerRecordMode(int isOpen){
        PNoteLogger.e("设置当前设备低功耗录音模式 调用 setDeviceLowPowerRecordMode:"+isOpen);
        BluetoothEvent event = new BluetoothEvent(BluetoothType.SETDEVICELOWPOWER);
        // The int flag is truncated to one byte, so only its low 8 bits reach the event.
        byte[] modeData = {(byte) isOpen};
        event.setBuffer(modeData);
        EventBus.getDefault().post(event);
    }

    public static void getBKHDVersion(){
        BluetoothEvent event = new BluetoothEvent(BluetoothType.BK_GETHDVERSION);
        EventBus.getDefault().post(event);
    }

    public static void setBK_UPGRADEHD(String url){
        BluetoothEvent event = new BluetoothEvent(BluetoothType.BK_UPGRADEHD);
        // The URL is placed in the buffer as default-charset bytes, with no validation of its
        // form.
        event.setBuffer(url.getBytes());
        EventBus.getDefault().post(event);
    }

}
