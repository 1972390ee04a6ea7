/*
 * Wraps a file-data frame and copies everything after its first 8 bytes into audioData.
 */
package com.selmetix.pnote.bluetooth.response;

import com.selmetix.pnote.bluetooth.BaseInstruct;

/**
 * File Data返回的数据帧（0x02 0x04），文件数据从第8个字节开始
 * 
 */
public class FileDataResponseInstruct extends BaseInstruct {

    /**
     * file data
     */
    private byte[] audioData;

    public FileDataResponseInstruct(byte[] buffer) {
        super(buffer);
        // A 520-byte frame yields 512 data bytes; an 8-byte frame yields an empty array.
        audioData = new byte[buffer.length - 8];
        System.arraycopy(buffer, 8, audioData, 0, buffer.length - 8);
    }

    /**
     * @return the audioData
     */
    public byte[] getAudioData() {
        return audioData;
    }

}
