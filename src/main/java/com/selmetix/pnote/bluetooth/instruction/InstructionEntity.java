/*
 * Builds and parses one command frame: start byte, length byte, command code, content, checksum
 * and end byte. The two-argument constructor sets code and content, then build assembles buffer
 * from them. The byte-array constructor goes the other way and splits a received frame back into
 * the fields.
 */
package com.selmetix.pnote.bluetooth.instruction;

import com.selmetix.pnote.bluetooth.BluetoothConstants;

/**
 * 发送指令实体类
 * 
 */
public class InstructionEntity extends BaseInstruction {

    /**
     * 指令帧头
     */
    private byte startCommand;
    /**
     * 指令命令字长度
     */
    private byte commandLength;
    /**
     * 命令码
     */
    private byte commandCode;
    /**
     * 指令内容
     */
    private byte[] commandContent;
    /**
     * 校验和
     */
    private byte checkCommand;
    /**
     * 指令结束标识
     */
    private byte endCommand;
    /**
     * Whole frame, either produced by build or kept as the array passed to the parsing
     * constructor.
     */
    private byte[] buffer;

    public InstructionEntity() {
    }

    public InstructionEntity(byte cmd, byte[] instructionContent) {
        this();
        // Both setters must run before build, which reads both fields; null content makes build
        // throw.
        this.setCommandContent(instructionContent);
        this.setCommandCode(cmd);
        this.build();
    }

    public InstructionEntity(byte[] instruction) {
        this.buffer = instruction;
        this.startCommand = instruction[0];
        this.commandLength = instruction[1];
        this.commandCode = instruction[2];
        int len = this.commandLength;
        if (commandLength < 0) {
            // 长度字节按无符号处理
            len += 256;
        }
        // Arrays under 5 bytes throw. Length byte minus 3 is the content size: 0xFF gives 252
        // content bytes in a 257-byte frame.
        len = len - 3;
        // If the length byte disagrees with the array, the array size wins: a 9-byte array
        // claiming length 5 still yields 4 content bytes.
        if (len + 5 != instruction.length) {
            len = instruction.length - 5;
        }
        this.commandContent = new byte[len];
        System.arraycopy(instruction, 3, this.commandContent, 0, len);
        this.checkCommand = instruction[len + 3];
        this.endCommand = instruction[len + 4];

    }

    public InstructionEntity build() {
        // Only buffer is written; startCommand, commandLength, checkCommand and endCommand keep
        // their earlier values. Two content bytes give a 7-byte frame with length byte 5.
        int cl = commandContent.length;
        buffer = new byte[cl + 5];
        buffer[0] = BluetoothConstants.COMMAND_START;
        buffer[buffer.length - 1] = BluetoothConstants.COMMAND_END;// 帧尾
        buffer[1] = (byte) (cl + 3);
        buffer[2] = commandCode;
        System.arraycopy(commandContent, 0, this.buffer, 3, cl);
        // Sums indices 0 to cl + 2, so every byte before it must already be in place.
        buffer[cl + 3] = InstructionUtil.getCommandSum(buffer, cl + 3);// 校验和
        return this;
    }

    public byte getStartCommand() {
        return startCommand;
    }

    public void setStartCommand(byte startCommand) {
        this.startCommand = startCommand;
    }

    public byte getCommandLength() {
        return commandLength;
    }

    public void setCommandLength(byte commandLength) {
        this.commandLength = commandLength;
    }

    public byte[] getCommandContent() {
        return commandContent;
    }

    public void setCommandContent(byte[] commandContent) {
        this.commandContent = commandContent;
    }

    public byte getCheckCommand() {
        return checkCommand;
    }

    public void setCheckCommand(byte checkCommand) {
        this.checkCommand = checkCommand;
    }

    public byte[] getBuffer() {
        return buffer;
    }

    public void setBuffer(byte[] buffer) {
        this.buffer = buffer;
    }

    public byte getCommandCode() {
        return commandCode;
    }

    public void setCommandCode(byte commandCode) {
        this.commandCode = commandCode;
    }

    public byte getEndCommand() {
        return endCommand;
    }

    public void setEndCommand(byte endCommand) {
        this.endCommand = endCommand;
    }

}
