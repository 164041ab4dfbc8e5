/*
 * Models one job read from JSON and turns it back into JSON. The only constructor passes its
 * JSONObject to load, which reads each field through JSONHelper and the enum parsers and assigns
 * it with the chainable with* setters. dump writes the fields back under the same keys and skips
 * unset ones, and toString wraps dump. equals and hashCode both cover the same fourteen fields.
 */
package com.aliyun.oas.model.descriptor;

import com.aliyun.oas.model.common.JobStatus;
import com.aliyun.oas.model.common.JobType;
import com.aliyun.oas.model.common.Range;
import com.aliyun.oas.utils.DateUtil;
import com.aliyun.oas.utils.JSONHelper;

import java.util.Date;

import net.minidev.json.JSONObject;

public class JobDescriptor extends OASDescriptor {
    private JobType action;
    private String archiveId;
    /**
     * -1 marks an unknown size, and dump writes the size only when it is above 0, so both -1 and 0
     * are left out.
     */
    private long archiveSize = -1;
    /**
     * As a primitive it always has a value, so dump always writes it.
     */
    private boolean completed;
    private Date completionDate;
    private Date creationDate;
    /**
     * Same -1 default and above-zero rule as archiveSize.
     */
    private long inventorySize = -1;
    private String description;
    private String jobId;
    /**
     * Set by load only for ARCHIVE_RETRIEVAL jobs, from the RetrievalByteRange text.
     */
    private Range retrievalRange;
    private JobStatus jobStatus;
    private String statusMessage;
    //oas返回的 tree_etag
    private String treeEtag;
    /**
     * Kept apart from treeEtag: it is read from and written to the ArchiveTreeEtag key and
     * compared on its own in equals.
     */
    private String archiveTreeEtag;

    public String getArchiveTreeEtag() {
        return archiveTreeEtag;
    }

    public void setArchiveTreeEtag(String archiveTreeEtag) {
        this.archiveTreeEtag = archiveTreeEtag;
    }

    public String getTreeEtag() {
        return treeEtag;
    }

    public void setTreeEtag(String treeEtag) {
        this.treeEtag = treeEtag;
    }

    /**
     * Every instance is built from JSON, because this constructor passes the object straight to
     * load; retrievalRange stays null unless the action is ARCHIVE_RETRIEVAL.
     */
    public JobDescriptor(JSONObject json) {
        load(json);
    }

    public JobType getAction() {
        return action;
    }

    public void setAction(JobType action) {
        this.action = action;
    }

    /**
     * Setter that returns this, which lets load chain all its assignments in one expression; the
     * other with* methods follow the same pattern.
     */
    public JobDescriptor withAction(JobType action) {
        setAction(action);

        return this;
    }

    public String getArchiveId() {
        return archiveId;
    }

    public void setArchiveId(String archiveId) {
        this.archiveId = archiveId;
    }

    public JobDescriptor withArchiveId(String archiveId) {
        setArchiveId(archiveId);

        return this;
    }

    public long getArchiveSize() {
        return archiveSize;
    }

    public void setArchiveSize(long archiveSize) {
        this.archiveSize = archiveSize;
    }

    public JobDescriptor withArchiveSize(long archiveSize) {
        setArchiveSize(archiveSize);

        return this;
    }

    public JobDescriptor withTreeEtag(String treeEtag) {
        setTreeEtag(treeEtag);

        return this;
    }

    public JobDescriptor withArchiveTreeEtag(String archiveTreeEtag) {
        setArchiveTreeEtag(archiveTreeEtag);

        return this;
    }

    public boolean isCompleted() {
        return completed;
    }

    public void setCompleted(boolean completed) {
        this.completed = completed;
    }

    public JobDescriptor withCompleted(boolean completed) {
        setCompleted(completed);

        return this;
    }

    public Date getCompletionDate() {
        return completionDate;
    }

    public void setCompletionDate(Date completionDate) {
        this.completionDate = completionDate;
    }

    public JobDescriptor withCompletionDate(Date completionDate) {
        setCompletionDate(completionDate);

        return this;
    }

