/*
 * Gives each thread its own PartitionWriter, created lazily through the supplied initializer on
 * that thread's first get(). Every writer created is also recorded in a shared synchronized list,
 * so close() can close them all from any thread. Closing resets each thread's holder, so a later
 * get() on that thread builds and registers a new writer.
 */
package com.ds.apollo.er.crawler.dset;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.ThreadSafe;

@ThreadSafe
public class PartitionWriterTLCache<PartitionValueType> implements Closeable {

    public static interface PartitionWriterInitializer<PartitionValueType> {
        PartitionWriter<PartitionValueType> initializePartitionWriter();
    }
    /**
     * Per-thread holder. The initialized flag, not a null check, marks creation, so a null
     * returned by the initializer still counts as created.
     */
    private class LocalPartitionWriter {
        private @Nullable PartitionWriter<PartitionValueType> partitionWriter = null;
        private boolean initialized = false;

        /**
         * Resetting initialized lets the same thread-local holder build a fresh writer on its next
         * use.
         */
        public synchronized void destroy() throws IOException {
            partitionWriter.close();
            partitionWriter = null;
            initialized = false;
        }

        /**
         * Returns true only on the call that creates the writer, which tells
         * getLocalPartitionWriter to register the holder once per creation.
         */
        public synchronized boolean initialize(PartitionWriterInitializer<PartitionValueType> partitionWriterInitializer) {
            if (!initialized) {
                partitionWriter = partitionWriterInitializer
                    .initializePartitionWriter();
                initialized = true;
                return true;
            }
            return false;
        }
    }

    private final @Nonnull PartitionWriterInitializer<PartitionValueType> initializer;
    private final @Nonnull ThreadLocal<LocalPartitionWriter> threadLocalCache = buildLocalCache();
    private final @Nonnull List<LocalPartitionWriter> localPartitionWriters = Collections.synchronizedList(new ArrayList<LocalPartitionWriter>());

    public PartitionWriterTLCache(
        PartitionWriterInitializer<PartitionValueType> initializer) {
        this.initializer = Objects.requireNonNull(initializer, "initializer");
    }

    @Override
    public void close() throws IOException {
        // Iterating a synchronizedList requires holding the list's own lock, or a concurrent add
        // could throw ConcurrentModificationException.
        synchronized (localPartitionWriters) {
            for (LocalPartitionWriter localPartitionWriter : localPartitionWriters)
                localPartitionWriter.destroy();
        }
        localPartitionWriters.clear();
    }

    public PartitionWriter<PartitionValueType> get() {
        return getLocalPartitionWriter().partitionWriter;
    }

    private final ThreadLocal<LocalPartitionWriter> buildLocalCache() {
        return new ThreadLocal<LocalPartitionWriter>() {

            @Override
            protected synchronized LocalPartitionWriter initialValue() {
                return new LocalPartitionWriter();
            }
        };
    }

    private LocalPartitionWriter getLocalPartitionWriter() {
        LocalPartitionWriter localPartitionWriter = threadLocalCache.get();
        if (localPartitionWriter.initialize(initializer))
            localPartitionWriters.add(localPartitionWriter);
        return localPartitionWriter;
    }

}
