/*
 * Holds one static string check, where trim strips every character up to U+0020.
 */
package com.aliyun.oas.utils;

public class StringUtil {
    /**
     * True for null, empty or white space only.
     */
    public static boolean isBlank(String str) {
        return str == null || str.trim().isEmpty();
    }
}
