/*
 * Reads two 4-byte little-endian space counts from a response frame: remaining space at offset 8,
 * then total at offset 12.
 */
package com.selmetix.pnote.bluetooth.response;

import com.selmetix.pnote.bluetooth.BaseInstruct;
import com.selmetix.pnote.util.ByteUtils;

/**
 * Size返回的数据帧
 * 
 */
public class SizeResponseInstruct extends BaseInstruct {

    /**
     * Total Space
     */
    private int totalSpace;

    /**
     * Residue Space
     */
    private int residueSpace;

    /**
     * 低字节在前
     * 
     * @param buffer
     */
    public SizeResponseInstruct(byte[] buffer) {
        super(buffer);
        // The frame must be at least 16 bytes. Remaining space comes first in the frame even
        // though total is declared first.
        int j = 8;
        byte[] residueBytes = new byte[4];
        System.arraycopy(buffer, j, residueBytes, 0, 4);
        j += 4;

        // Example: bytes 10 27 00 00 give 0x2710, which is 10000.
        this.residueSpace = ByteUtils.byteArrayToIntLittleEndian(residueBytes);

        byte[] totalBytes = new byte[4];
        System.arraycopy(buffer, j, totalBytes, 0, 4);
        j += 4;

        this.totalSpace = ByteUtils.byteArrayToIntLittleEndian(totalBytes);
    }

    /**
     * @return the residueSpace
     */
    public int getResidueSpace() {
        return residueSpace;
    }

    /**
     * @return the totalSpace
     */
    public int getTotalSpace() {
        return totalSpace;
    }

}
