/*
 * Gives typed access to one crawl data set, which is a DataSet found by root path and id, holding
 * three kinds of partition: init and success partitions of String values and error partitions of
 * CrawlError values. Each writer opener passes DataSet the matching PartitionType id and the
 * serializer for that kind, plus optional metadata and buffer size. Each reader fetches the
 * partition through DataSet and then checks its stored type string against the expected id.
 * Type-filtered id queries turn the enum set into the same id strings before delegating.
 */
package com.ds.apollo.er.crawler.dset;

import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.concurrent.ThreadSafe;

@ThreadSafe
public class CrawlDataSet {

    /**
     * Held in static fields, so every instance uses these same serializer objects; init and
     * success partitions share the String serializer and differ only by type id.
     */
    private static final CrawlErrorSerializer CRAWL_ERROR_VALUE_SERIALIZER = new CrawlErrorSerializer();
    private static final StringSerializer STRING_VALUE_SERIALIZER = new StringSerializer();

    /**
     * Every public method delegates to this one wrapped instance.
     */
    private final DataSet dataSet;

    public CrawlDataSet(Path rootPath, String dataSetId) {
        this.dataSet = new DataSet(rootPath, dataSetId);
    }

    /**
     * Throws when the partition's stored type string differs from the expected one, for example
     * "crawl-success" against "crawl-init"; a null stored type also fails, since equals is called
     * on the expected string.
     */
    private static final <T> void assertPartitionType(Partition<T> partition, String expectedType) {

        if (!expectedType.equals(partition.getType())) {
            throw new RuntimeException("Partition '" + partition.getId() + "' is not of type '" + expectedType + "'");
        }
    }

    public String getId() {
        return dataSet.getId();
    }

    public Path getRootPath() {
        return dataSet.getRootPath();
    }

    // ---------------------------------------------------------------------------------------------------------------
    // Write API
    // ---------------------------------------------------------------------------------------------------------------

    public PartitionWriter<String> openInitPartitionWriter() throws IOException {
        // The write overloads differ only in whether metadata and a buffer size are passed on; the
        // type id and serializer pair is fixed per partition kind.
        return this.dataSet.openPartitionWriter(PartitionType.INIT.getId(), STRING_VALUE_SERIALIZER);
    }

    public PartitionWriter<String> openInitPartitionWriter(Map<String, String> metadata) throws IOException {
        return this.dataSet.openPartitionWriter(PartitionType.INIT.getId(), metadata, STRING_VALUE_SERIALIZER);
    }

    public PartitionWriter<String> openSuccessPartitionWriter(Map<String, String> metadata) throws IOException {
        return this.dataSet.openPartitionWriter(PartitionType.SUCCESS.getId(), metadata, STRING_VALUE_SERIALIZER);
    }

    public PartitionWriter<String> openSuccessPartitionWriter() throws IOException {
        return this.dataSet.openPartitionWriter(PartitionType.SUCCESS.getId(), STRING_VALUE_SERIALIZER);
    }

    public PartitionWriter<CrawlError> openErrorPartitionWriter(Map<String, String> metadata) throws IOException {
        return this.dataSet.openPartitionWriter(PartitionType.ERROR.getId(), metadata, CRAWL_ERROR_VALUE_SERIALIZER);
    }

    public PartitionWriter<CrawlError> openErrorPartitionWriter() throws IOException {
        return this.dataSet.openPartitionWriter(PartitionType.ERROR.getId(), CRAWL_ERROR_VALUE_SERIALIZER);
    }

    public PartitionWriter<String> openInitPartitionWriter(int bufferSize) throws IOException {
        return this.dataSet.openPartitionWriter(PartitionType.INIT.getId(), STRING_VALUE_SERIALIZER, bufferSize);
    }

    public PartitionWriter<String> openInitPartitionWriter(Map<String, String> metadata, int bufferSize) throws IOException {
        return this.dataSet.openPartitionWriter(PartitionType.INIT.getId(), metadata, STRING_VALUE_SERIALIZER, bufferSize);
    }

    public PartitionWriter<String> openSuccessPartitionWriter(int bufferSize) throws IOException {
        return this.dataSet.openPartitionWriter(PartitionType.SUCCESS.getId(), STRING_VALUE_SERIALIZER, bufferSize);
    }

