/*
 * Carries the pair passed to the client's constructor; both values are set once here and only read
 * back through the getters, with no checks on null or empty values.
 */
package com.aliyun.oas.common;

/**
 * The access id and access key that sign every request.
 */
public class ServiceCredentials {
    private String accessId;
    private String accessKey;

    public ServiceCredentials(String accessId, String accessKey) {
        this.accessId = accessId;
        this.accessKey = accessKey;
    }

    public String getAccessId() {
        return accessId;
    }

    public String getAccessKey() {
        return accessKey;
    }
}