    public Date getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(Date creationDate) {
        this.creationDate = creationDate;
    }

    public JobDescriptor withCreationDate(Date creationDate) {
        setCreationDate(creationDate);

        return this;
    }

    public long getInventorySize() {
        return inventorySize;
    }

    public void setInventorySize(long inventorySize) {
        this.inventorySize = inventorySize;
    }

    public JobDescriptor withInventorySize(long inventorySize) {
        setInventorySize(inventorySize);

        return this;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public JobDescriptor withDescription(String description) {
        setDescription(description);

        return this;
    }

    public String getJobId() {
        return jobId;
    }

    public void setJobId(String jobId) {
        this.jobId = jobId;
    }

    public JobDescriptor withJobId(String jobId) {
        setJobId(jobId);

        return this;
    }

    public Range getRetrievalRange() {
        return retrievalRange;
    }

    public void setRetrievalRange(Range retrievalRange) {
        this.retrievalRange = retrievalRange;
    }

    public JobDescriptor withRetrievalRange(Range retrievalRange) {
        setRetrievalRange(retrievalRange);

        return this;
    }

    public JobStatus getJobStatus() {
        return jobStatus;
    }

    public void setJobStatus(JobStatus jobStatus) {
        this.jobStatus = jobStatus;
    }

    public JobDescriptor withJobStatus(JobStatus statusCode) {
        setJobStatus(statusCode);

        return this;
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    public void setStatusMessage(String statusMessage) {
        this.statusMessage = statusMessage;
    }

    public JobDescriptor withStatusMessage(String statusMessage) {
        setStatusMessage(statusMessage);

        return this;
    }

    /**
     * Overwrites the fields from a JSONObject, wrapped in JSONHelper for typed reads. Action and
     * StatusCode text goes through the enum parse methods, so unrecognised text leaves action or
     * jobStatus null.
     */
    public void load(JSONObject descriptor) {
        JSONHelper json = new JSONHelper(descriptor);

        this
                .withAction(JobType.parse(json.getString("Action")))
                .withArchiveId(json.getString("ArchiveId"))
                .withArchiveSize(json.getLong("ArchiveSizeInBytes"))
                .withTreeEtag(json.getString("TreeEtag"))
                .withCompleted(json.getBoolean("Completed"))
                .withCompletionDate(json.getDate("CompletionDate"))
                .withCreationDate(json.getDate("CreationDate"))
                .withInventorySize(json.getLong("InventorySizeInBytes"))
                .withDescription(json.getString("JobDescription"))
                .withJobId(json.getString("JobId"))
                .withJobStatus(JobStatus.parse(json.getString("StatusCode")))
                .withStatusMessage(json.getString("StatusMessage"))
                .withArchiveTreeEtag(json.getString("ArchiveTreeEtag"));


        // The byte range is read only for archive retrieval. For any other action retrievalRange
        // is not touched, so a second load call keeps whatever an earlier call set.
        if (action == JobType.ARCHIVE_RETRIEVAL) {
            setRetrievalRange(Range.parse(json.getString("RetrievalByteRange")));
        }
    }

    /**
     * Builds a JSONObject holding only the fields that are set and returns its text form. Dates go
     * through DateUtil.formatDate, and the enums and the range go through toString; for the enums
     * that is the wire text their parse methods accept.
     */
    public String dump() {
        JSONObject json = new JSONObject();

        if (action != null) {
            json.put("Action", action.toString());
        }
        if (archiveId != null) {
            json.put("ArchiveId", archiveId);
        }
        // For example, an archiveSize of 1048576 gives "ArchiveSizeInBytes":1048576, while the
        // default -1 adds no key at all.
        if (archiveSize > 0) {
            json.put("ArchiveSizeInBytes", archiveSize);
        }
        if (treeEtag != null) {
            json.put("TreeEtag", treeEtag);
        }
        // Written without a check, so the output has Completed even when it is false.
        json.put("Completed", completed);
        if (completionDate != null) {
            json.put("CompletionDate", DateUtil.formatDate(completionDate));
        }
        if (creationDate != null) {
            json.put("CreationDate", DateUtil.formatDate(creationDate));
        }
        if (inventorySize > 0) {
            json.put("InventorySizeInBytes", inventorySize);
        }
        if (description != null) {
            json.put("JobDescription", description);
        }
        if (jobId != null) {
            json.put("JobId", jobId);
        }
        if (retrievalRange != null) {
            json.put("RetrievalByteRange", retrievalRange.toString());
        }
        if (jobStatus != null) {
            json.put("StatusCode", jobStatus.toString());
        }
        if (statusMessage != null) {
            json.put("StatusMessage", statusMessage);
        }
        if (archiveTreeEtag != null) {
            json.put("ArchiveTreeEtag", archiveTreeEtag);
        }

        return json.toJSONString();
    }

    /**
     * Prefixes the JSON from dump, so log output shows exactly the fields that dump would write.
     */
    public String toString() {
        return "JobDescriptor " + dump();
    }

    /**
     * Compares every field, with null-safe checks for objects; enums are compared by identity,
     * which is exact because each constant exists once.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof JobDescriptor)) return false;

        JobDescriptor that = (JobDescriptor) o;

        if (archiveSize != that.archiveSize) return false;
        if (completed != that.completed) return false;
        if (inventorySize != that.inventorySize) return false;
        if (action != that.action) return false;
        if (treeEtag != null ? !treeEtag.equals(that.treeEtag) : that.treeEtag != null) return false;
        if (archiveTreeEtag != null ? !archiveTreeEtag.equals(that.archiveTreeEtag) : that.archiveTreeEtag != null) return false;

        if (archiveId != null ? !archiveId.equals(that.archiveId) : that.archiveId != null) return false;
        if (completionDate != null ? !completionDate.equals(that.completionDate) : that.completionDate != null)
            return false;
        if (creationDate != null ? !creationDate.equals(that.creationDate) : that.creationDate != null) return false;
        if (description != null ? !description.equals(that.description) : that.description != null) return false;
        if (jobId != null ? !jobId.equals(that.jobId) : that.jobId != null) return false;
        if (retrievalRange != null ? !retrievalRange.equals(that.retrievalRange) : that.retrievalRange != null)
            return false;
        if (jobStatus != that.jobStatus) return false;
        if (statusMessage != null ? !statusMessage.equals(that.statusMessage) : that.statusMessage != null)
            return false;

        return true;
    }

    /**
     * Uses exactly the fields that equals compares, folding each in by multiplying the running
     * total by 31 before adding that field's hash, with 0 for null.
     */
    @Override
    public int hashCode() {
        int result = action != null ? action.hashCode() : 0;
        result = 31 * result + (archiveId != null ? archiveId.hashCode() : 0);
        // Folds the 64-bit size into 32 bits by XOR-ing its high half into its low half. The
        // default -1 becomes 0xFFFFFFFF00000000 after the XOR, so its low 32 bits contribute 0.
        result = 31 * result + (int) (archiveSize ^ (archiveSize >>> 32));
        result = 31 * result + (treeEtag != null ? treeEtag.hashCode() : 0);
        result = 31 * result + (archiveTreeEtag != null ? archiveTreeEtag.hashCode() : 0);
        result = 31 * result + (completed ? 1 : 0);
        result = 31 * result + (completionDate != null ? completionDate.hashCode() : 0);
        result = 31 * result + (creationDate != null ? creationDate.hashCode() : 0);
        result = 31 * result + (int) (inventorySize ^ (inventorySize >>> 32));
        result = 31 * result + (description != null ? description.hashCode() : 0);
        result = 31 * result + (jobId != null ? jobId.hashCode() : 0);
        result = 31 * result + (retrievalRange != null ? retrievalRange.hashCode() : 0);
        result = 31 * result + (jobStatus != null ? jobStatus.hashCode() : 0);
        result = 31 * result + (statusMessage != null ? statusMessage.hashCode() : 0);
        return result;
    }
}
