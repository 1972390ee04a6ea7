package com.selmetix.pnote.bean;

/**
 * 当前设备的状态
 */
public class WindDeviceInfo {
    /**设备名称*/
    public String name;
    /**设备MAC地址*/
    public String MAC;
    /**BLE(GATT)是否已连接*/
    public boolean isConnected;
    /**系统蓝牙是否已连接（已配对设备）*/
    public boolean isbtConnected;
    /**录音状态 0停止 1录音中 2暂停*/
    public int recordState;
}
