/*
 * Value type for byte ranges, compared by start and end so it can key the progress map. It is
 * parsed from and printed to the "start-end" text used in part descriptors and Range headers.
 */
package com.aliyun.oas.model.common;

/**
 * A byte range with inclusive start and end, written as "start-end", such as 0-1048575.
 */
public class Range {
    private long start;
    private long end;

    public Range(long start, long end) {
        this.start = start;
        this.end = end;
    }

    /**
     * Null stays null.
     */
    public static Range parse(String str) {
        if (str == null) {
            return null;
        }
        int dash = str.indexOf('-');
        if (dash < 0) {
            throw new IllegalArgumentException("Bad range: " + str);
        }
        // Splits at the first dash: " 0 - 99 " gives 0 and 99 after trimming, while text starting
        // with a dash such as "-5-10" leaves an empty start and throws NumberFormatException.
        return new Range(Long.parseLong(str.substring(0, dash).trim()),
                Long.parseLong(str.substring(dash + 1).trim()));
    }

    public long getStart() {
        return start;
    }

    public long getEnd() {
        return end;
    }

    public long size() {
        // Inclusive ends add one: 0-1048575 holds 1048576 bytes.
        return end - start + 1;
    }

    public String toString() {
        return start + "-" + end;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Range)) return false;

        Range that = (Range) o;
        return start == that.start && end == that.end;
    }

    @Override
    public int hashCode() {
        // Each long is folded to an int as Long.hashCode does, so ranges that are equal by equals
        // hash alike.
        return 31 * (int) (start ^ (start >>> 32)) + (int) (end ^ (end >>> 32));
    }
}
