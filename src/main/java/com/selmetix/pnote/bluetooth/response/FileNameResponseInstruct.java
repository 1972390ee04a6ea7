/*
 * Extracts a file name from all bytes after offset 8 of a response frame.
 */
package com.selmetix.pnote.bluetooth.response;

import com.selmetix.pnote.bluetooth.BaseInstruct;

/**
 * File Name返回的数据帧
 * 
 */
public class FileNameResponseInstruct extends BaseInstruct {

    /**
     * file Name
     */
    private String fileName;

    public FileNameResponseInstruct(byte[] buffer) {
        super(buffer);
        // A frame shorter than 8 bytes throws here; exactly 8 gives an empty name. Bytes are
        // decoded with the default charset and not trimmed.
        byte[] nameBytes = new byte[buffer.length - 8];
        System.arraycopy(buffer, 8, nameBytes, 0, buffer.length - 8);
        this.fileName = new String(nameBytes);

    }

    /**
     * @return the fileName
     */
    public String getFileName() {
        return fileName;
    }

    /**
     * @param fileName the fileName to set
     */
    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

}
