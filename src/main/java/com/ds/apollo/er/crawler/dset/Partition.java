/*
 * Pairs a partition's header with its deserialized data: a sorted map from data key to a sorted
 * set of values. Identity, type, creation time and metas are all read through the header, so they
 * always match what the file's header declared. The data map is exposed only through a read-only
 * wrapper.
 */
package com.ds.apollo.er.crawler.dset;

import java.io.PrintStream;
import java.time.Instant;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.SortedMap;
import java.util.SortedSet;

import javax.annotation.Nonnull;

public class Partition<ValueType>
{
   @Nonnull
   private final PartitionHeader header;

   @Nonnull
   private final SortedMap<String,SortedSet<ValueType>> data;

   /**
    * Null arguments throw NullPointerException; the data map is wrapped read-only, and the header
    * is kept as given.
    */
   public Partition(@Nonnull PartitionHeader header, @Nonnull SortedMap<String, SortedSet<ValueType>> data)
   {
      this.header = Objects.requireNonNull(header, "header");
      this.data = Collections.unmodifiableSortedMap(Objects.requireNonNull(data, "data"));
   }

   /**
    * Prints a title line, then each key in sorted order as a heading followed by its values, one
    * per line and each prefixed with a space.
    */
   public void dump(PrintStream printStream)
   {
      printStream.format("Partition '%s' [type='%s', dataSetId='%s']", getId(), getType(), getDataSetId());
      printStream.append(System.lineSeparator());
      printStream.println("==========================================");

      for(Map.Entry<String, SortedSet<ValueType>> entry : data.entrySet())
      {
         printStream.format("%s", entry.getKey());
         printStream.println();
         printStream.println("------------------------------------------");

         for(Object value : entry.getValue())
         {
            printStream.format(" %s", value);
            printStream.println();
         }

         printStream.println();
      }
   }

   public Instant getCreationInstant()
   {
      return header.getCreationInstant();
   }

   public SortedMap<String, SortedSet<ValueType>> getData()
   {
      return data;
   }

   public String getDataSetId()
   {
      return header.getDataSetId();
   }

   public String getId()
   {
      return header.getId();
   }

   public String getMeta(String metaKey)
   {
      return header.getMeta(metaKey);
   }

   public String getType()
   {
      return header.getType();
   }
}
