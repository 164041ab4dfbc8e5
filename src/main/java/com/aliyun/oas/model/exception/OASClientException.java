/*
 * Unchecked, so transfer code throws it without declaring it, and Transfer.waitForCompletion
 * rethrows it as it is.
 */
package com.aliyun.oas.model.exception;

/**
 * A failure on the client side, such as a request that could not be sent or a file that could not
 * be read.
 */
public class OASClientException extends RuntimeException {
    public OASClientException(String message) {
        super(message);
    }

    public OASClientException(String message, Throwable cause) {
        super(message, cause);
    }
}
