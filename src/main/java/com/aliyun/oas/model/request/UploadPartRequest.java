/*
 * Fluent holder of one part's upload: the vault and upload ids for the path, the file and range
 * whose bytes form the body, and the etags sent as signed headers.
 */
package com.aliyun.oas.model.request;

import com.aliyun.oas.model.common.Range;

import java.io.File;

/**
 * Uploads one range of the file into a multipart upload, with the etags of that range.
 */
public class UploadPartRequest {
    private String vaultId;
    private String uploadId;
    private File file;
    /**
     * Must be set, because UploadPartMarshaller reads its size and string form;
     * ArchiveUtil.splitRanges gives one such range per part.
     */
    private Range range;
    /**
     * Covers the range's bytes only; ContentEtagGenerator.update(file, start, size) computes such
     * a value.
     */
    private String contentEtag;
    private String treeEtag;

    public String getVaultId() {
        return vaultId;
    }

    public UploadPartRequest withVaultId(String vaultId) {
        this.vaultId = vaultId;

        return this;
    }

    public String getUploadId() {
        return uploadId;
    }

    public UploadPartRequest withUploadId(String uploadId) {
        this.uploadId = uploadId;

        return this;
    }

    public File getFile() {
        return file;
    }

    public UploadPartRequest withFile(File file) {
        this.file = file;

        return this;
    }

    public Range getRange() {
        return range;
    }

    public UploadPartRequest withRange(Range range) {
        this.range = range;

        return this;
    }

    public String getContentEtag() {
        return contentEtag;
    }

    public UploadPartRequest withContentEtag(String contentEtag) {
        this.contentEtag = contentEtag;

        return this;
    }

    public String getTreeEtag() {
        return treeEtag;
    }

    public UploadPartRequest withTreeEtag(String treeEtag) {
        this.treeEtag = treeEtag;

        return this;
    }
}
