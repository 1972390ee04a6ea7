/*
 * Reads a single value from offset 8 of a response frame.
 */
package com.selmetix.pnote.bluetooth.response;

import com.selmetix.pnote.bluetooth.BaseInstruct;

/**
 * CBC返回的数据帧
 * 
 */
public class CBCResponseInstruct extends BaseInstruct {

    private int cbc;

    public CBCResponseInstruct(byte[] buffer) {
        super(buffer);
        // Signed byte, so 0x80 and above yield negative values.
        this.cbc = buffer[8];
    }

    /**
     * @return the cbc
     */
    public int getCbc() {
        return cbc;
    }

}
