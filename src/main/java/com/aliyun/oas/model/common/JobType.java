/*
 * Job actions, each with two spellings: the camel-case description that parse matches and toString
 * returns, and the hyphenated form returned by toRequestForm. parse compares descriptions only,
 * exactly and case-sensitively, so parse("archive-retrieval") returns null, as does any unknown or
 * null text.
 */
package com.aliyun.oas.model.common;

public enum JobType {
    ARCHIVE_RETRIEVAL("ArchiveRetrieval", "archive-retrieval"), INVENTORY_RETRIEVAL("InventoryRetrieval", "inventory-retrieval"),PULL_FROM_OSS("PullFromOss", "pull-from-oss"), PUSH_TO_OSS("PushToOss", "push-to-oss");

    private String description;
    private String requestForm;

    JobType(String description, String requestForm) {
        this.description = description;
        this.requestForm = requestForm;
    }

    public static JobType parse(String str) {
        for (JobType type : JobType.values()) {
            if (type.description.equals(str)) {
                return type;
            }
        }

        return null;
    }

    public String toRequestForm() {
        return this.requestForm;
    }

    public String toString() {
        return this.description;
    }
}
