/*
 * A stand-in for the archive storage service, which can't be had here; for the tests and the
 * example only. It keeps vaults, archives, multipart uploads and jobs in memory and follows
 * ../shared/protocol.md: every request's signature is checked, etags, part sizes and ranges are
 * checked, and retrieval jobs finish as soon as they are made. A restart forgets everything.
 *
 * Run alone: StandInServer <port> <accessId> <accessKey>
 */
package stub;

import com.aliyun.oas.model.common.Range;
import com.aliyun.oas.utils.ContentEtagGenerator;
import com.aliyun.oas.utils.DateUtil;
import com.aliyun.oas.utils.TreeEtagGenerator;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;

/**
 * Serves the archive protocol from memory: handle reads the whole body, checks an HMAC-SHA1
 * signature over the method, the Date header, the x-oas- headers sorted by lower-cased name and
 * the path, then runs route while holding the server's lock, so requests change the vault maps one
 * at a time. route picks an operation by method, third path segment and segment count; for
 * example, POST /vaults/X/archives becomes "POST archives 3". A Fail is answered with its own
 * status and a JSON code and message, and any other runtime error with 400 InvalidParameter.
 */
public class StandInServer implements HttpHandler {
    private static final long MIB = 1024 * 1024;

    private final String accessId;
    private final String accessKey;
    private final Map<String, Vault> vaults = new LinkedHashMap<>();
    private HttpServer server;

    public StandInServer(String accessId, String accessKey) {
        this.accessId = accessId;
        this.accessKey = accessKey;
    }

    public static void main(String[] args) throws Exception {
        int port = new StandInServer(args[1], args[2]).start(Integer.parseInt(args[0]));
        System.out.println("Stand-in archive server on http://127.0.0.1:" + port);
        Thread.currentThread().join();
    }

    /**
     * Listens on loopback; port 0 takes a free one. Returns the port.
     */
    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private static class Vault {
        String id, name;
        Date created = new Date();
        Map<String, Archive> archives = new LinkedHashMap<>();
        Map<String, Upload> uploads = new LinkedHashMap<>();
        Map<String, Job> jobs = new LinkedHashMap<>();
    }

    private static class Archive {
        String id, description, treeEtag;
        byte[] bytes;
        Date created = new Date();
    }

    private static class Upload {
        String id, description;
        long partSize;
        Date created = new Date();
        TreeMap<Long, Part> parts = new TreeMap<>();
    }

    private static class Part {
        long start;
        byte[] bytes;
        String contentEtag, treeEtag;
    }

    private static class Job {
        JSONObject json;
        byte[] output;
    }

    /** An error answer: its status, code and message. */
    private static class Fail extends RuntimeException {
        final int status;
        final String code;

