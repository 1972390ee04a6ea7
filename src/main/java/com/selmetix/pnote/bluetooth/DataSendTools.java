/*
 * Feeds a list of frames to WindBluetoothService.sendData from a timer thread: after 2000 ms it
 * sends one frame every 200 ms, then cancels the timer and resets the index to 0. One lazily
 * created shared instance holds the list and the index across calls.
 */
package com.selmetix.pnote.bluetooth;

import com.selmetix.pnote.service.WindBluetoothService;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class DataSendTools {

    private static DataSendTools dataSendTools;
    
    //当前发送数据的索引
    private int index;
    
    //数据列表
    private List<byte[]> sendDataList;

    /**
     * 创建对象
     */
    public static DataSendTools shareInfo() {
        if (dataSendTools == null) {
            dataSendTools = new DataSendTools();
            dataSendTools.initData();
        }
        return dataSendTools;    
    }

    /**
     * 初始化信息
     */
    private void initData() {
        index = 0;
        sendDataList = new ArrayList<byte[]> ();
    }

    public void initDataToDevice(List<byte[]> dataList) {
        // A new list is refused only after the first frame is sent and before the last; during the
        // initial 2000 ms delay index is still 0, so a second call replaces the list the running
        // timer reads.
        if (index != 0 && index < sendDataList.size()) {
            return;
        }
        sendDataList = dataList;

        if (sendDataList.size() == 0) {
            return;
        }

        Timer tempTimer = new Timer();
        TimerTask tempTask = new TimerTask() {

            @Override
            public void run() {
                WindBluetoothService.sendData(sendDataList.get(index));
                index = index + 1;
                if (tempTimer != null && index >= sendDataList.size()) {
                    tempTimer.cancel();
                    index = 0;
                }
            }
        };

        tempTimer.schedule(tempTask, 2000, 200);
    }
}
