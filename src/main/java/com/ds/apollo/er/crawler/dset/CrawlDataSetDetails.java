/*
 * Summarises one crawl data set: its id, a last-modified date string, and per-type counts of keys,
 * values and partitions. The constructor rejects a null id or null maps, and it turns a null date
 * into an empty string. Instances sort by date string and then by id. Equality and hash code use
 * the id alone.
 */
package com.ds.apollo.er.crawler.dset;

import java.util.Collections;
import java.util.Objects;
import java.util.SortedMap;

public class CrawlDataSetDetails implements Comparable<CrawlDataSetDetails> {

    private final String id;

    private final String lastModifiedDate;

    private final SortedMap<String, Integer> nbKeysPerType;

    private final SortedMap<String, Integer> nbValuesPerType;

    private final SortedMap<String, Integer> nbPartitionsPerType;

    public CrawlDataSetDetails(String id, String lastModifiedDate, SortedMap<String, Integer> nbKeysPerType, SortedMap<String, Integer> nbValuesPerType,
            SortedMap<String, Integer> nbPartitionsPerType) {

        this.id = Objects.requireNonNull(id, "id");
        // An empty string stands for a missing date, so compareTo never sees null; an empty date
        // sorts before any non-empty one.
        this.lastModifiedDate = lastModifiedDate == null ? "" : lastModifiedDate;
        // Wraps the caller's map in a read-only view rather than copying it, so later changes the
        // caller makes to that map still show through the getters.
        this.nbKeysPerType = Collections.unmodifiableSortedMap(Objects.requireNonNull(nbKeysPerType, "nbKeysPerType"));
        this.nbValuesPerType = Collections.unmodifiableSortedMap(Objects.requireNonNull(nbValuesPerType, "nbValuesPerType"));
        this.nbPartitionsPerType = Collections.unmodifiableSortedMap(Objects.requireNonNull(nbPartitionsPerType, "nbPartitionsType"));
    }

    @Override
    public int compareTo(CrawlDataSetDetails o) {

        // Plain lexicographic string order, so "9" sorts after "10"; when dates are equal, for
        // example both empty, the id decides.
        int r = this.lastModifiedDate.compareTo(o.lastModifiedDate);

        if (r == 0) {
            r = this.id.compareTo(o.id);
        }

        return r;
    }

    @Override
    public boolean equals(Object obj) {

        if (this == obj) {
            return true;
        }

        if (!(obj instanceof CrawlDataSetDetails)) {
            return false;
        }
        final CrawlDataSetDetails other = (CrawlDataSetDetails) obj;

        // Only the id is compared, so two summaries with the same id but different counts or dates
        // are equal.
        if (!this.id.equals(other.id)) {
            return false;
        }

        return true;
    }

    public String getId() {
        return id;
    }

    public String getLastModifiedDate() {
        return this.lastModifiedDate;
    }

    public SortedMap<String, Integer> getNbKeysPerType() {
        return nbKeysPerType;
    }

    public SortedMap<String, Integer> getNbPartitionsPerType() {
        return nbPartitionsPerType;
    }

    public SortedMap<String, Integer> getNbValuesPerType() {
        return nbValuesPerType;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Hashes the id alone, matching equals, so summaries with equal ids fall in the same hash
        // bucket.
        result = prime * result + this.id.hashCode();
        return result;
    }

}
