/*
 * Streams one range of a job's output into the transfer's file. Status, headers and body parts
 * arrive in that order, and the status decides whether the body goes to the file or into a
 * response built for the error unmarshaller. Progress is reported after each body part. The range
 * ends either with rangeCompleted or with recordError and onError on the transfer.
 */
package com.aliyun.oas.ease.transfer.handler;

import com.aliyun.oas.ease.transfer.GetJobOutputTransfer;
import com.aliyun.oas.model.common.Range;
import com.aliyun.oas.model.unmarshaller.OASErrorUnmarshaller;
import com.aliyun.oas.utils.TreeEtagGenerator;
import com.ning.http.client.AsyncHandler;
import com.ning.http.client.HttpResponseBodyPart;
import com.ning.http.client.HttpResponseHeaders;
import com.ning.http.client.HttpResponseStatus;
import com.ning.http.client.Response;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Writes a 2xx answer's body into the transfer's file at the range's start plus the progress
 * already recorded for it, since the request asks only for the rest of the range. At the end it
 * hands the range's tree etag, read back from the file, to the transfer. An error answer is kept
 * apart from the file and reported.
 */
public class GetJobOutputAsyncHandler implements AsyncHandler<Response> {
    private GetJobOutputTransfer transfer;
    private Range range;
    private long pace;
    private boolean success;
    private RandomAccessFile raf;
    private Response.ResponseBuilder errorAnswer = new Response.ResponseBuilder();

    public GetJobOutputAsyncHandler(GetJobOutputTransfer transfer, Range range) {
        this.transfer = transfer;
        this.range = range;
        // Starting from the recorded progress makes a repeated request for this range continue
        // where the last one stopped.
        this.pace = transfer.getRangeProgressMonitor().getProgress(range);
    }

    public STATE onStatusReceived(HttpResponseStatus status) throws IOException {
        success = status.getStatusCode() / 100 == 2;
        if (success) {
            // Opened only for a 2xx status; "rw" creates the file when absent and keeps its
            // length, so ranges written by other handlers stay in place.
            raf = new RandomAccessFile(transfer.getFile(), "rw");
        } else {
            errorAnswer.accumulate(status);
        }
        return STATE.CONTINUE;
    }

    public STATE onHeadersReceived(HttpResponseHeaders headers) {
        if (!success) {
            errorAnswer.accumulate(headers);
        }
        return STATE.CONTINUE;
    }

    public STATE onBodyPartReceived(HttpResponseBodyPart bodyPart) throws IOException {
        if (!success) {
            errorAnswer.accumulate(bodyPart);
            return STATE.CONTINUE;
        }
        byte[] buffer = bodyPart.getBodyPartBytes();
        // Seeking before every part keeps writes at the right offset: for range 1048576-2097151
        // with 1000 bytes recorded, the first part lands at 1049576 and the next one right after
        // it.
        raf.seek(range.getStart() + pace);
        raf.write(buffer);
        pace += buffer.length;
        // Reports the running total for the range, not the size of this part.
        transfer.onProgressed(range, pace);
        return STATE.CONTINUE;
    }

    public Response onCompleted() throws IOException {
        if (!success) {
            // The collected status, headers and body form the response the error unmarshaller
            // reads; the error then goes the same way as a transport failure.
            onThrowable(new OASErrorUnmarshaller().unmarshall(errorAnswer.build()));
            return null;
        }
        // Closed before hashing so the generator reads the file only after this handler is done
        // writing.
        raf.close();
        // The etag covers the whole range, range.size() bytes from its start, read back from the
        // file rather than taken from the bytes received.
        String treeEtag = new TreeEtagGenerator().update(transfer.getFile(), range.getStart(), range.size())
                .asHex();
        transfer.rangeCompleted(range, treeEtag);
        return null;
    }

    public void onThrowable(Throwable t) {
        // The file is closed on failure too, so a failed range leaves no open handle.
        try {
            if (raf != null) {
                raf.close();
            }
        } catch (IOException e) {
            // the error reported below is the one that counts
        }
        transfer.recordError(t, "Download error for range " + range);
        transfer.onError(range, t);
    }
}
