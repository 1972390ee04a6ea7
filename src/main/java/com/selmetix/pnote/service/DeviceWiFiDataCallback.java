package com.selmetix.pnote.service;

/**
 * 设备 WiFi 数据回调
 */
public interface DeviceWiFiDataCallback {
    void onDeviceWiFiAvailable(byte[] data);
}
