/*
 * Fluent holder of everything UploadArchiveMarshaller needs: the vault, the file streamed as the
 * body, and the description and etags sent as signed headers.
 */
package com.aliyun.oas.model.request;

import java.io.File;

/**
 * Uploads a whole file as one archive, with the etags of all its bytes.
 */
public class UploadArchiveRequest {
    private String vaultId;
    private File file;
    /**
     * A null description leaves x-oas-archive-description out of the request.
     */
    private String description;
    /**
     * Upper-case hex MD5 of the file, as ContentEtagGenerator.update(file).asHex() gives; null
     * drops the header.
     */
    private String contentEtag;
    private String treeEtag;

    public String getVaultId() {
        return vaultId;
    }

    public UploadArchiveRequest withVaultId(String vaultId) {
        this.vaultId = vaultId;

        return this;
    }

    public File getFile() {
        return file;
    }

    public UploadArchiveRequest withFile(File file) {
        this.file = file;

        return this;
    }

    public String getDescription() {
        return description;
    }

    public UploadArchiveRequest withDescription(String description) {
        this.description = description;

        return this;
    }

    public String getContentEtag() {
        return contentEtag;
    }

    public UploadArchiveRequest withContentEtag(String contentEtag) {
        this.contentEtag = contentEtag;

        return this;
    }

    public String getTreeEtag() {
        return treeEtag;
    }

    public UploadArchiveRequest withTreeEtag(String treeEtag) {
        this.treeEtag = treeEtag;

        return this;
    }
}
