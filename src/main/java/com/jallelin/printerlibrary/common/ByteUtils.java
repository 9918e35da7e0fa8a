/*
 * Formats the first len bytes of an array as hex text; len must not exceed b.length.
 */
package com.jallelin.printerlibrary.common;

public class ByteUtils {

    /**
     * The first len bytes of b as upper-case hex, two digits a byte.
     */
    public static String Bytes2HexString(byte[] b, int len) {
        StringBuilder hex = new StringBuilder();
        for (int i = 0; i < len; i++) {
            // Masking with 0xFF prints a negative byte such as -1 as FF rather than FFFFFFFF.
            hex.append(String.format("%02X", b[i] & 0xFF));
        }
        return hex.toString();
    }
}
