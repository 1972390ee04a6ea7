package com.selmetix.pnote.ui;

/**
 * SDK 日志监听，由 PNote.setLogDataListener 设置。
 */
public interface LogDataListener {
    void onLogInfo(String data);
}
