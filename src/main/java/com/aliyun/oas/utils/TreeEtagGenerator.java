/*
 * Computes the tree etag incrementally. Every update call, whether it reads a file range or takes
 * a byte array, feeds one running MD5 that is sealed into a leaf at each 1 MiB boundary. The
 * instance asHex digests any partial chunk as the last leaf and folds all leaves with the private
 * root method. The static asHex turns hex part roots back into bytes and folds them with the same
 * method.
 */
package com.aliyun.oas.utils;

import java.io.File;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

/**
 * The tree etag: the bytes are cut into 1 MiB chunks, each leaf is the MD5 of its chunk, and
 * neighbours are joined pairwise as MD5(left digest + right digest), an odd last node moving up
 * unchanged, until one root is left. No bytes at all make one empty chunk.
 */
public class TreeEtagGenerator {
    private static final int CHUNK_SIZE = 1024 * 1024;

    private List<byte[]> leaves = new ArrayList<byte[]>();
    private MessageDigest chunk = ContentEtagGenerator.md5();
    /**
     * Bytes already in the open chunk; between calls it stays from 0 to CHUNK_SIZE - 1, because a
     * full chunk is sealed at once.
     */
    private int chunkFill;

    public TreeEtagGenerator update(File file) {
        return update(file, 0, file.length());
    }

    public TreeEtagGenerator update(File file, long start, long size) {
        // A fresh generator counts chunks from start, not from the file's first byte, so the
        // result is the tree etag of that range's bytes alone.
        ContentEtagGenerator.read(file, start, size, this::update);
        return this;
    }

    public TreeEtagGenerator update(byte[] bytes, int offset, int length) {
        while (length > 0) {
            // n is what still fits in the open chunk. For example, with chunkFill 1048000 and
            // length 1000, n is 576, which seals a leaf, and the next pass puts the other 424
            // bytes into a new chunk.
            int n = Math.min(length, CHUNK_SIZE - chunkFill);
            chunk.update(bytes, offset, n);
            chunkFill += n;
            offset += n;
            length -= n;
            if (chunkFill == CHUNK_SIZE) {
                // digest() also resets the MessageDigest, so the same object goes on to hash the
                // next chunk.
                leaves.add(chunk.digest());
                chunkFill = 0;
            }
        }
        return this;
    }

    public String asHex() {
        List<byte[]> nodes = new ArrayList<byte[]>(leaves);
        // The partial last chunk becomes the final leaf. Its digest() resets chunk and chunkFill
        // returns to 0, while the copy in nodes leaves the leaves list as it was.
        if (chunkFill > 0 || nodes.isEmpty()) {
            nodes.add(chunk.digest());
            chunkFill = 0;
        }
        return CodingUtils.toHex(root(nodes));
    }

    /**
     * Joins the roots of consecutive parts of 2^k MiB each (the last may be shorter) into the
     * root of the whole.
     */
    public static String asHex(List<String> treeEtags) {
        List<byte[]> nodes = new ArrayList<byte[]>();
        for (String hex : treeEtags) {
            // Two hex digits make each byte. Integer.parseInt with radix 16 throws
            // NumberFormatException on a character that is not a hex digit.
            byte[] digest = new byte[hex.length() / 2];
            for (int i = 0; i < digest.length; i++) {
                digest[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
            }
            nodes.add(digest);
        }
        return CodingUtils.toHex(root(nodes));
    }

    private static byte[] root(List<byte[]> nodes) {
        // Each pass halves the level, rounding up. For example, 5 nodes give 3 parents (two joined
        // pairs and the fifth carried up), then 2, then the root. An empty list skips the loop and
        // throws IndexOutOfBoundsException at get(0).
        while (nodes.size() > 1) {
            List<byte[]> parents = new ArrayList<byte[]>();
            for (int i = 0; i < nodes.size(); i += 2) {
                if (i + 1 < nodes.size()) {
                    MessageDigest digest = ContentEtagGenerator.md5();
                    digest.update(nodes.get(i));
                    digest.update(nodes.get(i + 1));
                    parents.add(digest.digest());
                } else {
                    parents.add(nodes.get(i));
                }
            }
            nodes = parents;
        }
        return nodes.get(0);
    }
}
