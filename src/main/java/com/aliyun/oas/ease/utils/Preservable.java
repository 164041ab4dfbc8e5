/*
 * Contract for objects that can persist their own state when asked.
 */
package com.aliyun.oas.ease.utils;

public interface Preservable {
     void save();
}
