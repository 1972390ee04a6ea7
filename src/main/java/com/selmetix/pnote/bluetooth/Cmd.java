/*
 * Builds framed command byte arrays. Each builder fills a payload whose first byte is a command
 * group and second a sub-command, followed by any arguments, and copies some of those leading
 * bytes into an int array. base then prefixes a six-byte header: 'Z', a rolling sequence number, a
 * CRC16-XMODEM checksum and the payload length. CmdNameAndData receives the framed bytes and the
 * ints, which its constructor concatenates into a decimal name string, so group 0 with sub-command
 * 3 becomes "03". The sequence counter is static state shared by every builder, and checkTime
 * resets it to zero.
 */
package com.selmetix.pnote.bluetooth;

import com.selmetix.pnote.util.ByteUtils;

import java.util.ArrayList;
import java.util.Calendar;

public class Cmd {

    /**
     * Group codes for the first payload byte; some builders also write raw groups 4 and 5, which
     * have no named constant here.
     */
    public static final byte CONTROL = 0x00;
    public static final byte AUDIO_DATA = 0x01;
    public static final byte FILE_TRANS = 0x02; //文件传输指令
    public static final byte ACK = 0x03;

    //报文序号, 由 base() 递增
    private static int position = 0;
    private static final int ONCE_READ_FILE_SIZE = 5;

    private static String toDecimalString(byte src) {
        return String.valueOf(Byte.valueOf(src).intValue());
    }

    public static CmdNameAndData checkTime() {
        // Resetting the shared counter here makes this frame carry sequence 0 and the next built
        // frame sequence 1.
        position = 0;
        byte[] datas = new byte[9];
        datas[0] = CONTROL;
        datas[1] = (byte) 0;

        //获取当前时间
        Calendar calendar = Calendar.getInstance();

        //get year
        int year = calendar.get(Calendar.YEAR);
        // The year goes low byte first, then high byte; a value of 300 would be written as 44 then
        // 1 (1*256+44).
        datas[2] = (byte) (year % 256);
        datas[3] = (byte) (year / 256);

        int month = calendar.get(Calendar.MONTH);
        // Calendar.MONTH counts from 0, so adding 1 sends January as 1 and December as 12.
        datas[4] = (byte) (month + 1);

        int day = calendar.get(Calendar.DAY_OF_MONTH);
        datas[5] = (byte) day;

        // HOUR_OF_DAY is the 0–23 clock, so no AM/PM flag is needed.
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        datas[6] = (byte) hour;

        int min = calendar.get(Calendar.MINUTE);
        datas[7] = (byte) min;

        int second = calendar.get(Calendar.SECOND);
        datas[8] = (byte) second;

        // The name is taken from the unframed payload before base wraps it, giving "00" here.
        int[] cmd = {datas[0], datas[1]};
        datas = base(datas);

        return new CmdNameAndData(datas, cmd);
    }

    /**
     * The argument is not read; the frame is always built from the current clock.
     */
    public static CmdNameAndData syncTime(byte[] data) {
        return checkTime();
    }

    public static CmdNameAndData getBattery() {
        byte[] datas = new byte[2];
        datas[0] = CONTROL;
        // Payload 00 03 becomes an 8-byte frame: 'Z', sequence, CRC low, CRC high, length 02 00,
        // then 00 03.
        datas[1] = (byte) 3;

        int[] cmd = {datas[0], datas[1]};
        datas = base(datas);

        return new CmdNameAndData(datas, cmd);
    }

    public static CmdNameAndData getSnData() {
        byte[] datas = new byte[2];
        datas[0] = CONTROL;
        // Produces the same payload bytes as getSn, so the two frames differ only in sequence
        // number and checksum.
        datas[1] = (byte) 0x0C;

        int[] cmd = {datas[0], datas[1]};
        datas = base(datas);

        return new CmdNameAndData(datas, cmd);
    }

    public static CmdNameAndData getDeviceStateData(){
        byte[] datas = new byte[2];
        // The ACK group value is used here as the group of a request, not as a packet
        // acknowledgement.
        datas[0] = ACK;
        datas[1] = (byte) 19;

        int[] cmd = {datas[0], datas[1]};
        datas = base(datas);

        return new CmdNameAndData(datas, cmd);
    }

