/*
 * Static integrity helpers: the additive checksum used when building frames, and a byte-swapped
 * CRC-16.
 */
package com.selmetix.pnote.bluetooth.instruction;

/**
 * 数据帧操作类
 * 
 */
public class InstructionUtil {

    /**
     * 获取校验和（前 validLength 个字节之和取负后的低8位）
     */
    public static byte getCommandSum(final byte[] instruction, int validLength) {
        int sum = 0;
        for (int i = 0; i < validLength; i++) {
            int value = instruction[i];
            sum += value;
        }
        // Negating makes the summed bytes plus the checksum total 0 mod 256: 01 and 02 sum to 3,
        // the checksum is 0xFD, and 3 + 0xFD = 0x100.
        sum = 0 - sum;
        byte checkSum = (byte) (sum & 0xFF);
        return checkSum;
    }

    /**
     * CRC-16（初值0xFFFF，多项式0xA001），返回高低字节交换后的值
     */
    public static int getCRC(byte[] bytes) {
        int CRC = 0x0000ffff;
        int POLYNOMIAL = 0x0000a001;
        int i, j;
        for (i = 0; i < bytes.length; i++) {
            // The mask stops negative bytes from setting high bits.
            CRC ^= ((int) bytes[i] & 0x000000ff);
            for (j = 0; j < 8; j++) {
                if ((CRC & 0x00000001) != 0) {
                    CRC >>= 1;
                    CRC ^= POLYNOMIAL;
                }
                else {
                    CRC >>= 1;
                }
            }
        }
        // 0x1234 becomes 0x3412; an empty array returns 0xFFFF.
        return ((CRC & 0x0000ff00) >> 8) | ((CRC & 0x000000ff) << 8);

    }

}
