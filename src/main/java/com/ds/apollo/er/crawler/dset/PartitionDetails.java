/*
 * Read-only view over a partition header that works out its key and value counts once, when it is
 * built. It passes the header's fields through and formats the creation time with the supplied
 * formatter. Equality and hashing depend only on the header, while ordering goes by formatted
 * creation date, then by id.
 */
package com.ds.apollo.er.crawler.dset;

import java.time.format.DateTimeFormatter;
import java.util.Map;
import java.util.Objects;
import java.util.SortedMap;

public class PartitionDetails implements Comparable<PartitionDetails> {
    private final PartitionHeader partitionHeader;
    /**
     * Used only to render the creation date, so it also decides how compareTo orders instances.
     */
    private final DateTimeFormatter dateTimeFormatter;
    private final int nbKeys;
    private final int nbValues;

    public PartitionDetails(PartitionHeader partitionHeader, DateTimeFormatter dateTimeFormatter) {
        this.partitionHeader = Objects.requireNonNull(partitionHeader, "partitionHeader");
        this.dateTimeFormatter = Objects.requireNonNull(dateTimeFormatter, "dateTimeFormatter");

        // The key count is the number of entries in the per-key map, so {a=2, b=3} gives 2.
        this.nbKeys = partitionHeader.getNbDataValuesPerKey().keySet().size();

        // Adds up the per-key value counts, so {a=2, b=3} gives 5.
        this.nbValues = partitionHeader.getNbDataValuesPerKey().values().stream().mapToInt(Integer::intValue).sum();

    }

    public String getDataSetId() {
        return partitionHeader.getDataSetId();
    }

    public String getId() {
        return partitionHeader.getId();
    }

    /**
     * Matches the header's type string against each enum id in declaration order. An unknown type
     * throws UnsupportedOperationException with that type as its message.
     */
    public CrawlDataSet.PartitionType getType() {
        for (CrawlDataSet.PartitionType pt : CrawlDataSet.PartitionType.values()) {
            if (pt.getId().equals(partitionHeader.getType()))
                return pt;
        }

        throw new UnsupportedOperationException(partitionHeader.getType());
    }

    public String getCreationDate() {
        return partitionHeader.getCreationDateTimeAsString(dateTimeFormatter);
    }

    public SortedMap<String, Integer> getNbDataValuesPerKey() {
        return partitionHeader.getNbDataValuesPerKey();
    }

    public String getDataChecksum() {
        return partitionHeader.getDataChecksum();
    }

    public Map<String, String> getMetas() {
        return partitionHeader.getMetas();
    }

    public int getNbKeys() {
        return nbKeys;
    }

    public int getNbValues() {
        return nbValues;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Hashes only the header, which keeps it consistent with equals; the formatter and the
        // derived counts are left out.
        result = prime * result + ((partitionHeader == null) ? 0 : partitionHeader.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object)
            return true;

        if (object == null)
            return false;

        if (!(object instanceof PartitionDetails))
            return false;

        final PartitionDetails other = (PartitionDetails) object;

        if (partitionHeader == null) {
            if (other.partitionHeader != null)
                return false;
        }
        else if (!partitionHeader.equals(other.partitionHeader))
            return false;

        return true;
    }

    @Override
    public int compareTo(PartitionDetails other) {
        // Compares the formatted date strings, so the order is chronological only when the
        // formatter yields text that sorts that way. Equal dates fall back to comparing ids.
        int comparison = this.getCreationDate().compareTo(other.getCreationDate());

        if (comparison == 0)
            comparison = this.getId().compareTo(other.getId());

        return comparison;
    }
}