    public static CmdNameAndData getRecordTime() {
        /**
         * 当期录音时长,采集当前客户端录音大小
         */
        byte[] datas = new byte[2];
        datas[0] = ACK;
        datas[1] = (byte) 0x15;

        int[] cmd = {datas[0], datas[1]};
        datas = base(datas);

        return new CmdNameAndData(datas, cmd);
    }

    public static CmdNameAndData getRecordFileName() {
        /**
         * 当前录音文件名称
         */
        byte[] datas = new byte[2];
        datas[0] = ACK;
        datas[1] = (byte) 0x17;

        int[] cmd = {datas[0], datas[1]};
        datas = base(datas);

        return new CmdNameAndData(datas, cmd);
    }

    public static CmdNameAndData getSize() {
        /**
         * 设备空间大小,获取剩余内存
         */
        byte[] datas = new byte[2];
        datas[0] = CONTROL;
        datas[1] = (byte) 0x01;

        int[] cmd = {datas[0], datas[1]};
        datas = base(datas);

        return new CmdNameAndData(datas, cmd);
    }

    public static CmdNameAndData getCurDeviceGain(){
        byte[] datas = new byte[2];
        datas[0] = ACK;
        datas[1] = (byte) 0x19;

        int[] cmd = {datas[0], datas[1]};
        datas = base(datas);

        return new CmdNameAndData(datas, cmd);
    }

    public static CmdNameAndData setCurDeviceGain(int mode){
        byte[] datas = new byte[3];
        datas[0] = ACK;
        datas[1] = (byte) 27;
        // The cast keeps only the low 8 bits of mode, so 256 would be sent as 0.
        datas[2] = (byte) mode;

        int[] cmd = {datas[0], datas[1], datas[2]};
        datas = base(datas);

        return new CmdNameAndData(datas, cmd);
    }
    public static CmdNameAndData setCurDeviceTime(int mode){
        byte[] datas = new byte[3];
        datas[0] = ACK;
        datas[1] = (byte) 29;
        datas[2] = (byte) mode;

        int[] cmd = {datas[0], datas[1], datas[2]};
        datas = base(datas);

        return new CmdNameAndData(datas, cmd);
    }

    public static CmdNameAndData getCurDeviceLowPowerRecordMode(){
        byte[] datas = new byte[2];
        datas[0] = CONTROL;
        datas[1] = (byte) 0x19;

        int[] cmd = {datas[0], datas[1]};
        datas = base(datas);

        return new CmdNameAndData(datas, cmd);
    }
    public static CmdNameAndData setCurDeviceLowPowerRecordMode(int mode){
        byte[] datas = new byte[3];
        datas[0] = CONTROL;
        datas[1] = (byte) 0x1B;
        datas[2] = (byte) mode;

        int[] cmd = {datas[0], datas[1], datas[2]};
        datas = base(datas);

        return new CmdNameAndData(datas, cmd);
    }
    public static CmdNameAndData getSetting() {
        /**
         * 获取设备配置
         */
        byte[] datas = new byte[2];
        datas[0] = CONTROL;
        datas[1] = (byte) 0x05;

        int[] cmd = {datas[0], datas[1]};
        datas = base(datas);

        return new CmdNameAndData(datas, cmd);
    }

    public static CmdNameAndData sendBK_GETHDVERSION(){
        /**
         * 指令获取版本
         * **/
        byte[] datas = new byte[2];
        // Group 5 is written as a literal; name "50".
        datas[0] = 0x05;
        datas[1] = (byte) 0x00;

        int[] cmd = {datas[0], datas[1]};
        datas = base(datas);

        return new CmdNameAndData(datas, cmd);
    }

    public static CmdNameAndData sendBK_UPGRADEHD(byte[] data){
        /**
         * 指令升级
         * **/
        byte[] datas = new byte[2 + data.length];
        datas[0] = 0x05;
        datas[1] = (byte)0x07;

        // 拷贝升级数据
        System.arraycopy(data, 0, datas, 2, data.length);

        int[] cmd = {datas[0], datas[1]};
        datas = base(datas);

        return new CmdNameAndData(datas, cmd);
    }

    public static CmdNameAndData setSetting(byte position, boolean isCheck) {
        /**
         * 配置设备
         */
        byte[] datas = new byte[3];
        datas[0] = CONTROL;
        // This parameter shadows the static sequence field, so the sub-command byte comes from the
        // caller while base still uses the static counter.
        datas[1] = position;
        datas[2] = (byte) (isCheck ? 1 : 0);

        int[] cmd = {datas[0], datas[1], datas[2]};
        datas = base(datas);

        return new CmdNameAndData(datas, cmd);
    }

