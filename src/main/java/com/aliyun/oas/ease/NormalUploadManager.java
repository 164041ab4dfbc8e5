/*
 * Uploads a whole file to a vault in one request and tracks progress as a single range from byte 0
 * to the file's last byte. start sets the total and calls restart, which hashes the file and sends
 * it with the description. TransferHandler forwards write progress, and on a 2xx response builds
 * the UploadResult from the archive id and hash. On error it either retries from the start through
 * restart or ends the run through onComplete.
 */
package com.aliyun.oas.ease;

import com.aliyun.oas.AliyunOAS;
import com.aliyun.oas.ease.utils.HashGenerator;
import com.aliyun.oas.model.common.Range;
import com.aliyun.oas.model.request.UploadArchiveRequest;
import com.aliyun.oas.model.result.UploadArchiveResult;
import com.aliyun.oas.model.unmarshaller.OASErrorUnmarshaller;
import com.aliyun.oas.model.unmarshaller.UploadArchiveUnmarshaller;
import com.ning.http.client.AsyncCompletionHandlerBase;
import com.ning.http.client.AsyncHandler;
import com.ning.http.client.Response;

import java.io.File;

public class NormalUploadManager extends TransferManager<UploadResult> {
    private String description;
    private String hashValue;

    /**
     * Uses an empty description.
     */
    public NormalUploadManager(AliyunOAS client, String vaultId, File file) {
        this(client, vaultId, file, "");
    }

    public NormalUploadManager(AliyunOAS client, String vaultId, File file,
            String description) {
        super(client, vaultId, file);
        this.description = description;
    }

    @Override
    public void start() {
        // Starting twice does nothing; an existing result only repeats the completion callback.
        if (isRunning) {
            return;
        }

        if (result != null) {
            onComplete(result);
            return;
        }

        super.start();
        onStart("");
        progressMonitor.setSizeTotal(file.length());
        restart();
    }

    @Override
    public void stop() {
        if (!isRunning) {
            return;
        }

        super.stop();
    }

    /**
     * Each attempt resets progress to zero and hashes the file again, so a retry resends it from
     * its first byte.
     */
    private void restart() {
        onProgressed(new Range(0, progressMonitor.getSizeTotal() - 1), 0);
        hashValue = new HashGenerator().update(file).asHex();

        UploadArchiveRequest request = new UploadArchiveRequest()
                .withVaultId(vaultId).withFile(file)
                .withDescription(description).withHashValue(hashValue);
        missions.put(
                new Range(0, progressMonitor.getSizeTotal() - 1),
                client.uploadArchiveAsync(request, new TransferHandler()));
    }

    private class TransferHandler extends AsyncCompletionHandlerBase {
        @Override
        public void onThrowable(Throwable t) {
            logger.trace("Error: {}", t);

            if (!isRunning) {
                return;
            }

            recordError(t, "Upload error");

            // When onError allows no retry, the run ends through onComplete with the current
            // result.
            if (onError(new Range(0, progressMonitor.getSizeTotal() - 1), t)) {
                cleanError();
                restart();
            } else {
                onComplete(result);
            }
        }

        @Override
        public AsyncHandler.STATE onContentWriteProgress(long amount,
                long current, long total) {
            // ABORT cancels the upload once the manager is stopped.
            if (!isRunning) {
                return STATE.ABORT;
            }

            onProgressed(new Range(0, progressMonitor.getSizeTotal() - 1),
                    current);

            return AsyncHandler.STATE.CONTINUE;
        }

        @Override
        public Response onCompleted(Response response) throws Exception {
            if (!isRunning) {
                return response;
            }

            // A non-2xx status is turned into the service error and thrown instead of completing.
            if (response.getStatusCode() / 100 != 2) {
                throw new OASErrorUnmarshaller().unmarshall(response);
            }

            Range range = new Range(0, progressMonitor.getSizeTotal() - 1);
            onProgressed(range, range.size());

            // The archive id comes from the parsed response; the hash is the one sent with this
            // attempt.
            UploadArchiveResult uploadResult = new UploadArchiveUnmarshaller()
                    .unmarshall(response);
            result = new UploadResult(uploadResult.getArchiveId(), hashValue);
            onComplete(result);

            return response;
        }
    }
}
