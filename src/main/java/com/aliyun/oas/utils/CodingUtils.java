/*
 * Small string helpers: an empty check that treats null as empty, and hex encoding of byte arrays.
 */
package com.aliyun.oas.utils;

public class CodingUtils {
    public static boolean isStringEmpty(String str) {
        return str == null || str.isEmpty();
    }

    /**
     * Upper-case hex of the bytes, as the etags are written.
     */
    public static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Masking with 0xFF makes a negative byte such as -1 print as FF, not as a
            // sign-extended value.
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }
}
