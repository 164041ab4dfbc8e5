/*
 * Extends the asynchronous client with one blocking call. completeMultipartUpload sends the
 * completion request, waits on its future, checks the status class and returns the archive id from
 * the answer headers. Failures while waiting become OASClientException, and error answers become
 * the exception the error unmarshaller builds.
 */
package com.aliyun.oas.core;

import com.aliyun.oas.OASClientAsync;
import com.aliyun.oas.common.ServiceCredentials;
import com.aliyun.oas.model.common.ClientConfiguration;
import com.aliyun.oas.model.exception.OASClientException;
import com.aliyun.oas.model.exception.OASServerException;
import com.aliyun.oas.model.request.CompleteMultipartUploadRequest;
import com.aliyun.oas.model.result.CompleteMultipartUploadResult;
import com.aliyun.oas.model.unmarshaller.OASErrorUnmarshaller;
import com.ning.http.client.AsyncCompletionHandlerBase;
import com.ning.http.client.Response;

import java.util.concurrent.ExecutionException;

/**
 * The client the transfers hold: OASClientAsync, with a waiting call to complete a multipart
 * upload.
 */
public class AliyunOASClient extends OASClientAsync {

    public AliyunOASClient(ServiceCredentials credentials, ClientConfiguration conf) {
        super(credentials, conf);
    }

    /**
     * Sends the request and waits for the answer; an error answer throws its OASServerException.
     */
    public CompleteMultipartUploadResult completeMultipartUpload(CompleteMultipartUploadRequest request)
            throws OASClientException, OASServerException {
        Response response;
        try {
            response = completeMultipartUploadAsync(request, new AsyncCompletionHandlerBase()).get();
        } catch (InterruptedException e) {
            // Restoring the interrupt flag lets code further up still see that the thread was
            // interrupted after this exception unwinds it.
            Thread.currentThread().interrupt();
            throw new OASClientException("Interrupted while completing the multipart upload.", e);
        } catch (ExecutionException e) {
            // The cause is unwrapped so the OASClientException carries the underlying failure of
            // the HTTP request rather than the ExecutionException wrapper.
            throw new OASClientException("Http request failed.", e.getCause());
        }
        if (response.getStatusCode() / 100 != 2) {
            throw new OASErrorUnmarshaller().unmarshall(response);
        }
        // The archive id comes from the x-oas-archive-id header; the body is not read.
        return new CompleteMultipartUploadResult(response.getHeader("x-oas-archive-id"));
    }
}
