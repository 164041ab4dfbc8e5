/*
 * Carries an archive id fixed at construction and a tree etag that stays null until withTreeEtag
 * sets it; withTreeEtag returns the same object.
 */
package com.aliyun.oas.model.result;

/**
 * What an upload transfer gives: the new archive's id and the tree etag of its bytes.
 */
public class UploadResult {
    private String archiveId;
    private String treeEtag;

    public UploadResult(String archiveId) {
        this.archiveId = archiveId;
    }

    public String getArchiveId() {
        return archiveId;
    }

    public String getTreeEtag() {
        return treeEtag;
    }

    public UploadResult withTreeEtag(String treeEtag) {
        this.treeEtag = treeEtag;

        return this;
    }
}
