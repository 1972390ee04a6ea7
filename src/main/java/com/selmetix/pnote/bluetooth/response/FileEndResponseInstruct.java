package com.selmetix.pnote.bluetooth.response;

import com.selmetix.pnote.bluetooth.BaseInstruct;

/**
 * File End返回的数据帧
 * 
 */
public class FileEndResponseInstruct extends BaseInstruct {

    /**
     * file end
     */
    private int fileEnd;

    public FileEndResponseInstruct(byte[] buffer) {
        super(buffer);
        this.fileEnd = buffer[8];
    }

    /**
     * @return the fileEnd
     */
    public int getFileEnd() {
        return fileEnd;
    }

    /**
     * @param fileEnd the fileEnd to set
     */
    public void setFileEnd(int fileEnd) {
        this.fileEnd = fileEnd;
    }

}
