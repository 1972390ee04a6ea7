/*
 * Holds shared constants: the folder name FileUtil uses under the cache directory, a
 * speech-recognition WebSocket address, and Bluetooth interface codes numbered 1 to 4.
 */
package com.selmetix.pnote.util;

public class WindDefine {
    public final static String BLE_NAME = "pnote";
    public final static boolean ISTESTBLUETOOTHDATA = false;

    public static String asrUrl = "wss://asr.example:1445/dotcwsasr?userid=1&token=1&sid=1&lanid=";

    //蓝牙接口
    public static int BACK_DEVICESTATE = 1;

    public static int BACK_CONNECT = 2;

    public static int BACK_PLAYFILE = 3;

    public static int BACK_DELETEFILE = 4;
}
