/*
 * Builds the JSON strings pushed to the app by string concatenation rather than a JSON builder.
 * Every message has the shape {"cmd":"N","state":"0","data":...}, where the cmd number tells
 * message types apart and state is always the text 0. data is an object except for cmd 4, where it
 * is an array. All numeric and boolean values are emitted as quoted strings. Each builder logs the
 * finished text through PNoteLogger.e before returning it, except the cmd 40 builder; the methods
 * share no state and can be called in any order.
 */
package com.selmetix.pnote.service;

import android.content.Context;

import com.selmetix.pnote.bean.PenFileInfo;
import com.selmetix.pnote.util.PNoteLogger;

import org.json.JSONObject;

import java.util.List;

/**
 * 主动推送的JSON
 * 
 */
public class BackJsonEncapsulation {
    /**
     * 推送搜索设备结果
     */
    public static String backSeachJson(String name, String address, int productType) {
        // Example: productType 2, name A and address X give
        // {"cmd":"1","state":"0","data":{"productType":"2","name":"A","address":"X"}}.
        String backJson = "{\"cmd\":\"1\",\"state\":\"0\",\"data\":{";
        backJson += "\"productType\":" + "\"" + productType + "\",";
        // String.valueOf turns a null name into the text null before JSONObject.quote adds the
        // quotes and escapes the content.
        backJson += "\"name\":" + JSONObject.quote(String.valueOf(name)) + ",";
        backJson += "\"address\":" + "\"" + address + "\"";
        backJson += "}}";
        PNoteLogger.e("返回搜索到的设备结果：" + backJson);
        return backJson;
    }

    /**
     * 设备连接状态
     */
    public static String backConnectJson(String name, String address, boolean status) {
        String backJson = "{\"cmd\":\"2\",\"state\":\"0\",\"data\":{";
        // The boolean is written as the quoted text true or false.
        backJson += "\"connect_state\":" + "\"" + status + "\",";
        backJson += "\"name\":" + JSONObject.quote(String.valueOf(name)) + ",";
        backJson += "\"address\":" + "\"" + address + "\"";
        backJson += "}}";
        PNoteLogger.e("设备状态：" + backJson);
        return backJson;
    }

    /**
     * 主动上传录音笔录音状态
     */
    public static String backRecordJson(Context context, String backJson, int status, String fileName) {
        backJson = "{\"cmd\":\"3\",\"state\":\"0\",\"data\":{";
        // Example: status 1 and file a.opus give "data":{"record_state":"1","fileName":"a.opus"};
        // the file name is inserted between quotes as given.
        backJson += "\"record_state\":" + "\"" + status + "\",";
        backJson += "\"fileName\":" + "\"" + fileName + "\"";
        backJson += "}}";
        PNoteLogger.e("录音状态：" + backJson);

        return backJson;
    }

    /**
     * 推送录音笔文件列表
     *
     * @param list 录音文件列表
     */
    public static String backRecordFileJson(List<PenFileInfo> list, int isFinish) {

        // finish sits at top level beside cmd, and data here is an array, not an object.
        String backJson = "{\"cmd\":\"4\",\"state\":\"0\",";
        backJson += "\"finish\":" + "\"" + isFinish + "\",";
        backJson += "\"data\":[";
        for (int i = 0; i < list.size(); i++) {
            backJson += "{";
            PenFileInfo info = list.get(i);
            backJson += "\"size\":" + "\"" + info.storage + "\",";
            backJson += "\"time\":" + "\"" + info.time + "\",";
            backJson += "\"name\":" + JSONObject.quote(info.name);
            // A comma follows every object except the last, so two files give [{...},{...}] and an
            // empty list gives "data":[]; a null list throws.
            if (i == list.size() - 1) {
                backJson += "}";
            } else {
                backJson += "},";
            }
        }
        backJson += "]}";

        PNoteLogger.e("录音文件列表：" + backJson);
        return backJson;
    }

    /**
     * 推送录音笔录音文件传输状态
     */
    public static String backRecordTransferJson(Context context, int status, String fileName, long progress) {

        String backJson = "{\"cmd\":\"5\",\"state\":\"0\",\"data\":{";
        // The name and its trailing comma are added only for a non-null name, so record_file_state
        // is always the last key.
        if (fileName != null) {
            backJson += "\"name\":" + JSONObject.quote(fileName) + ",";
        }
        backJson += "\"record_file_state\":" + "\"" + status + "\"";
        backJson += "}}";

        PNoteLogger.e("录音文件传输状态：" + backJson);
        return backJson;
    }

    /**
     * 电池电量
     */
    public static String backCbcJson(int cbc) {
        String backJson = "{\"cmd\":\"6\",\"state\":\"0\",\"data\":{";
        // Example: cbc 80 gives {"cmd":"6","state":"0","data":{"cbc":"80"}}.
        backJson += "\"cbc\":" + "\"" + cbc + "\"";
        backJson += "}}";

        PNoteLogger.e("CBC电池电量：" + backJson);
        return backJson;
    }

