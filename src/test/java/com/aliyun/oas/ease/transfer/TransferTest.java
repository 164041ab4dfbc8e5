/*
 * Runs NormalUploadTransfer, MultipartUploadTransfer and GetJobOutputTransfer through start and
 * waitForCompletion, then compares what arrives with the source file. Server refusals are expected
 * from waitForCompletion as OASServerException and local check failures as OASClientException. Two
 * cases fail at once instead: start on a file that has shrunk, and the constructor on a job that
 * did not succeed. The private helpers make a retrieval job, download its output to a file named
 * after the job id and read it back, or wrap a multipart transfer to record the ranges it sends.
 */
package com.aliyun.oas.ease.transfer;

import com.aliyun.oas.StandInTestBase;
import com.aliyun.oas.model.common.JobType;
import com.aliyun.oas.model.common.Range;
import com.aliyun.oas.model.descriptor.JobDescriptor;
import com.aliyun.oas.model.descriptor.MultipartUploadDescriptor;
import com.aliyun.oas.model.exception.OASClientException;
import com.aliyun.oas.model.exception.OASServerException;
import com.aliyun.oas.model.request.ListPartsRequest;
import com.aliyun.oas.model.result.UploadResult;
import com.aliyun.oas.utils.TreeEtagGenerator;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The three transfers end to end against the stand-in.
 */
public class TransferTest extends StandInTestBase {

    @Test
    public void normalUploadGivesTheArchiveIdAndTreeEtag() throws Exception {
        String vaultId = createVault("transfer-normal");
        // 2 MiB + 3 bytes make three tree leaves, so the reported tree etag includes an odd node
        // carried up unchanged.
        File file = randomFile(2 * MIB + 3);
        NormalUploadTransfer upload = new NormalUploadTransfer(client, vaultId, file, "whole");
        upload.start();
        UploadResult result = upload.waitForCompletion();
        assertNotNull(result.getArchiveId());
        assertEquals(new TreeEtagGenerator().update(file).asHex(), result.getTreeEtag());

        // An unknown vault id is expected to fail out of waitForCompletion with a 404, not out of
        // start.
        NormalUploadTransfer unknownVault = new NormalUploadTransfer(client, "NOVAULT", file, "whole");
        unknownVault.start();
        try {
            unknownVault.waitForCompletion();
            fail();
        } catch (OASServerException e) {
            assertEquals(404, e.getStatusCode());
        }
    }

    @Test
    public void multipartUploadSendsOnlyThePartsTheServerLacks() throws Exception {
        String vaultId = createVault("transfer-multipart");
        File file = randomFile(3 * MIB + 1234);
        // A fresh upload with no parts, so everything is sent. sent is null here, so nothing is
        // recorded.
        String archiveId = multipartUpload(vaultId, initiateUpload(vaultId), file, null);
        assertArrayEquals(Files.readAllBytes(file.toPath()), download(vaultId, archiveId, null));

        String uploadId = initiateUpload(vaultId);
        // One part holds the file's own bytes and the other holds bytes from a different file of
        // the same length, so only the second part's etags differ from what the transfer computes.
        Range same = new Range(0, MIB - 1);
        Range other = new Range(MIB, 2 * MIB - 1);
        uploadPart(vaultId, uploadId, file, same);
        uploadPart(vaultId, uploadId, randomFile(file.length()), other);
        // A concurrent set, so ranges added from whichever threads call uploadRange are all kept.
        Set<Range> sent = ConcurrentHashMap.newKeySet();
        archiveId = multipartUpload(vaultId, uploadId, file, sent);
        // Membership uses Range equality, so the ranges the transfer builds must equal these
        // exactly: the matching part is skipped and the differing one is sent again.
        assertFalse(sent.contains(same));
        assertTrue(sent.contains(other));
        assertArrayEquals(Files.readAllBytes(file.toPath()), download(vaultId, archiveId, null));

        uploadId = initiateUpload(vaultId);
        // The transfer is built while the file is 3 MiB long. The file is then cut to 1 MiB before
        // start, so reading the later parts fails.
        File shrunk = randomFile(3 * MIB);
        MultipartUploadTransfer unreadable = new MultipartUploadTransfer(client, vaultId, descriptor(vaultId, uploadId), shrunk);
        try (RandomAccessFile raf = new RandomAccessFile(shrunk, "rw")) {
            raf.setLength(MIB);
        }
        try {
            unreadable.start();
            fail();
        } catch (OASClientException e) {
            // The failure must come before any part reaches the server, so the upload's part list
            // is still empty.
            assertTrue(descriptor(vaultId, uploadId).getPartList().isEmpty());
        }
    }

    @Test
    public void jobOutputIsDownloadedWholeRangedAndAsInventory() throws Exception {
        String vaultId = createVault("transfer-download");
        File file = randomFile(3 * MIB + 77);
        byte[] bytes = Files.readAllBytes(file.toPath());
        String archiveId = uploadArchive(vaultId, file);

        assertArrayEquals(bytes, download(vaultId, archiveId, null));
        // The range starts 5 bytes into the second MiB and ends 100 bytes into the third, so it
        // holds 2 MiB + 100 - (MIB + 5) + 1 = MIB + 96 bytes.
        Range range = new Range(MIB + 5, 2 * MIB + 100);
        // Range ends are inclusive, hence the + 1 for the exclusive end bound of copyOfRange.
        assertArrayEquals(Arrays.copyOfRange(bytes, (int) range.getStart(), (int) range.getEnd() + 1),
                download(vaultId, archiveId, range));
        JobDescriptor inventory = job(vaultId, JobType.INVENTORY_RETRIEVAL, null, null);
        // The inventory output is JSON text. It must name this vault and list the archive uploaded
        // above.
        JSONObject listed = (JSONObject) JSONValue.parse(new String(download(vaultId, inventory), "UTF-8"));
        assertEquals(vaultId, listed.get("VaultId"));
        assertTrue(listed.get("ArchiveList").toString().contains(archiveId));
    }

