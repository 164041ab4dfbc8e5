/*
 * Immutable carrier of the archive id that a completion returns, set once in the constructor.
 */
package com.aliyun.oas.model.result;

/**
 * The archive a completed multipart upload made.
 */
public class CompleteMultipartUploadResult {
    private String archiveId;

    public CompleteMultipartUploadResult(String archiveId) {
        this.archiveId = archiveId;
    }

    public String getArchiveId() {
        return archiveId;
    }
}
