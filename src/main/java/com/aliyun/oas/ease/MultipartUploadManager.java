/*
 * Uploads a file to a vault as a multipart upload, skipping parts the descriptor already lists as
 * done. start resets state and hands the work to prepare on its own thread. prepare splits the
 * file into part-size ranges, hashes the unfinished ones in a pool of numConcurrence threads,
 * builds one UploadPartRequest for each and derives the overall hash. It then starts up to
 * numConcurrence uploads and queues the rest; on success completePart drops a part and passes its
 * slot on. When no parts remain, a completion request on a new thread produces the archive id for
 * onComplete.
 */
package com.aliyun.oas.ease;

import com.aliyun.oas.AliyunOAS;
import com.aliyun.oas.ease.utils.HashGenerator;
import com.aliyun.oas.model.common.Range;
import com.aliyun.oas.model.descriptor.MultipartUploadDescriptor;
import com.aliyun.oas.model.descriptor.PartDescriptor;
import com.aliyun.oas.model.request.CompleteMultipartUploadRequest;
import com.aliyun.oas.model.request.UploadPartRequest;
import com.aliyun.oas.model.result.CompleteMultipartUploadResult;
import com.aliyun.oas.model.unmarshaller.OASErrorUnmarshaller;
import com.ning.http.client.AsyncCompletionHandlerBase;
import com.ning.http.client.AsyncHandler;
import com.ning.http.client.Response;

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

public class MultipartUploadManager extends TransferManager<UploadResult> {
    private MultipartUploadDescriptor descriptor;
    /**
     * Pending part requests by range; a range leaves only in completePart, and an empty map means
     * every part is done.
     */
    private Map<Range, UploadPartRequest> parts;
    private Queue<Range> waitingParts;
    /**
     * Hashes computed for the parts this run uploads.
     */
    private Map<Range, String> hashValues;
    /**
     * Overall hash sent with the completion request and returned in the result.
     */
    private String hashValue;

    public MultipartUploadManager(AliyunOAS client, String vaultId,
            MultipartUploadDescriptor descriptor, File file) {
        super(client, vaultId, file);
        this.descriptor = descriptor;
    }

    @Override
    public void start() {
        if (isRunning) {
            return;
        }

        // A manager that already holds a result only repeats the completion callback.
        if (result != null) {
            onComplete(result);
            return;
        }

        super.start();
        onStart(descriptor.getUploadId());
        progressMonitor.setSizeTotal(file.length());
        this.parts = new ConcurrentHashMap<Range, UploadPartRequest>();
        this.waitingParts = new ConcurrentLinkedQueue<Range>();
        this.hashValues = new HashMap<Range, String>();

        // Hashing reads the whole file, so it runs on another thread and start returns at once.
        new Thread(new Runnable() {
            @Override
            public void run() {
                prepare();
            }
        }).start();
    }

    public void prepare() {
        // Parts the descriptor lists as done, with their content etags; they are neither hashed
        // nor uploaded again, which needs their ranges to equal those split produces.
        Map<Range, String> partsCompleted = new HashMap<Range, String>();

        for (PartDescriptor part : descriptor.getPartList()) {
            partsCompleted.put(part.getRange(), part.getContentEtag());
        }

        List<Range> ranges = split(descriptor.getPartSize(), file.length());
        // Every part hash is submitted first so they run in parallel, then collected below in
        // range order.
        ExecutorService executor = Executors.newFixedThreadPool(numConcurrence);
        Map<Range, Future<String>> futures = new HashMap<Range, Future<String>>();

        try {
            for (final Range range : ranges) {
                if (partsCompleted.containsKey(range)) {
                    continue;
                }

                Future<String> future = executor.submit(new Callable<String>() {
                    @Override
                    public String call() throws Exception {
                        return new HashGenerator().update(file,
                                range.getStart(), range.size()).asHex();
                    }
                });

                futures.put(range, future);
            }

            StringBuilder sb = new StringBuilder();
            String uploadId = descriptor.getUploadId();

            // Done parts count as fully sent and add their etag, the others their computed hash,
            // so the concatenation follows range order.
            for (Range range : ranges) {
                if (partsCompleted.containsKey(range)) {
                    onProgressed(range, range.size());
                    sb.append(partsCompleted.get(range));
                    continue;
                }

                String hashValue = null;

                try {
                    hashValue = futures.get(range).get();
                    logger.info("Range {}: {}", range, hashValue);
                } catch (Exception e) {
                    recordError(e, "Error while calculating hash value");
                    onError(range, e);
                    onComplete(null);
                    return;
                }

                hashValues.put(range, hashValue);
                sb.append(hashValue);

                UploadPartRequest uploadRequest = new UploadPartRequest()
                        .withVaultId(vaultId).withUploadId(uploadId)
                        .withFile(file).withRange(range)
                        .withHashValue(hashValue);
                parts.put(range, uploadRequest);
            }

            // E.g. with part size 4 the overall hash is the hash of the concatenated part hashes
            // followed by "-4".
            this.hashValue = new HashGenerator().update(sb.toString())
                    .asHex()
                    + "-" + descriptor.getPartSize();
        } finally {
            // Runs on the failure path too, stopping any hashing still in progress.
            executor.shutdownNow();
        }

        // Starts the first numConcurrence pending parts and queues the rest, in the map's
        // iteration order rather than range order.
        int counter = 0;
        for (Range range : parts.keySet()) {
            if (counter++ < numConcurrence) {
                restart(range);
            } else {
                waitingParts.offer(range);
            }
        }
    }