    public PartitionWriter<String> openSuccessPartitionWriter(Map<String, String> metadata, int bufferSize) throws IOException {
        return this.dataSet.openPartitionWriter(PartitionType.SUCCESS.getId(), metadata, STRING_VALUE_SERIALIZER, bufferSize);
    }

    public PartitionWriter<CrawlError> openErrorPartitionWriter(Map<String, String> metadata, int bufferSize) throws IOException {
        return this.dataSet.openPartitionWriter(PartitionType.ERROR.getId(), metadata, CRAWL_ERROR_VALUE_SERIALIZER, bufferSize);
    }

    public PartitionWriter<CrawlError> openErrorPartitionWriter(int bufferSize) throws IOException {
        return this.dataSet.openPartitionWriter(PartitionType.ERROR.getId(), CRAWL_ERROR_VALUE_SERIALIZER, bufferSize);
    }

    // ---------------------------------------------------------------------------------------------------------------
    // Read API
    // ---------------------------------------------------------------------------------------------------------------

    public Set<String> readPartitionIds() throws IOException {
        return this.dataSet.readPartitionIds();
    }

    public Set<String> readPartitionIds(Comparator<PartitionHeader> sortComparator) throws IOException {
        return this.dataSet.readPartitionIds(sortComparator);
    }

    /**
     * Maps the enum set to its id strings, for example {INIT, ERROR} to {"crawl-init",
     * "crawl-error"}, since DataSet filters by raw type strings.
     */
    public Set<String> readPartitionIds(EnumSet<PartitionType> partitionTypes) throws IOException {
        return this.dataSet
                .readPartitionIds(partitionTypes.stream().map(PartitionType::getId).collect(Collectors.toSet()));
    }

    public Set<String> readPartitionIds(EnumSet<PartitionType> partitionTypes, Comparator<PartitionHeader> sortComparator)
            throws IOException {
        return this.dataSet.readPartitionIds(partitionTypes.stream().map(PartitionType::getId).collect(Collectors.toSet()),
                sortComparator);
    }

    /**
     * Reads only the header, then scans the three enum values for one whose id equals the stored
     * type string.
     */
    public PartitionType getPartitionType(String partitionId) throws IOException {

        final PartitionHeader header = readPartitionHeader(partitionId);

        for (PartitionType crawlPartitionType : PartitionType.values()) {

            if (crawlPartitionType.getId().equals(header.getType())) {
                return crawlPartitionType;
            }
        }

        // Reached for a type string none of the constants match, including null; the exception
        // message is that string.
        throw new UnsupportedOperationException(header.getType());
    }

    public PartitionHeader readPartitionHeader(String partitionId) throws IOException {
        return this.dataSet.readPartitionHeader(partitionId);
    }

    public Partition<String> readInitPartition(String partitionId) throws IOException {

        // Uses the DataSet overload without a serializer, while error partitions pass theirs
        // explicitly; the type check runs only after the read, so a wrong id fails after the
        // partition has been read.
        final Partition<String> partition = this.dataSet.readPartition(partitionId);
        assertPartitionType(partition, PartitionType.INIT.getId());
        return partition;
    }

    public Partition<String> readSuccessPartition(String partitionId) throws IOException {

        final Partition<String> partition = this.dataSet.readPartition(partitionId);
        assertPartitionType(partition, PartitionType.SUCCESS.getId());
        return partition;
    }

    public Partition<CrawlError> readErrorPartition(String partitionId) throws IOException {

        // Passes the CrawlError serializer so values decode as CrawlError rather than String.
        final Partition<CrawlError> partition = this.dataSet.readPartition(partitionId, CRAWL_ERROR_VALUE_SERIALIZER);
        assertPartitionType(partition, PartitionType.ERROR.getId());
        return partition;

    }

    public void deletePartition(String partitionId) throws IOException {
        this.dataSet.deletePartition(partitionId);
    }

    public final void dump(PrintStream printer) throws IOException {
        this.dataSet.dump(printer);
    }

    /**
     * The id strings are what is stored as a partition's type and what reads compare against, so
     * renaming one stops existing partitions of that kind from matching on read.
     */
    public enum PartitionType {
        INIT("crawl-init"),
        SUCCESS("crawl-success"),
        ERROR("crawl-error");

        private final String id;

        private PartitionType(String id) {
            this.id = Objects.requireNonNull(id, "id");
        }

        public String getId() {
            return this.id;
        }

    }

}
