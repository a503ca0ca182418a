/*
 * Holds the decoded header of one partition file: the owning data set, id, type, creation time,
 * data checksum, value count per key and string metas. Headers are ordered by creation time and
 * then by id, which DataSet uses as its default listing order. Equality and hashing, by contrast,
 * look at the id alone. The raw checksum bytes are visible only within the package, while a hex
 * form is public.
 */
package com.ds.apollo.er.crawler.dset;

import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.SortedMap;

import javax.annotation.Nonnull;

public class PartitionHeader implements Comparable<PartitionHeader>
{
   @Nonnull
   private final String dataSetId;

   @Nonnull
   private final String id;

   @Nonnull
   private final String type;

   private final long creationTimestamp;

   @Nonnull
   private final byte[] dataChecksumBytes;

   @Nonnull
   private final SortedMap<String,Integer> nbDataValuesPerKey;

   @Nonnull
   private final Map<String,String> metas;

   /**
    * Every argument except the timestamp must be non-null, otherwise NullPointerException is
    * thrown; the count and meta maps are stored as read-only views.
    */
   public PartitionHeader(@Nonnull String dataSetId, @Nonnull String id, @Nonnull String type, long creationTimestamp, byte[] dataChecksumBytes, @Nonnull SortedMap<String,Integer> nbDataValuesPerKey, @Nonnull Map<String,String> metas)
   {
      this.dataSetId = Objects.requireNonNull(dataSetId, "dataSetId");
      this.id = Objects.requireNonNull(id, "id");
      this.type = Objects.requireNonNull(type, "type");
      this.creationTimestamp = creationTimestamp;
      this.dataChecksumBytes = Objects.requireNonNull(dataChecksumBytes, "dataChecksumBytes");
      this.nbDataValuesPerKey = Collections.unmodifiableSortedMap(Objects.requireNonNull(nbDataValuesPerKey, "nbDataValuesPerKey"));
      this.metas = Collections.unmodifiableMap(Objects.requireNonNull(metas,"metas"));
   }

   /**
    * Compares timestamps first and falls back to id. For (100,"b") against (100,"a") the result is
    * positive; for (99,"z") against (100,"a") it is -1.
    */
   @Override
   public int compareTo(PartitionHeader otherPartitionHeader)
   {
      if(creationTimestamp > otherPartitionHeader.creationTimestamp)
         return 1;
      
      if(creationTimestamp < otherPartitionHeader.creationTimestamp)
         return -1;

      return id.compareTo(otherPartitionHeader.id);
   }

   @Override
   public boolean equals(Object obj)
   {
      if (this == obj)
         return true;
         
      if (obj == null)
         return false;
         
      if (!(obj instanceof PartitionHeader))
         return false;
      
      PartitionHeader other = (PartitionHeader) obj;
      if (!id.equals(other.id))
         return false;
      
      return true;
   }

   public String getCreationDateTimeAsString(DateTimeFormatter dateTimeFormatter)
   {
      return dateTimeFormatter.format(getCreationInstant());
   }

   /**
    * The stored timestamp is treated as milliseconds since the epoch.
    */
   public Instant getCreationInstant()
   {
      return Instant.ofEpochMilli(getCreationTimestamp());
   }


   public long getCreationTimestamp()
   {
      return creationTimestamp;
   }

   public String getDataChecksum()
   {
      return StringUtils.bytesToHex(dataChecksumBytes);
   }

   public String getDataSetId()
   {
      return dataSetId;
   }

   public String getId()
   {
      return id;
   }

   public Map<String,String> getMetas()
   {
      return metas;
   }
   
   /**
    * Returns null for an absent key, which covers every key when the file's format is below 2,
    * since no metas were read.
    */
   public String getMeta(String metaKey)
   {
      return metas.get(metaKey);
   }
   

   /**
    * Sums the per-key counts; for example, {a=2, b=3} gives 5.
    */
   public int getNbDataValues()
   {
      return 
            nbDataValuesPerKey
            .values()
            .stream()
            .mapToInt(Integer::intValue)
            .sum();   
   }

   public SortedMap<String, Integer> getNbDataValuesPerKey()
   {
      return nbDataValuesPerKey;
   }

   public String getType()
   {
      return type;
   }

   /**
    * Hashes the id only, matching equals.
    */
   @Override
   public int hashCode()
   {
      final int prime = 31;
      int result = 1;
      result = prime * result + id.hashCode();
      return result;
   }

   byte[] getDataChecksumBytes()
   {
      return dataChecksumBytes;
   }
}
