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
        if (state == 0) {
            byte[] verb = new byte[buffer.length - 9];
            System.arraycopy(buffer, 9, verb, 0, buffer.length - 9);

            wifiNameData = new String(verb);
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
