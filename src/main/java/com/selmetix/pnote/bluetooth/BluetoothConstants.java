/*
 * Shared protocol values for BLE exchanges with the device: service and characteristic UUID
 * strings, the packet type codes read from byte 6 of a frame by BaseInstruct, command codes,
 * payload size limits and websocket close reasons. Command codes are reused across groups; 0, for
 * example, is assigned to the version, start-transcribe, time, audio-list, file-type and BK
 * version constants. So a code alone does not tell which command it is.
 */
package com.selmetix.pnote.bluetooth;

public interface BluetoothConstants {

    String FILTER_DEVICE_NAME = "filter_device_name";

    /**
     * 旧版本，只针对部分名称的蓝牙设备
     */
    String TYPE_I30 = "i30";
    /**
     * Device type name string next to TYPE_I30; the CMD_BTN_* codes further down are marked for
     * this type.
     */
    String TYPE_XD01 = "xd01";

    String SERVICE_UUID = "000AE20-0000-1000-8000-00805F9B34FB";
    /**
     * 蓝牙名称固定，mac地址可变，不需要拼接后两组
     */
    String FIXED = "fixed";
    /**
     * 蓝牙名称、mac地址固定，不需要拼接
     */
    String VARIABLE = "variable";

    /**
     * 搜索指定服务的UUID
     */
    String SEARCH_UUID = "000AE20-0000-1000-8000-00805F9B34FB";

    /**
     * 写入指定服务的UUID
     */
    String WRITE_UUID = "0000AE21-0000-1000-8000-00805F9B34FB";

    /**
     * 通知指定服务的UUID
     */
    String NOTIFY_UUID = "0000AE22-0000-1000-8000-00805F9B34FB";
    /**
     * Differs from NOTIFY_UUID only in the first group, AE23 against AE22.
     */
    String NOTIFY_BTN_UUID = "0000AE23-0000-1000-8000-00805F9B34FB";

    /**
     * OTA指定服务的UUID
     */
    String OTA_UUID = "000AE24-0000-1000-8000-00805F9B34FB";

    /**
     * 使用AES加密GCM模式
     */
    boolean DEVICE_AES256GCM = false;

    /**
     * Start and end marker bytes 0x55 and 0xaa, separate from the 0x5A frame header that
     * BaseInstruct defaults to.
     */
    byte COMMAND_START = (byte)0x55;

    byte COMMAND_END = (byte)0xaa;

    /**
     * Shares the value 0 with CMD_SEND_START_TRANSCRIBE and CMD_SEND_TIME below.
     */
    int CMD_GET_DEVICE_VERSION_CODE = 0;

    /**
     * 发送开始转录指令
     */
    int CMD_SEND_START_TRANSCRIBE = 0;
    /**
     * App回复开始转录指令，启动录音
     */
    int CMD_REPLY_PCM_DATA = 1;
    /**
     * 发送完成转录指令
     * App回复完成转录指令，停止录音
     */
    int CMD_SEND_FINISH_TRANSCRIBE = 2;
    /**
     * 发送/回复暂停或继续转录
     */
    int CMD_SEND_PAUSE_OR_CONTINUE_TRANSCRIBE = 3;
    /**
     * App回复是否暂停或继续转录
     */
    int CMD_REPLY_PAUSE_OR_CONTINUE_TRANSCRIBE = 4;
    /**
     * 同步时间
     */
    int CMD_SEND_TIME = 0;
    /**
     * 发送设置
     */
    int CMD_SEND_SETTING = 5;
    /**
     * 设备回复设置结果
     */
    int CMD_REPLY_SETTING = 6;

    /**
     * 文件导入类型
     */
    int FILE_TYPE_TRANSCRIBE = 0;
    /**
     * File type codes run from 0 to 3, continuing from FILE_TYPE_TRANSCRIBE.
     */
    int FILE_TYPE_IMPORT = 1;
    int FILE_TYPE_TRANSLATE = 2;
    int FILE_TYPE_DIALOGUE = 3;
    /**
     * 请求导入音频
     * 回复导入音频
     */
    int CMD_SEND_IMPORT_AUDIO = 2;
    /**
     * The reply follows its request at code + 1 (2 then 3), a pattern many pairs below repeat.
     */
    int CMD_REPLY_IMPORT_AUDIO = 3;
    /**
     * App发送文件数据
     */
    int CMD_SEND_FILE_DATA = 4;
    /**
     * App发送文件md5数据
     */
    int CMD_SEND_FILE_DATA_MD5 = 5;
    /**
     * 设备回复文件数据
     */
    int CMD_REPLY_IMPORT_AUDIO_DATA = 4;
    /**
     * App回复完成文件数据传输
     */
    int CMD_REPLY_IMPORT_AUDIO_FINISH = 5;
    /**
     * App发送全部文件传送完成
     */
    int CMD_SEND_ALL_IMPORT_AUDIO_FINISH = 6;
    /**
     * App发送单个文件传送完成
     */
    int CMD_SEND_ONLY_ONE_IMPORT_AUDIO_FINISH = 7;
    /**
     * 同步获取音频
     * 回复音频
     */
    int CMD_SEND_AUDIO_LIST = 0;
    /**
     * Reply to CMD_SEND_AUDIO_LIST, which is 0.
     */
    int CMD_REPLY_AUDIO_LIST = 1;

