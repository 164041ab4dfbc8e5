/*
 * Keeps, per range, the total bytes done so far. Transfer handlers write it from the HTTP client's
 * threads, and it is read back by handlers that resume a range and by whoever watches progress.
 */
package com.aliyun.oas.ease.monitor;

import com.aliyun.oas.model.common.Range;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The bytes done in each range of a transfer, recorded as the transfer reports them.
 */
public class RangeProgressMonitor {
    private long totalSize;
    /**
     * A ConcurrentHashMap because handlers of different ranges report at the same time; it rejects
     * a null range.
     */
    private Map<Range, Long> progress = new ConcurrentHashMap<Range, Long>();

    public RangeProgressMonitor(long totalSize) {
        this.totalSize = totalSize;
    }

    public long getTotalSize() {
        return totalSize;
    }

    /**
     * Records that pace bytes of the range are done.
     */
    public void onProgressed(Range range, long pace) {
        // Overwrites rather than adds: pace is the running total for the range, so reporting 1000
        // and then 2500 leaves 2500.
        progress.put(range, pace);
    }

    public int getPartsCount() {
        // Counts only ranges that have reported at least once.
        return progress.size();
    }

    /**
     * The ranges recorded, by start.
     */
    public List<Range> getAllParts() {
        List<Range> parts = new ArrayList<Range>(progress.keySet());
        parts.sort(Comparator.comparingLong(Range::getStart));
        return parts;
    }

    /**
     * 0 for a range not yet recorded.
     */
    public long getProgress(Range range) {
        Long pace = progress.get(range);
        return pace == null ? 0 : pace;
    }
}