    @Override
    public void stop() {
        if (!isRunning) {
            return;
        }

        super.stop();
    }

    /**
     * Uploads one part whole after a random pause of up to a second, so its progress is reset to
     * zero first.
     */
    private void restart(final Range range) {
        logger.info("Start: {}", range);

        try {
            Thread.sleep((long) (Math.random() * 1000));
        } catch (InterruptedException e) {
        }

        onProgressed(range, 0);
        missions.put(range,
                client.uploadPartAsync(parts.get(range), new TransferHandler(
                        range)));
    }

    /**
     * Cuts the file into partSize ranges with inclusive ends, the last taking the remainder:
     * partSize 4 and total 10 give [0,3], [4,7], [8,9]; total 8 gives [0,3], [4,7].
     */
    private List<Range> split(long partSize, long total) {
        List<Range> parts = new ArrayList<Range>();
        int i;

        for (i = 0; partSize * (i + 1) < total; i++) {
            parts.add(new Range(i * partSize, (i + 1) * partSize - 1));
        }

        parts.add(new Range(i * partSize, total - 1));

        return parts;
    }

    /**
     * Called once per finished part; also drops the part's pending request from missions.
     */
    private void completePart(final Range range) {
        logger.info("Complete: {} {}", range, hashValues.get(range));
        boolean lastPart;
        synchronized (parts) {
            parts.remove(range);
            lastPart = parts.size() <= 0;
        }
        missions.remove(range);

        // When the last part is done, completion runs on a new thread and retries for as long as
        // onError allows. Removing and checking under one lock lets only that part start it.
        if (lastPart) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    while (true) {
                        try {
                            CompleteMultipartUploadRequest completeRequest = new CompleteMultipartUploadRequest()
                                    .withVaultId(vaultId)
                                    .withUploadId(descriptor.getUploadId())
                                    .withSize(file.length())
                                    .withHashValue(hashValue);
                            CompleteMultipartUploadResult completeResult = client
                                    .completeMultipartUpload(completeRequest);
                            // result is set only when the completion call succeeds.
                            result = new UploadResult(
                                    completeResult.getArchiveId(), hashValue);
                        } catch (Exception e) {
                            recordError(e, "Multipart complete error");

                            if (onError(new Range(0, progressMonitor
                                    .getSizeTotal() - 1), e)) {
                                cleanError();
                                continue;
                            }
                        }

                        break;
                    }

                    onComplete(result);
                }
            }).start();
        } else {
            // Otherwise the freed slot goes to the next queued part, if any.
            Range nextRange = waitingParts.poll();

            if (nextRange == null) {
                return;
            }

            restart(nextRange);
        }
    }

    private class TransferHandler extends AsyncCompletionHandlerBase {
        private Range range;

        public TransferHandler(Range range) {
            this.range = range;
        }

        @Override
        public void onThrowable(Throwable t) {
            logger.trace("Error for range {}: {}", range, t);

            if (!isRunning) {
                return;
            }

            recordError(t, "Upload error");

            // With no parts left, completion is already under way, so a late error is only
            // recorded.
            if (parts.size() <= 0) {
                return;
            }

            // A retry clears the error and resends the whole part; otherwise the part goes through
            // completePart, which frees its slot.
            if (onError(range, t)) {
                cleanError();
                restart(range);
            } else {
                if (isRunning) {
                    completePart(range);
                }
            }
        }

        @Override
        public AsyncHandler.STATE onContentWriteProgress(long amount,
                long current, long total) {
            // ABORT cancels the upload once the manager is stopped.
            if (!isRunning) {
                return STATE.ABORT;
            }

            // current is the number of bytes of this part written so far.
            onProgressed(range, current);

            return AsyncHandler.STATE.CONTINUE;
        }

        @Override
        public Response onCompleted(Response response) throws Exception {
            // A response arriving after stop is returned untouched.
            if (!isRunning) {
                return response;
            }

            // A non-2xx status is turned into the service error and thrown instead of completing
            // the part.
            if (response.getStatusCode() / 100 != 2) {
                throw new OASErrorUnmarshaller().unmarshall(response);
            }

            onProgressed(range, range.size());
            completePart(range);

            return response;
        }
    }
}
