/*
 * Runs without a server or client. Each test builds its values locally, on temporary files from a
 * folder made for each test, and compares them.
 */
package com.aliyun.oas.utils;

import com.aliyun.oas.model.common.ClientConfiguration;
import com.aliyun.oas.model.common.Range;
import com.aliyun.oas.model.descriptor.JobDescriptor;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

/**
 * The rules the operations and transfers rest on: etags, descriptors, settings and part sizes.
 */
public class RulesTest {
    private static final long MIB = 1024 * 1024;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void treeEtagOfTheWholeEqualsTheJoinOfItsPartsAndFollowsEveryByte() throws Exception {
        File file = folder.newFile();
        // 3 MiB + 12345 bytes, so both part sizes leave a short last part: four parts at 1 MiB and
        // two at 2 MiB.
        byte[] bytes = new byte[(int) (3 * MIB + 12345)];
        new Random(1).nextBytes(bytes);
        Files.write(file.toPath(), bytes);
        String whole = new TreeEtagGenerator().update(file).asHex();

        for (long partSize : new long[] {MIB, 2 * MIB}) {
            List<String> roots = new ArrayList<String>();
            for (Range part : ArchiveUtil.splitRanges(partSize, file.length())) {
                roots.add(new TreeEtagGenerator().update(file, part.getStart(), part.size()).asHex());
            }
            // With 2 MiB parts the roots are MD5(l1+l2) and MD5(l3+l4), and joining them gives
            // exactly the whole file's fold over leaves l1 to l4. With 1 MiB parts each root is a
            // single leaf.
            assertEquals(whole, TreeEtagGenerator.asHex(roots));
        }
        String content = new ContentEtagGenerator().update(file).asHex();
        try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
            // write(int) keeps only the low 8 bits, so adding 1 always changes the byte, even when
            // 127 wraps or -1 becomes 0. Both etags must then differ.
            raf.seek(2 * MIB + 7);
            raf.write(bytes[(int) (2 * MIB + 7)] + 1);
        }
        assertNotEquals(whole, new TreeEtagGenerator().update(file).asHex());
        assertNotEquals(content, new ContentEtagGenerator().update(file).asHex());
    }

    @Test
    public void jobDescriptorDumpThenLoadGivesAnEqualDescriptor() {
        // The range parses to MIB through 2 MiB - 1, and the archive size is above the int range,
        // so getArchiveSize must carry a long.
        JobDescriptor job = new JobDescriptor((JSONObject) JSONValue.parse("{\"JobId\": \"J1\", \"Action\": "
                + "\"ArchiveRetrieval\", \"JobDescription\": \"d\", \"StatusCode\": \"Succeeded\", \"StatusMessage\": "
                + "\"ok\", \"Completed\": true, \"CreationDate\": \"2026-12-16T02:52:13.000Z\", \"CompletionDate\": "
                + "\"2026-12-16T02:52:14.123Z\", \"ArchiveId\": \"A1\", \"ArchiveSizeInBytes\": 5000000000, "
                + "\"ArchiveTreeEtag\": \"AB\", \"RetrievalByteRange\": \"1048576-2097151\", \"TreeEtag\": \"CD\"}"));
        assertEquals(new Range(MIB, 2 * MIB - 1), job.getRetrievalRange());
        assertEquals(5000000000L, job.getArchiveSize());
        // The dump is parsed back and compared with equals, so every field that is read must also
        // be written.
        assertEquals(job, new JobDescriptor((JSONObject) JSONValue.parse(job.dump())));
    }

    @Test
    public void clientConfigurationSaveThenLoadKeepsEverySetting() throws Exception {
        ClientConfiguration conf = new ClientConfiguration().withEndpoint("http://127.0.0.1:8090")
                .withUserAgent("agent").withMaxConnections(7).withConnectionTimeoutMs(11).withRequestTimeoutMs(13)
                .withIdleConnectionTimeoutMs(17).withMaxRetry(5).withEnableProxy(true).withProxyHost("proxy")
                .withProxyPort(3128).withProxyUsername("user").withProxyPassword("secret");
        File file = folder.newFile();
        // The settings go through a real file. The expected list mirrors the getters in order,
        // with ints and a boolean boxed so equals compares values.
        conf.save(file);
        ClientConfiguration loaded = ClientConfiguration.load(file);

        assertEquals(Arrays.asList("http://127.0.0.1:8090", "agent", 7, 11, 13, 17, 5, true, "proxy", 3128, "user", "secret"),
                Arrays.asList(loaded.getEndpoint(), loaded.getUserAgent(), loaded.getMaxConnections(),
                        loaded.getConnectionTimeoutMs(), loaded.getRequestTimeoutMs(), loaded.getIdleConnectionTimeoutMs(),
                        loaded.getMaxRetry(), loaded.isEnableProxy(), loaded.getProxyHost(), loaded.getProxyPort(),
                        loaded.getProxyUsername(), loaded.getProxyPassword()));
    }

    @Test
    public void partSizesAndRangesAreCutAsTheServiceExpects() {
        // 150 MiB and exactly 10000 × 64 MiB must both get 64 MiB parts, while one byte more must
        // get 128 MiB, so the switch comes after 10000 parts of 64 MiB.
        assertEquals(64 * MIB, ArchiveUtil.calcPartSize(150 * MIB));
        assertEquals(64 * MIB, ArchiveUtil.calcPartSize(10000 * 64 * MIB));
        assertEquals(128 * MIB, ArchiveUtil.calcPartSize(10000 * 64 * MIB + 1));
        // Ranges are inclusive: 10 bytes in 4-byte parts give 0-3, 4-7 and a 2-byte 8-9, and 8
        // bytes give exactly two parts with no empty third.
        assertEquals(Arrays.asList(new Range(0, 3), new Range(4, 7), new Range(8, 9)), ArchiveUtil.splitRanges(4, 10));
        assertEquals(Arrays.asList(new Range(0, 3), new Range(4, 7)), ArchiveUtil.splitRanges(4, 8));
    }
}
