/*
 * One method, called with each logged frame as text.
 */
package com.selmetix.pnote.ui;

/**
 * 设备收发数据帧的日志监听，由 PNote.setDevicesLogDataListener 设置。
 */
public interface DevicesLogDataListener {
    void onDeviceLogInfo(String data);
}
