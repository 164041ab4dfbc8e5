/*
 * Wraps a parsed JSON object with typed getters that turn absent keys into defaults and convert
 * text values.
 */
package com.aliyun.oas.utils;

import java.util.Date;

import net.minidev.json.JSONObject;

/**
 * Typed reads of a parsed JSON object; an absent key gives null, -1 for a long, false for a
 * boolean.
 */
public class JSONHelper {
    private JSONObject json;

    public JSONHelper(JSONObject json) {
        this.json = json;
    }

    public String getString(String key) {
        Object value = json.get(key);
        return value == null ? null : value.toString();
    }

    public long getLong(String key) {
        Object value = json.get(key);
        if (value == null) {
            return -1;
        }
        // Numbers convert through longValue, which drops any fraction; other values are parsed as
        // text, so a non-numeric string throws NumberFormatException.
        return value instanceof Number ? ((Number) value).longValue() : Long.parseLong(value.toString());
    }

    public boolean getBoolean(String key) {
        Object value = json.get(key);
        // Only text equal to true, ignoring case, gives true.
        return value != null && Boolean.parseBoolean(value.toString());
    }

    public Date getDate(String key) {
        return DateUtil.parseDate(getString(key));
    }
}
