/*
 * Fluent holder of a single vault id, set by a chaining with-method.
 */
package com.aliyun.oas.model.request;

/**
 * Deletes an empty vault.
 */
public class DeleteVaultRequest {
    private String vaultId;

    public String getVaultId() {
        return vaultId;
    }

    public DeleteVaultRequest withVaultId(String vaultId) {
        this.vaultId = vaultId;

        return this;
    }
}
