/*
 * Fluent holder of the vault id and upload id that ListPartsMarshaller joins into its path; the
 * with-methods return the same object.
 */
package com.aliyun.oas.model.request;

/**
 * Lists the parts of a multipart upload.
 */
public class ListPartsRequest {
    private String vaultId;
    private String uploadId;

    public String getVaultId() {
        return vaultId;
    }

    public ListPartsRequest withVaultId(String vaultId) {
        this.vaultId = vaultId;

        return this;
    }

    public String getUploadId() {
        return uploadId;
    }

    public ListPartsRequest withUploadId(String uploadId) {
        this.uploadId = uploadId;

        return this;
    }
}
