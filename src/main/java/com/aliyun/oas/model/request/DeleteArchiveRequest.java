/*
 * Fluent holder of the vault id and archive id that name the archive, each set by a with-method
 * that returns the same object.
 */
package com.aliyun.oas.model.request;

/**
 * Deletes one archive.
 */
public class DeleteArchiveRequest {
    private String vaultId;
    private String archiveId;

    public String getVaultId() {
        return vaultId;
    }

    public DeleteArchiveRequest withVaultId(String vaultId) {
        this.vaultId = vaultId;

        return this;
    }

    public String getArchiveId() {
        return archiveId;
    }

    public DeleteArchiveRequest withArchiveId(String archiveId) {
        this.archiveId = archiveId;

        return this;
    }
}
