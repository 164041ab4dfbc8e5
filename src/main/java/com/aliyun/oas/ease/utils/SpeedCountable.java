/*
 * Progress contract: bytes finished so far against the total bytes expected.
 */
package com.aliyun.oas.ease.utils;

public interface SpeedCountable {
    long getSizeCompleted();

    long getSizeTotal();
}
