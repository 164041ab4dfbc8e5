/*
 * Runs the client end to end against a live endpoint: it creates a vault, uploads the file whole
 * with NormalUploadTransfer, uploads it again through a multipart upload, starts a retrieval job
 * for the multipart archive and downloads the job output next to the file. Each plain request goes
 * through send, which blocks on the future and turns a non-2xx answer into a thrown exception.
 * List and describe answers are then parsed by json into descriptors. Every transfer is started
 * and then awaited before the next step begins, so the steps run strictly one after another.
 */
package com.aliyun.oas.example;

import com.aliyun.oas.common.ServiceCredentials;
import com.aliyun.oas.core.AliyunOASClient;
import com.aliyun.oas.ease.transfer.GetJobOutputTransfer;
import com.aliyun.oas.ease.transfer.MultipartUploadTransfer;
import com.aliyun.oas.ease.transfer.NormalUploadTransfer;
import com.aliyun.oas.model.common.ClientConfiguration;
import com.aliyun.oas.model.common.JobType;
import com.aliyun.oas.model.descriptor.JobDescriptor;
import com.aliyun.oas.model.descriptor.MultipartUploadDescriptor;
import com.aliyun.oas.model.request.CreateVaultRequest;
import com.aliyun.oas.model.request.DescribeJobRequest;
import com.aliyun.oas.model.request.InitiateJobRequest;
import com.aliyun.oas.model.request.InitiateMultipartUploadRequest;
import com.aliyun.oas.model.request.ListPartsRequest;
import com.aliyun.oas.model.result.UploadResult;
import com.aliyun.oas.model.unmarshaller.OASErrorUnmarshaller;
import com.ning.http.client.AsyncCompletionHandlerBase;
import com.ning.http.client.ListenableFuture;
import com.ning.http.client.Response;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;

/**
 * Stores a file in a vault twice, whole and in parts, retrieves the second archive and compares it
 * with the file. Arguments: endpoint accessId accessKey file.
 */
public class Example {
    public static void main(String[] args) throws Exception {
        File file = new File(args[3]);
        AliyunOASClient client = new AliyunOASClient(new ServiceCredentials(args[1], args[2]),
                new ClientConfiguration().withEndpoint(args[0]));

        // The vault id comes from the x-oas-vault-id header of the create answer, not from the
        // body; later requests address the vault by this id, not by its name.
        String vaultId = send(client.createVaultAsync(new CreateVaultRequest().withVaultName("example"),
                new AsyncCompletionHandlerBase())).getHeader("x-oas-vault-id");

        NormalUploadTransfer normalUpload = new NormalUploadTransfer(client, vaultId, file, "whole");
        normalUpload.start();
        UploadResult whole = normalUpload.waitForCompletion();

        // The part size is 1024 * 1024 = 1048576 bytes; the new upload's id is read from the
        // x-oas-multipart-upload-id header.
        String uploadId = send(client.initiateMultipartUploadAsync(new InitiateMultipartUploadRequest()
                .withVaultId(vaultId).withPartSize(1024 * 1024).withDescription("in parts"),
                new AsyncCompletionHandlerBase())).getHeader("x-oas-multipart-upload-id");
        // Listing the parts of the upload just opened gives the descriptor (upload id, part size
        // and any parts) that MultipartUploadTransfer works from.
        MultipartUploadDescriptor upload = new MultipartUploadDescriptor(json(send(client.listPartsAsync(
                new ListPartsRequest().withVaultId(vaultId).withUploadId(uploadId), new AsyncCompletionHandlerBase()))));
        MultipartUploadTransfer multipartUpload = new MultipartUploadTransfer(client, vaultId, upload, file);
        multipartUpload.start();
        UploadResult inParts = multipartUpload.waitForCompletion();

        // The retrieval targets the archive uploaded in parts, so the final comparison checks the
        // multipart path.
        String jobId = send(client.initiateJobAsync(new InitiateJobRequest().withVaultId(vaultId)
                .withJobType(JobType.ARCHIVE_RETRIEVAL).withArchiveId(inParts.getArchiveId()),
                new AsyncCompletionHandlerBase())).getHeader("x-oas-job-id");
        JobDescriptor job = new JobDescriptor(json(send(client.describeJobAsync(
                new DescribeJobRequest().withVaultId(vaultId).withJobId(jobId), new AsyncCompletionHandlerBase()))));
        // Deleting first matters because the download writes into the file at offsets without
        // truncating it, so bytes left past the new length by an earlier run would make the
        // comparison fail.
        File output = new File(file.getPath() + ".retrieved");
        output.delete();
        GetJobOutputTransfer download = new GetJobOutputTransfer(client, vaultId, job, output, "example");
        download.start();
        download.waitForCompletion();

        System.out.println("vault: " + vaultId);
        System.out.println("archive uploaded whole: " + whole.getArchiveId());
        System.out.println("archive uploaded in parts: " + inParts.getArchiveId());
        System.out.println("job: " + jobId);
        System.out.println("downloaded bytes equal the file: "
                + Arrays.equals(Files.readAllBytes(file.toPath()), Files.readAllBytes(output.toPath())));
        // Closed only after every awaited transfer has finished, since the transfers send through
        // this client.
        client.close();
    }

    /**
     * Blocks until the answer arrives; a failure to send surfaces as the ExecutionException of
     * future.get(). Integer division keeps only the status class: 204 / 100 = 2 passes, while 404
     * / 100 = 4 throws what the error unmarshaller builds from the answer.
     */
    private static Response send(ListenableFuture<Response> future) throws Exception {
        Response response = future.get();
        if (response.getStatusCode() / 100 != 2) {
            throw new OASErrorUnmarshaller().unmarshall(response);
        }
        return response;
    }

    private static JSONObject json(Response response) throws Exception {
        // The cast assumes the body is a JSON object; any other top-level value fails with
        // ClassCastException.
        return (JSONObject) JSONValue.parse(response.getResponseBody("UTF-8"));
    }
}