    public static CmdNameAndData getVersion() {
        /**
         * 外设固件版本号
         */
        byte[] datas = new byte[2];
        datas[0] = CONTROL;
        datas[1] = (byte) 0x0A;

        int[] cmd = {datas[0], datas[1]};
        datas = base(datas);

        return new CmdNameAndData(datas, cmd);
    }

    public static CmdNameAndData getBind() {
        /**
         * 外设绑定
         */
        byte[] datas = new byte[2];
        datas[0] = CONTROL;
        datas[1] = (byte) 0x10;

        int[] cmd = {datas[0], datas[1]};
        datas = base(datas);

        return new CmdNameAndData(datas, cmd);
    }

    public static CmdNameAndData getUnBind() {
        /**
         * 释放绑定设备
         */
        byte[] datas = new byte[2];
        datas[0] = CONTROL;
        datas[1] = (byte) 0x11;

        int[] cmd = {datas[0], datas[1]};
        datas = base(datas);

        return new CmdNameAndData(datas, cmd);
    }

    public static CmdNameAndData sendAppShowState(byte state) {
        byte[] datas = new byte[3];
        datas[0] = CONTROL;
        datas[1] = (byte) 0x12;
        datas[2] = state;

        int[] cmd = {datas[0], datas[1], datas[2]};
        datas = base(datas);

        return new CmdNameAndData(datas, cmd);
    }

    public static CmdNameAndData getSn() {
        byte[] datas = new byte[2];
        datas[0] = CONTROL;
        datas[1] = (byte) 0x0C;

        int[] cmd = {datas[0], datas[1]};
        datas = base(datas);

        return new CmdNameAndData(datas, cmd);
    }

    public static CmdNameAndData startBtnBackRecord() {
        byte[] datas = new byte[3];
        datas[0] = ACK;
        // Back-record start, stop, pause and continue use sub-commands 2, 4, 6 and 8 in the ACK
        // group, each with argument 1.
        datas[1] = 2;
        datas[2] = 1;

        int[] cmd = {datas[0], datas[1], datas[2]};
        datas = base(datas);

        return new CmdNameAndData(datas, cmd);
    }

    public static CmdNameAndData stopBtnBackRecord() {
        byte[] datas = new byte[3];
        datas[0] = ACK;
        datas[1] = 4;
        datas[2] = 1;

        int[] cmd = {datas[0], datas[1], datas[2]};
        datas = base(datas);

        return new CmdNameAndData(datas, cmd);
    }

    public static CmdNameAndData pauseBtnBackRecord() {
        byte[] datas = new byte[3];
        datas[0] = ACK;
        datas[1] = 6;
        datas[2] = 1;

        int[] cmd = {datas[0], datas[1], datas[2]};
        datas = base(datas);

        return new CmdNameAndData(datas, cmd);
    }

    public static CmdNameAndData continueBtnBackRecord() {
        byte[] datas = new byte[3];
        datas[0] = ACK;
        datas[1] = 8;
        datas[2] = 1;

        int[] cmd = {datas[0], datas[1], datas[2]};
        datas = base(datas);

        return new CmdNameAndData(datas, cmd);
    }

    public static CmdNameAndData startRecord() {
        byte[] datas = new byte[2];
        datas[0] = AUDIO_DATA;
        datas[1] = (byte) 0;

        int[] cmd = {datas[0], datas[1]};
        datas = base(datas);

        return new CmdNameAndData(datas, cmd);
    }

    public static CmdNameAndData startTranscribe() {
        /**
         * 开始转写录音
         */
        byte[] datas = new byte[2];
        datas[0] = AUDIO_DATA;
        datas[1] = (byte) 1;

        int[] cmd = {datas[0], datas[1]};
        datas = base(datas);

        return new CmdNameAndData(datas, cmd);
    }

    public static CmdNameAndData continueRecord() {
        byte[] datas = new byte[3];
        datas[0] = AUDIO_DATA;
        // Continue and pause share sub-command 3 and differ only in the flag: 0 continues, 1
        // pauses.
        datas[1] = 3;
        datas[2] = 0;

        int[] cmd = {datas[0], datas[1], datas[2]};
        datas = base(datas);

        return new CmdNameAndData(datas, cmd);
    }

