/*
 * Fluent holder of the vault id that ListMultipartUploadsMarshaller puts in its path.
 */
package com.aliyun.oas.model.request;

/**
 * Lists the multipart uploads of a vault.
 */
public class ListMultipartUploadsRequest {
    private String vaultId;

    public String getVaultId() {
        return vaultId;
    }

    public ListMultipartUploadsRequest withVaultId(String vaultId) {
        this.vaultId = vaultId;

        return this;
    }
}
