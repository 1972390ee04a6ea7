/*
 * Reads a state byte at offset 8 and, only when it is 0, a name from the bytes after it.
 */
package com.selmetix.pnote.bluetooth.response;

import com.selmetix.pnote.bluetooth.BaseInstruct;

/**
 * WiFi返回的数据帧
 * 
 */
public class WiFiDataResponseInstruct extends BaseInstruct {

    /**
     * WiFi Data
     */
    private String wifiNameData;

    private int state;

    public WiFiDataResponseInstruct(byte[] buffer) {
        super(buffer);
        state = buffer[8];
        // For any non-zero state wifiNameData stays null, so callers must check getState or null
        // first.
        if (state == 0) {
            byte[] nameBytes = new byte[buffer.length - 9];
            System.arraycopy(buffer, 9, nameBytes, 0, buffer.length - 9);

            wifiNameData = new String(nameBytes);
        }

    }

    /**
     * @return the wifiNameData
     */
    public String getWifiNameData() {
        return wifiNameData;
    }

    public int getState() {
        return state;
    }

}