    public static CmdNameAndData pauseRecord() {
        byte[] datas = new byte[3];
        datas[0] = AUDIO_DATA;
        datas[1] = 3;
        datas[2] = 1;

        int[] cmd = {datas[0], datas[1], datas[2]};
        datas = base(datas);

        return new CmdNameAndData(datas, cmd);
    }

    public static CmdNameAndData stopRecord() {
        byte[] datas = new byte[2];
        datas[0] = AUDIO_DATA;
        datas[1] = 2;

        int[] cmd = {datas[0], datas[1]};
        datas = base(datas);

        return new CmdNameAndData(datas, cmd);
    }

    public static CmdNameAndData getAudioList() {
        int requestType = 0;
        byte[] datas = new byte[2];
        datas[0] = FILE_TRANS;
        datas[1] = (byte) requestType;

        // Both name entries are the group byte, so the name is "22"; the other file-transfer
        // builders below that do the same get that name regardless of sub-command.
        int[] cmd = {datas[0], datas[0]};
        datas = base(datas);

        return new CmdNameAndData(datas, cmd);
    }

    public static CmdNameAndData getFileData(byte[] fileName, String startOffset) {
        /**
         * 获取文件内容
         */
        byte[] datas = new byte[fileName.length + 6];
        datas[0] = FILE_TRANS;
        datas[1] = (byte) 2;

        //datas[2]...datas[5] uint32 fileOffset
        if (startOffset != null) {
            // A non-numeric offset makes parseInt throw NumberFormatException before any frame is
            // built or any sequence number used.
            int sourceInt = Integer.parseInt(startOffset);
            byte[] startBytes = ByteUtils.intToBytesLittleEndian(sourceInt);
            System.arraycopy(startBytes, 0, datas, 2, startBytes.length);
        }

        // The name is copied after the offset so it always starts at byte 6; for a 12-byte name
        // the payload is 18 bytes and the frame 24.
        System.arraycopy(fileName, 0, datas, 6, fileName.length);

        int[] cmd = new int[2];
        cmd[0] = datas[0];
        cmd[1] = datas[0];

        // base is applied inline here, after cmd has already been filled from the unframed
        // payload.
        return new CmdNameAndData(base(datas), cmd);
    }

    public static CmdNameAndData getFileDataByFromToEnd(byte[] fileName, String from, String endStr) {
        // Layout: group, sub-command 0x0C, four bytes for from, four bytes for end, then the file
        // name from byte 10.
        byte[] datas = new byte[fileName.length + 10];
        datas[0] = FILE_TRANS;
        datas[1] = (byte) 0x0C;

        //datas[2]...datas[5] uint32 fileOffset
        int fromOffset = Integer.parseInt(from);
        // Unlike getFileData, from has no null check, so a null or non-numeric string throws from
        // parseInt.
        byte[] fromBytes = ByteUtils.intToBytesLittleEndian(fromOffset);
        System.arraycopy(fromBytes, 0, datas, 2, fromBytes.length);

        //datas[6]...datas[9] uint32 end
        int toCount = Integer.parseInt(endStr);
        byte[] endBytes = ByteUtils.intToBytesLittleEndian(toCount);
        System.arraycopy(endBytes, 0, datas, 6, endBytes.length);

        // For a 12-byte name this gives a 22-byte payload and a 28-byte frame.
        System.arraycopy(fileName, 0, datas, 10, fileName.length);

        int[] cmd = {datas[0], datas[0]};
        datas = base(datas);

        return new CmdNameAndData(datas, cmd);
    }

    public static CmdNameAndData delFileData(byte[] fileName) {
        byte[] datas = new byte[fileName.length + 6];
        datas[0] = FILE_TRANS;
        datas[1] = (byte) 8;

        // Bytes 2 to 5 are not written and stay 0 between the sub-command and the name.
        System.arraycopy(fileName, 0, datas, 6, fileName.length);

        int[] cmd = {datas[0], datas[0]};
        datas = base(datas);

        return new CmdNameAndData(datas, cmd);
    }

    public static CmdNameAndData delAllFileData() {
        byte[] datas = new byte[2];
        datas[0] = FILE_TRANS;
        datas[1] = (byte) 9;

        int[] cmd = {datas[0], datas[0]};
        datas = base(datas);

        return new CmdNameAndData(datas, cmd);
    }

