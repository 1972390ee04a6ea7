/*
 * Wraps a real-time recording frame and copies the audio after its first 8 bytes into audioData.
 */
package com.selmetix.pnote.bluetooth.response;

import com.selmetix.pnote.bluetooth.BaseInstruct;

/**
 * 实时录音返回的数据帧（0x01 0x01），音频数据从第8个字节开始
 * 
 */
public class RealTimeResponseInstruct extends BaseInstruct {

    /**
     * audio data
     */
    private byte[] audioData;

    public RealTimeResponseInstruct(byte[] buffer) {
        super(buffer);
        // Example: a 328-byte frame gives 320 audio bytes.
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
