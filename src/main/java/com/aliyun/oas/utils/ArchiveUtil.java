/*
 * Sizes multipart uploads. calcPartSize picks a part size for a total length, and splitRanges cuts
 * that length into inclusive byte ranges of that size, the last one possibly shorter.
 */
package com.aliyun.oas.utils;

import com.aliyun.oas.model.common.Range;

import java.util.ArrayList;
import java.util.List;

public class ArchiveUtil {
    private static final long MIN_PART_SIZE = 64L * 1024 * 1024;
    private static final long MAX_PARTS = 10000;

    /**
     * Part size 4 and total 10 give 0..3, 4..7, 8..9. A total of 0 yields the single range 0..-1.
     */
    public static List<Range> splitRanges(long partSize, long total) {
        List<Range> parts = new ArrayList<Range>();
        int i;

        // Full parts are added while another part would still end before total; the last range
        // then takes whatever is left.
        for (i = 0; partSize * (i + 1) < total; i++) {
            parts.add(new Range(i * partSize, (i + 1) * partSize - 1));
        }

        parts.add(new Range(i * partSize, total - 1));

        return parts;
    }

    /**
     * A power-of-two MiB part size of at least 64 MiB, doubled while it would cut more than
     * 10,000 parts: 150 MiB gives 64 MiB.
     */
    public static long calcPartSize(long total) {
        long partSize = MIN_PART_SIZE;
        // Ceiling division counts the parts. A 1 TiB total needs 16,384 parts at 64 MiB, so the
        // size doubles once to 128 MiB, which gives 8,192 parts.
        while ((total + partSize - 1) / partSize > MAX_PARTS) {
            partSize *= 2;
        }
        return partSize;
    }
}