    public static CmdNameAndData openWiFi() {
        /**
         * wifi 热点
         */
        byte[] datas = new byte[2];
        datas[0] = CONTROL;
        datas[1] = (byte) 0x13;

        int[] cmd = {datas[0], datas[1]};
        datas = base(datas);

        return new CmdNameAndData(datas, cmd);
    }

    public static CmdNameAndData closeWiFi() {
        /**
         * wifi 热点
         */
        byte[] datas = new byte[2];
        datas[0] = CONTROL;
        datas[1] = (byte) 0x15;

        int[] cmd = {datas[0], datas[1]};
        datas = base(datas);

        return new CmdNameAndData(datas, cmd);
    }

    public static CmdNameAndData hotspotState() {
        byte[] datas = new byte[2];
        datas[0] = CONTROL;
        datas[1] = (byte) 0x18;

        int[] cmd = {datas[0], datas[1]};
        datas = base(datas);

        return new CmdNameAndData(datas, cmd);
    }

    public static CmdNameAndData getDeviceVersionCode() {
        /**
         * 获取设备固件版本号
         * 04 00
         */
        byte[] datas = new byte[2];
        datas[0] = 0x04;
        datas[1] = (byte) 0;

        int[] cmd = {datas[0], datas[1]};
        datas = base(datas);

        return new CmdNameAndData(datas, cmd);
    }

    public static CmdNameAndData requestDeviceGotoOtaMode() {
        /**
         * 应用请求设备进入 OTA 模式
         * 04 02
         */
        byte[] datas = new byte[2];
        datas[0] = 4;
        datas[1] = (byte) 2;

        int[] cmd = {datas[0], datas[1]};
        datas = base(datas);

        return new CmdNameAndData(datas, cmd);
    }

    public static CmdNameAndData sendOtaFileData(byte[] dataBuffer) {
        /**
         * 发送 OTA 文件数据给设备
         * 04 04
         */
        byte[] datas = new byte[2 + dataBuffer.length];
        datas[0] = 4;
        datas[1] = (byte) 4;

        // 拷贝文件数据
        System.arraycopy(dataBuffer, 0, datas, 2, dataBuffer.length);

        int[] cmd = {datas[0], datas[1]};
        datas = base(datas);

        return new CmdNameAndData(datas, cmd);
    }

    public static CmdNameAndData sendOtaFileMD5(byte[] dataBuffer) {
        /**
         * 发送 OTA 文件 MD5 给设备
         * 04 05
         */
        byte[] datas = new byte[2 + dataBuffer.length];
        datas[0] = 4;
        datas[1] = (byte) 5;

        // 拷贝 MD5 数据
        System.arraycopy(dataBuffer, 0, datas, 2, dataBuffer.length);

        int[] cmd = {datas[0], datas[1]};
        datas = base(datas);

        return new CmdNameAndData(datas, cmd);
    }

    /**
     * 应用终止/中断当前文件/批量文件的输入流
     */
    public static CmdNameAndData stopFileInput() {
        // The third payload byte is never set, so the payload is 02 07 00.
        byte[] datas = new byte[3];
        datas[0] = FILE_TRANS;
        datas[1] = (byte) 0x07;

        int[] cmd = {datas[0], datas[1]};
        datas = base(datas);

        return new CmdNameAndData(datas, cmd);
    }

    /**
     * 应用暂停或恢复正在传输的批量文件
     */
    public static CmdNameAndData pauseFileInput(boolean pauseOrContinue) {
        byte[] datas = new byte[3];
        datas[0] = FILE_TRANS;
        datas[1] = (byte) 0x0A;
        // true sends 1 and false sends 0 in the third byte.
        datas[2] = (byte) (pauseOrContinue ? 1 : 0);

        int[] cmd = {datas[0], datas[1], datas[2]};
        datas = base(datas);

        return new CmdNameAndData(datas, cmd);
    }

