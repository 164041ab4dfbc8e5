/*
 * Fluent holder of the vault, part size and description that InitiateMultipartUploadMarshaller
 * turns into a path and headers; the with-methods chain.
 */
package com.aliyun.oas.model.request;

/**
 * Starts a multipart upload; the part size is 2^k MiB.
 */
public class InitiateMultipartUploadRequest {
    private String vaultId;
    /**
     * ArchiveUtil.calcPartSize returns a fitting value in bytes for a total length; it is sent in
     * decimal as x-oas-part-size.
     */
    private long partSize;
    private String description;

    public String getVaultId() {
        return vaultId;
    }

    public InitiateMultipartUploadRequest withVaultId(String vaultId) {
        this.vaultId = vaultId;

        return this;
    }

    public long getPartSize() {
        return partSize;
    }

    public InitiateMultipartUploadRequest withPartSize(long partSize) {
        this.partSize = partSize;

        return this;
    }

    public String getDescription() {
        return description;
    }

    public InitiateMultipartUploadRequest withDescription(String description) {
        this.description = description;

        return this;
    }
}