    /**
     * 删除音频
     */
    int CMD_SEND_DEL_AUDIO_LIST = 8;

    /**
     * 删除全部音频
     */
    int CMD_SEND_DEL_ALL_AUDIO_LIST = 9;

    /**
     * 设备confirm回复导入暂停
     * 设备上报暂停
     * 0x00： 暂停
     * 0x01: 继续
     */
    int CMD_SEND_PAUSE_OR_CONTINUE_IMPORT = 10;

    /**
     * 设备版本号
     * 回复设备版本号
     */
    int CMD_SEND_DEVICE_VERSION = 10;
    /**
     * CMD_SEND_DEVICE_VERSION shares 10 with CMD_SEND_PAUSE_OR_CONTINUE_IMPORT.
     */
    int CMD_REPLY_DEVICE_VERSION = 11;

    /**
     * 设备OTA整包升级
     */
    int CMD_REQUEST_DEVICE_OTA_GOTO = 2;
    int CMD_REPLY_DEVICE_OTA_GOTO = 3;

    /**
     * 发送MAC和APPKEY
     * 回复MAC和APPKEY
     */
    int CMD_SEND_MAC_APP_KEY = 12;
    /**
     * Reply code 13 to the sending code 12.
     */
    int CMD_REPLAY_MAC_APP_KEY = 13;

    /**
     * 设备上报设备状态：正常、需配对
     */
    int CMD_REPLY_DEVICE_STATUS = 14;

    /**
     * 通知设备取消配对
     */
    int CMD_REPLY_DEVICE_UN_BIND = 15;

    /**
     * 发送配对码
     */
    int CMD_SEND_BIND = 16;

    /**
     * 取消配对
     */
    int CMD_SEND_UN_BIND = 17;

    /**
     * 告知设备app状态
     * 0x01 前台
     * 0x02 后台
     */
    int CMD_SEND_APP_SHOW_STATE = 18;
    /**
     * 告知设备是否插入充电器
     * 0x01 插入充电器
     * 0x02 拔出充电器
     */
    int CMD_SEND_DEVICE_STATE = 19;
    /**
     * 回复设备状态
     */
    int CMD_BACK_DEVICE_STATE = 20;
    /**
     *  0x01 WiFi已打开
     *  0x02 WiFi未打开
     */
    int CMD_OPEN_WIFI = 19;
    int CMD_BACK_OPEN_WIFI = 20;
    /**
     * Codes 19 to 22 here overlap CMD_SEND_DEVICE_STATE, CMD_BACK_DEVICE_STATE,
     * CMD_GET_RECORD_TIME and CMD_BACK_RECORD_TIME.
     */
    int CMD_CLOSE_WIFI = 21;
    int CMD_BACK_CLOSE_WIFI = 22;
    /**
     *  获取录音时长
     */
    int CMD_GET_RECORD_TIME = 21;
    /**
     *  回复录音时长
     */
    int CMD_BACK_RECORD_TIME = 22;
    /**
     *  获取录音片段
     */
    int CMD_GET_RECORD_FILENAME = 23;
    /**
     *  回复录音片段
     */
    int CMD_BACK_RECORD_FILENAME = 24;
    /**
     * 告知设备热点信息
     */
    int CMD_HOTSPOT_PHONE_WIFI = 24;
    /**
     * 告知设备手机记录
     */
    int CMD_BACK_PHONE_WIFI = 23;

    /**
     * 发送低功耗录制模式
     */
    int CMD_SET_LOW_POWER_RECORD_MODE = 27;
    /**
     * Get is 25 with reply 26, and set is 27 with reply 28. These are the same four values as
     * CMD_GET_GAIN, CMD_BACK_GET_GAIN, CMD_SET_GAIN and CMD_BACK_SET_GAIN.
     */
    int CMD_GET_LOW_POWER_RECORD_MODE = 25;
    int CMD_BACK_GET_LOW_POWER_RECORD_MODE = 26;
    int CMD_BACK_SET_LOW_POWER_RECORD_MODE = 28;
    /**
     * 发送修改音频日期及时间
     */
    int CMD_SET_FILE_TIME = 29;
    /**
     * 30 is also CMD_BACK_PIN_CODE.
     */
    int CMD_BACK_SET_FILE_TIME = 30;
    /**
     * 回复配对码
     */
    int CMD_BACK_PIN_CODE = 30;