    public static CmdNameAndData delAudio(ArrayList<String> fileNames){
        /**
         * 删除指定文件
         * 02 08
         * **/
        int nameSize = fileNames.size();

        //计算报文的长度
        byte[] datas = new byte[6 + nameSize*20];
        // Each name gets a fixed 20-byte slot after a 6-byte prefix; three names give 6 + 60 = 66
        // payload bytes.
        datas[0] = FILE_TRANS;
        datas[1] = (byte)8;

        //数组的长度, 4位
        datas[2] = (byte)((nameSize) & 0xFF);
        // Dividing by 256, 65536 and 16777216 before masking yields the count little-endian; 3
        // names give 03 00 00 00.
        datas[3] = (byte)(((nameSize)/256) & 0xFF);
        datas[4] = (byte)(((nameSize)/65536) & 0xFF);
        datas[5] = (byte)(((nameSize)/16777216) & 0xFF);

        for (int i = 0; i < fileNames.size(); i++) {
            // getBytes uses the platform default charset; each name must encode to at most 20
            // bytes, and shorter ones are left zero-padded to fill the slot.
            byte[] fileNameArray = fileNames.get(i).getBytes();
            System.arraycopy(fileNameArray, 0, datas, i*20+6, fileNameArray.length);
        }

        // datas still refers to the unframed payload because base returns a new array, so the name
        // is "28".
        return new CmdNameAndData(base(datas), datas[0], datas[1]);
    }

    public static CmdNameAndData delAllAudio(){
        /**
         * 删除所有音频
         * **/
        byte[] datas = new byte[2];
        datas[0] = FILE_TRANS;
        datas[1] = (byte) 9;

        int[] cmd = {datas[0], datas[1]};
        datas = base(datas);

        return new CmdNameAndData(datas, cmd);
    }

    public static CmdNameAndData ack(int seq) {
        //数据包确认机制
        byte[] datas = new byte[2];
        datas[0] = ACK;
        // Only the low 8 bits of seq are sent, so 257 is acknowledged as 1.
        datas[1] = (byte)(seq & 0xFF);

        // Only the group byte is recorded, so every acknowledgement has the name "3".
        int[] cmd = {datas[0]};
        datas = base(datas);

        return new CmdNameAndData(datas, cmd);
    }

    //添加报头
    public static byte[] base(byte[] arr) {
        // Header layout: byte 0 'Z', byte 1 sequence, bytes 2 to 3 CRC low then high, bytes 4 to 5
        // payload length low then high, payload from byte 6.
        byte[] datas = new byte[arr.length + 6];
        datas[0] = 'Z';
        // The post-increment means each built frame consumes one number, and the byte repeats
        // every 256 frames.
        datas[1] = (byte) (position++ % 256);
        datas[5] = (byte) (arr.length / 256);
        // A 300-byte payload stores 44 at byte 4 and 1 at byte 5.
        datas[4] = (byte) (arr.length & 0xFF);

        // The checksum covers the two length bytes and the payload, not the 'Z' marker, the
        // sequence byte or the CRC itself.
        byte[] src = new byte[arr.length + 2];
        src[0] = datas[4];
        src[1] = datas[5];

        //拷贝内容
        System.arraycopy(arr, 0, src, 2, arr.length);

        int crc16Data = CRC16_XMODEM(src);
        // The CRC is stored low byte first, matching the order of the length field.
        datas[3] = (byte) (crc16Data / 256);
        datas[2] = (byte) (crc16Data & 0xFF);

        //拷贝内容
        System.arraycopy(arr, 0, datas, 6, arr.length);

        return datas;
    }

    /**
     * CRC-16 with polynomial 0x1021, initial value 0, bits taken most significant first, no
     * reflection and no final XOR; empty input returns 0.
     */
    public static int CRC16_XMODEM(byte[] bytes) {
        int wCRCin = 0x0000;
        int wCPoly = 0x1021;
        for (byte aByte : bytes) {
            for (int j = 0; j < 8; j++) {
                // Shift binds looser than subtraction and tighter than &, so this reads bit 7-j of
                // the byte, going from bit 7 down to bit 0.
                boolean bit = (aByte >> 7 - j & 1) == 1;
                boolean c15 = (wCRCin >> 15 & 1) == 1;
                // The int grows past 16 bits, but only bit 15 is tested and the result is masked
                // at the end.
                wCRCin <<= 1;
                if (c15 ^ bit) {
                    wCRCin ^= wCPoly;
                }
            }

        }
        // For the single byte 0x01 the first seven bits leave the CRC at 0, and the last bit XORs
        // in the polynomial, returning 0x1021.
        return wCRCin & 0xffff;
    }
}
