/*
 * Fluent holder of a job's vault, type, archive, description and range, which
 * InitiateJobMarshaller reads to build the JSON body; each with-method sets one field and returns
 * the same object.
 */
package com.aliyun.oas.model.request;

import com.aliyun.oas.model.common.JobType;
import com.aliyun.oas.model.common.Range;

/**
 * Starts a retrieval job; the range applies to archive retrievals only.
 */
public class InitiateJobRequest {
    private String vaultId;
    /**
     * Must be set before marshalling, which calls its toRequestForm.
     */
    private JobType jobType;
    private String archiveId;
    private String description;
    /**
     * When null, InitiateJobMarshaller leaves RetrievalByteRange out of the body.
     */
    private Range range;

    public String getVaultId() {
        return vaultId;
    }

    public InitiateJobRequest withVaultId(String vaultId) {
        this.vaultId = vaultId;

        return this;
    }

    public JobType getJobType() {
        return jobType;
    }

    public InitiateJobRequest withJobType(JobType jobType) {
        this.jobType = jobType;

        return this;
    }

    public String getArchiveId() {
        return archiveId;
    }

    public InitiateJobRequest withArchiveId(String archiveId) {
        this.archiveId = archiveId;

        return this;
    }

    public String getDescription() {
        return description;
    }

    public InitiateJobRequest withDescription(String description) {
        this.description = description;

        return this;
    }

    public Range getRange() {
        return range;
    }

    public InitiateJobRequest withRange(Range range) {
        this.range = range;

        return this;
    }
}
