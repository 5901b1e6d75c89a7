/*
 * Joins byte arrays and converts shorts and ints to and from big-endian bytes, the layout
 * ByteMessage uses for its type code and length fields.
 */
package com.android.lib.communicate.core.utils;

/**
 * 1. 字节工具：拼接与数值转换（大端序） <br>
 **/
public class ByteUtils {

    public static byte[] combine2Bytes(byte[] first, byte[] second) {
        byte[] bytes = new byte[first.length + second.length];
        System.arraycopy(first, 0, bytes, 0, first.length);
        System.arraycopy(second, 0, bytes, first.length, second.length);
        return bytes;
    }

    public static short byteToShort(byte[] b) {
        // Each byte is masked with 0xFF to stop sign extension: {0x01, 0xFF} gives 511, where the
        // unmasked bytes would give -1.
        return (short) (((b[0] & 0xFF) << 8) | (b[1] & 0xFF));
    }

    public static byte[] shortToByte(short s) {
        // Only the low 8 bits of each value survive the cast, so the high byte comes first.
        return new byte[]{(byte) (s >> 8), (byte) s};
    }

    public static int byteToInt(byte[] b) {
        return ((b[0] & 0xFF) << 24) | ((b[1] & 0xFF) << 16) | ((b[2] & 0xFF) << 8) | (b[3] & 0xFF);
    }

    public static byte[] intToByte(int i) {
        return new byte[]{(byte) (i >> 24), (byte) (i >> 16), (byte) (i >> 8), (byte) i};
    }
}
