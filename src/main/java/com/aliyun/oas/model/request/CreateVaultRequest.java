/*
 * Fluent holder of just a vault name, set by withVaultName, which returns the same object.
 */
package com.aliyun.oas.model.request;

/**
 * Creates a vault, or names an existing one.
 */
public class CreateVaultRequest {
    private String vaultName;

    public String getVaultName() {
        return vaultName;
    }

    public CreateVaultRequest withVaultName(String vaultName) {
        this.vaultName = vaultName;

        return this;
    }
}
