/*
 * Fluent holder of a single vault id, set by a chaining with-method.
 */
package com.aliyun.oas.model.request;

/**
 * Describes one vault.
 */
public class DescribeVaultRequest {
    private String vaultId;

    public String getVaultId() {
        return vaultId;
    }

    public DescribeVaultRequest withVaultId(String vaultId) {
        this.vaultId = vaultId;

        return this;
    }
}
