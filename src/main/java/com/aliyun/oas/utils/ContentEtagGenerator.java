/*
 * Computes the content etag incrementally: one MD5 digest per generator takes bytes from arrays or
 * file ranges, and asHex finishes it. The static read streams a file range into any ByteConsumer,
 * which is how file updates reach the array update.
 */
package com.aliyun.oas.utils;

import com.aliyun.oas.model.exception.OASClientException;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The content etag: MD5 of the bytes, in upper-case hex.
 */
public class ContentEtagGenerator {
    /**
     * Every update call feeds this one digest, so bytes from several calls are hashed as one
     * stream, in call order.
     */
    private MessageDigest digest = md5();

    static MessageDigest md5() {
        try {
            return MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so a failure here means a broken runtime, not
            // bad input.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Feeds size bytes of the file from start to the consumer, a buffer at a time.
     */
    static void read(File file, long start, long size, ByteConsumer consumer) {
        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            raf.seek(start);
            // A 150 KiB range is fed as chunks of 64, 64 and 22 KiB.
            byte[] buffer = new byte[64 * 1024];
            while (size > 0) {
                int n = raf.read(buffer, 0, (int) Math.min(buffer.length, size));
                // A file that ends before size bytes fails here rather than hashing fewer bytes.
                if (n < 0) {
                    throw new IOException("Unexpected end of file: " + file.getAbsolutePath());
                }
                consumer.update(buffer, 0, n);
                size -= n;
            }
        } catch (IOException e) {
            throw new OASClientException("Error while reading file: " + file.getAbsolutePath(), e);
        }
    }

    interface ByteConsumer {
        void update(byte[] bytes, int offset, int length);
    }

    public ContentEtagGenerator update(File file) {
        return update(file, 0, file.length());
    }

    public ContentEtagGenerator update(File file, long start, long size) {
        read(file, start, size, this::update);
        return this;
    }

    public ContentEtagGenerator update(byte[] bytes, int offset, int length) {
        digest.update(bytes, offset, length);
        return this;
    }

    public String asHex() {
        // MessageDigest.digest resets the digest, so a second asHex with no new updates gives the
        // MD5 of no bytes.
        return CodingUtils.toHex(digest.digest());
    }
}
