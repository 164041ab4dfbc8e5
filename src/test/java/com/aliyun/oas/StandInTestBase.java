/*
 * Base for the tests that talk over HTTP. It holds one static server, port and client for the
 * whole class, and helpers that start a request, wait on its future, assert the expected status
 * and return the header that carries the new id. Test files come from a folder that lives for the
 * whole class and are filled from one seeded Random. conf() reads the static port, so it gives a
 * usable endpoint only after startStandIn has run.
 */
package com.aliyun.oas;

import com.aliyun.oas.common.ServiceCredentials;
import com.aliyun.oas.core.AliyunOASClient;
import com.aliyun.oas.model.common.ClientConfiguration;
import com.aliyun.oas.model.common.JobType;
import com.aliyun.oas.model.common.Range;
import com.aliyun.oas.model.descriptor.JobDescriptor;
import com.aliyun.oas.model.exception.OASServerException;
import com.aliyun.oas.model.request.CreateVaultRequest;
import com.aliyun.oas.model.request.DescribeJobRequest;
import com.aliyun.oas.model.request.InitiateJobRequest;
import com.aliyun.oas.model.request.InitiateMultipartUploadRequest;
import com.aliyun.oas.model.request.UploadArchiveRequest;
import com.aliyun.oas.model.request.UploadPartRequest;
import com.aliyun.oas.model.unmarshaller.OASErrorUnmarshaller;
import com.aliyun.oas.utils.ContentEtagGenerator;
import com.aliyun.oas.utils.TreeEtagGenerator;
import com.ning.http.client.AsyncCompletionHandlerBase;
import com.ning.http.client.ListenableFuture;
import com.ning.http.client.Response;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Random;

import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;
import stub.StandInServer;

import static org.junit.Assert.assertEquals;

/**
 * Starts the stand-in server on a free loopback port and makes a client for it, as a user would.
 */
public abstract class StandInTestBase {
    /**
     * A long, so products such as 100 * MIB + 12345 in the tests are computed in long arithmetic.
     */
    protected static final long MIB = 1024 * 1024;
    protected static final String ACCESS_ID = "test-id";
    protected static final String ACCESS_KEY = "test-key";

    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    /**
     * Each test gets 120 seconds before JUnit fails it.
     */
    @Rule
    public Timeout timeout = Timeout.seconds(120);

    protected static StandInServer server;
    protected static int port;
    protected static AliyunOASClient client;

    /**
     * The seed is fixed, so file contents depend only on the order in which randomFile is called.
     */
    private static final Random random = new Random(7);

    @BeforeClass
    public static void startStandIn() throws IOException {
        server = new StandInServer(ACCESS_ID, ACCESS_KEY);
        // Port 0 lets the server choose a port. The port it chose is kept for conf() and for the
        // proxy test.
        port = server.start(0);
        client = new AliyunOASClient(new ServiceCredentials(ACCESS_ID, ACCESS_KEY), conf());
    }

    @AfterClass
    public static void stopStandIn() {
        server.stop();
    }

    protected static ClientConfiguration conf() {
        return new ClientConfiguration().withEndpoint("http://127.0.0.1:" + port);
    }

    protected static AsyncCompletionHandlerBase handler() {
        return new AsyncCompletionHandlerBase();
    }

    protected static JSONObject json(Response response) throws IOException {
        // Expects a JSON object body. Any other JSON value fails the cast with ClassCastException.
        return (JSONObject) JSONValue.parse(response.getResponseBody("UTF-8"));
    }

    protected static void assertError(int status, String code, ListenableFuture<Response> answer) throws Exception {
        // Waits for the answer and turns its body into an OASServerException without throwing it,
        // so its status and code can be compared.
        OASServerException error = new OASErrorUnmarshaller().unmarshall(answer.get());
        assertEquals(status, error.getStatusCode());
        assertEquals(code, error.getErrorCode());
    }

    protected static File randomFile(long size) throws IOException {
        File file = folder.newFile();
        // The int cast limits a file to Integer.MAX_VALUE bytes, and the whole file is built in
        // memory before it is written.
        byte[] bytes = new byte[(int) size];
        random.nextBytes(bytes);
        Files.write(file.toPath(), bytes);
        return file;
    }

    protected static String createVault(String name) throws Exception {
        // No status is checked here: a failed create returns whatever the header holds, possibly
        // null, rather than failing an assertion.
        return client.createVaultAsync(new CreateVaultRequest().withVaultName(name), handler()).get()
                .getHeader("x-oas-vault-id");
    }

    protected static String uploadArchive(String vaultId, File file) throws Exception {
        // Both etags are computed over the whole file, so the upload succeeds only if the same
        // bytes reach the server.
        Response answer = client.uploadArchiveAsync(new UploadArchiveRequest().withVaultId(vaultId).withFile(file)
                .withContentEtag(new ContentEtagGenerator().update(file).asHex())
                .withTreeEtag(new TreeEtagGenerator().update(file).asHex()), handler()).get();
        assertEquals(201, answer.getStatusCode());
        return answer.getHeader("x-oas-archive-id");
    }

    protected static String initiateUpload(String vaultId) throws Exception {
        Response answer = client.initiateMultipartUploadAsync(new InitiateMultipartUploadRequest().withVaultId(vaultId)
                .withPartSize(MIB).withDescription("parts"), handler()).get();
        assertEquals(201, answer.getStatusCode());
        return answer.getHeader("x-oas-multipart-upload-id");
    }

    protected static void uploadPart(String vaultId, String uploadId, File file, Range range) throws Exception {
        // Both etags cover only the range's bytes, from getStart for size bytes, just as the
        // server checks the part body.
        assertEquals(201, client.uploadPartAsync(new UploadPartRequest().withVaultId(vaultId).withUploadId(uploadId)
                .withFile(file).withRange(range)
                .withContentEtag(new ContentEtagGenerator().update(file, range.getStart(), range.size()).asHex())
                .withTreeEtag(new TreeEtagGenerator().update(file, range.getStart(), range.size()).asHex()),
                handler()).get().getStatusCode());
    }

    protected static JobDescriptor job(String vaultId, JobType type, String archiveId, Range range) throws Exception {
        // archiveId and range may be null, as for an inventory job. The job is described
        // immediately, so the descriptor shows its state at that moment.
        Response answer = client.initiateJobAsync(new InitiateJobRequest().withVaultId(vaultId).withJobType(type)
                .withArchiveId(archiveId).withDescription("test").withRange(range), handler()).get();
        // 202 means the job was accepted. Its id comes from x-oas-job-id and is used at once to
        // describe it.
        assertEquals(202, answer.getStatusCode());
        return new JobDescriptor(json(client.describeJobAsync(new DescribeJobRequest().withVaultId(vaultId)
                .withJobId(answer.getHeader("x-oas-job-id")), handler()).get()));
    }
}
