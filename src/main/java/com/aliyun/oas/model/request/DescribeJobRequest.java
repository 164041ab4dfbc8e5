/*
 * Fluent holder of the vault id and job id that name the job, each set by a with-method that
 * returns the same object.
 */
package com.aliyun.oas.model.request;

/**
 * Describes one job.
 */
public class DescribeJobRequest {
    private String vaultId;
    private String jobId;

    public String getVaultId() {
        return vaultId;
    }

    public DescribeJobRequest withVaultId(String vaultId) {
        this.vaultId = vaultId;

        return this;
    }

    public String getJobId() {
        return jobId;
    }

    public DescribeJobRequest withJobId(String jobId) {
        this.jobId = jobId;

        return this;
    }
}
