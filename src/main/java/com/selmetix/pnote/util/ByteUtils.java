/*
 * Converts between bytes and the uppercase hex text and little-endian numbers used in device
 * frames, and joins or cuts byte arrays. All methods are static and share only the hex digit
 * table.
 */
package com.selmetix.pnote.util;

/**
 * 字节工具。帧里的多字节数值（长度、CRC、偏移量、容量、录音时长、文件列表的数量/时间/大小）
 * 都按低字节在前（小端）读写。
 */
public class ByteUtils {

    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    /**
     * 字节数组转十六进制字符串，大写、无分隔符：{0x5A, 0x0F} 得到 "5A0F"。
     */
    public static String bytesToHex(byte[] bytes) {
        char[] chars = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            // Bytes are signed, so the shift sign-extends; masking with 0x0F keeps just the high
            // nibble: 0xAF (-81) >> 4 is -6, and -6 & 0x0F is 10, giving 'A'.
            chars[i * 2] = HEX[(bytes[i] >> 4) & 0x0F];
            chars[i * 2 + 1] = HEX[bytes[i] & 0x0F];
        }
        return new String(chars);
    }

    /**
     * 4个字节转int，低字节在前（与帧里其它数值相同）：02 01 00 00 得到 258。
     */
    public static int byteArrayToInt(byte[] b) {
        return byteArrayToIntLittleEndian(b);
    }

    /**
     * 4个字节转int，低字节在前：02 01 00 00 得到 258。
     */
    public static int byteArrayToIntLittleEndian(byte[] b) {
        // Each byte is masked with 0xFF before shifting so that a negative byte adds no sign bits:
        // FF 00 00 00 gives 255, while 80 in the last byte makes the result negative.
        return (b[0] & 0xFF) | (b[1] & 0xFF) << 8 | (b[2] & 0xFF) << 16 | (b[3] & 0xFF) << 24;
    }

    /**
     * int转4个字节，低字节在前：258 得到 02 01 00 00。
     */
    public static byte[] intToBytesLittleEndian(int value) {
        byte[] b = new byte[4];
        b[0] = (byte) (value & 0xFF);
        b[1] = (byte) ((value >> 8) & 0xFF);
        b[2] = (byte) ((value >> 16) & 0xFF);
        b[3] = (byte) ((value >> 24) & 0xFF);
        return b;
    }

    /**
     * 2个字节转short；bBigEnding 为 false 时低字节在前：2C 01 得到 300。
     */
    public static short getShort(byte[] b, boolean bBigEnding) {
        if (bBigEnding) {
            // Big-endian order reads 01 2C as 300; the cast wraps, so FF FF gives -1.
            return (short) ((b[0] & 0xFF) << 8 | (b[1] & 0xFF));
        }
        return (short) ((b[1] & 0xFF) << 8 | (b[0] & 0xFF));
    }

    /**
     * 按顺序拼接多个字节数组
     */
    public static byte[] byteMergerAll(byte[]... values) {
        int length = 0;
        for (byte[] value : values) {
            length += value.length;
        }
        byte[] all = new byte[length];
        int index = 0;
        for (byte[] value : values) {
            System.arraycopy(value, 0, all, index, value.length);
            index += value.length;
        }
        return all;
    }

    /**
     * 按 size 字节切分，最后一段取剩下的：600 字节按 256 切成 256、256、88。
     */
    public static byte[][] splitBytes(byte[] bytes, int size) {
        // This rounds up: (600 + 255) / 256 is 3 chunks. An empty array gives no chunks, and size
        // must be positive.
        int count = (bytes.length + size - 1) / size;
        byte[][] result = new byte[count][];
        for (int i = 0; i < count; i++) {
            int len = Math.min(size, bytes.length - i * size);
            result[i] = new byte[len];
            System.arraycopy(bytes, i * size, result[i], 0, len);
        }
        return result;
    }
}
