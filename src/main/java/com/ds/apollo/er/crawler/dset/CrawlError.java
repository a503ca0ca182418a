/*
 * Holds one crawl failure: a record ID, a physical record ID and a stack trace, each nullable and
 * set through the constructor or setters. Ordering, equality and hashing look only at the record
 * ID, so two errors for the same record are duplicates in a sorted or hashed set, whatever their
 * other fields hold.
 */
package com.ds.apollo.er.crawler.dset;

import java.io.Serializable;

import javax.annotation.Nullable;

/**
 * Define a crawl error detected during crawls process.
 */
public class CrawlError implements Comparable<CrawlError>, Serializable {

	private static final long serialVersionUID = 1L;

	private @Nullable String recordId;

	private @Nullable String recordPhysicalId;

	private @Nullable String errorStackTrace;

	public CrawlError() {
		// Empty object
	}

	/**
	 * Arguments come in a different order from the fields: stack trace second, physical ID third.
	 */
	public CrawlError(final String recordId, final String errorStackTrace, final String recordPhysicalId) {
		this.recordId = recordId;
		this.errorStackTrace = errorStackTrace;
		this.recordPhysicalId = recordPhysicalId;
	}

	/**
	 * Uses natural String order of record IDs, consistent with equals.
	 */
	@Override
	public int compareTo(final CrawlError o) {
		return recordId.compareTo(o.recordId);
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof CrawlError)) {
			return false;
		}
		final CrawlError other = (CrawlError) obj;
		if (recordId == null) {
			if (other.recordId != null) {
				return false;
			}
		} else if (!recordId.equals(other.recordId)) {
			return false;
		}
		return true;
	}

	public String getErrorStackTrace() {
		return errorStackTrace;
	}

	public String getRecordId() {
		return recordId;
	}

	public String getRecordPhysicalId() {
		return recordPhysicalId;
	}

	@Override
	public int hashCode() {
		// A null record ID counts as 0, so equal errors always share a hash.
		return 31 + ((recordId == null) ? 0 : recordId.hashCode());
	}

	public void setErrorStackTrace(final String errorStackTrace) {
		this.errorStackTrace = errorStackTrace;
	}

	public void setRecordId(final String recordId) {
		this.recordId = recordId;
	}

	public void setRecordPhysicalId(final String recordPhysicalId) {
		this.recordPhysicalId = recordPhysicalId;
	}

}
