package com.selmetix.pnote.ui;

/**
 * 设备数据监听：WindBluetoothService 把设备返回的结果（JSON）、实时录音数据和传输的文件数据交给它。
 */
public interface DeviceDataListener {
    /**
     * 设备返回的结果，JSON 字符串
     */
    void onDeviceDataEvent(String data);

    /**
     * 实时录音数据
     */
    void onDeviceRecordData(byte[] data);

    /**
     * 传输中的文件数据
     */
    void onDeviceFileData(byte[] data);
}
