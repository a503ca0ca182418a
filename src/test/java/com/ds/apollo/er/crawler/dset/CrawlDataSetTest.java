/*
 * Tests partition storage in CrawlDataSet. writeDataSet, shared with the CLI and CrawlDataSets
 * tests, writes one partition of each type through the typed writers and returns the ids in
 * readPartitionIds order, which the tests expect to match the write order. The tests read
 * partitions back by type and check headers, listener events, the rollover of a writer opened with
 * a value limit, deletion, filtering by type, and the errors for a wrong type, a flipped data byte
 * and a foreign serialized class.
 */
package com.ds.apollo.er.crawler.dset;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InvalidClassException;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.ds.apollo.er.crawler.dset.CrawlDataSet.PartitionType;

class CrawlDataSetTest {

    @TempDir
    Path dir;

    /** Writes an init (with metadata), a success and an error partition, in that order; returns their ids. */
    static List<String> writeDataSet(CrawlDataSet dataSet) throws Exception {
        // Each writer is closed by try-with-resources before the pause and the next writer, so
        // each block ends up as its own partition.
        try (PartitionWriter<String> init = dataSet.openInitPartitionWriter(Collections.singletonMap("crawler", "test"))) {
            // Two values under site-a and one under site-b give the three values the header counts
            // later.
            init.write("site-a", "http://a/1");
            init.write("site-a", "http://a/2");
            init.write("site-b", "http://b/1");
        }
        // The pauses keep the partitions' creation moments apart so readPartitionIds lists them in
        // write order.
        Thread.sleep(5);
        try (PartitionWriter<String> success = dataSet.openSuccessPartitionWriter()) {
            success.write("site-a", "record-a1");
        }
        Thread.sleep(5);
        try (PartitionWriter<CrawlError> errors = dataSet.openErrorPartitionWriter()) {
            // CrawlError takes record id, stack trace text and physical record id in that order,
            // matching the getters checked below.
            errors.write("site-b", new CrawlError("record-b2", "java.io.IOException: <timeout>", "b/2"));
        }
        return new ArrayList<>(dataSet.readPartitionIds());
    }

    @Test
    void writesAndReadsBackEachPartitionType() throws Exception {
        final CrawlDataSet dataSet = new CrawlDataSet(dir, "set");
        final List<String> ids = writeDataSet(dataSet);

        assertEquals(3, ids.size());
        assertEquals(Arrays.asList(PartitionType.INIT, PartitionType.SUCCESS, PartitionType.ERROR),
                Arrays.asList(dataSet.getPartitionType(ids.get(0)), dataSet.getPartitionType(ids.get(1)),
                        dataSet.getPartitionType(ids.get(2))));

        final Partition<String> init = dataSet.readInitPartition(ids.get(0));
        // Values under one key come back as a sorted set, so they are compared with a TreeSet.
        assertEquals(new TreeSet<>(Arrays.asList("http://a/1", "http://a/2")), init.getData().get("site-a"));
        assertEquals(new TreeSet<>(Arrays.asList("http://b/1")), init.getData().get("site-b"));
        assertEquals("test", init.getMeta("crawler"));
        // A read partition keeps the id of the data set that wrote it.
        assertEquals("set", init.getDataSetId());

        assertEquals(Collections.singletonMap("site-a", new TreeSet<>(Arrays.asList("record-a1"))),
                dataSet.readSuccessPartition(ids.get(1)).getData());

        final CrawlError error = dataSet.readErrorPartition(ids.get(2)).getData().get("site-b").first();
        assertEquals(Arrays.asList("record-b2", "java.io.IOException: <timeout>", "b/2"),
                Arrays.asList(error.getRecordId(), error.getErrorStackTrace(), error.getRecordPhysicalId()));

        final PartitionHeader header = dataSet.readPartitionHeader(ids.get(0));
        // The count is of values, not keys: three URLs spread over two keys.
        assertEquals(3, header.getNbDataValues());
        assertEquals(40, header.getDataChecksum().length());
    }

