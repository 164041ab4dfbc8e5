/*
 * Uploads a file as the parts of an existing multipart upload, skipping parts whose etags match
 * what the server already holds. The constructor splits the file into ranges of the descriptor's
 * part size. startBusiness calls prepareUploadRequest, which hashes every range in parallel,
 * collects each range's tree etag in order, and builds upload requests only for ranges that are
 * missing or different on the server. sendUploadRequest then starts up to numConcurrence of those
 * requests and queues the rest. completeRange drops a finished part and starts a queued one. When
 * no part remains, it calls completeMultipart, which combines the tree etags and sends the
 * complete request.
 */
package com.aliyun.oas.ease.transfer;

import com.aliyun.oas.core.AliyunOASClient;
import com.aliyun.oas.ease.monitor.RangeProgressMonitor;
import com.aliyun.oas.ease.transfer.handler.MultipartUploadAsyncHandler;
import com.aliyun.oas.model.common.PartEtagData;
import com.aliyun.oas.model.common.Range;
import com.aliyun.oas.model.descriptor.MultipartUploadDescriptor;
import com.aliyun.oas.model.descriptor.PartDescriptor;
import com.aliyun.oas.model.exception.OASClientException;
import com.aliyun.oas.model.request.CompleteMultipartUploadRequest;
import com.aliyun.oas.model.request.UploadPartRequest;
import com.aliyun.oas.model.result.CompleteMultipartUploadResult;
import com.aliyun.oas.model.result.UploadResult;
import com.aliyun.oas.utils.ArchiveUtil;
import com.aliyun.oas.utils.ContentEtagGenerator;
import com.aliyun.oas.utils.TreeEtagGenerator;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MultipartUploadTransfer extends Transfer<UploadResult> {
    private static final Logger logger = LoggerFactory.getLogger(MultipartUploadTransfer.class);

    private MultipartUploadDescriptor multipartUploadDescriptor;
    /**
     * Number of ranges found on the server with matching etags. It is only incremented in
     * prepareUploadRequest.
     */
    private int completedPartsNum;
    /**
     * Pending upload requests, keyed by range. completeRange removes entries, so an empty map
     * means every part has been uploaded.
     */
    private Map<Range, UploadPartRequest> partsUploadRequestMap;
    private Queue<Range> waitingParts;
    /**
     * The server's etags for each part, keyed by range. This plain map is filled and read only
     * while requests are being prepared, on the calling thread.
     */
    private Map<Range, PartEtagData> remoteParts;

    /**
     * Server parts are matched to these ranges with Range equality, so a server part only counts
     * when its range is exactly the same.
     */
    private List<Range> allRanges;
    /**
     * Tree etag of every range in allRanges order, including ranges that are skipped.
     * completeMultipart combines them into the root etag.
     */
    private ArrayList<String> rangeTreeEtagNodes;

    public MultipartUploadTransfer(AliyunOASClient aliyunOASClient, String vaultId,
                                   MultipartUploadDescriptor multipartUploadDescriptor, File file) {
        this.aliyunOASClient = aliyunOASClient;
        this.vaultId = vaultId;
        this.multipartUploadDescriptor = multipartUploadDescriptor;
        this.file = file;
        this.identity = multipartUploadDescriptor.getUploadId();
        this.rangeProgressMonitor = new RangeProgressMonitor(file.length());
        this.partsUploadRequestMap = new ConcurrentHashMap<Range, UploadPartRequest>();
        this.waitingParts = new ConcurrentLinkedQueue<Range>();
        this.remoteParts = new HashMap<Range, PartEtagData>();
        this.rangeTreeEtagNodes = new ArrayList<String>();
        this.completedPartsNum = 0;
        this.allRanges = ArchiveUtil.splitRanges(multipartUploadDescriptor.getPartSize(), file.length());
    }

    @Override
    public void startBusiness() {
        // prepareUploadRequest must fill partsUploadRequestMap before sendUploadRequest reads it.
        prepareUploadRequest();

        sendUploadRequest();
    }

    @Override
    public void onStartExt(String id) {

    }

    @Override
    public void onProgressedExt(Range range, long pace) {

    }

    @Override
    public void onCompletedExt(UploadResult result) {

    }

    @Override
    public void onErrorExt(Range range, Throwable t) {

    }

    /**
     * Marks a part as uploaded; completes the upload once no part is left,
     * otherwise starts the next waiting part.
     */
    public void completeRange(Range range) {
        logger.info("Complete part: {}", range);
        boolean lastPart;
        // Removing and checking under one lock lets only the part that empties the map trigger
        // completion, so completion runs once per emptying.
        synchronized (partsUploadRequestMap) {
            partsUploadRequestMap.remove(range);
            lastPart = partsUploadRequestMap.size() <= 0;
        }

        if (lastPart) {
            logger.info("No part in partsToUpload, complete the multipart progress.");
            completeMultipart();
        } else {
            // If parts are still pending, one queued part starts. A null result means nothing is
            // waiting.
            Range nextRange = waitingParts.poll();

            if (nextRange == null)
                return;
            logger.info("Get waiting part: {}", nextRange);

            uploadRange(nextRange, new MultipartUploadAsyncHandler(this, nextRange));
        }
    }

    private void sendUploadRequest() {
        int counter = 0;
        if (partsUploadRequestMap.size() > 0) {
            // The loop walks the key set of a concurrent map, so parts start in no fixed file
            // order.
            for (Range range : partsUploadRequestMap.keySet()) {
                if (counter++ < numConcurrence) {
                    uploadRange(range, new MultipartUploadAsyncHandler(this, range));
                } else {
                    logger.info("No valid thread, put {} in waitingParts.", range);
                    waitingParts.offer(range);
                }
            }
        } else {
            // An empty map means no part needs uploading. The upload completes only if the count
            // of matching server parts equals the monitor's part count; otherwise an error is
            // recorded.
            if (completedPartsNum == rangeProgressMonitor.getPartsCount())
                completeMultipart();
            else
                recordError(new RuntimeException("SystemError!!!!"), "No parts to upload and completedPartsNum != totalPartsNum");
        }
    }

    private void completeMultipart() {
        logger.info("process {} completeMultipart...");
        try {
            logger.info("prepare for compute {} tree-etag", multipartUploadDescriptor.getUploadId());
            // The root etag covers every range in file order, whether it was uploaded now or
            // earlier.
            String rootTreeEtag = TreeEtagGenerator.asHex(rangeTreeEtagNodes);
            logger.info("complete compute  tree-etag {}", rootTreeEtag);
            CompleteMultipartUploadRequest completeRequest = new CompleteMultipartUploadRequest()
                    .withVaultId(vaultId)
                    .withUploadId(multipartUploadDescriptor.getUploadId())
                    .withSize(file.length())
                    .withTreeEtag(rootTreeEtag);
            logger.info("send completeMultipart request {}", multipartUploadDescriptor.getUploadId());
            CompleteMultipartUploadResult completeResult = aliyunOASClient.completeMultipartUpload(completeRequest);
            this.result = new UploadResult(completeResult.getArchiveId()).withTreeEtag(rootTreeEtag);
        } catch (Exception e) {
            recordError(e, "Multipart complete error");
            onError(new Range(0, rangeProgressMonitor.getTotalSize() - 1), e);
        }
        logger.info("end completeMultipart request...");
        onCompleted(result);
    }

    public void uploadRange(Range range, MultipartUploadAsyncHandler multipartUploadAsyncHandler) {
        logger.info("Start: {}", range);
        // Zero progress is reported for the range before its request is sent.
        onProgressed(range, 0);
        try {
            // A random pause of up to one second spreads out part starts. An interrupt only ends
            // the pause early.
            Thread.sleep((long) (Math.random() * 1000));
        } catch (InterruptedException e) {

        }
        // The request is looked up by range, which works because a range stays in the map until
        // completeRange removes it.
        aliyunOASClient.uploadPartAsync(partsUploadRequestMap.get(range), multipartUploadAsyncHandler);
    }

    /**
     * Compute the ranges that have to upload.
     */
    private void prepareUploadRequest() {
        /** Gather uploaded part etag datas */
        for (PartDescriptor part : multipartUploadDescriptor.getPartList()) {
            logger.info("Range {} got from OAS server, contentEtag={}, treeEtag={}", new Object[]{part.getRange(), part.getContentEtag(), part.getTreeEtag()});
            remoteParts.put(part.getRange(), new PartEtagData(part.getContentEtag(), part.getTreeEtag()));
        }

        // Local etags for every range are computed in parallel. The futures are awaited one by
        // one, in range order, below.
        Map<Range, Future<PartEtagData>> localEtagDatas = calFileEtagData(allRanges);
        for (Range range : allRanges) {
            String partActualContentEtag = null;
            String partActualTreeEtag = null;

            try {
                // get blocks until the hash is ready. Any failure is wrapped in an
                // OASClientException, which stops preparation.
                PartEtagData actualEtagData = localEtagDatas.get(range).get();
                partActualContentEtag = actualEtagData.getContentEtag();
                partActualTreeEtag = actualEtagData.getTreeEtag();
                logger.info("Range {} contentEtag: {}, treeEtag: {}", new Object[]{range, partActualContentEtag, partActualTreeEtag});
                // The tree etag is added before the skip check, so the list keeps one entry for
                // every range, in order.
                rangeTreeEtagNodes.add(partActualTreeEtag);

                if (remoteParts.containsKey(range)) {
                    PartEtagData remotePartEtagData = remoteParts.get(range);

                    // Both etags must match. A match counts the part as done and reports its full
                    // size as progress, so no request is built for it.
                    if (partActualContentEtag.equals(remotePartEtagData.getContentEtag())
                            && partActualTreeEtag.equals(remotePartEtagData.getTreeEtag())) {
                        completedPartsNum++;
                        logger.info("Range {} is the same as remote,ignore it. contentEtag={},treeEtag={}", new Object[]{range, partActualContentEtag, partActualTreeEtag});
                        onProgressed(range, range.size());
                        continue;
                    } else {
                        logger.info("Range {} local Etag data is different from remote. It will be uploaded again!", range);
                    }
                }
            } catch (Exception e) {
                throw new OASClientException("Error while computing the etags of range " + range, e);
            }
            // A range that is missing on the server, or that differs from it, gets a request
            // carrying the locally computed etags.
            UploadPartRequest uploadRequest = new UploadPartRequest()
                    .withVaultId(vaultId)
                    .withUploadId(multipartUploadDescriptor.getUploadId())
                    .withFile(file)
                    .withRange(range)
                    .withContentEtag(partActualContentEtag)
                    .withTreeEtag(partActualTreeEtag);
            partsUploadRequestMap.put(range, uploadRequest);
        }
    }

    /**
     * @param ranges the ranges that need to compute etag data.
     * @return the pending etag data of each range
     */
    private Map<Range, Future<PartEtagData>> calFileEtagData(List<Range> ranges) {
        Map<Range, Future<PartEtagData>> futures = new HashMap<Range, Future<PartEtagData>>();

        // The pool is sized by numConcurrence and produces one future per range.
        ExecutorService executor = Executors.newFixedThreadPool(numConcurrence);
        try {
            for (final Range range : ranges) {

                // This check only logs the server's etags; every range is still hashed.
                if (remoteParts.containsKey(range)) {
                    PartEtagData remotePartEtagData = remoteParts.get(range);
                    logger.info("Range {} has uploaded, contentEtag={}, treeEtag={}", new Object[]{range, remotePartEtagData.getContentEtag(), remotePartEtagData.getTreeEtag()});
                }

                Future<PartEtagData> future = executor.submit(new Callable<PartEtagData>() {

                    @Override
                    public PartEtagData call() throws Exception {
                        // Each task reads its range of the file twice, once for each hash.
                        ContentEtagGenerator contentEtagGenerator = new ContentEtagGenerator();
                        contentEtagGenerator.update(file, range.getStart(), range.size());
                        String contentEtag = contentEtagGenerator.asHex();

                        TreeEtagGenerator treeEtagGenerator = new TreeEtagGenerator();
                        treeEtagGenerator.update(file, range.getStart(), range.size());
                        String treeEtag = treeEtagGenerator.asHex();

                        return new PartEtagData(contentEtag, treeEtag);
                    }
                });

                futures.put(range, future);
            }
        } finally {
            // shutdown lets the submitted tasks finish while accepting no new ones, so the
            // returned futures still complete.
            executor.shutdown();
        }
        return futures;
    }

}
