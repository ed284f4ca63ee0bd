package com.jaltatix.util;

public class ByteUtil {

    // Two bytes at index, low byte first.
    public static short byte2Short(byte[] b, int index) {
        // Masking with 0xff stops negative bytes from sign-extending; bytes 0x34, 0x12 give
        // 0x1234.
        return (short) ((b[index] & 0xff) | ((b[index + 1] & 0xff) << 8));
    }

    // Writes s at index, low byte first.
    public static void short2Byte(short s, byte[] b, int index) {
        b[index] = (byte) s;
        b[index + 1] = (byte) (s >> 8);
    }

    // Four bytes at index, high byte first, so 0,0,0,1 is 1.
    public static int byte2Int(byte[] b, int index) {
        return ((b[index] & 0xff) << 24)
                | ((b[index + 1] & 0xff) << 16)
                | ((b[index + 2] & 0xff) << 8)
                | (b[index + 3] & 0xff);
    }
}
