package com.selmetix.pnote.bluetooth;

/**
 * Constants follow declaration order, so ordinal() and compareTo depend on this list; inserting
 * one in the middle shifts every later ordinal. The BTN variants such as STARTBTNBACKRECORD are
 * separate constants from STARTRECORD and its siblings, even though their labels match. valueOf
 * needs the exact spelling, including mixed-case names like SyncTime and GetSn and the spelling
 * CANCLESCAN.
 */
public enum BluetoothType {

    /***
     *  搜索
     */
    SCAN,
    /***
     *  连接
     */
    CONNECT,
    /***
     *  断开
     */
    DISCONNECT,
    /***
     *  取消搜索
     */
    CANCLESCAN,
    /***
     *  返回数据
     */
    WRITE,
    /***
     *  搜索结束
     */
    STOPSCAN,
    /***
     *  后台搜索
     */
    BACKSCAN,
    /***
     *  bt连接
     */
    BTCONNECT,
    /***
     *  设备状态
     */
    DEVICESTATE,
    /***
     *  删除单个文件
     */
    DELETEFILE,
    /***
     *  删除全部文件
     */
    DELETEALLFILE,
    /***
     *  播放音频
     */
    PLAYFILE,
    /***
     *  是否连接BT
     */
    ISCONNECTBT,
    /***
     *  是否连接BLE
     */
    ISCONNECTBLE,
    /***
     *  开始转录
     */
    STARTRECORD,
    /***
     *  暂停转录
     */
    PAUSERECORD,
    /***
     *  继续转录
     */
    CONTINUERECORD,
    /***
     *  结束转录
     */
    STOPRECORD,
    /***
     *  获取文件列表
     */
    GETFILELIST,
    /***
     *  传输文件
     */
    TRANSFERFILE,
    /***
     *  停止传输文件
     */
    STOPTRANSFERFILE,
    /***
     *  获取电池电量
     */
    GETCBC,
    /***
     *  同步时间
     */
    SyncTime,
    /***
     *  设置语言
     */
    SettingsLanguage,
    /***
     *  获取远端配置
     */
    SettingsUrl,
    /***
     *  改变远端URL
     */
    ChangeUrl,
    /***
     * 获取设备sN
     */
    GetSn,
    /***
     *  开始转录
     */
    STARTBTNBACKRECORD,
    /***
     *  暂停转录
     */
    PAUSEBTNBACKRECORD,
    /***
     *  继续转录
     */
    CONTINUEBTNBACKRECORD,
    /***
     *  结束转录
     */
    STOPBTNBACKRECORD,
    /***
     * 通知设备APP当前前后台状态
     */
    SENDAPPSHOWSTATE,
    /***
     *  测试指令
     */
    TESTBUF,
    /***
     *  获取设备状态
     */
    GETDEVICESTATE,
    /***
     *  获取设备当前录音时长
     */
    GETRECORDTIME,
    /***
     *  获取设备当前录音文件名称
     */
    GETRECORDFILENAME,
    /***
     * 发送打开设备的wifi命令
     */
    OPENWIFI,
    /***
     * 发送关闭设备的wifi命令
     */
    CLOSEWIFI,
    /***
     * 发送连接设备的wifi命令
     */
    CONNECTWIFI,
    /***
     * 发送断开设备的wifi的命令
     */
    DISCONNECTWIFI,
    /**
     * 发送获取设备的wifi的状态
     */
    WIFISTATE,
    /**
     * 通知设备获取wifi热点
     */
    HOTSPOT,
    /**
     * 仅在App中开始录音
     */
    STARTRECORDONLYAPP,
    /**
     * 获取设备容量
     */
    GETDEVICECAPACITY,
    /***
     *  获取设备当前增益
     */
    GETDEVICEGAIN,
    /***
     *  设置设备当前增益
     */
    SETDEVICEGAIN,
    /***
     *  获取设备当前版本号
     */
    GETDEVICEVERSION,
    /***
     *  获取设备当前版本信息
     */
    GETDEVICEVERSIONCODE,
    /***
     *  请求设备OTA整包升级
     */
    REQUESTDEVICEOTAGOTO,
    /***
     *  发送文件数据
     */
    SENDFILEDATA,
    /***
     *  获取设备当前录制模式
     */
    GETDEVICELOWPOWER,
    /***
     *  设置设备当前录制模式
     */
    SETDEVICELOWPOWER,
    /***
     * 发送文件MD5
     */
    SENDFILEDATAMD5,
    /***
     * 发送文件时间
     */
    SENDFILETIME,
    /***
     *  bk升级 获取版本号
     */
    BK_GETHDVERSION,
    /***
     *  bk升级 开启bk升级流程
     */
    BK_UPGRADEHD

}
