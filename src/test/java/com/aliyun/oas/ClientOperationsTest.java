/*
 * Drives each asynchronous call of the shared client against the StandInServer and checks raw
 * status codes, headers and JSON bodies rather than parsed results. The server and client are
 * static and kept for the whole class, and a create with a name already in use returns the
 * existing vault, so every test uses its own vault names. Errors are read with assertError, which
 * unmarshals the body without throwing. The last tests build their own clients, one with a wrong
 * key, one sent through a proxy and one that is closed, to check the signature check, the routing
 * and the thread cleanup.
 */
package com.aliyun.oas;

import com.aliyun.oas.common.ServiceCredentials;
import com.aliyun.oas.core.AliyunOASClient;
import com.aliyun.oas.model.common.JobStatus;
import com.aliyun.oas.model.common.JobType;
import com.aliyun.oas.model.common.Range;
import com.aliyun.oas.model.descriptor.JobDescriptor;
import com.aliyun.oas.model.descriptor.MultipartUploadDescriptor;
import com.aliyun.oas.model.descriptor.PartDescriptor;
import com.aliyun.oas.model.request.CancelMultipartUploadRequest;
import com.aliyun.oas.model.request.CompleteMultipartUploadRequest;
import com.aliyun.oas.model.request.DeleteArchiveRequest;
import com.aliyun.oas.model.request.DeleteVaultRequest;
import com.aliyun.oas.model.request.DescribeVaultRequest;
import com.aliyun.oas.model.request.GetJobOutputRequest;
import com.aliyun.oas.model.request.ListJobsRequest;
import com.aliyun.oas.model.request.ListMultipartUploadsRequest;
import com.aliyun.oas.model.request.ListPartsRequest;
import com.aliyun.oas.model.request.ListVaultsRequest;
import com.aliyun.oas.model.request.UploadArchiveRequest;
import com.aliyun.oas.utils.ContentEtagGenerator;
import com.aliyun.oas.utils.TreeEtagGenerator;
import com.ning.http.client.Response;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Each operation of OASClientAsync against the stand-in, reading the raw answers.
 */
public class ClientOperationsTest extends StandInTestBase {

    @Test
    public void vaultsAreCreatedDescribedListedAndDeleted() throws Exception {
        String vaultId = createVault("ops-vaults");
        // A second create with the same name is expected to return the same id, not to make a
        // second vault.
        assertEquals(vaultId, createVault("ops-vaults"));
        assertEquals("ops-vaults", json(client.describeVaultAsync(
                new DescribeVaultRequest().withVaultId(vaultId), handler()).get()).get("VaultName"));
        // The listing is only searched as text for the id, so the order of vaults and the shape of
        // the JSON don't matter.
        assertTrue(client.listVaultsAsync(new ListVaultsRequest(), handler()).get().getResponseBody().contains(vaultId));

        String fullVaultId = createVault("ops-full");
        // A 10-byte archive makes this second vault non-empty, so deleting it must answer 409,
        // while the first vault is still empty and can be removed.
        uploadArchive(fullVaultId, randomFile(10));
        assertError(409, "VaultNotEmpty", client.deleteVaultAsync(new DeleteVaultRequest().withVaultId(fullVaultId), handler()));

        assertEquals(204, client.deleteVaultAsync(new DeleteVaultRequest().withVaultId(vaultId), handler()).get().getStatusCode());
        // After the 204 delete, describing the same id must give 404.
        assertError(404, "NotFound", client.describeVaultAsync(new DescribeVaultRequest().withVaultId(vaultId), handler()));
    }

    @Test
    public void archivesAreUploadedCheckedAndDeleted() throws Exception {
        String vaultId = createVault("ops-archives");
        // MIB + 10 bytes spans two 1 MiB leaves, so the tree etag is a real join and not a single
        // MD5.
        File file = randomFile(MIB + 10);
        String archiveId = uploadArchive(vaultId, file);

        // The tree etag is correct and only the content etag is fixed, so the content check alone
        // must reject the upload.
        assertError(400, "BadContentEtag", client.uploadArchiveAsync(new UploadArchiveRequest().withVaultId(vaultId)
                .withFile(file).withContentEtag("00000000000000000000000000000000")
                .withTreeEtag(new TreeEtagGenerator().update(file).asHex()), handler()));

        // The archive is deleted first because the vault would otherwise be refused with 409.
        assertEquals(204, client.deleteArchiveAsync(new DeleteArchiveRequest().withVaultId(vaultId)
                .withArchiveId(archiveId), handler()).get().getStatusCode());
        assertEquals(204, client.deleteVaultAsync(new DeleteVaultRequest().withVaultId(vaultId), handler()).get().getStatusCode());
    }

