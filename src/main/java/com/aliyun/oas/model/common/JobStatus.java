/*
 * Job states, each paired with its exact wire text. parse matches that text case-sensitively and
 * returns null for unknown or null input, and toString gives the text back.
 */
package com.aliyun.oas.model.common;

public enum JobStatus {
    IN_PROGRESS("InProgress"), SUCCEEDED("Succeeded"), FAILED("Failed");

    private String description;

    JobStatus(String description) {
        this.description = description;
    }

    public static JobStatus parse(String str) {
        for (JobStatus type : JobStatus.values()) {
            if (type.description.equals(str)) {
                return type;
            }
        }

        return null;
    }

    public String toString() {
        return this.description;
    }
}
