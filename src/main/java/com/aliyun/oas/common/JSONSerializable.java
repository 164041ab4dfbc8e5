/*
 * Lets an object fill itself from a JSONObject and dump itself to a string.
 */
package com.aliyun.oas.common;

import net.minidev.json.JSONObject;

public interface JSONSerializable {
    public void load(JSONObject hash);

    public String dump();
}