    /**
     * 推送录音笔SN
     */
    public static String backSnJson(String sn) {
        String backJson = "{\"cmd\":\"7\",\"state\":\"0\",\"data\":{";
        // A null sn is written as the quoted text null.
        backJson += "\"sn\":" + "\"" + sn + "\"";
        backJson += "}}";

        PNoteLogger.e("SN：" + backJson);

        return backJson;
    }

    /**
     * 推送录音笔上录音按键（开始|暂停|继续|停止）
     * 
     * @param event 状态
     */
    public static String deviceRecordBtnEventJson(int event) {

        String backJson = "{\"cmd\":\"8\",\"state\":\"0\",\"data\":{";
        // event is passed through as an integer code; no mapping to names happens here.
        backJson += "\"event\":" + "\"" + event + "\"";
        backJson += "}}";

        PNoteLogger.e("录音笔按键录音状态：" + backJson);

        return backJson;
    }

    /**
     * 获取录音笔当前录音状态（开始|暂停|继续|停止）
     */
    public static String backRecordStateStateJson(String recordState) {

        String backJson = "{\"cmd\":\"9\",\"state\":\"0\",\"data\":{";
        // Unlike cmd 8, the state arrives already as a string and is placed inside quotes
        // unchanged.
        backJson += "\"recordState\":" + "\"" + recordState + "\"";
        backJson += "}}";

        PNoteLogger.e("当前录音笔录音状态：" + backJson);

        return backJson;
    }

    /**
     * 获取当前录音时长
     *
     * @param recordTime 当前录音时长
     * @param fileLength 当前文件大小
     */
    public static String backRecordTimeJson(int recordTime, int fileLength) {

        String backJson = "{\"cmd\":\"10\",\"state\":\"0\",\"data\":{";
        // Both values are emitted as quoted decimal strings, e.g.
        // "recordTime":"12","fileLength":"4096".
        backJson += "\"recordTime\":" + "\"" + recordTime + "\",";
        backJson += "\"fileLength\":" + "\"" + fileLength + "\"";
        backJson += "}}";

        PNoteLogger.e("当前录音时长状态：" + backJson);

        return backJson;
    }

    /**
     * 获取当前录音文件名称
     */
    public static String backRecordNameJson(String name) {

        String backJson = "{\"cmd\":\"11\",\"state\":\"0\",\"data\":{";
        // JSONObject.quote adds the surrounding quotes itself, so none are concatenated here.
        backJson += "\"recordName\":" + JSONObject.quote(name);
        backJson += "}}";

        PNoteLogger.e("当前录音文件名称：" + backJson);

        return backJson;
    }

    /**
     * WiFi状态
     */
    public static String backWiFiStateJson(int state, String wifiName) {

        String backJson = "{\"cmd\":\"12\",\"state\":\"0\",\"data\":{";
        // wifiName, with its comma, is written only when non-null and non-empty, so an empty name
        // yields just wifi_state.
        if (wifiName != null && wifiName.length() > 0) {
            backJson += "\"wifiName\":" + "\"" + wifiName + "\",";
        }
        backJson += "\"wifi_state\":" + "\"" + state + "\"";
        backJson += "}}";

        PNoteLogger.e("录音笔WiFi状态：" + backJson);

        return backJson;
    }

    /**
     * 获取容量
     *
     * @param residueSpace 剩余容量
     * @param totalSpace 总容量
     */
    public static String backSpaceJson(int residueSpace, int totalSpace) {

        String backJson = "{\"cmd\":\"13\",\"state\":\"0\",\"data\":{";

        // Remaining space is written before total, in the same order as the parameters.
        backJson += "\"residueSpace\":" + "\"" + residueSpace + "\",";
        backJson += "\"totalSpace\":" + "\"" + totalSpace + "\"";
        backJson += "}}";

        PNoteLogger.e("容量：" + backJson);

        return backJson;
    }

    /**
     * 主动上传删除结果
     */
    public static String backDeleteJson(int isOk) {

        String backJson = "{\"cmd\":\"14\",\"state\":\"0\",\"data\":{";
        // isOk is written as given, as a quoted integer.
        backJson += "\"delete_state\":" + "\"" + isOk + "\"";
        backJson += "}}";

        PNoteLogger.e("删除结果：" + backJson);

        return backJson;
    }

    /**
     * 主动推送当前增益
     */
    public static String backGainJson(int gain) {
        String backJson = "{\"cmd\":\"15\",\"state\":\"0\",\"data\":{";
        // Example: gain 3 gives "data":{"gain":"3"} under cmd 15; cmd 16 reports the set result
        // under the key gain_state.
        backJson += "\"gain\":" + "\"" + gain + "\"";
        backJson += "}}";

        PNoteLogger.e("当前增益：" + backJson);

        return backJson;
    }

