/*
 * Formats and parses dates in the service's JSON form, building the format afresh on each call.
 */
package com.aliyun.oas.utils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Dates as the service writes them in JSON: ISO 8601 in UTC with milliseconds, such as
 * 2026-12-16T02:52:13.000Z.
 */
public class DateUtil {
    /**
     * SimpleDateFormat is not thread-safe, so a new one per call lets the static methods run on
     * any thread.
     */
    private static DateFormat isoFormat() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        // UTC is set so that the literal Z in the pattern is true of the time written.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    public static String formatDate(Date date) {
        return isoFormat().format(date);
    }

    /**
     * Null stays null; text in another form throws IllegalArgumentException.
     */
    public static Date parseDate(String str) {
        if (str == null) {
            return null;
        }
        try {
            return isoFormat().parse(str);
        } catch (ParseException e) {
            throw new IllegalArgumentException("Bad date: " + str, e);
        }
    }
}
