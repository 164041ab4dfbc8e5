/*
 * Downloads the output of a finished retrieval job into a local file, fetching it in one or more
 * byte ranges at once. The constructor rejects jobs that are still in progress or have failed, and
 * sizes the progress monitor from the inventory size or the retrieval range. startBusiness
 * preallocates the file if it is missing. Then load splits the total into ranges and reports each
 * one through onProgressed, and download starts up to numConcurrence requests and queues the rest.
 * rangeCompleted stores each finished range's tree etag and starts a queued range. After every
 * part has reported, onCompletedExt combines the etags and compares the result with the job's tree
 * etag.
 */
package com.aliyun.oas.ease.transfer;

import com.aliyun.oas.core.AliyunOASClient;
import com.aliyun.oas.ease.monitor.RangeProgressMonitor;
import com.aliyun.oas.ease.transfer.handler.GetJobOutputAsyncHandler;
import com.aliyun.oas.model.common.JobStatus;
import com.aliyun.oas.model.common.JobType;
import com.aliyun.oas.model.common.Range;
import com.aliyun.oas.model.descriptor.JobDescriptor;
import com.aliyun.oas.model.exception.OASClientException;
import com.aliyun.oas.model.request.GetJobOutputRequest;
import com.aliyun.oas.utils.ArchiveUtil;
import com.aliyun.oas.utils.FileUtils;
import com.aliyun.oas.utils.StringUtil;
import com.aliyun.oas.utils.TreeEtagGenerator;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GetJobOutputTransfer extends Transfer<File> {
    private static final Logger logger = LoggerFactory.getLogger(GetJobOutputTransfer.class);

    private JobDescriptor jobDescriptor;

    /**
     * Tree etag of each finished range, keyed by range. It is a concurrent map because
     * rangeCompleted can run for several ranges at the same time.
     */
    private Map<Range, String> treeEtagNodes;

    /**
     * Ranges in file order, as load builds them. onCompletedExt reads the etags in this order, so
     * the combined hash follows byte order.
     */
    private ArrayList<Range> ranges;
    /**
     * Ranges over the concurrency limit. rangeCompleted polls one of them each time a range
     * finishes.
     */
    private Queue<Range> waitingParts;
    /**
     * Tree etag reported by the job. If it is blank, the final check is skipped.
     */
    private String remoteTreeEtag;

    public GetJobOutputTransfer(AliyunOASClient aliyunOASClient, String vaultId, JobDescriptor jobDescriptor, File file, String description) {
        // Only the in-progress and failed statuses are rejected here; any other status is
        // accepted.
        if (jobDescriptor.getJobStatus() == JobStatus.IN_PROGRESS)
            throw new IllegalStateException("Job not ready.");

        if (jobDescriptor.getJobStatus() == JobStatus.FAILED)
            throw new IllegalStateException("Job process failed.");

        this.aliyunOASClient = aliyunOASClient;
        this.identity = jobDescriptor.getJobId();
        this.vaultId = vaultId;
        this.file = file;
        this.description = description;
        this.jobDescriptor = jobDescriptor;
        if (jobDescriptor.getAction() == JobType.INVENTORY_RETRIEVAL)
            this.rangeProgressMonitor = new RangeProgressMonitor(jobDescriptor.getInventorySize());
        else
            this.rangeProgressMonitor = new RangeProgressMonitor(jobDescriptor.getRetrievalRange().size());
        this.remoteTreeEtag = jobDescriptor.getTreeEtag();
        this.treeEtagNodes = new ConcurrentHashMap<Range, String>();
        this.waitingParts = new ConcurrentLinkedQueue<Range>();
        this.ranges = new ArrayList<Range>();
    }

    @Override
    public void startBusiness() {
        if (!file.exists()) {
            try {
                FileUtils.createNewFile(file);
                RandomAccessFile raf = new RandomAccessFile(file, "rw");

                // The length comes from the retrieval range, or from the inventory size when no
                // range is set. The finally block closes the handle even if setLength throws.
                try {
                    if (jobDescriptor.getRetrievalRange() == null)
                        raf.setLength(jobDescriptor.getInventorySize());
                    else
                        raf.setLength(jobDescriptor.getRetrievalRange().size());
                } finally {
                    raf.close();
                }
            } catch (FileNotFoundException e) {
                throw new OASClientException("Create file failed: " + file.getAbsolutePath(), e);
            } catch (IOException e) {
                throw new OASClientException("Error while writing file: " + file.getAbsolutePath(), e);
            }
        }

        // load must run before download, because download walks the parts that load reported to
        // the monitor.
        load();

        download();
    }

    private void load() {
        logger.info("Job loading....");
        if (jobDescriptor.getAction() == JobType.INVENTORY_RETRIEVAL) {
            // Inventory output is one range over the whole size. It is not added to ranges, and
            // onCompletedExt skips the etag check for non-archive jobs.
            onProgressed(new Range(0, jobDescriptor.getInventorySize() - 1), 0);
        } else {
            // Outputs above 100 MiB are split into parts
            if (rangeProgressMonitor.getTotalSize() > 104857600L) {
                long partSize = ArchiveUtil.calcPartSize(rangeProgressMonitor.getTotalSize());

                // Each pass emits one full part until the next part would reach the total, then
                // emits a last part ending at total-1. For example, with a total of 250 and a
                // partSize of 100, the ranges are 0..99, 100..199 and 200..249. With a total of
                // exactly 200, the loop stops at 100..199.
                for (int i = 0; ; i++) {
                    if (partSize * (i + 1) >= rangeProgressMonitor.getTotalSize()) {
                        Range range = new Range(partSize * i, rangeProgressMonitor.getTotalSize() - 1);
                        ranges.add(range);
                        onProgressed(range, 0);
                        break;
                    } else {
                        Range range = new Range(partSize * i, partSize * (i + 1) - 1);
                        ranges.add(range);
                        onProgressed(range, 0);
                    }
                }
            } else {
                // At or below the threshold, a single range covers the whole output.
                // onCompletedExt looks up this same range when there is only one part.
                Range range = new Range(0, rangeProgressMonitor.getTotalSize() - 1);
                ranges.add(range);
                onProgressed(range, 0);
            }
        }
        logger.info("Job loaded.");
    }

    private void download() {
        // counter is compared before it is incremented, so exactly the first numConcurrence parts
        // start and the others wait in order.
        int counter = 0;
        for (Range range : rangeProgressMonitor.getAllParts()) {
            if (counter++ < numConcurrence)
                download(range);
            else
                waitingParts.offer(range);
        }
    }

    private void download(Range range) {
        logger.info("Downloading range: {}", range);
        try {
            // A random pause of up to one second spreads out request starts. An interrupt only
            // cuts the pause short.
            Thread.sleep((long) (Math.random() * 1000));
        } catch (InterruptedException e) {

        }
        // pace is the progress already recorded for this range, and the request begins after it.
        // For example, range 100..199 with pace 30 requests 130..199. The handler still gets the
        // full range.
        long pace = rangeProgressMonitor.getProgress(range);
        GetJobOutputRequest getJobOutputRequest =
                new GetJobOutputRequest().withVaultId(vaultId).withJobId(jobDescriptor.getJobId()).withFile(file)
                        .withRange(new Range(range.getStart() + pace, range.getEnd()));
        aliyunOASClient.getJobOutputAsync(getJobOutputRequest, new GetJobOutputAsyncHandler(this, range));
    }

    @Override
    public void onStartExt(String id) {

    }

    @Override
    public void onProgressedExt(Range range, long pace) {

    }

    /**
     * May run concurrently for different ranges. Completion fires when the stored etag count
     * reaches the part count; a range reported twice overwrites its entry and is not counted
     * again. Storing and counting under one lock lets only the range that fills the map complete.
     */
    public void rangeCompleted(Range range, String rangeTreeEtag) {
        logger.info("Range {} completed rangeTreeEtag: {}", range, rangeTreeEtag);

        boolean lastRange;
        synchronized (treeEtagNodes) {
            treeEtagNodes.put(range, rangeTreeEtag);
            lastRange = treeEtagNodes.size() == rangeProgressMonitor.getPartsCount();
        }

        if (lastRange) {
            onCompleted(file);
            return;
        }

        // When this is not the last range, exactly one waiting range is started, which keeps the
        // number of requests in flight at the limit.
        Range nextRange = waitingParts.poll();
        if (nextRange != null) {
            download(nextRange);
        }
    }

    @Override
    public void onCompletedExt(File result) {
        logger.info("onCompletedExt...");
        if (jobDescriptor.getAction() == JobType.ARCHIVE_RETRIEVAL) {
            String actualTreeEtag = null;
            // A single part was stored under 0..total-1. With several parts, the per-range etags
            // are combined in the order of ranges.
            if (rangeProgressMonitor.getPartsCount() <= 1) {
                actualTreeEtag = treeEtagNodes.get(new Range(0, rangeProgressMonitor.getTotalSize() - 1));
            } else {
                ArrayList<String> rangeTreeEtagNodes = new ArrayList<String>();
                for (Range range : ranges) {
                    rangeTreeEtagNodes.add(treeEtagNodes.get(range));
                }
                actualTreeEtag = TreeEtagGenerator.asHex(rangeTreeEtagNodes);
            }
            // A blank remote etag skips the comparison. A mismatch is recorded and reported as an
            // error over the whole output range.
            if (!StringUtil.isBlank(remoteTreeEtag) && !remoteTreeEtag.equals(actualTreeEtag)) {
                OASClientException clientException = new OASClientException("TreeEtag not match, local treeEtag=" + actualTreeEtag + " , remote treeEtag=" + remoteTreeEtag + " (excepted)");
                recordError(clientException, "Download error");
                onError(new Range(0, rangeProgressMonitor.getTotalSize() - 1), clientException);
            }
        }
        logger.info("onCompletedExt over, data is correct. treeEtag={}", remoteTreeEtag);
    }

    @Override
    public void onErrorExt(Range range, Throwable t) {

    }


}