    @Test
    void listenersAreToldOfEachPartitionWrittenUntilUnregistered() throws Exception {
        final CrawlDataSet dataSet = new CrawlDataSet(dir, "set");
        final List<Object[]> events = new ArrayList<>();
        // The lambda keeps the six arguments in listener order; event[2] is the partition id and
        // event[4] the value count used below.
        final IPartitionWriterEventListener listener = (dataSetId, type, partitionId, path, nbValues, timestamp) -> events
                .add(new Object[] { dataSetId, type, partitionId, path, nbValues, timestamp });

        // With a limit of 2 the writer ends a partition each time it holds 2 values: v1 and v2,
        // then v3 and v4, roll over while writing and flush emits v5 alone, giving counts 2, 2, 1.
        try (PartitionWriter<String> writer = dataSet.openSuccessPartitionWriter(2)) {
            writer.registerEventListener(listener);
            for (String value : new String[] { "v1", "v2", "v3", "v4", "v5" }) {
                writer.write("key", value);
            }
            writer.flush();
            writer.unregisterEventListener(listener);
            // v6 goes into a fourth partition written when the try block closes the writer, after
            // the listener is gone, hence four partitions but three events.
            writer.write("key", "v6");
        }

        // A new partition each 2 values, the rest on flush; nothing is told after unregistering
        assertEquals(4, dataSet.readPartitionIds().size());
        assertEquals(3, events.size());
        final List<Integer> counts = new ArrayList<>();
        for (Object[] event : events) {
            final PartitionHeader header = dataSet.readPartitionHeader((String) event[2]);
            // Each event must match its partition's header: data set id, the type name
            // "crawl-success", the file path under <dir>/set, the value count and the creation
            // timestamp.
            assertEquals(Arrays.asList("set", "crawl-success", header.getId(), dir.resolve("set").resolve(header.getId()),
                    header.getNbDataValues(), header.getCreationTimestamp()), Arrays.asList(event));
            counts.add((Integer) event[4]);
        }
        assertEquals(Arrays.asList(2, 2, 1), counts);
    }

    @Test
    void deletePartitionRemovesItAndRefusesAnUnknownOne() throws Exception {
        final CrawlDataSet dataSet = new CrawlDataSet(dir, "set");
        final List<String> ids = writeDataSet(dataSet);

        dataSet.deletePartition(ids.get(1));

        assertEquals(Arrays.asList(ids.get(0), ids.get(2)), new ArrayList<>(dataSet.readPartitionIds()));
        // Deleting the same id a second time throws instead of passing silently.
        assertThrows(NoSuchDataSetPartitionException.class, () -> dataSet.deletePartition(ids.get(1)));
    }

    @Test
    void readPartitionIdsKeepsTheTypesAskedForAndSkipsTmpFiles() throws Exception {
        final CrawlDataSet dataSet = new CrawlDataSet(dir, "set");
        final List<String> ids = writeDataSet(dataSet);
        // A partition still being written: not a readable partition yet
        Files.write(dataSet.getRootPath().resolve("pending" + PartitionWriter.TMP_FILE_EXT), new byte[] { 0, 2 });

        assertEquals(ids, new ArrayList<>(dataSet.readPartitionIds()));
        assertEquals(Arrays.asList(ids.get(0), ids.get(2)),
                new ArrayList<>(dataSet.readPartitionIds(EnumSet.of(PartitionType.INIT, PartitionType.ERROR))));
    }

    @Test
    void readingRefusesTheWrongTypeAndACorruptedDataSection() throws Exception {
        final CrawlDataSet dataSet = new CrawlDataSet(dir, "set");
        final List<String> ids = writeDataSet(dataSet);

        // Reading an error partition as init fails with a message naming the expected type.
        final RuntimeException wrongType = assertThrows(RuntimeException.class, () -> dataSet.readInitPartition(ids.get(2)));
        assertTrue(wrongType.getMessage().contains("is not of type 'crawl-init'"), wrongType.getMessage());

        final Path successPath = dataSet.getRootPath().resolve(ids.get(1));
        final byte[] bytes = Files.readAllBytes(successPath);
        // Flipping the lowest bit of the last byte changes the data without changing the file
        // length, and the read must still notice it.
        bytes[bytes.length - 1] ^= 1;
        Files.write(successPath, bytes);
        final IllegalStateException corrupted = assertThrows(IllegalStateException.class,
                () -> dataSet.readSuccessPartition(ids.get(1)));
        assertTrue(corrupted.getMessage().startsWith("Corrupted data section"), corrupted.getMessage());
    }

    @Test
    void crawlErrorSerializerRefusesAnotherClass() throws Exception {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            // A Date is a valid serialized object of a class other than CrawlError.
            out.writeObject(new Date());
        }

        final RuntimeException refused = assertThrows(RuntimeException.class,
                () -> new CrawlErrorSerializer().deserialize(bytes.toByteArray()));
        // The refusal surfaces as a RuntimeException whose cause is InvalidClassException, the
        // exception Java serialization raises when it rejects a class while reading.
        assertInstanceOf(InvalidClassException.class, refused.getCause());
    }
}
