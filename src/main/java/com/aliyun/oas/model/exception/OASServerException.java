/*
 * Carries the HTTP status and the service error code beside the message; it is unchecked, so it
 * passes through the asynchronous methods and Transfer.waitForCompletion unwrapped.
 */
package com.aliyun.oas.model.exception;

/**
 * An error answer of the service: its HTTP status, error code and message.
 */
public class OASServerException extends RuntimeException {
    private int statusCode;
    private String errorCode;

    public OASServerException(int statusCode, String errorCode, String message) {
        super(message);
        this.statusCode = statusCode;
        this.errorCode = errorCode;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getErrorCode() {
        return errorCode;
    }
}
