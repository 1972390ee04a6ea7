/*
 * Holds one framed packet. The byte-array constructor splits a received frame into header, index,
 * CRC, length, type and payload fields. When no raw frame was stored, getBuffer builds bytes from
 * the fields. The raw buffer and the fields are kept apart, so setters change fields without
 * touching a buffer already held.
 */
package com.selmetix.pnote.bluetooth;

import com.selmetix.pnote.util.ByteUtils;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class BaseInstruct implements Serializable {

    /**帧头    固定值 5A*/
    private byte header=(byte)0x5A;
    /**帧序号*/
    private byte index;
    /**校验值 低字节前*/
    private int  crcCheck;
    /**包长度 包长度，低字节前*/
    private int len;
    /**包类型  *
     * 0x00: 控制命令
     * 0x01: PCM数据
     * 0x02: 文件数据
     * 0x03: ACK回复
     * 0x04: OTA 升级（模组）
     * 0x05: OTA 升级(BK主控)
     */
    private int dataType;
    /**数据*/
    private byte[] data = new byte[0];

    /**
     * Raw frame bytes. They are set by the parsing constructor or by setBuffer; otherwise
     * getBuffer builds them once and reuses them.
     */
    private byte[] buffer;

    /**设备MAC地址*/
    private String macAddress;

    public BaseInstruct(){}

    /**
     * Needs at least 7 bytes, or the fixed-offset reads throw ArrayIndexOutOfBoundsException; a
     * 7-byte buffer gives an empty payload.
     */
    public BaseInstruct(byte[] buffer){
        this.buffer=buffer;
        this.header = buffer[0];
        this.index=buffer[1];
        byte[] crcBytes = {buffer[2],buffer[3]};
        // getShort is signed, so a CRC of 0x8000 or more is stored as a negative int; the length
        // read below behaves the same way.
        this.crcCheck = ByteBuffer.wrap(crcBytes).order(ByteOrder.LITTLE_ENDIAN).getShort();
        byte[] lenBytes = {buffer[4],buffer[5]};
        this.len = ByteBuffer.wrap(lenBytes).order(ByteOrder.LITTLE_ENDIAN).getShort();
        this.dataType=buffer[6]&0xff;
        // len counts the type byte too, so the payload is len - 1 bytes, clipped to what the
        // buffer holds and never below zero: len 5 with a 20-byte buffer gives min(4, 13) = 4
        // bytes, and len 0 gives 0.
        int dataLen = Math.max(0, Math.min(len - 1, buffer.length - 7));
        this.data=new byte[dataLen];
        System.arraycopy(buffer,7,this.data,0,dataLen);
    }

    public int getDataType() {
        return dataType;
    }

    public void setDataType(int dataType) {
        this.dataType = dataType;
    }

    public void setLen(int len) {
        this.len = len;
    }

    public int getCrcCheck() {
        return crcCheck;
    }

    public void setCrcCheck(int crcCheck) {
        this.crcCheck = crcCheck;
    }

    public byte getHeader() {
        return header;
    }

    public void setHeader(byte header) {
        this.header = header;
    }

    public byte getIndex() {
        return index;
    }

    public void setIndex(byte index) {
        this.index = index;
    }

    public int getLen() {
        return len;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public byte[] getBuffer() {
        if (buffer ==null){
            // The prefix is header, index and only the low byte of len, with no CRC or type byte.
            // The result is cached, so a later setData does not change it unless setBuffer(null)
            // is called first.
            buffer = ByteUtils.byteMergerAll(new byte[]{header,index,(byte)len},data);
        }
        return buffer;
    }

    public void setBuffer(byte[] buffer) {
        this.buffer = buffer;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }
}
