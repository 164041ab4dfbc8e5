/*
 * Turns an UploadPartRequest into a signed PUT on one multipart upload, with a body holding only
 * the part's byte range of the file. The nested generator opens the file when the client asks for
 * a body. It serves the bytes either by buffered reads or by zero-copy transfer, offsetting both
 * by the range start and stopping at the range size.
 */
package com.aliyun.oas.model.marshaller;

import com.aliyun.oas.common.ServiceCredentials;
import com.aliyun.oas.model.common.ClientConfiguration;
import com.aliyun.oas.model.common.Range;
import com.aliyun.oas.model.request.UploadPartRequest;
import com.ning.http.client.Body;
import com.ning.http.client.BodyGenerator;
import com.ning.http.client.RandomAccessBody;
import com.ning.http.client.Request;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.WritableByteChannel;

public class UploadPartMarshaller extends OASMarshaller<UploadPartRequest> {
    public UploadPartMarshaller(ServiceCredentials credentials, ClientConfiguration conf) {
        super(credentials, conf);
    }

    /**
     * The range must be set: its string form fills Content-Range, and its size gives
     * Content-Length, which matches what the body returns.
     */
    public Request marshall(UploadPartRequest request) {
        Range range = request.getRange();
        // Only the part's own bytes of the file are sent.
        return newRequest("PUT", "/vaults/" + request.getVaultId() + "/multipart-uploads/" + request.getUploadId(),
                "Content-Range", "bytes " + range + "/*",
                "x-oas-content-etag", request.getContentEtag(),
                "x-oas-tree-etag", request.getTreeEtag(),
                "Content-Length", String.valueOf(range.size()))
                .setBody(new FileRangeBodyGenerator(request.getFile(), range)).build();
    }

    /**
     * The bytes of one range of a file. FileBodyGenerator(file, start, length) of async-http-client
     * 1.8 seeks to start, but its zero-copy transferTo reads from the file's beginning, so this body
     * offsets both ways of reading itself.
     */
    private static class FileRangeBodyGenerator implements BodyGenerator {
        private File file;
        private Range range;

        FileRangeBodyGenerator(File file, Range range) {
            this.file = file;
            this.range = range;
        }

        public Body createBody() throws IOException {
            final RandomAccessFile raf = new RandomAccessFile(file, "r");
            final FileChannel channel = raf.getChannel();
            return new RandomAccessBody() {
                // Counts the bytes already handed out through read; transferTo does not use it,
                // because its caller passes the position.
                private long sent;

                public long getContentLength() {
                    return range.size();
                }

                public long read(ByteBuffer buffer) throws IOException {
                    long remaining = range.size() - sent;
                    // Once size bytes have gone out, -1 marks the end of the body, even if the
                    // file goes on.
                    if (remaining <= 0) {
                        return -1;
                    }
                    // With start 1000, size 100 and 60 already sent, 40 bytes remain, so the limit
                    // is lowered to at most position plus 40 and the read starts at file offset
                    // 1060. The old limit is then put back, so only the buffer's position moves.
                    int limit = buffer.limit();
                    buffer.limit((int) Math.min(limit, buffer.position() + remaining));
                    // The positional read leaves the channel's own position alone. A short or zero
                    // read just leaves more for the next call, and a -1 from a short file is
                    // passed on.
                    int n = channel.read(buffer, range.getStart() + sent);
                    buffer.limit(limit);
                    if (n > 0) {
                        sent += n;
                    }
                    return n;
                }

                public long transferTo(long position, long count, WritableByteChannel target) throws IOException {
                    // Position counts from the range start, and count is cut to the bytes left:
                    // start 1000, size 100, position 80 and count 8192 send 20 bytes from offset
                    // 1080.
                    count = Math.min(count, range.size() - position);
                    return channel.transferTo(range.getStart() + position, count, target);
                }

                // Closes the file that createBody opened; whoever holds a body must close it.
                public void close() throws IOException {
                    raf.close();
                }
            };
        }
    }
}
