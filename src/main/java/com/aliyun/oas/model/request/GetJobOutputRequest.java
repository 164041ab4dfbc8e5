/*
 * Fluent holder of the job to read, the range to ask for and the destination file; each
 * with-method sets one field and returns the same object.
 */
package com.aliyun.oas.model.request;

import com.aliyun.oas.model.common.Range;

import java.io.File;

/**
 * Reads a job's output, whole or the given range of it; the file is where a handler writes it.
 */
public class GetJobOutputRequest {
    private String vaultId;
    private String jobId;
    /**
     * Holds only a path; nothing in this class opens or creates the file.
     */
    private File file;
    private Range range;

    public String getVaultId() {
        return vaultId;
    }

    public GetJobOutputRequest withVaultId(String vaultId) {
        this.vaultId = vaultId;

        return this;
    }

    public String getJobId() {
        return jobId;
    }

    public GetJobOutputRequest withJobId(String jobId) {
        this.jobId = jobId;

        return this;
    }

    public File getFile() {
        return file;
    }

    public GetJobOutputRequest withFile(File file) {
        this.file = file;

        return this;
    }

    public Range getRange() {
        return range;
    }

    public GetJobOutputRequest withRange(Range range) {
        this.range = range;

        return this;
    }
}
