/*
 * Fluent holder of a vault id and an upload id; each with-method sets one field and returns the
 * same object, so calls chain.
 */
package com.aliyun.oas.model.request;

/**
 * Cancels a multipart upload.
 */
public class CancelMultipartUploadRequest {
    private String vaultId;
    private String uploadId;

    public String getVaultId() {
        return vaultId;
    }

    public CancelMultipartUploadRequest withVaultId(String vaultId) {
        this.vaultId = vaultId;

        return this;
    }

    public String getUploadId() {
        return uploadId;
    }

    public CancelMultipartUploadRequest withUploadId(String uploadId) {
        this.uploadId = uploadId;

        return this;
    }
}