    /**
     * 设置增益
     * 回复设置增益
     */
    int CMD_SET_GAIN = 27;
    int CMD_BACK_SET_GAIN = 28;
    /**
     * Setting sub-codes 7 to 9 follow CMD_SEND_SETTING (5) and CMD_REPLY_SETTING (6).
     */
    int CMD_SEND_SETTING_CLEAR_RECORD = 7;
    int CMD_SEND_SETTING_HIDE_RECORD = 8;
    int CMD_SEND_SETTING_PRIVACY = 9;
    /**
     * Storage uses request 1 and reply 2; battery uses request 3 and reply 4.
     */
    int CMD_SEND_STORAGE = 1;
    int CMD_REPLY_STORAGE_SIZE = 2;
    int CMD_SEND_BATTERY = 3;
    int CMD_REPLY_BATTERY_CAPACITY = 4;
    int CMD_REPLY_DEVICE_OTA_STATE = 6;
    int CMD_REPLY_DEVICE_VERSION_CODE = 1;
    /**
     * 12 equals CMD_SEND_MAC_APP_KEY, and 11 equals CMD_REPLY_DEVICE_VERSION.
     */
    int CMD_SEND_IMPORT_AUDIO_FROM_END = 12;
    int CMD_REPLY_DEVICE_FINISH_IMPORT = 11;
    /**
     *  获取增益
     *  回复增益
     */
    int CMD_GET_GAIN = 25;
    int CMD_BACK_GET_GAIN = 26;

    /**
     * 蓝牙类型控制的数据类型
     */
    int DATA_TYPE_CONTROL = 0x00;
    /**
     * 传输PCM数据
     */
    int DATA_TYPE_PCM = 0x01;
    /**
     * 传输文件数据到设备
     */
    int DATA_TYPE_FILE = 0x02;
    /**
     * 回复指令
     */
    int DATA_TYPE_ACK = 0x03;
    /**
     * OTA升级包传输数据(模组)
     */
    int DATA_TYPE_OTA = 0x04;
    /**
     * OTA升级包传输数据(BK主控)
     */
    int DATA_TYPE_BK_OTA = 0x05;
    /**
     * 蓝牙传输BTN键值
     */
    int DATA_TYPE_BTN = 0x03;


    /**
     * xd01
     * 开始录音
     * 设备回复开始录音
     */
    int CMD_BTN_DEV_START_TRANSCRIBE = 0x01;
    /**
     * A device-started recording uses 0x01 with reply 0x02; finishing uses 0x03 with reply 0x04.
     */
    int CMD_BTN_BACK_START_TRANSCRIBE = 0x02;
    /**
     * 结束录音
     * 设备回复结束录音
     */
    int CMD_BTN_DEV_FINISH_TRANSCRIBE = 0x03;
    int CMD_BTN_BACK_FINISH_TRANSCRIBE = 0x04;
    /**
     * 设备回复暂停录音
     */
    int CMD_BTN_BACK_PAUSE_TRANSCRIBE = 0x06;
    /***
     * 设备回复继续录音
     */
    int CMD_BTN_BACK_CONTINUE_TRANSCRIBE = 0x08;

    /**
     * Playback state values start at 0x11, above the 0x00 to 0x05 packet type range.
     */
    int PLAY_UN_INIT = 0x11;
    int PLAY_START = 0x12;
    int PLAY_STOP = 0x13;

    /**
     * 定义单包的最大数据
     */
    int BAIDU_PKG_SIZE = 5*1024;
    /**
     * BAIDU_PKG_SIZE is 5*1024 = 5120 bytes, so this limit is 820 bytes smaller.
     */
    int UNI_PKG_SIZE = 4300;

    // bk 升级
    // 发送
    int SEND_BK_GETHDVERSION = 0;
    /**
     * BK upgrade pairs are 0 then 1 and 7 then 8; 9 sits under the same reply heading.
     */
    int SEND_BK_BK_UPGRADEHD = 7;
    //回复
    int BACK_BK_GETHDVERSION = 1;
    int BACK_BK_BK_UPGRADEHD = 8;
    int BACK_BK_DOWNLOADHDPROGRESS = 9;

    int BACK_BK_RESULT_FILE_OTA = 10;

    /**
     * A string constant, unlike the int command codes.
     */
    String DEVICE_ALREADY_BIND_CODE = "9010003";

    /**
     * Reason codes 0, 1 and 2 for closing a websocket.
     */
    int CLOSE_WEBSOCKET_REASON_PAUSE = 0;
    int CLOSE_WEBSOCKET_REASON_STOP = 1;
    int CLOSE_WEBSOCKET_REASON_INIT = 2;
}
