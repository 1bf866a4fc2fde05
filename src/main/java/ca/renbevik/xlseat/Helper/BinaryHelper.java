package ca.renbevik.xlseat.Helper;

import java.util.Arrays;

import kotlin.text.Charsets;

/**
 * Reads numbers written as ASCII text inside byte arrays, plus little-endian binary integers.
 */
public class BinaryHelper {
    private BinaryHelper(){}

    public static int getIntFromByteString(byte[] bytes) {
        // Parsed as long and then cast, so values beyond int range wrap: "4294967295" gives -1.
        return (int) Long.parseLong(getStringFromBytes(bytes, 0, bytes.length));
    }

    public static String getStringFromBytes(byte[] bytes) {
        return getStringFromBytes(bytes, 0, bytes.length);
    }
    /**
     * count is a length, not an end index. trim() drops spaces, NUL and other control characters
     * at both ends.
     */
    public static String getStringFromBytes(byte[] bytes, int firstIndex, int count) {
        if(count-firstIndex != bytes.length)
            bytes = Arrays.copyOfRange(bytes, firstIndex, count+firstIndex);
        return new String(bytes, Charsets.UTF_8).trim();
    }
    /**
     * @param bytes The byte array contain the short in ASCII.
     * @param firstIndex The index of the first byte of the short.
     * @param count The number of bytes the short is on.
     */
    public static short getShortFromByteString(byte[] bytes, int firstIndex, int count) {
        String str = BinaryHelper.getStringFromBytes(bytes, firstIndex, count);
        // Throws NumberFormatException for non-digits or values outside -32768..32767.
        return Short.parseShort(str);
    }
    /**
     * @param bytes The byte array contain the short in HEX.
     * @param firstIndex The index of the first byte of the short.
     * @param count The number of bytes the short is on.
     */
    public static short getShortFromByteHexString(byte[] bytes, int firstIndex, int count) {
        String str = BinaryHelper.getStringFromBytes(bytes, firstIndex, count);
        // Parsed as int and then cast, so "FFFF" gives -1.
        return (short) Integer.parseInt(str, 16);
    }
    /**
     * @param bytes The byte array contain the int in ASCII.
     * @param firstIndex The index of the first byte of the int.
     * @param count The number of bytes the int is on.
     */
    public static int getIntFromByteString(byte[] bytes, int firstIndex, int count) {
        String str = BinaryHelper.getStringFromBytes(bytes, firstIndex, count);
        return (int) Long.parseLong(str);
    }
    /**
     * @param bytes The byte array contain the int in HEX.
     * @param firstIndex The index of the first byte of the int.
     * @param count The number of bytes the int is on.
     */
    public static int getIntFromByteHexString(byte[] bytes, int firstIndex, int count) {
        String str = BinaryHelper.getStringFromBytes(bytes, firstIndex, count);
        // "FFFFFFFF" gives -1 after the cast.
        return (int) Long.parseLong(str, 16);
    }
    public static int getIntFromByteHexString(byte[] bytes) {
        return (int) Long.parseLong(getStringFromBytes(bytes, 0, bytes.length), 16);
    }
    /**
     * Little-endian: the first byte is least significant, so {0x34, 0x12} gives 0x1234 = 4660.
     */
    public static int getIntFromByte(byte[] bytes, int startIndex, int count) {
        int tmp = 0;
        for(int i = startIndex; i < startIndex + count; i++) {
            tmp += ((bytes[i] & 0xFF) << (8 * (i - startIndex)));
        }
        return tmp;
    }
}
