/*
 * Holds the one-byte device state taken from offset 8 of a response frame.
 */
package com.selmetix.pnote.bluetooth.response;

import com.selmetix.pnote.bluetooth.BaseInstruct;

/**
 * Device返回的数据帧
 * 
 */
public class DeviceStateResponseInstruct extends BaseInstruct {

    private int deviceState;

    public DeviceStateResponseInstruct(byte[] buffer) {
        super(buffer);
        // Sign extended, so values above 127 come out negative.
        this.deviceState = buffer[8];
    }

    /**
     * @return the deviceState
     */
    public int getDeviceState() {
        return deviceState;
    }

}
