package com.pelravo.js_view_app.util;

public class MD5Util {
    private static final char[] DIGITS = "0123456789abcdef".toCharArray();

    /** Lowercase hex MD5 of the string. */
    public static String getStringMd5(String text) {
        return cn.seldanix.process_utils.MD5Util.getMd5(text);
    }

    /** Lowercase hex of the bytes, two digits a byte. */
    public static String digitToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Shift then mask keeps each nibble in 0-15 even for negative bytes; e.g. -1 (0xff)
            // gives "ff".
            sb.append(DIGITS[(b >> 4) & 0xf]).append(DIGITS[b & 0xf]);
        }
        return sb.toString();
    }
}