    /**
     * 设置增益结果
     */
    public static String backSetGainJson(int isOk) {
        String backJson = "{\"cmd\":\"16\",\"state\":\"0\",\"data\":{";
        backJson += "\"gain_state\":" + "\"" + isOk + "\"";
        backJson += "}}";

        PNoteLogger.e("设置增益结果：" + backJson);

        return backJson;
    }

    /**
     * 获取固件版本号
     */
    public static String backGetVersionJson(String version) {
        String backJson = "{\"cmd\":\"17\",\"state\":\"0\",\"data\":{";
        // version is concatenated as raw text between quotes; cmd 18 carries the version code the
        // same way.
        backJson += "\"version\":" + "\"" + version + "\"";
        backJson += "}}";

        PNoteLogger.e("获取固件版本号：" + backJson);

        return backJson;
    }

    /**
     * 获取固件版本号 Code
     */
    public static String backGetVersionCodeJson(String versionCode) {
        String backJson = "{\"cmd\":\"18\",\"state\":\"0\",\"data\":{";
        backJson += "\"versionCode\":" + "\"" + versionCode + "\"";
        backJson += "}}";

        PNoteLogger.e("获取固件版本号Code ：" + backJson);

        return backJson;
    }

    /**
     * 进入模块升级模式
     *
     * @param prepare 是否准备完成
     */
    public static String backGoToJson(int prepare) {
        String backJson = "{\"cmd\":\"19\",\"state\":\"0\",\"data\":{";
        // prepare is written under the key prepareState as a quoted integer.
        backJson += "\"prepareState\":" + "\"" + prepare + "\"";
        backJson += "}}";

        PNoteLogger.e("进入升级模式 ：" + backJson);

        return backJson;
    }

    /**
     * 数据进度
     *
     * @param progress 进度
     * @param total 总量
     */
    public static String backDataReceiveProgressJson(int progress, int total) {
        String backJson = "{\"cmd\":\"20\",\"state\":\"0\",\"data\":{";
        // Example: progress 512 and total 2048 give "progress":"512","total":"2048"; no percentage
        // is computed.
        backJson += "\"progress\":" + "\"" + progress + "\",";
        backJson += "\"total\":" + "\"" + total + "\"";
        backJson += "}}";

        PNoteLogger.e("发送的数据进度 ：" + backJson);

        return backJson;
    }

    /**
     * 接收数据完成
     *
     * @param receive 接收情况
     */
    public static String backDataReceiveJson(int receive) {

        String backJson = "{\"cmd\":\"21\",\"state\":\"0\",\"data\":{";
        // Reports the receive result under cmd 21, separate from the cmd 20 progress messages.
        backJson += "\"receiveState\":" + "\"" + receive + "\"";
        backJson += "}}";

        PNoteLogger.e("接收数据情况 ：" + backJson);

        return backJson;
    }

    /**
     * 获取当前录音笔低功耗录音模式
     */
    public static String backLowPowerRecordModeJson(int mode) {

        String backJson = "{\"cmd\":\"22\",\"state\":\"0\",\"data\":{";
        // cmd 22 and cmd 23 share the key low_power_state, so receivers must tell them apart by
        // cmd.
        backJson += "\"low_power_state\":" + "\"" + mode + "\"";
        backJson += "}}";

        PNoteLogger.e("获取当前低功耗录音模式返回 ："  + backJson);
        return backJson;
    }

    /**
     * 设置当前录音笔低功耗录音模式的结果
     */
    public static String backSetLowPowerRecordModeJson(int isOk) {

        String backJson = "{\"cmd\":\"23\",\"state\":\"0\",\"data\":{";
        backJson += "\"low_power_state\":" + "\"" + isOk + "\"";
        backJson += "}}";
        PNoteLogger.e("设置当前低功耗录音模式返回 ：" + backJson);
        return backJson;
    }

    /**
     * 发送标记点
     */
    public static String backKeyPointJson(int state) {

        String backJson = "{\"cmd\":\"24\",\"state\":\"0\",\"data\":{";
        // state is written under the key key_point as a quoted integer.
        backJson += "\"key_point\":" + "\"" + state + "\"";
        backJson += "}}";

        PNoteLogger.e("设置当前低功耗录音模式返回 ："  + backJson);
        return backJson;
    }

    public static String backTestLogJson(String value) {

        // cmd 40 output is returned without being logged, unlike every other builder here.
        String backJson = "{\"cmd\":\"40\",\"state\":\"0\",\"data\":{";
        backJson += "\"log\":" + "\"" + value + "\"";
        backJson += "}}";
        return backJson;
    }

    private void showText(int backDataType, String backData) {
    }

}
