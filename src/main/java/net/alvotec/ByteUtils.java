/*
 * Reads and writes little-endian primitives and zero-terminated strings at offsets in byte arrays,
 * using static helpers that share only the log tag. Readers put values together low byte first,
 * and the writers store bytes in the same order, so writeInt and then readInt at one offset return
 * the original value. The numeric readers return zero instead of throwing when an offset runs past
 * the end, so a zero result alone does not tell a stored zero from a bad offset.
 */
package net.alvotec;

import com.sellalia.utils.Logger;

import java.io.UnsupportedEncodingException;

public class ByteUtils {

    /**
     * Tag under which failed reads and copies are logged.
     */
    private final static String TAG = "a";


    /**
     * Returns the index of the first zero byte in b[start, start+maxLen), or maxLen if there is
     * none; e.g. 'A', 'B', 0 with maxLen 5 gives 2. If no zero comes earlier, start + maxLen must
     * stay within b.
     */
    public static int nullTerminatedLength(byte[] b, int start, int maxLen) {
        int len = maxLen;
        for (int i = 0; i < maxLen; i++) {
            if (b[start + i] == 0x00) {
                len = i;
                break;
            }
        }
        return len;
    }

    /**
     * Masking drops the sign extension, e.g. byte 0x80 (-128) returns 128.
     */
    public static int readUnsignedByte(byte[] b, int start) {
        int ret = readByte(b, start);
        // 0xff就是255了
        return ret & (0xff);
    }


    public static char readChar(byte[] b, int start) {
        // Both bytes are checked against the length.
        if (start >= b.length - 1) {
            return 0x00;
        }
        // Low byte first: 0x41, 0x00 give 'A'.
        return (char) (
                (b[start + 0] << 0 & 0x000000ff) | (b[start + 1] << 8 & 0x0000ff00)
        );
    }


    /**
     * A failed readLong yields bits 0, which decode to 0.0.
     */
    public static double readDouble(byte[] b, int start) {
        double value = 0;
        try {
            long temp = readLong(b, start);
            value = Double.longBitsToDouble(temp);
        } catch (Exception e) {

            Logger.error(TAG, e.toString());
        }

        return value;
    }

