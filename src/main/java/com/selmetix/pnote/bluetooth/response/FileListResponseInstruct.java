/*
 * Parses a file-list frame: a 4-byte count at offset 8, then from offset 12 one record per file
 * holding time, size and name. The count is clamped to what the frame can hold, and spare bytes
 * widen every name field equally.
 */
package com.selmetix.pnote.bluetooth.response;

import com.selmetix.pnote.bean.PenFileInfo;
import com.selmetix.pnote.bluetooth.BaseInstruct;
import com.selmetix.pnote.util.ByteUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * File List返回的数据帧
 * 
 */
public class FileListResponseInstruct extends BaseInstruct {

    /**
     * File List
     */
    private List<PenFileInfo> penFileInfoList = new ArrayList<PenFileInfo>();

    /**
     * @return the penFileInfoList
     */
    public List<PenFileInfo> getPenFileInfoList() {
        return penFileInfoList;
    }

    /**
     * @param penFileInfoList the penFileInfoList to set
     */
    public void setPenFileInfoList(List<PenFileInfo> penFileInfoList) {
        this.penFileInfoList = penFileInfoList;
    }

    public FileListResponseInstruct(byte[] buffer) {
        super(buffer);
        byte[] numberOfFile = new byte[4];
        // Frames under 12 bytes throw here.
        System.arraycopy(buffer, 8, numberOfFile, 0, 4);
        int nuberOfFileL = ByteUtils.byteArrayToInt(numberOfFile);
        // 文件数量不超过数据帧实际能容纳的数量
        int maxFiles = Math.max(0, (buffer.length - 12) / 28);
        // 28 bytes is the smallest record: 4 time, 4 size, 20 name. A negative count gives an
        // empty list.
        if (nuberOfFileL < 0) {
            nuberOfFileL = 0;
        } else if (nuberOfFileL > maxFiles) {
            nuberOfFileL = maxFiles;
        }

        // 文件名为20字节时的数据帧总长度
        int fileLen = 12 + nuberOfFileL * 28;
        int m = 20;
        // Example: a 100-byte frame with count 2 has 32 spare bytes, 16 per name, so names take 36
        // bytes and the records end at byte 100; an uneven remainder stays unread.
        if (buffer.length > fileLen && nuberOfFileL > 0) {
            // 剩余的字节数
            int mod = buffer.length - fileLen;
            // 剩余字节平均计入每个文件名称的长度
            int all = mod / nuberOfFileL;
            m = m + all;
        }
        int j = 12;
        for (int i = 0; i < nuberOfFileL; i++) {
            PenFileInfo penFileInfo = new PenFileInfo();
            byte[] timeBytes = new byte[4];
            System.arraycopy(buffer, j, timeBytes, 0, 4);
            j += 4;
            penFileInfo.time = ByteUtils.byteArrayToInt(timeBytes);

            byte[] sizeBytes = new byte[4];
            System.arraycopy(buffer, j, sizeBytes, 0, 4);
            j += 4;
            penFileInfo.storage = ByteUtils.byteArrayToInt(sizeBytes);

            byte[] nameBytes = new byte[m];
            System.arraycopy(buffer, j, nameBytes, 0, m);
            j += m;
            // Default charset, no trimming: padding stays in the name.
            penFileInfo.name = new String(nameBytes);
            // Names lacking opus anywhere get it appended.
            if (penFileInfo.name.indexOf("opus") == -1) {
                penFileInfo.name = penFileInfo.name + "opus";
            }
            penFileInfoList.add(penFileInfo);
        }
    }

}
