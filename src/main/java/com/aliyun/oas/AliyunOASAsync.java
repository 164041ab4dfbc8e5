package com.aliyun.oas;

import com.aliyun.oas.model.exception.OASClientException;
import com.aliyun.oas.model.exception.OASServerException;
import com.aliyun.oas.model.request.CancelMultipartUploadRequest;
import com.aliyun.oas.model.request.CompleteMultipartUploadRequest;
import com.aliyun.oas.model.request.CreateVaultRequest;
import com.aliyun.oas.model.request.DeleteArchiveRequest;
import com.aliyun.oas.model.request.DeleteVaultRequest;
import com.aliyun.oas.model.request.DescribeJobRequest;
import com.aliyun.oas.model.request.DescribeVaultRequest;
import com.aliyun.oas.model.request.GetJobOutputRequest;
import com.aliyun.oas.model.request.InitiateJobRequest;
import com.aliyun.oas.model.request.InitiateMultipartUploadRequest;
import com.aliyun.oas.model.request.ListJobsRequest;
import com.aliyun.oas.model.request.ListMultipartUploadsRequest;
import com.aliyun.oas.model.request.ListPartsRequest;
import com.aliyun.oas.model.request.ListVaultsRequest;
import com.aliyun.oas.model.request.UploadArchiveRequest;
import com.aliyun.oas.model.request.UploadPartRequest;
import com.ning.http.client.AsyncHandler;
import com.ning.http.client.ListenableFuture;

/**
 * The asynchronous operations of the archive service: each sends its request and hands the answer
 * to the handler.
 */
public interface AliyunOASAsync {
    <T> ListenableFuture<T> createVaultAsync(CreateVaultRequest createVaultRequest, AsyncHandler<T> handler)
            throws OASClientException, OASServerException;

    <T> ListenableFuture<T> deleteVaultAsync(DeleteVaultRequest deleteVaultRequest, AsyncHandler<T> handler)
            throws OASClientException, OASServerException;

    <T> ListenableFuture<T> describeVaultAsync(DescribeVaultRequest describeVaultRequest, AsyncHandler<T> handler)
            throws OASClientException, OASServerException;

    <T> ListenableFuture<T> listVaultsAsync(ListVaultsRequest listVaultsRequest, AsyncHandler<T> handler)
            throws OASClientException, OASServerException;

    <T> ListenableFuture<T> uploadArchiveAsync(UploadArchiveRequest uploadArchiveRequest, AsyncHandler<T> handler)
            throws OASClientException, OASServerException;

    <T> ListenableFuture<T> deleteArchiveAsync(DeleteArchiveRequest deleteArchiveRequest, AsyncHandler<T> handler)
            throws OASClientException, OASServerException;

    <T> ListenableFuture<T> initiateMultipartUploadAsync(InitiateMultipartUploadRequest initiateMultipartUploadRequest, AsyncHandler<T> handler)
            throws OASClientException, OASServerException;

    <T> ListenableFuture<T> listMultipartUploadsAsync(ListMultipartUploadsRequest listMultipartUploadsRequest, AsyncHandler<T> handler)
            throws OASClientException, OASServerException;

    <T> ListenableFuture<T> cancelMultipartUploadAsync(CancelMultipartUploadRequest cancelMultipartUploadRequest, AsyncHandler<T> handler)
            throws OASClientException, OASServerException;

    <T> ListenableFuture<T> uploadPartAsync(UploadPartRequest uploadPartRequest, AsyncHandler<T> handler)
            throws OASClientException, OASServerException;

    <T> ListenableFuture<T> listPartsAsync(ListPartsRequest listPartsRequest, AsyncHandler<T> handler)
            throws OASClientException, OASServerException;

    <T> ListenableFuture<T> completeMultipartUploadAsync(CompleteMultipartUploadRequest completeMultipartUploadRequest, AsyncHandler<T> handler)
            throws OASClientException, OASServerException;

    <T> ListenableFuture<T> initiateJobAsync(InitiateJobRequest initiateJobRequest, AsyncHandler<T> handler)
            throws OASClientException, OASServerException;

    <T> ListenableFuture<T> getJobOutputAsync(GetJobOutputRequest getJobOutputRequest, AsyncHandler<T> handler)
            throws OASClientException, OASServerException;

    <T> ListenableFuture<T> listJobsAsync(ListJobsRequest listJobsRequest, AsyncHandler<T> handler)
            throws OASClientException, OASServerException;

    <T> ListenableFuture<T> describeJobAsync(DescribeJobRequest describeJobRequest, AsyncHandler<T> handler)
            throws OASClientException, OASServerException;
}
