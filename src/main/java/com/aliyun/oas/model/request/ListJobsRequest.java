/*
 * Fluent holder of the vault id whose jobs ListJobsMarshaller lists.
 */
package com.aliyun.oas.model.request;

/**
 * Lists the jobs of a vault.
 */
public class ListJobsRequest {
    private String vaultId;

    public String getVaultId() {
        return vaultId;
    }

    public ListJobsRequest withVaultId(String vaultId) {
        this.vaultId = vaultId;

        return this;
    }
}