        Fail(int status, String code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    /** A success answer: status, headers and body. */
    private static class Answer {
        int status;
        Map<String, String> headers = new LinkedHashMap<>();
        byte[] body = new byte[0];

        Answer(int status) {
            this.status = status;
        }

        Answer header(String name, String value) {
            headers.put(name, value);
            return this;
        }

        Answer json(JSONObject json) {
            headers.put("Content-Type", "application/json");
            body = json.toJSONString().getBytes(StandardCharsets.UTF_8);
            return this;
        }
    }

    public void handle(HttpExchange exchange) throws IOException {
        Answer answer;
        try {
            byte[] body = readAll(exchange.getRequestBody());
            checkSignature(exchange);
            synchronized (this) {
                answer = route(exchange.getRequestMethod(), exchange.getRequestURI().getPath(),
                        exchange.getRequestHeaders(), body);
            }
        } catch (Fail f) {
            JSONObject error = new JSONObject();
            error.put("code", f.code);
            error.put("message", f.getMessage());
            answer = new Answer(f.status).json(error);
        } catch (RuntimeException e) {
            JSONObject error = new JSONObject();
            error.put("code", "InvalidParameter");
            error.put("message", String.valueOf(e));
            answer = new Answer(400).json(error);
        }
        for (Map.Entry<String, String> header : answer.headers.entrySet()) {
            exchange.getResponseHeaders().set(header.getKey(), header.getValue());
        }
        boolean empty = answer.body.length == 0;
        exchange.sendResponseHeaders(answer.status, empty ? -1 : answer.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer.body);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[64 * 1024];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private void checkSignature(HttpExchange exchange) {
        Headers headers = exchange.getRequestHeaders();
        String authorization = headers.getFirst("Authorization");
        String date = headers.getFirst("Date");
        TreeMap<String, String> signed = new TreeMap<>();
        for (Map.Entry<String, List<String>> header : headers.entrySet()) {
            String name = header.getKey().toLowerCase(Locale.US);
            if (name.startsWith("x-oas-")) {
                signed.put(name, header.getValue().get(0));
            }
        }
        StringBuilder toSign = new StringBuilder(exchange.getRequestMethod()).append('\n').append(date).append('\n');
        for (Map.Entry<String, String> header : signed.entrySet()) {
            toSign.append(header.getKey()).append(':').append(header.getValue()).append('\n');
        }
        toSign.append(exchange.getRequestURI().getPath());
        String expected;
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(accessKey.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            expected = "OAS " + accessId + ":"
                    + Base64.getEncoder().encodeToString(mac.doFinal(toSign.toString().getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        if (date == null || !expected.equals(authorization)) {
            throw new Fail(403, "SignatureDoesNotMatch", "The request signature does not match.");
        }
    }

    private Answer route(String method, String path, Headers headers, byte[] body) {
        String[] p = path.substring(1).split("/");
        if (!p[0].equals("vaults")) {
            throw new Fail(404, "NotFound", "No such resource: " + path);
        }
        String op = method + " " + (p.length > 2 ? p[2] : "") + " " + p.length;
        if (p.length == 1 && method.equals("GET")) {
            JSONArray list = new JSONArray();
            for (Vault vault : vaults.values()) {
                list.add(vaultJson(vault));
            }
            return new Answer(200).json(object("VaultList", list));
        }
        if (p.length == 2 && method.equals("PUT")) {
            return createVault(p[1]);
        }
        Vault vault = find(vaults, p[1], "vault");
        switch (op) {
            case "DELETE  2":
                if (!vault.archives.isEmpty()) {
                    throw new Fail(409, "VaultNotEmpty", "The vault still holds archives.");
                }
                vaults.remove(vault.id);
                return new Answer(204);
            case "GET  2":
                return new Answer(200).json(vaultJson(vault));
            case "POST archives 3":
                return uploadArchive(vault, headers, body);
            case "DELETE archives 4":
                vault.archives.remove(find(vault.archives, p[3], "archive").id);
                return new Answer(204);
            case "POST multipart-uploads 3":
                return initiateUpload(vault, headers);
            case "GET multipart-uploads 3":
                JSONArray uploads = new JSONArray();
                for (Upload upload : vault.uploads.values()) {
                    uploads.add(uploadJson(upload));
                }
                return new Answer(200).json(object("UploadsList", uploads));
            case "DELETE multipart-uploads 4":
                vault.uploads.remove(find(vault.uploads, p[3], "upload").id);
                return new Answer(204);
            case "PUT multipart-uploads 4":
                return uploadPart(find(vault.uploads, p[3], "upload"), headers, body);
            case "GET multipart-uploads 4":
                Upload upload = find(vault.uploads, p[3], "upload");
                JSONObject json = uploadJson(upload);
                JSONArray parts = new JSONArray();
                for (Part part : upload.parts.values()) {
                    JSONObject partJson = object("RangeInBytes", new Range(part.start, part.start + part.bytes.length - 1).toString());
                    partJson.put("ContentEtag", part.contentEtag);
                    partJson.put("TreeEtag", part.treeEtag);
                    parts.add(partJson);
                }
                json.put("Parts", parts);
                return new Answer(200).json(json);
            case "POST multipart-uploads 4":
                return completeUpload(vault, find(vault.uploads, p[3], "upload"), headers);
            case "POST jobs 3":
                return initiateJob(vault, body);
            case "GET jobs 3":
                JSONArray jobs = new JSONArray();
                for (Job job : vault.jobs.values()) {
                    jobs.add(job.json);
                }
                return new Answer(200).json(object("JobList", jobs));
            case "GET jobs 4":
                return new Answer(200).json(find(vault.jobs, p[3], "job").json);
            case "GET jobs 5":
                if (p[4].equals("output")) {
                    return jobOutput(find(vault.jobs, p[3], "job"), headers.getFirst("Range"));
                }
                break;
            default:
                break;
        }
        throw new Fail(404, "NotFound", "No such resource: " + method + " " + path);
    }

    private Answer createVault(String name) {
        for (Vault vault : vaults.values()) {
            if (vault.name.equals(name)) {
                return new Answer(201).header("x-oas-vault-id", vault.id);
            }
        }
        Vault vault = new Vault();
        vault.id = newId();
        vault.name = name;
        vaults.put(vault.id, vault);
        return new Answer(201).header("x-oas-vault-id", vault.id);
    }

    private Answer uploadArchive(Vault vault, Headers headers, byte[] body) {
        Archive archive = new Archive();
        archive.treeEtag = checkEtags(headers, body);
        archive.id = newId();
        archive.description = headers.getFirst("x-oas-archive-description");
        archive.bytes = body;
        vault.archives.put(archive.id, archive);
        return new Answer(201).header("x-oas-archive-id", archive.id);
    }

    private Answer initiateUpload(Vault vault, Headers headers) {
        Upload upload = new Upload();
        upload.partSize = Long.parseLong(headers.getFirst("x-oas-part-size"));
        if (upload.partSize < MIB || upload.partSize % MIB != 0 || Long.bitCount(upload.partSize / MIB) != 1) {
            throw new Fail(400, "InvalidPartSize", "The part size must be 2^k MiB.");
        }
        upload.id = newId();
        upload.description = headers.getFirst("x-oas-archive-description");
        vault.uploads.put(upload.id, upload);
        return new Answer(201).header("x-oas-multipart-upload-id", upload.id);
    }

    private Answer uploadPart(Upload upload, Headers headers, byte[] body) {
        String contentRange = headers.getFirst("Content-Range");
        Range range = Range.parse(contentRange.replaceFirst("^bytes ", "").replaceFirst("/.*$", ""));
        if (range.getStart() % upload.partSize != 0 || range.size() > upload.partSize || range.size() != body.length) {
            throw new Fail(400, "InvalidRange", "Bad part range: " + contentRange);
        }
        Part part = new Part();
        part.treeEtag = checkEtags(headers, body);
        part.contentEtag = headers.getFirst("x-oas-content-etag");
        part.start = range.getStart();
        part.bytes = body;
        upload.parts.put(part.start, part);
        return new Answer(201);
    }

    private Answer completeUpload(Vault vault, Upload upload, Headers headers) {
        long size = Long.parseLong(headers.getFirst("x-oas-archive-size"));
        ByteArrayOutputStream joined = new ByteArrayOutputStream();
        for (Part part : upload.parts.values()) {
            boolean last = part.start + part.bytes.length >= size;
            if (part.start != joined.size() || (!last && part.bytes.length != upload.partSize)) {
                break;
            }
            joined.write(part.bytes, 0, part.bytes.length);
        }
        if (joined.size() != size) {
            throw new Fail(400, "InvalidRange", "The parts do not cover 0-" + (size - 1) + ".");
        }
        Archive archive = new Archive();
        archive.bytes = joined.toByteArray();
        archive.treeEtag = treeEtag(archive.bytes);
        if (!archive.treeEtag.equals(headers.getFirst("x-oas-tree-etag"))) {
            throw new Fail(400, "BadTreeEtag", "The tree etag of the parts differs.");
        }
        archive.id = newId();
        archive.description = upload.description;
        vault.archives.put(archive.id, archive);
        vault.uploads.remove(upload.id);
        return new Answer(201).header("x-oas-archive-id", archive.id);
    }

    private Answer initiateJob(Vault vault, byte[] body) {
        JSONObject request = (JSONObject) JSONValue.parse(new String(body, StandardCharsets.UTF_8));
        String type = String.valueOf(request.get("Type"));
        Job job = new Job();
        JSONObject json = object("JobId", newId());
        json.put("JobDescription", request.get("Description"));
        json.put("StatusCode", "Succeeded");
        json.put("StatusMessage", "Succeeded");
        json.put("Completed", true);
        String now = DateUtil.formatDate(new Date());
        json.put("CreationDate", now);
        json.put("CompletionDate", now);
        if (type.equals("archive-retrieval")) {
            Archive archive = find(vault.archives, String.valueOf(request.get("ArchiveId")), "archive");
            Object rangeText = request.get("RetrievalByteRange");
            Range range = rangeText == null ? new Range(0, archive.bytes.length - 1) : Range.parse(rangeText.toString());
            job.output = slice(archive.bytes, range);
            json.put("Action", "ArchiveRetrieval");
            json.put("ArchiveId", archive.id);
            json.put("ArchiveSizeInBytes", archive.bytes.length);
            json.put("ArchiveTreeEtag", archive.treeEtag);
            json.put("RetrievalByteRange", range.toString());
            json.put("TreeEtag", treeEtag(job.output));
        } else if (type.equals("inventory-retrieval")) {
            JSONArray list = new JSONArray();
            for (Archive archive : vault.archives.values()) {
                JSONObject item = object("ArchiveId", archive.id);
                item.put("ArchiveDescription", archive.description);
                item.put("CreationDate", DateUtil.formatDate(archive.created));
                item.put("Size", archive.bytes.length);
                item.put("TreeEtag", archive.treeEtag);
                list.add(item);
            }
            JSONObject inventory = object("VaultId", vault.id);
            inventory.put("InventoryDate", now);
            inventory.put("ArchiveList", list);
            job.output = inventory.toJSONString().getBytes(StandardCharsets.UTF_8);
            json.put("Action", "InventoryRetrieval");
            json.put("InventorySizeInBytes", job.output.length);
        } else if (type.equals("pull-from-oss") || type.equals("push-to-oss")) {
            throw new Fail(400, "UnsupportedJobType", "The stand-in does not run " + type + ".");
        } else {
            throw new Fail(400, "InvalidParameter", "Unknown job type: " + type);
        }
        job.json = json;
        vault.jobs.put(json.get("JobId").toString(), job);
        return new Answer(202).header("x-oas-job-id", json.get("JobId").toString());
    }

    private Answer jobOutput(Job job, String rangeHeader) {
        if (rangeHeader == null) {
            Answer answer = new Answer(200);
            answer.body = job.output;
            return answer;
        }
        Range range = Range.parse(rangeHeader.replaceFirst("^bytes=", ""));
        Answer answer = new Answer(206).header("Content-Range", "bytes " + range + "/" + job.output.length);
        answer.body = slice(job.output, range);
        return answer;
    }

    /** The tree etag of the body, after its content and tree etags were checked against the headers. */
    private static String checkEtags(Headers headers, byte[] body) {
        String contentEtag = new ContentEtagGenerator().update(body, 0, body.length).asHex();
        if (!contentEtag.equals(headers.getFirst("x-oas-content-etag"))) {
            throw new Fail(400, "BadContentEtag", "The content etag of the body differs.");
        }
        String treeEtag = treeEtag(body);
        if (!treeEtag.equals(headers.getFirst("x-oas-tree-etag"))) {
            throw new Fail(400, "BadTreeEtag", "The tree etag of the body differs.");
        }
        return treeEtag;
    }

    private static String treeEtag(byte[] bytes) {
        return new TreeEtagGenerator().update(bytes, 0, bytes.length).asHex();
    }

    /** The bytes of the range; 400 InvalidRange when it lies outside them. */
    private static byte[] slice(byte[] bytes, Range range) {
        if (range.getStart() < 0 || range.getEnd() < range.getStart() || range.getEnd() >= bytes.length) {
            throw new Fail(400, "InvalidRange", "Bad range: " + range);
        }
        return Arrays.copyOfRange(bytes, (int) range.getStart(), (int) range.getEnd() + 1);
    }

    private static <V> V find(Map<String, V> map, String id, String what) {
        V value = map.get(id);
        if (value == null) {
            throw new Fail(404, "NotFound", "No such " + what + ": " + id);
        }
        return value;
    }

    private static JSONObject object(String key, Object value) {
        JSONObject json = new JSONObject();
        json.put(key, value);
        return json;
    }

    private static String newId() {
        return UUID.randomUUID().toString().replace("-", "").toUpperCase(Locale.US);
    }

    private static JSONObject vaultJson(Vault vault) {
        JSONObject json = object("VaultId", vault.id);
        json.put("VaultName", vault.name);
        json.put("CreationDate", DateUtil.formatDate(vault.created));
        json.put("NumberOfArchives", vault.archives.size());
        long size = 0;
        for (Archive archive : vault.archives.values()) {
            size += archive.bytes.length;
        }
        json.put("SizeInBytes", size);
        return json;
    }

    private static JSONObject uploadJson(Upload upload) {
        JSONObject json = object("MultipartUploadId", upload.id);
        json.put("ArchiveDescription", upload.description);
        json.put("PartSizeInBytes", upload.partSize);
        json.put("CreationDate", DateUtil.formatDate(upload.created));
        return json;
    }
}
