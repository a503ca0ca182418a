/*
 * Buffers values in memory, grouped by string key with duplicates dropped and both keys and values
 * kept sorted, and writes them out as partition files under a dataset root directory. Each write
 * call adds one value and triggers a disk write once the count of distinct buffered values reaches
 * the configured limit, while flush and close force a write of whatever is buffered. A partition
 * is written to a sibling temporary file and then atomically moved into place. Registered
 * listeners are notified next, then the buffer, partition id and counter are reset. Every public
 * method that changes state synchronizes on the writer, which guards the shared buffer, digest and
 * listener set.
 */
package com.ds.apollo.er.crawler.dset;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.ThreadSafe;

/**
 * PartitionWriter is a thread safe disk based index builder. Values are
 * buffered in memory per key and written to disk as a new partition once the
 * maximum number of values is reached or when the writer is flushed. Each
 * partition is first written to a temporary file in the dataSetRootPath and
 * then atomically moved to its final partition path.
 * <p>
 * Partitions are generated using parameters of this class.
 * 
 */
@ThreadSafe
public class PartitionWriter<ValueType> implements Closeable {

    /**
     * Suffix appended to the final partition file name to form the temporary file, so that "p" is
     * first written as "p.tmp".
     */
    public final static String TMP_FILE_EXT = ".tmp";
    public final static String DIGEST_ALGORITHM = "SHA-1";

    // Default maximum number of values that can be added to the builder
    // before a new partition is written
    private final static int MAX_PARTITION_NB_VALUES = 1000000;
    // Version of writer format
    private final static short FORMAT_VERSION = 2;

    private final @Nonnull String dataSetId;
    private final @Nonnull Path dataSetRootPath;
    private final @Nonnull String partitionType;
    private final @Nonnull Map<String, String> partitionMetas;
    /**
     * A HashSet, so registering the same listener twice has no effect and the notification order
     * is unspecified.
     */
    private final @Nonnull Set<IPartitionWriterEventListener> eventListeners = new HashSet<IPartitionWriterEventListener>();
    /**
     * Keys and each key's values are kept in natural order, which fixes the order they are written
     * in; ValueType must therefore be mutually comparable.
     */
    private final @Nonnull SortedMap<String, SortedSet<ValueType>> curPartitionData;
    private final @Nonnull IPartitionValueSerializer<ValueType> valueSerializer;

    private final int maxPartitionNbValues;
    /**
     * Shared across partitions; each digest() call resets it for the next partition.
     */
    private final @Nonnull MessageDigest messageDigest;

    /**
     * Assigned before any data arrives and kept across flushes that write nothing, so an empty
     * flush does not consume an id.
     */
    private String curPartitionId;
    /**
     * Counts distinct values summed over all keys, not the number of write calls.
     */
    private int curPartitionNbValues;
    private boolean closed = false;

    public PartitionWriter(
	    final @Nonnull Path dataSetRootPath,
	    final @Nonnull String dataSetId,
	    final @Nonnull String partitionType,
	    final @Nonnull IPartitionValueSerializer<ValueType> valueSerializer)
	    throws IOException {
	// Delegates with no partition metadata and the default limit of one million values.
	this(dataSetRootPath, dataSetId, partitionType, Collections.emptyMap(),
		valueSerializer);
    }

    public PartitionWriter(
	    final @Nonnull Path dataSetRootPath,
	    final @Nonnull String dataSetId,
	    final @Nonnull String partitionType,
	    final @Nonnull IPartitionValueSerializer<ValueType> valueSerializer,
	    final int maxPartitionNbValues) throws IOException {
	this(dataSetRootPath, dataSetId, partitionType, Collections.emptyMap(),
		valueSerializer, maxPartitionNbValues);
    }

    public PartitionWriter(
	    final @Nonnull Path dataSetRootPath,
	    final @Nonnull String dataSetId,
	    final @Nonnull String partitionType,
	    final @Nonnull Map<String, String> partitionMetas,
	    final @Nonnull IPartitionValueSerializer<ValueType> valueSerializer)
	    throws IOException {
	this(dataSetRootPath, dataSetId, partitionType, partitionMetas,
		valueSerializer, MAX_PARTITION_NB_VALUES);
    }

