/*
 * Turns every byte after offset 8 of a response frame into the sn string.
 */
package com.selmetix.pnote.bluetooth.response;

import com.selmetix.pnote.bluetooth.BaseInstruct;

/**
 * SN返回的数据帧
 * 
 */
public class SnDataResponseInstruct extends BaseInstruct {

    /**
     * Sn Data
     */
    private String snData;

    public SnDataResponseInstruct(byte[] buffer) {
        super(buffer);
        byte[] snBytes = new byte[buffer.length - 8];
        System.arraycopy(buffer, 8, snBytes, 0, buffer.length - 8);

        // Default charset, no trimming; an 8-byte frame gives an empty string and a shorter one
        // throws above.
        snData = new String(snBytes);
    }

    /**
     * @return the snData
     */
    public String getSnData() {
        return snData;
    }

    /**
     * @param snData the snData to set
     */
    public void setSnData(String snData) {
        this.snData = snData;
    }

}