    @Test
    public void multipartUploadsAreListedCompletedAndCancelled() throws Exception {
        String vaultId = createVault("ops-multipart");
        // At the 1 MiB part size from initiateUpload, MIB + 1000 bytes cut into a full part from 0
        // to 1048575 and a short last part from 1048576 to 1049575.
        File file = randomFile(MIB + 1000);
        String uploadId = initiateUpload(vaultId);
        List<Range> ranges = Arrays.asList(new Range(0, MIB - 1), new Range(MIB, MIB + 999));
        // The last part is sent first, so the next assertions show that the listing is ordered by
        // start and not by arrival.
        uploadPart(vaultId, uploadId, file, ranges.get(1));
        uploadPart(vaultId, uploadId, file, ranges.get(0));

        MultipartUploadDescriptor upload = new MultipartUploadDescriptor(json(client.listPartsAsync(
                new ListPartsRequest().withVaultId(vaultId).withUploadId(uploadId), handler()).get()));
        // The reported part size must be the MIB given in initiateUpload.
        assertEquals(MIB, upload.getPartSize());
        for (int i = 0; i < ranges.size(); i++) {
            PartDescriptor part = upload.getPartList().get(i);
            assertEquals(ranges.get(i), part.getRange());
            // Each listed content etag must equal one computed locally over exactly that part's
            // range of the file.
            assertEquals(new ContentEtagGenerator().update(file, part.getRange().getStart(), part.getRange().size()).asHex(),
                    part.getContentEtag());
        }
        // A second upload is opened only to be cancelled later. Before that, both ids must appear
        // in the vault's upload list.
        String cancelledId = initiateUpload(vaultId);
        String uploads = client.listMultipartUploadsAsync(new ListMultipartUploadsRequest().withVaultId(vaultId), handler())
                .get().getResponseBody();
        assertTrue(uploads.contains(uploadId) && uploads.contains(cancelledId));

        // Completion sends only the total size and the tree etag of the whole file, which must
        // equal the tree etag of the joined parts.
        Response completed = client.completeMultipartUploadAsync(new CompleteMultipartUploadRequest().withVaultId(vaultId)
                .withUploadId(uploadId).withSize(file.length())
                .withTreeEtag(new TreeEtagGenerator().update(file).asHex()), handler()).get();
        assertEquals(201, completed.getStatusCode());
        // The status alone is not enough: the header carrying the new archive id must be
        // non-empty.
        assertFalse(completed.getHeader("x-oas-archive-id").isEmpty());

        assertEquals(204, client.cancelMultipartUploadAsync(new CancelMultipartUploadRequest().withVaultId(vaultId)
                .withUploadId(cancelledId), handler()).get().getStatusCode());
        // After the 204 cancel, the id must be gone from the listing.
        assertFalse(client.listMultipartUploadsAsync(new ListMultipartUploadsRequest().withVaultId(vaultId), handler())
                .get().getResponseBody().contains(cancelledId));
    }