    public PartitionWriter(
	    final @Nonnull Path dataSetRootPath,
	    final @Nonnull String dataSetId,
	    final @Nonnull String partitionType,
	    final @Nonnull Map<String, String> partitionMetas,
	    final @Nonnull IPartitionValueSerializer<ValueType> valueSerializer,
	    final int maxPartitionNbValues) throws IOException {
	Objects.requireNonNull(dataSetRootPath, "dataSetRootPath");
	Objects.requireNonNull(dataSetId, "dataSetId");
	Objects.requireNonNull(partitionType, "partitionType");
	Objects.requireNonNull(partitionMetas, "partitionMetas");

	// A plain file at this path passes the exists check but fails the directory check below.
	if (!Files.exists(dataSetRootPath))
	    Files.createDirectories(dataSetRootPath);
	if (!Files.isDirectory(dataSetRootPath))
	    throw new RuntimeException(
		    "dataSetRootPath is not a valid directory");
	if (maxPartitionNbValues <= 0)
	    throw new IllegalArgumentException(
		    "maxPartitionNbValues MUST BE > 0");

	this.maxPartitionNbValues = maxPartitionNbValues;
	this.partitionMetas = partitionMetas;
	this.dataSetId = dataSetId;
	this.dataSetRootPath = dataSetRootPath;
	this.partitionType = partitionType;
	this.curPartitionData = new TreeMap<String, SortedSet<ValueType>>();
	// The first partition gets its id up front, so a write that reaches the limit immediately
	// already has a path.
	this.curPartitionId = createNewPartitionId();
	this.curPartitionNbValues = 0;
	this.valueSerializer = Objects.requireNonNull(valueSerializer,
		"valueSerializer");

	try {
	    this.messageDigest = MessageDigest.getInstance(DIGEST_ALGORITHM);
	} catch (NoSuchAlgorithmException e) {
	    throw new RuntimeException(e);
	}
    }

    @Override
    public synchronized void close() throws IOException {
	// A second close returns quietly instead of throwing.
	if (closed)
	    return;

	// Flushing before setting the flag lets flush pass its open check. If the flush throws, the
	// writer stays open and close can be called again.
	flush();
	closed = true;
    }

    public synchronized void flush() throws IOException {
	ensureOpen();
	writeCurrentPartitionToDisk();
    }

    public String getDataSetId() {
	return dataSetId;
    }

    public String getPartitionType() {
	return partitionType;
    }

    public synchronized boolean registerEventListener(
	    IPartitionWriterEventListener eventListener) {
	return eventListeners.add(eventListener);
    }

    public synchronized boolean unregisterEventListener(
	    IPartitionWriterEventListener eventListener) {
	return eventListeners.remove(eventListener);
    }

    public synchronized void write(String key, ValueType value)
	    throws IOException {
	ensureOpen();

	SortedSet<ValueType> keyData = curPartitionData.get(key);
	if (keyData == null) {
	    keyData = new TreeSet<ValueType>();
	    curPartitionData.put(key, keyData);
	}

	// A repeated value under the same key is not counted, but the same value under two keys counts
	// twice. Example with limit 3: write(a,x), write(a,x), write(b,x), write(a,y) give counts 1,
	// 1, 2, 3, so the fourth call writes the partition.
	if (keyData.add(value))
	    curPartitionNbValues++;
	if (curPartitionNbValues >= maxPartitionNbValues)
	    writeCurrentPartitionToDisk();
    }

    private final void ensureOpen() throws IOException {
	if (closed)
	    throw new IOException("Writer closed");
    }