    @Test
    public void downloadsThatGoWrongEndInTheRecordedError() throws Exception {
        String vaultId = createVault("transfer-errors");
        String archiveId = uploadArchive(vaultId, randomFile(MIB + 1));

        JobDescriptor job = job(vaultId, JobType.ARCHIVE_RETRIEVAL, archiveId, null);
        // Only the local descriptor's tree etag is changed and the server's output is untouched,
        // so the mismatch must be found by the transfer after it downloads.
        job.setTreeEtag("0123456789ABCDEF0123456789ABCDEF");
        try {
            download(vaultId, job);
            fail();
        } catch (OASClientException e) {
            assertTrue(e.getMessage().contains("TreeEtag not match"));
        }

        File output = new File(folder.getRoot(), "missing-job.out");
        // The descriptor of a real job with its id replaced, so the transfer asks for a job that
        // does not exist and gets 404.
        GetJobOutputTransfer missing = new GetJobOutputTransfer(client, vaultId,
                job(vaultId, JobType.ARCHIVE_RETRIEVAL, archiveId, null).withJobId("NOJOB"), output, "test");
        missing.start();
        try {
            missing.waitForCompletion();
            fail();
        } catch (OASServerException e) {
            assertEquals(404, e.getStatusCode());
        }
        // The output file is expected to exist already at the archive's length, MIB + 1 bytes,
        // holding only zero bytes, because nothing was written into it.
        assertArrayEquals(new byte[(int) (MIB + 1)], Files.readAllBytes(output.toPath()));

        for (String status : new String[] {"InProgress", "Failed"}) {
            // Only Action, StatusCode and RetrievalByteRange are given, so the status alone must
            // be enough for the refusal.
            JobDescriptor unfinished = new JobDescriptor((JSONObject) JSONValue.parse("{\"Action\": \"ArchiveRetrieval\", "
                    + "\"StatusCode\": \"" + status + "\", \"RetrievalByteRange\": \"0-9\"}"));
            try {
                new GetJobOutputTransfer(client, vaultId, unfinished, output, "test");
                fail(status);
            } catch (IllegalStateException expected) {
                // refused when the transfer is made
            }
        }
    }

    @Test
    public void archivesOver100MiBAreDownloadedIn64MiBParts() throws Exception {
        String vaultId = createVault("transfer-large");
        // 100 MiB + 12345 bytes is over the size at which the test expects 64 MiB parts: one full
        // part and a tail of 36 MiB + 12345 bytes.
        File file = randomFile(100 * MIB + 12345);
        String archiveId = uploadArchive(vaultId, file);
        JobDescriptor job = job(vaultId, JobType.ARCHIVE_RETRIEVAL, archiveId, null);
        File output = new File(folder.getRoot(), "large.out");
        GetJobOutputTransfer download = new GetJobOutputTransfer(client, vaultId, job, output, "test");
        download.start();
        download.waitForCompletion();
        // getAllParts must list exactly these two inclusive ranges, in order.
        assertEquals(Arrays.asList(new Range(0, 64 * MIB - 1), new Range(64 * MIB, file.length() - 1)),
                download.getRangeProgressMonitor().getAllParts());
        assertArrayEquals(Files.readAllBytes(file.toPath()), Files.readAllBytes(output.toPath()));
    }

    /**
     * Runs a MultipartUploadTransfer into the upload; the ranges it sends go into sent.
     */
    private static String multipartUpload(String vaultId, String uploadId, File file, final Set<Range> sent)
            throws Exception {
        // The anonymous subclass records each range before calling the real upload, so a part is
        // seen only if the transfer sends it through uploadRange.
        MultipartUploadTransfer transfer = new MultipartUploadTransfer(client, vaultId, descriptor(vaultId, uploadId), file) {
            @Override
            public void uploadRange(Range range, com.aliyun.oas.ease.transfer.handler.MultipartUploadAsyncHandler handler) {
                if (sent != null) {
                    sent.add(range);
                }
                super.uploadRange(range, handler);
            }
        };
        transfer.start();
        return transfer.waitForCompletion().getArchiveId();
    }

    private static MultipartUploadDescriptor descriptor(String vaultId, String uploadId) throws Exception {
        // Built from the list-parts answer, so the descriptor carries the parts the server already
        // holds for this upload.
        return new MultipartUploadDescriptor(json(client.listPartsAsync(
                new ListPartsRequest().withVaultId(vaultId).withUploadId(uploadId), handler()).get()));
    }

    private static byte[] download(String vaultId, String archiveId, Range range) throws Exception {
        return download(vaultId, job(vaultId, JobType.ARCHIVE_RETRIEVAL, archiveId, range));
    }

    private static byte[] download(String vaultId, JobDescriptor job) throws Exception {
        // The output is named after the job id, so each download writes its own file in the class
        // folder.
        File output = new File(folder.getRoot(), job.getJobId() + ".out");
        GetJobOutputTransfer transfer = new GetJobOutputTransfer(client, vaultId, job, output, "test");
        transfer.start();
        transfer.waitForCompletion();
        return Files.readAllBytes(output.toPath());
    }
}
