/*
 * Fluent holder of the four values the completion needs, set through with-methods that each set
 * one field and return the same object.
 */
package com.aliyun.oas.model.request;

/**
 * Joins the parts into an archive of the given size and tree etag.
 */
public class CompleteMultipartUploadRequest {
    private String vaultId;
    private String uploadId;
    /**
     * An unset size reads as 0, not null.
     */
    private long size;
    private String treeEtag;

    public String getVaultId() {
        return vaultId;
    }

    public CompleteMultipartUploadRequest withVaultId(String vaultId) {
        this.vaultId = vaultId;

        return this;
    }

    public String getUploadId() {
        return uploadId;
    }

    public CompleteMultipartUploadRequest withUploadId(String uploadId) {
        this.uploadId = uploadId;

        return this;
    }

    public long getSize() {
        return size;
    }

    public CompleteMultipartUploadRequest withSize(long size) {
        this.size = size;

        return this;
    }

    public String getTreeEtag() {
        return treeEtag;
    }

    public CompleteMultipartUploadRequest withTreeEtag(String treeEtag) {
        this.treeEtag = treeEtag;

        return this;
    }
}