    /**
     * Returns the bytes written, or zero for an empty buffer, in which case no listener runs and
     * no state is reset.
     */
    private final int writeCurrentPartitionToDisk() throws IOException {
	Path partitionPath = DataSetHelper.getPartitionPath(dataSetRootPath,
		curPartitionId);
	long creationTimestamp = System.currentTimeMillis();
	int writtenBytes = writePartitionToDisk(messageDigest, dataSetId,
		curPartitionId, partitionType, creationTimestamp, partitionPath, curPartitionData,
		partitionMetas, valueSerializer);
	if (writtenBytes > 0) {
	    // Listeners run before the buffer is cleared, so the summed set sizes equal the number of
	    // values in the partition just written.
	    for (IPartitionWriterEventListener listener : eventListeners)
		listener.onNewPartitionWritten(dataSetId, partitionType,
			curPartitionId, partitionPath,
			curPartitionData.values().stream()
				.mapToInt(curSet -> curSet.size()).sum(),
			creationTimestamp);

	    curPartitionData.clear();
	    this.curPartitionId = createNewPartitionId();
	    this.curPartitionNbValues = 0;
	}
	return writtenBytes;
    }

    private final int writePartitionToDisk(MessageDigest messageDigest,
	    String dataSetId,
	    String partitionId,
	    String partitionType,
	    long creationTimestamp,
	    Path resultPath,
	    SortedMap<String, SortedSet<ValueType>> partitionData,
	    Map<String, String> partitionMetas,
	    IPartitionValueSerializer<ValueType> valueSerializer)
	    throws IOException {
	int nbWrittenBytes = 0;
	// An empty buffer produces no file at all.
	if (partitionData.size() > 0) {
	    Path tmpPath = resultPath.resolveSibling(resultPath.getFileName()
		    + TMP_FILE_EXT);
	    try (DataOutputStream dos = new DataOutputStream(
		    new BufferedOutputStream(Files.newOutputStream(tmpPath)))) {
		// Header order: format version, dataset id, partition id, type and creation time. A reader
		// must consume the fields in this same sequence.
		dos.writeShort(FORMAT_VERSION);
		dos.writeUTF(dataSetId);
		dos.writeUTF(partitionId);
		dos.writeUTF(partitionType);
		dos.writeLong(creationTimestamp);

		// The key index lists each key with its value count in sorted order, letting a reader
		// split the flat value block that follows back into keys.
		dos.writeInt(partitionData.keySet().size());
		for (Entry<String, SortedSet<ValueType>> curEntry : partitionData
			.entrySet()) {
		    dos.writeUTF(curEntry.getKey());
		    dos.writeInt(curEntry.getValue().size());
		}

		// Metadata pairs follow in the iteration order of the supplied map.
		dos.writeInt(partitionMetas.keySet().size());
		for (Entry<String, String> curEntry : partitionMetas
			.entrySet()) {
		    dos.writeUTF(curEntry.getKey());
		    dos.writeUTF(curEntry.getValue());
		}

		// Values are serialized into memory first because their digest and total length must be
		// written before the block itself.
		byte[] partitionArray;
		try (ByteArrayOutputStream baos = new ByteArrayOutputStream();) {
		    try (DataOutputStream dosTmp = new DataOutputStream(baos)) {
			for (Entry<String, SortedSet<ValueType>> curEntry : partitionData
				.entrySet()) {
			    for (ValueType curValue : curEntry.getValue()) {
				byte[] valueBlob = valueSerializer
					.serialize(curValue);
				// Each value is prefixed by its byte length, so values of any size can be read
				// back one by one.
				dosTmp.writeInt(valueBlob.length);
				dosTmp.write(valueBlob);
			    }
			}
			dosTmp.flush();
		    }
		    partitionArray = baos.toByteArray();
		}

		// The digest covers only the value block, not the header or the key index.
		messageDigest.update(partitionArray);
		dos.writeInt(messageDigest.getDigestLength());
		dos.write(messageDigest.digest());
		dos.writeInt(partitionArray.length);
		dos.write(partitionArray);
		dos.flush();
		// The count includes every byte sent through this stream, header included;
		// DataOutputStream caps it at Integer.MAX_VALUE.
		nbWrittenBytes = dos.size();
	    }
	    // The atomic move means the final path never holds a partly written file; it throws if the
	    // file system cannot move atomically.
	    Files.move(tmpPath, resultPath, StandardCopyOption.ATOMIC_MOVE);
	}
	return nbWrittenBytes;
    }

    /**
     * A random UUID string, so ids from separate writers sharing a root directory do not collide
     * in practice.
     */
    private final static String createNewPartitionId() {
	return UUID.randomUUID().toString();
    }

}
