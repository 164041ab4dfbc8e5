/*
 * Two-way JSON mapping: load fills fields from a JSONObject, and dump returns JSON text.
 */
package com.aliyun.oas.model.common;

import net.minidev.json.JSONObject;

public interface JSONSerializable {
    void load(JSONObject descriptor);

    String dump();
}
