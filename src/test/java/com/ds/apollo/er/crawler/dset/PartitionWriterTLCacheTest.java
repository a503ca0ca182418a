/*
 * Tests PartitionWriterTLCache, which hands each thread a writer made by the supplier given to it.
 * Two threads each fetch their writer twice and write two values under their own key, and a single
 * close on the cache must flush both threads' writers so two partitions can be read back. The
 * supplier wraps the checked IOException of openSuccessPartitionWriter in UncheckedIOException
 * since the lambda cannot throw it.
 */
package com.ds.apollo.er.crawler.dset;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PartitionWriterTLCacheTest {

    @TempDir
    Path dir;

    @Test
    void eachThreadWritesThroughItsOwnWriterAndCloseFlushesThemAll() throws Exception {
        final CrawlDataSet dataSet = new CrawlDataSet(dir, "set");
        final PartitionWriterTLCache<String> cache = new PartitionWriterTLCache<>(() -> {
            try {
                return dataSet.openSuccessPartitionWriter();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });

        // Each thread takes its writer twice and writes two values under its own key
        final Object[][] writers = new Object[2][2];
        final Thread[] threads = new Thread[2];
        for (int t = 0; t < threads.length; t++) {
            final int index = t;
            threads[t] = new Thread(() -> {
                try {
                    writers[index][0] = cache.get();
                    cache.get().write("thread-" + index, "v1");
                    writers[index][1] = cache.get();
                    cache.get().write("thread-" + index, "v2");
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            });
            threads[t].start();
        }
        for (Thread thread : threads) {
            // Joining makes the threads' stores into writers visible here and ensures every write
            // is done before close.
            thread.join();
        }
        assertSame(writers[0][0], writers[0][1]);
        assertSame(writers[1][0], writers[1][1]);
        assertNotSame(writers[0][0], writers[1][0]);

        // Close runs on the main thread yet must reach writers created on the two other threads.
        cache.close();

        final Map<String, Object> values = new TreeMap<>();
        for (String id : dataSet.readPartitionIds()) {
            values.putAll(dataSet.readSuccessPartition(id).getData());
        }
        // One partition per thread's writer, each holding its thread's key with both values.
        assertEquals(2, dataSet.readPartitionIds().size());
        // values is a TreeMap, so the keys come out sorted whichever partition was read first.
        assertEquals(Arrays.asList("thread-0", "thread-1"), Arrays.asList(values.keySet().toArray()));
        for (Object set : values.values()) {
            assertEquals(new TreeSet<>(Arrays.asList("v1", "v2")), set);
        }
    }
}
