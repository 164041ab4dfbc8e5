/*
 * Downloads the output of a finished retrieval job into a local file, fetching byte ranges
 * concurrently and resuming across runs. start checks the job and preallocates the file. It then
 * has load register the ranges and read saved progress from a progress file, and download starts
 * up to numConcurrence ranges and queues the rest. Each TransferHandler writes its chunks in place
 * and extends a per-range hash; a finished range passes its slot to the next queued one, and the
 * range that completes the set triggers onComplete(File), which checks the hash against the job's
 * content etag.
 */
package com.aliyun.oas.ease;

import com.aliyun.oas.AliyunOAS;
import com.aliyun.oas.ease.monitor.AutoSaveMonitor;
import com.aliyun.oas.ease.utils.HashGenerator;
import com.aliyun.oas.ease.utils.Preservable;
import com.aliyun.oas.exception.OASClientException;
import com.aliyun.oas.model.common.JobStatus;
import com.aliyun.oas.model.common.JobType;
import com.aliyun.oas.model.common.Range;
import com.aliyun.oas.model.descriptor.JobDescriptor;
import com.aliyun.oas.model.request.GetJobOutputRequest;
import com.aliyun.oas.model.unmarshaller.OASErrorUnmarshaller;
import com.aliyun.oas.utils.FileUtils;
import com.ning.http.client.AsyncHandler;
import com.ning.http.client.HttpResponseBodyPart;
import com.ning.http.client.Response;
import com.ning.http.client.resumable.ResumableAsyncHandler;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Map;
import java.util.Queue;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DownloadManager extends TransferManager<File> implements
        Preservable {
    private JobDescriptor descriptor;
    /**
     * Progress file named after the target with ".oas" appended; stop writes it while the download
     * is unfinished and deletes it once complete.
     */
    private File progressFile;
    /**
     * Hex hash of each finished range; the map's size reaching the part count marks the whole
     * download as done.
     */
    private Map<Range, String> hashValues;
    private AutoSaveMonitor autoSaveMonitor = new AutoSaveMonitor(this);
    /**
     * Ranges waiting for a free slot; each finished range polls one.
     */
    private Queue<Range> waitingParts;
    /**
     * Expected hash: the leading part of the job's content etag, without any part-size suffix.
     */
    private String hashValue;

    public DownloadManager(AliyunOAS client, String vaultId,
            JobDescriptor descriptor, File file) {
        super(client, vaultId, file);
        this.descriptor = descriptor;
        this.progressFile = new File(file.getAbsolutePath() + ".oas");
    }

    @Override
    public void start() {
        // Starting twice does nothing, and a manager that already holds a result only repeats the
        // completion callback.
        if (isRunning) {
            return;
        }

        if (result != null) {
            onComplete(result);
            return;
        }

        // Only a job that is neither in progress nor failed can be downloaded.
        if (descriptor.getStatusCode() == JobStatus.IN_PROGRESS) {
            throw new IllegalStateException("Job not ready.");
        }

        if (descriptor.getStatusCode() == JobStatus.FAILED) {
            throw new IllegalStateException("Job process failed.");
        }

        super.start();
        progressMonitor.onStart(descriptor.getJobId());

        // An existing file is kept so saved ranges can resume; a new one is sized up front to the
        // inventory or the retrieval range, so each range can be written at its own offset.
        if (!file.exists()) {
            try {
                FileUtils.createNewFile(file);
                RandomAccessFile raf = new RandomAccessFile(file, "rw");

                try {
                    if (descriptor.getRetrievalRange() == null) {
                        raf.setLength(descriptor.getInventorySize());
                    } else {
                        raf.setLength(descriptor.getRetrievalRange().size());
                    }
                } finally {
                    raf.close();
                }
            } catch (FileNotFoundException e) {
                throw new OASClientException("Create file failed: "
                        + file.getAbsolutePath(), e);
            } catch (IOException e) {
                throw new OASClientException("Error while writing file: "
                        + file.getAbsolutePath(), e);
            }
        }

        // Fresh for each run; load and download below both use them.
        this.hashValues = new ConcurrentHashMap<Range, String>();
        this.waitingParts = new ConcurrentLinkedQueue<Range>();

        // The total must be set before load, which splits the ranges by it.
        if (descriptor.getAction() == JobType.INVENTORY_RETRIEVAL) {
            progressMonitor.setSizeTotal(descriptor.getInventorySize());
        } else {
            progressMonitor.setSizeTotal(descriptor.getRetrievalRange().size());
        }

        load();
        autoSaveMonitor.start();
        download();
    }

    @Override
    public void stop() {
        if (!isRunning) {
            return;
        }

        super.stop();
        autoSaveMonitor.stop();

        // An unfinished download keeps its progress for a later start; a finished one no longer
        // needs it.
        if (!isComplete()) {
            save();
        } else if (progressFile.exists()) {
            logger.info("Delete progress");
            progressFile.delete();
        }
    }

    public void save() {
        logger.info("Save progress");
        progressMonitor.save(progressFile);
    }

    /**
     * Only archive retrievals that cover the whole archive are checked. With one part the actual
     * hash is that range's hash. With more, the part hashes are concatenated in range order and
     * hashed again, the same form load strips from the etag. A mismatch records an error and
     * reports it for the whole range, and the base completion still runs afterwards.
     */
    @Override
    void onComplete(File result) {
        // verify
        if (descriptor.getAction() == JobType.ARCHIVE_RETRIEVAL) {
            String actualHash;

            if (progressMonitor.getNumPart() <= 1) {
                actualHash = this.hashValues.get(new Range(0, progressMonitor.getSizeTotal() - 1));
            } else{
                SortedSet<Range> keys = new TreeSet<Range>(this.hashValues.keySet());
                StringBuilder sb = new StringBuilder();

                for (Range key : keys) {
                    sb.append(this.hashValues.get(key));
                }

                actualHash = new HashGenerator().update(sb.toString()).asHex();
            }

            // E.g. with archive size 1000, a retrieval range of [0,999] is checked and [0,499] is
            // not.
            if (new Range(0, this.descriptor.getArchiveSize() - 1).equals(this.descriptor.getRetrievalRange())) {
                if (!this.hashValue.equals(actualHash)) {
                    clientError = new OASClientException("Hash not match: "
                            + actualHash + " / " + this.hashValue + " (excepted)");
                    recordError(clientError, "Download error");

                    onError(new Range(0, progressMonitor.getSizeTotal() - 1), clientError);
                }
            }
        }

        super.onComplete(result);
    }

    /**
     * Stores a finished range's hash; called from the handler's stop and from download when a
     * range has nothing left to fetch.
     */
    private void onComplete(Range range, String hashValue) {
        logger.info("Range {} completed: {}", range, hashValue);
        boolean lastRange;
        synchronized (hashValues) {
            hashValues.put(range, hashValue);
            lastRange = hashValues.size() == progressMonitor.getNumPart();
        }

        // The download finishes once every part has a hash; storing and counting under one lock
        // lets only the range that fills the map finish it. Otherwise the freed slot takes the
        // next queued range, which keeps at most numConcurrence ranges running.
        if (lastRange) {
            onComplete(file);
        } else {
            Range next = waitingParts.poll();
            if (next == null) {
                return;
            }

            download(next);
        }
    }

    /**
     * Starts the first numConcurrence parts and queues the others in part order; e.g. with 5 parts
     * and numConcurrence 2, parts 1 and 2 start and parts 3 to 5 wait.
     */
    private void download() {
        int counter = 0;

        for (Range range : progressMonitor.getAllParts()) {
            if (counter++ < numConcurrence) {
                download(range);
            } else {
                waitingParts.offer(range);
            }
        }
    }

    /**
     * Fetches one range from where its recorded progress stops; also used to retry a range after
     * an error.
     */
    private void download(final Range range) {
        logger.info("Start range: {}", range);

        try {
            // Random pause of up to a second before each range request; an interrupt just ends the
            // pause.
            Thread.sleep((long) (Math.random() * 1000));
        } catch (InterruptedException e) {
        }

        // Bytes of this range already saved; e.g. range [100,199] with pace 40 requests [140,199]
        // and seeds the hash with bytes 100 to 139.
        long pace = progressMonitor.getProgress(range);

        GetJobOutputRequest request = new GetJobOutputRequest()
                .withVaultId(vaultId).withJobId(descriptor.getJobId())
                .withFile(file)
                .withRange(new Range(range.getStart() + pace, range.getEnd()));
        // This hash covers the bytes already on disk. The handler goes on with it over the new
        // bytes, so the range's hash covers the whole range.
        HashGenerator hashGenerator = new HashGenerator();
        hashGenerator.update(file, range.getStart(), pace);

        // A range already fully on disk sends no request and completes at once with the hash of
        // its stored bytes.
        if (pace < range.size()) {
            // missions keeps the pending request for each range.
            missions.put(range, client.getJobOutputAsync(request,
                    new TransferHandler(range, pace, hashGenerator)));
        } else {
            onComplete(range, hashGenerator.asHex());
        }
    }

    /**
     * Parses the etag as a leading run of digits and capital letters with an optional "-partSize"
     * suffix; matches() must run before group() can be read. An inventory, or an etag without the
     * suffix, is one range over the whole size.
     */
    private void load() {
        logger.info("Load progress");
        Pattern pattern = Pattern.compile("([0-9A-Z]*)(-\\d+)?");
        Matcher matcher = pattern.matcher(descriptor.getArchiveContentEtag());
        matcher.matches();
        this.hashValue = matcher.group(1);

        if (descriptor.getAction() == JobType.INVENTORY_RETRIEVAL) {
            onProgressed(new Range(0, descriptor.getInventorySize() - 1), 0);
        } else {
            if (matcher.group(2) != null) {
                long partSize = Long.parseLong(matcher.group(2).substring(1));
                int i;

                // Cuts the total into partSize pieces with a shorter last one: partSize 4 and
                // total 10 give [0,3], [4,7], [8,9].
                for (i = 0; partSize * (i + 1) < progressMonitor.getSizeTotal(); i++) {
                    onProgressed(new Range(partSize * i, partSize * (i + 1) - 1), 0);
                }

                onProgressed(new Range(partSize * i, progressMonitor.getSizeTotal() - 1), 0);

                // Returns here so the whole-range part below is not added on top of the split
                // parts.
                progressMonitor.load(progressFile);

                return;
            }

            onProgressed(new Range(0, descriptor.getRetrievalRange().size() - 1), 0);
        }

        progressMonitor.load(progressFile);
    }

    /**
     * Opens the target read-write at offset; the caller must close the returned handle. Open and
     * seek failures become OASClientException.
     */
    private RandomAccessFile openFile(long offset) {
        try {
            RandomAccessFile raf = new RandomAccessFile(file, "rw");
            raf.seek(offset);

            return raf;
        } catch (FileNotFoundException e) {
            throw new OASClientException("File not found: "
                    + file.getAbsolutePath(), e);
        } catch (IOException e) {
            throw new OASClientException("Error while reading file.", e);
        }
    }

    /**
     * Writes each body chunk at range start plus pace and adds it to the range's hash, which
     * already covers the bytes saved before this request.
     */
    private class TransferHandler extends ResumableAsyncHandler<Response> {
        private final HashGenerator hashGenerator;
        private final RandomAccessFile raf;
        private Range range;
        /**
         * Bytes of the range written so far, counted from its start, including those saved before
         * this request.
         */
        private long pace;

        public TransferHandler(Range range, long base,
                HashGenerator hashGenerator) {
            this.hashGenerator = hashGenerator;
            this.range = range;
            this.pace = base;
            // Opened at the resume offset, the first byte not yet saved.
            raf = openFile(range.getStart() + base);
            DownloadManager.this.start();
        }

        @Override
        public void onThrowable(Throwable t) {
            DownloadManager.this.logger.info("Error for range {}: {}", range, t);

            // A retry opens the file again in a new handler.
            try {
                raf.close();
            } catch (IOException e) {
                // the error reported below is the one that counts
            }

            // A stopped manager only releases the file.
            if (!isRunning) {
                return;
            }

            recordError(t, "Download error");

            // Once every range has a hash the download is already complete, so a late error is
            // only recorded.
            if (hashValues.size() == progressMonitor.getNumPart()) {
                return;
            }

            // When onError allows a retry, the error is cleared and the range restarts from its
            // last recorded progress; otherwise the whole download stops, which saves its
            // progress.
            if (onError(range, t)) {
                cleanError();
                download(range);
            } else {
                DownloadManager.this.stop();
            }
        }

        @Override
        public AsyncHandler.STATE onBodyPartReceived(HttpResponseBodyPart bodyPart) throws Exception {
            // ABORT cancels the request once the manager is stopped.
            if (!isRunning) {
                return STATE.ABORT;
            }

            byte[] buffer = bodyPart.getBodyPartBytes();
            // Seeking before each write places the chunk at range start plus pace, right after the
            // last byte written.
            raf.seek(range.getStart() + pace);
            raf.write(buffer);

            hashGenerator.update(buffer);

            pace += buffer.length;
            // Reports the range's running total after each chunk.
            onProgressed(range, pace);

            return AsyncHandler.STATE.CONTINUE;
        }

        @Override
        public Response onCompleted() throws Exception {
            Response response = super.onCompleted();

            // A non-2xx status is turned into the service error and thrown instead of completing
            // the range.
            if (response.getStatusCode() / 100 != 2) {
                throw new OASErrorUnmarshaller().unmarshall(response);
            }

            stop();

            return response;
        }

        /**
         * Closes the file before reporting; a close failure is reported for the range, and the
         * range's hash is passed on only while the manager runs.
         */
        private void stop() {
            try {
                raf.close();
            } catch (IOException e) {
                onError(range, e);
            }

            if (isRunning) {
                DownloadManager.this.onComplete(range, hashGenerator.asHex());
            }
        }
    }
}
