/*
 * Handles the answer to one part upload. A 2xx answer marks the whole range done and hands it to
 * completeRange; anything else goes through onThrowable, which records the error and reports it
 * for the range.
 */
package com.aliyun.oas.ease.transfer.handler;

import com.aliyun.oas.ease.transfer.MultipartUploadTransfer;
import com.aliyun.oas.model.common.Range;
import com.aliyun.oas.model.unmarshaller.OASErrorUnmarshaller;
import com.ning.http.client.AsyncCompletionHandler;
import com.ning.http.client.Response;

/**
 * Marks one part of a MultipartUploadTransfer done on a 2xx answer; records and reports an error
 * answer or a failure.
 */
public class MultipartUploadAsyncHandler extends AsyncCompletionHandler<Response> {
    private MultipartUploadTransfer transfer;
    private Range range;

    public MultipartUploadAsyncHandler(MultipartUploadTransfer transfer, Range range) {
        this.transfer = transfer;
        this.range = range;
    }

    @Override
    public Response onCompleted(Response response) {
        if (response.getStatusCode() / 100 != 2) {
            // The unmarshalled error is passed to onThrowable, so error answers and transport
            // failures reach the transfer the same way.
            onThrowable(new OASErrorUnmarshaller().unmarshall(response));
            return response;
        }
        // A part is sent in one request, so progress jumps straight to the range's size: 1048576
        // for 0-1048575.
        transfer.onProgressed(range, range.size());
        transfer.completeRange(range);
        return response;
    }

    @Override
    public void onThrowable(Throwable t) {
        transfer.recordError(t, "Upload error for range " + range);
        transfer.onError(range, t);
    }
}
