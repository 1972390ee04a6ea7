/*
 * Turns every byte after the first 8 of a response frame into a version string.
 */
package com.selmetix.pnote.bluetooth.response;

import com.selmetix.pnote.bluetooth.BaseInstruct;

/**
 * version返回的数据帧
 * 
 */
public class DeviceVersionResponseInstruct extends BaseInstruct {

    /**
     * device Version
     */
    private String deviceVersion;

    public DeviceVersionResponseInstruct(byte[] buffer) {
        super(buffer);
        byte[] verb = new byte[buffer.length - 8];
        System.arraycopy(buffer, 8, verb, 0, buffer.length - 8);
        // Default charset, trailing bytes such as zeros kept; an 8-byte frame gives an empty
        // string.
        deviceVersion = new String(verb);
    }

    /**
     * @return the deviceVersion
     */
    public String getDeviceVersion() {
        return deviceVersion;
    }

}