    public static float readFloat(byte[] b, int start) {

        float value = 0;
        try {
            int i = readInt(b, start);
            value = Float.intBitsToFloat(i);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return value;
    }


    public static int readInt(byte[] b, int start) {
        int value = 0;

        try {
            // Each byte is sign-extended to int, shifted into place and masked to its own 8-bit
            // lane; e.g. 0x01, 0x02, 0x00, 0x00 give 513. On a bad index nothing is assigned and 0
            // is returned.
            value = (b[start + 0] << 0 & 0x000000ff) | (b[start + 1] << 8 & 0x0000ff00) | (b[start + 2] << 16 & 0x00ff0000) | (b[start + 3] << 24 & 0xff000000);
        } catch (Exception e) {

            Logger.error(TAG, e.toString());
        }
        return value;
    }


    public static long readLong(byte[] b, int start) {
        long value = 0;

        try {
            // The long casts matter for shifts of 32 and more, because an int shift count wraps
            // modulo 32 and an uncast b << 32 would equal b << 0.
            value = (b[start + 0] << 0 & 0x00000000000000ffL) |
                    (b[start + 1] << 8 & 0x000000000000ff00L) |
                    (b[start + 2] << 16 & 0x0000000000ff0000L) |
                    (b[start + 3] << 24 & 0x00000000ff000000L) |
                    ((long) b[start + 4] << 32 & 0x000000ff00000000L) |
                    ((long) b[start + 5] << 40 & 0x0000ff0000000000L) |
                    ((long) b[start + 6] << 48 & 0x00ff000000000000L) |
                    ((long) b[start + 7] << 56 & 0xff00000000000000L);
        } catch (Exception e) {

            Logger.error(TAG, e.toString());
        }
        return value;
    }


    public static short readShort(byte[] b, int start) {
        short value = 0;

        try {
            // The cast keeps 16 bits, so the second byte carries the sign: 0x00, 0x80 give -32768.
            value = (short) ((b[start + 0] << 0 & 0x000000ff) | (b[start + 1] << 8 & 0x0000ff00));
        } catch (Exception e) {

            Logger.error(TAG, e.toString());
        }

        return value;
    }


    public static int readUnsignedShort(byte[] b, int start) {
        // e.g. 0xFF, 0xFF read as short -1 and return 65535.
        int ret = readShort(b, start);
        return ret & (0xffff);
    }


    public static byte readByte(byte[] b, int start) {
        byte value = 0;
        try {
            value = b[start];

        } catch (Exception e) {
            Logger.error(TAG, e.toString());
        }
        return value;
    }


    /**
     * Works like copyTo but takes the destination first and only prints failures; out-of-bounds
     * arguments make arraycopy throw before copying, so the destination stays unchanged.
     */
    public static void copyFrom(byte[] distBytes, int start, byte[] srcBytes,
                                int srcPos, int len) {
        try {
            System.arraycopy(srcBytes, srcPos, distBytes, start, len);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * GBK字符读取
     */
    public static String readGbkString(byte[] b, int start, int maxLen) {
        return readStringWithCharset(b, start, maxLen, "GBK");
    }


    public static void copyTo(byte[] srcBytes, int srcPos, byte[] destBytes,
                              int destPos, int len) {
        try {
            System.arraycopy(srcBytes, srcPos, destBytes, destPos, len);
        } catch (Exception e) {
            Logger.error(TAG, e.toString());
        }
    }


    public static String readString(byte[] b, int start, int maxLen) {
        int len = nullTerminatedLength(b, start, maxLen);
        // Decodes with the platform default charset.
        return new String(b, start, len);
    }


    /*
     * 数据转换算法
     */


    /**
     * 设置
     */
    public static void writeInt(byte[] b, int start, int value) {
        // Stores the low byte first, as readInt expects; & 0xff keeps one byte per slot, so
        // negative values round-trip.
        b[start + 0] = (byte) (value >> 0 & 0xff);
        b[start + 1] = (byte) (value >> 8 & 0xff);
        b[start + 2] = (byte) (value >> 16 & 0xff);
        b[start + 3] = (byte) (value >> 24 & 0xff);
    }


    public static void writeByte(byte[] b, int start, byte value) {
        b[start] = value;
    }


    public static void writeShort(byte[] b, int start, short value) {
        b[start + 0] = (byte) (value >> 0 & 0xff);
        b[start + 1] = (byte) (value >> 8 & 0xff);
    }


    public static void writeChar(byte[] b, int start, char value) {
        b[start + 0] = (byte) (value >> 0 & 0xff);
        b[start + 1] = (byte) (value >> 8 & 0xff);
    }


    public static void writeLong(byte[] b, int start, long value) {
        b[start + 0] = (byte) (value >> 0 & 0xff);
        b[start + 1] = (byte) (value >> 8 & 0xff);
        b[start + 2] = (byte) (value >> 16 & 0xff);
        b[start + 3] = (byte) (value >> 24 & 0xff);
        b[start + 4] = (byte) (value >> 32 & 0xff);
        b[start + 5] = (byte) (value >> 40 & 0xff);
        b[start + 6] = (byte) (value >> 48 & 0xff);
        b[start + 7] = (byte) (value >> 56 & 0xff);
    }

    /**
     * Returns null, after printing the trace, if the charset is unsupported.
     */
    public static String readStringWithCharset(byte[] b, int start, int maxLen,
                                               String charset) {
        int len = nullTerminatedLength(b, start, maxLen);
        String str = null;
        try {
            str = new String(b, start, len, charset);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return str;
    }


    // 取第index位（0为最低位），index不在0-6时取第7位
    public static byte getBit(byte b, int index) {
        byte c = 0;
        switch (index) {
            case 0:
                c = (byte) (b >> 0);
                break;
            case 1:
                c = (byte) (b >> 1);
                break;
            case 2:
                c = (byte) (b >> 2);
                break;
            case 3:
                c = (byte) (b >> 3);
                break;
            case 4:
                c = (byte) (b >> 4);
                break;
            case 5:
                c = (byte) (b >> 5);
                break;
            case 6:
                c = (byte) (b >> 6);
                break;
            default:
                c = (byte) (b >> 7);
                break;
        }

        // The shift brings the chosen bit to position 0 and & 0x01 isolates it; e.g. 0b0000_0100
        // with index 2 gives 1.
        return (byte) (c & 0x01);
    }
}