    @Test
    public void jobsAreDescribedListedAndTheirOutputRead() throws Exception {
        String vaultId = createVault("ops-jobs");
        // The file is 3 MiB + 5 bytes. The range from 1000 to 2 MiB + 999 is exactly 2 MiB long
        // but does not start on a MiB boundary.
        File file = randomFile(3 * MIB + 5);
        byte[] bytes = Files.readAllBytes(file.toPath());
        String archiveId = uploadArchive(vaultId, file);

        Range range = new Range(1000, 2 * MIB + 999);
        JobDescriptor retrieval = job(vaultId, JobType.ARCHIVE_RETRIEVAL, archiveId, range);
        // job() describes the job right after starting it, so the job must already be SUCCEEDED at
        // that point.
        assertEquals(JobStatus.SUCCEEDED, retrieval.getJobStatus());
        assertEquals(range, retrieval.getRetrievalRange());
        assertEquals(file.length(), retrieval.getArchiveSize());
        // The job's tree etag must be that of the retrieved range only, computed by feeding just
        // those file bytes to a fresh generator.
        assertEquals(new TreeEtagGenerator().update(file, range.getStart(), range.size()).asHex(), retrieval.getTreeEtag());
        JobDescriptor inventory = job(vaultId, JobType.INVENTORY_RETRIEVAL, null, null);
        assertEquals(JobType.INVENTORY_RETRIEVAL, inventory.getAction());
        assertTrue(inventory.getInventorySize() > 0);

        String jobs = client.listJobsAsync(new ListJobsRequest().withVaultId(vaultId), handler()).get().getResponseBody();
        assertTrue(jobs.contains(retrieval.getJobId()) && jobs.contains(inventory.getJobId()));

        GetJobOutputRequest output = new GetJobOutputRequest().withVaultId(vaultId).withJobId(retrieval.getJobId());
        Response whole = client.getJobOutputAsync(output, handler()).get();
        assertEquals(200, whole.getStatusCode());
        // Without a Range the whole job output comes back with 200, which is file bytes 1000 to 2
        // MiB + 999.
        assertArrayEquals(Arrays.copyOfRange(bytes, 1000, 2 * 1024 * 1024 + 1000), whole.getResponseBodyAsBytes());
        // The range 10 to 19 counts from the start of the job output, not of the archive, so it
        // covers file bytes 1010 to 1019 and must answer 206.
        Response part = client.getJobOutputAsync(output.withRange(new Range(10, 19)), handler()).get();
        assertEquals(206, part.getStatusCode());
        assertArrayEquals(Arrays.copyOfRange(bytes, 1010, 1020), part.getResponseBodyAsBytes());
    }

    @Test
    public void aWrongAccessKeyIsRefused() throws Exception {
        // Same access id with another key, so the computed signature differs and the server must
        // refuse with 403 SignatureDoesNotMatch.
        AliyunOASClient wrongKey = new AliyunOASClient(new ServiceCredentials(ACCESS_ID, "other-key"), conf());
        assertError(403, "SignatureDoesNotMatch", wrongKey.listVaultsAsync(new ListVaultsRequest(), handler()));
    }

    @Test
    public void callsGoThroughTheLoggerAndTheProxy() throws Exception {
        AliyunOASAsync logged = client.withLogger();
        assertEquals(200, logged.listVaultsAsync(new ListVaultsRequest(), handler()).get().getStatusCode());

        // The endpoint host is under the reserved .invalid name, which does not resolve. A 200
        // therefore shows the request went through the proxy, and the proxy is the server's own
        // port on 127.0.0.1.
        AliyunOASClient proxied = new AliyunOASClient(new ServiceCredentials(ACCESS_ID, ACCESS_KEY),
                conf().withEndpoint("http://oas.invalid:1").withEnableProxy(true).withProxyHost("127.0.0.1")
                        .withProxyPort(port));
        assertEquals(200, proxied.listVaultsAsync(new ListVaultsRequest(), handler()).get().getStatusCode());
    }

    @Test
    public void closeEndsEveryThreadTheClientStarted() throws Exception {
        // Threads that exist before the client is made are recorded, so only the threads it
        // started are checked.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        AliyunOASClient closing = new AliyunOASClient(new ServiceCredentials(ACCESS_ID, ACCESS_KEY), conf());
        assertEquals(200, closing.listVaultsAsync(new ListVaultsRequest(), handler()).get().getStatusCode());
        closing.close();
        // The client's threads are all daemons; the stand-in's are not.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Each new daemon thread gets up to 10 seconds to end after close. One still alive
            // fails the test, with its name as the message.
            if (thread.isDaemon() && !before.contains(thread)) {
                thread.join(10000);
                assertFalse(thread.getName(), thread.isAlive());
            }
        }
    }
}
