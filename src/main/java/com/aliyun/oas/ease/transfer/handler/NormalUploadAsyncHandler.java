/*
 * Handles the single answer of a whole-file upload. On 2xx it reports the full size as progress
 * and completes the transfer with the archive id from the header and the transfer's tree etag;
 * otherwise it records and reports the error.
 */
package com.aliyun.oas.ease.transfer.handler;

import com.aliyun.oas.ease.transfer.NormalUploadTransfer;
import com.aliyun.oas.model.common.Range;
import com.aliyun.oas.model.result.UploadResult;
import com.aliyun.oas.model.unmarshaller.OASErrorUnmarshaller;
import com.ning.http.client.AsyncCompletionHandler;
import com.ning.http.client.Response;

/**
 * Completes a NormalUploadTransfer with the archive id of a 2xx answer; records and reports an
 * error answer or a failure.
 */
public class NormalUploadAsyncHandler extends AsyncCompletionHandler<Response> {
    private NormalUploadTransfer transfer;
    private Range range;

    public NormalUploadAsyncHandler(NormalUploadTransfer transfer) {
        this.transfer = transfer;
        // The range spans the whole file: a total of 5000 bytes gives 0-4999, and a total of 0
        // gives 0 to -1, whose size is 0.
        this.range = new Range(0, transfer.getRangeProgressMonitor().getTotalSize() - 1);
    }

    @Override
    public Response onCompleted(Response response) {
        if (response.getStatusCode() / 100 != 2) {
            onThrowable(new OASErrorUnmarshaller().unmarshall(response));
            return response;
        }
        transfer.onProgressed(range, range.size());
        // Completing here releases waitForCompletion, so the result is fully built before
        // onCompleted stores it.
        transfer.onCompleted(new UploadResult(response.getHeader("x-oas-archive-id"))
                .withTreeEtag(transfer.getTreeEtag()));
        return response;
    }

    @Override
    public void onThrowable(Throwable t) {
        transfer.recordError(t, "Upload error");
        transfer.onError(range, t);
    }
}
