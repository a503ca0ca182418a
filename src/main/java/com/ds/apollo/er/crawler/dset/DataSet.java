/*
 * Reads and manages a data set stored as one file per partition, in a directory named by the data
 * set id inside a given parent directory. Each partition file starts with a header holding the
 * format, data set id, partition id, type, creation time, per-key value counts, optional metas and
 * a checksum. A length-prefixed data section follows the header. Listing, key lookup and header
 * reads decode only the header, while full reads also verify the data checksum and deserialize the
 * values. Writing is handed to PartitionWriter, which receives this set's root path and id. The
 * root directory may be absent: listing then yields nothing, while reads and deletes throw.
 */
package com.ds.apollo.er.crawler.dset;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.ThreadSafe;

@ThreadSafe
class DataSet
{
   /**
    * Orders headers by their natural order: creation timestamp first, then partition id.
    */
   private static final Comparator<PartitionHeader> DEFAULT_PARTITION_HEADER_COMPARATOR = new Comparator<PartitionHeader>()
   {
      @Override
      public int compare(PartitionHeader partitionHeader1, PartitionHeader partitionHeader2)
      {
         return partitionHeader1.compareTo(partitionHeader2);
      }
   };
   /**
    * Partition type used by openPartitionWriter when no type is given.
    */
   private static final String DEFAULT_PARTITION_TYPE = "__DEFAULT__";
   /**
    * One instance serves as both serializer and deserializer in the overloads that take no value
    * serializer, so String values are written and read the same way.
    */
   private static final StringSerializer STRING_VALUE_SERIALIZER = new StringSerializer();

   private final String id;
   private final Path rootPath;


   /**
    * Only the parent directory must exist; the data set's root is parent/dataSetId and may not
    * exist yet.
    */
   public DataSet(Path dataSetParentDir, String dataSetId)
   {
      assertDataSetParentDirExists(dataSetParentDir, dataSetId);
      this.rootPath = dataSetParentDir.resolve(dataSetId);
      
      this.id = dataSetId;

   }

   private static final void assertDataSetParentDirExists(Path dataSetParentDir, String dataSetId)
   {
      Objects.requireNonNull(dataSetParentDir, "dataSetParentDir");
      Objects.requireNonNull(dataSetId, "dataSetId");

      // A missing or non-directory parent is rejected with IllegalArgumentException; null
      // arguments fail earlier with NullPointerException.
      if(Files.notExists(dataSetParentDir) || !Files.isDirectory(dataSetParentDir))
         throw new IllegalArgumentException("dataSetParentDir '"+dataSetParentDir.toAbsolutePath().toString()+"' does not exists or is not a valid directory");
   }

   /**
    * Partition files are looked up as rootPath/partitionId, so this rejects a file whose stored id
    * differs from its file name, throwing IllegalStateException.
    */
   private static final void assertPartitionHeaderMatchesPartitionId(final PartitionHeader partitionHeader, final String partitionId)
   {
      if(!partitionId.equals(partitionHeader.getId()))
         throw new IllegalStateException("PartitionHeader id '"+partitionHeader.getId()+"' does not match expected partition id '"+partitionId+"'");
   }

   public String getId()
   {
      return id;
   }

   public Path getRootPath()
   {
      return rootPath;
   }

   public Set<String> readPartitionIds() throws IOException
   {
      return readPartitionIds(DEFAULT_PARTITION_HEADER_COMPARATOR);
   }

   public Set<String> readPartitionIds(Comparator<PartitionHeader> partitionHeaderComparator) throws IOException
   {
      return readPartitionIds(Collections.<String>emptySet(), partitionHeaderComparator);
   }

   /**
    * Wraps the single type in a set and uses the default comparator.
    */
   public Set<String> readPartitionIds(String partitionType) throws IOException
   {
      Set<String> partitionTypes = new HashSet<>();
      partitionTypes.add(partitionType);
      return readPartitionIds(partitionTypes);
   }

   public Set<String> readPartitionIds(Set<String> partitionTypes) throws IOException
   {
      return readPartitionIds(partitionTypes, DEFAULT_PARTITION_HEADER_COMPARATOR);
   }

   /**
    * Reads every partition header and keeps those whose type is in partitionTypes; an empty set
    * keeps all types. It then sorts them with the comparator, and the LinkedHashSet preserves that
    * order. With the default comparator, headers (t=5,"x"), (t=3,"z") and (t=5,"a") yield z, a, x.
    */
   public Set<String> readPartitionIds(Set<String> partitionTypes, Comparator<PartitionHeader> partitionHeaderComparator) throws IOException
   {
      Objects.requireNonNull(partitionTypes, "partitionTypes");
      Objects.requireNonNull(partitionHeaderComparator, "partitionHeaderComparator");
      
      SortedMap<String,Set<PartitionHeader>> typesToPartitionHeaders = mapPartitionTypesAndHeaders();

      return 
         typesToPartitionHeaders
         .values()
         .stream()
         .flatMap(Set::stream)
         .filter(partitionHeader -> partitionTypes==null || partitionTypes.isEmpty() || partitionTypes.contains(partitionHeader.getType()))
         .sorted(partitionHeaderComparator)
         .map(PartitionHeader::getId)
         .collect(Collectors.toCollection(LinkedHashSet::new));
   }

   public Partition<String> readPartition(String partitionId) throws IOException
   {
      return readPartition(partitionId, STRING_VALUE_SERIALIZER);
   }

   /**
    * Reads a whole partition: the header, then an int length and that many data bytes, whose
    * digest must match the header's checksum or IllegalStateException is thrown. The data bytes
    * are then split into int-length-prefixed values, taken per key in the header's sorted key
    * order. For counts {a=2, b=1}, the first two values go to "a" and the third to "b". Values
    * land in TreeSets, so values that compare equal collapse into one.
    */
   public <ValueType extends Comparable<ValueType>> Partition<ValueType> readPartition(String partitionId, IPartitionValueDeserializer<ValueType> partitionValueDeserializer) throws IOException
   {
      assertDataSetExists();

      Path partitionPath = assertPartitionExistsAndGetPath(partitionId);

      SortedMap<String,SortedSet<ValueType>> partitionData = new TreeMap<>();

      try (DataInputStream dataInputStream = new DataInputStream(new BufferedInputStream(Files.newInputStream(partitionPath))))
      {
         PartitionHeader partitionHeader = readPartitionHeader(dataInputStream);

         assertPartitionHeaderMatchesPartitionId(partitionHeader, partitionId);

         MessageDigest messageDigest = null;

         try
         {
            // The algorithm name comes from PartitionWriter, so read and write checksums are
            // computed the same way. An unavailable algorithm is rethrown as an unchecked
            // RuntimeException.
            messageDigest = MessageDigest.getInstance(PartitionWriter.DIGEST_ALGORITHM);
         }
         catch (NoSuchAlgorithmException e)
         {
            throw new RuntimeException(e);
         }

         byte[] dataBytes = new byte[dataInputStream.readInt()];
         dataInputStream.readFully(dataBytes);

         messageDigest.update(dataBytes);
         
         byte[] computedDataChecksumBytes = messageDigest.digest();
         
         byte[] expectedDataChecksumBytes = partitionHeader.getDataChecksumBytes();

         // MessageDigest.isEqual compares whole arrays, so a stored checksum of a different length
         // also fails.
         if(!MessageDigest.isEqual(computedDataChecksumBytes, expectedDataChecksumBytes))
            throw new IllegalStateException("Corrupted data section: computed digest '"+StringUtils.bytesToHex(computedDataChecksumBytes)+"' different than expected digest '"+StringUtils.bytesToHex(expectedDataChecksumBytes)+"'");

         try(DataInputStream simpleDataInputStream = new DataInputStream(new ByteArrayInputStream(dataBytes)))
         {
            for(Map.Entry<String,Integer> dataValueDetails : partitionHeader.getNbDataValuesPerKey().entrySet())
            {
               SortedSet<ValueType> values = partitionData.computeIfAbsent(dataValueDetails.getKey(), key -> new TreeSet<>());

               int nbValues = dataValueDetails.getValue();

               for(int i = 0; i < nbValues; i++)
               {
                  byte[] serializedValue = new byte[simpleDataInputStream.readInt()];

                  simpleDataInputStream.readFully(serializedValue);

                  values.add(partitionValueDeserializer.deserialize(serializedValue));
               }
            }
         }

         return new Partition<>(partitionHeader, partitionData);
      }
   }

   /**
    * Reads only the header, leaving the data section unread and unverified.
    */
   public PartitionHeader readPartitionHeader(String partitionId) throws IOException
   {
      Path partitionPath = assertPartitionExistsAndGetPath(partitionId);

      try (DataInputStream dataInputStream = new DataInputStream(new BufferedInputStream(Files.newInputStream(partitionPath))))
      {
         PartitionHeader partitionHeader = readPartitionHeader(dataInputStream);

         assertPartitionHeaderMatchesPartitionId(partitionHeader, partitionId);

         return partitionHeader;
      }
   }

   /**
    * Decodes the header fields in the fixed order the file stores them, leaving the stream at the
    * data section's length prefix. A header naming a different data set id is rejected with
    * IllegalStateException. The format value only decides whether a metas block is present; below
    * 2, metas stay empty.
    */
   public PartitionHeader readPartitionHeader(DataInputStream dataInputStream) throws IOException
   {
      short format = dataInputStream.readShort();

      String dataSetId = dataInputStream.readUTF();
      
      if(!dataSetId.equals(id))
         throw new IllegalStateException("Partition dataSetId does not match dataSetId");
      
      String partitionId = dataInputStream.readUTF();

      String partitionType = dataInputStream.readUTF();

      long creationTimestamp = dataInputStream.readLong();


      // Counts go into a TreeMap, so they iterate in key order whatever order the file lists them
      // in. readPartition relies on this order to split the data section.
      int nbNumberOfKeys = dataInputStream.readInt();

      SortedMap<String,Integer> nbDataValuesPerKey = new TreeMap<>();

      for(int i = 0; i < nbNumberOfKeys; i++)
      {
         String dataKey = dataInputStream.readUTF();
         int nbValuesPerDataKey = dataInputStream.readInt();
         nbDataValuesPerKey.put(dataKey, nbValuesPerDataKey);
      }


      Map<String,String> metas = new HashMap<>();

      // Metas are only present from format 2 onwards
      if(format>=2)
      {
         int nbNumberOfPairs = dataInputStream.readInt();
         
         for(int i = 0; i < nbNumberOfPairs; i++)
            metas.put(dataInputStream.readUTF(), dataInputStream.readUTF());
      }

      // The checksum is length-prefixed, so its size comes from the file rather than from the
      // digest algorithm.
      byte[] dataChecksumBytes = new byte[dataInputStream.readInt()];
      dataInputStream.readFully(dataChecksumBytes);
      
      return new PartitionHeader(dataSetId, partitionId, partitionType, creationTimestamp, dataChecksumBytes, nbDataValuesPerKey, metas);
   }

   /**
    * Builds an index from each data key to the ids of the partitions that contain it, reading
    * headers only. For p1 with keys {a,b} and p2 with {b}, the result is a={p1}, b={p1,p2}. A
    * missing id throws NoSuchDataSetPartitionException before later ids are read.
    */
   public SortedMap<String,SortedSet<String>> readPartitionsKeys(Set<String> partitionIds) throws IOException
   {
      SortedMap<String,SortedSet<String>> keysPartitionIds = new TreeMap<>();

      for(String partitionId:partitionIds)
      {
         Path partitionPath = assertPartitionExistsAndGetPath(partitionId);

         try (DataInputStream dataInputStream = new DataInputStream(new BufferedInputStream(Files.newInputStream(partitionPath))))
         {
            PartitionHeader partitionHeader = readPartitionHeader(dataInputStream);
   
            assertPartitionHeaderMatchesPartitionId(partitionHeader, partitionId);
            
            partitionHeader
            .getNbDataValuesPerKey()
            .keySet()
            .forEach(
               key -> 
               keysPartitionIds
               .computeIfAbsent(key, keyToComputeAbsent -> new TreeSet<>())
               .add(partitionId)
            );
         }

      }

      return keysPartitionIds;
   }

   /**
    * The existence check runs first, so a missing partition throws NoSuchDataSetPartitionException
    * instead of a file-system exception.
    */
   public void deletePartition(String partitionId) throws IOException
   {
      assertDataSetExists();

      Files.delete(assertPartitionExistsAndGetPath(partitionId));
   }

   public PartitionWriter<String> openPartitionWriter() throws IOException
   {
      return openPartitionWriter(DEFAULT_PARTITION_TYPE);
   }

   public PartitionWriter<String> openPartitionWriter(@Nonnull String partitionType) throws IOException
   {
      return openPartitionWriter(partitionType, STRING_VALUE_SERIALIZER);
   }

   /**
    * Each writer overload passes this set's root path and id, so the writer targets the directory
    * this class reads.
    */
   public <ValueType> PartitionWriter<ValueType> openPartitionWriter(@Nonnull String partitionType, @Nonnull IPartitionValueSerializer<ValueType> partitionValueSerializer) throws IOException
   {
      return new PartitionWriter<>(rootPath, id, partitionType, partitionValueSerializer);
   }

   public <ValueType> PartitionWriter<ValueType> openPartitionWriter(@Nonnull String partitionType, @Nonnull Map<String,String> metas, @Nonnull IPartitionValueSerializer<ValueType> partitionValueSerializer) throws IOException
   {
      return new PartitionWriter<>(rootPath, id, partitionType, metas, partitionValueSerializer);
   }
   
   public <ValueType> PartitionWriter<ValueType> openPartitionWriter(@Nonnull String partitionType, @Nonnull IPartitionValueSerializer<ValueType> partitionValueSerializer, int nbValuesPerDataKeyWriteThreshold) throws IOException
   {
      return new PartitionWriter<>(rootPath, id, partitionType, partitionValueSerializer, nbValuesPerDataKeyWriteThreshold);
   }
   
   public <ValueType> PartitionWriter<ValueType> openPartitionWriter(@Nonnull String partitionType, @Nonnull Map<String,String> metas, @Nonnull IPartitionValueSerializer<ValueType> partitionValueSerializer, int nbValuesPerDataKeyWriteThreshold) throws IOException
   {
      return new PartitionWriter<>(rootPath, id, partitionType, metas, partitionValueSerializer, nbValuesPerDataKeyWriteThreshold);
   }

   /**
    * Prints the partition ids in default comparator order, then every partition in full. Each full
    * read verifies its checksum, so one corrupted partition stops the dump with an exception.
    */
   public final void dump(PrintStream printStream) throws IOException
   {
      Collection<String> partitionIds = readPartitionIds();

      printStream.format("Data Set '%s' [rootPath='%s', totalPartitions='%d']",id,rootPath,partitionIds.size());
      printStream.append(System.lineSeparator());
      printStream.println("==========================================");

      printStream.println("Partitions:");

      for(String partitionId:partitionIds)
      {
         printStream.format("%s", partitionId);
         printStream.println();
      }

      printStream.println();

      for(String partitionId:partitionIds)
         readPartition(partitionId).dump(printStream);
   }

   private final void assertDataSetExists()
   {
      // Only existence is checked, not whether rootPath is a directory.
      if(Files.notExists(rootPath))
         throw new NoSuchDataSetException(id, rootPath);
   }

   private final Path assertPartitionExistsAndGetPath(String partitionId)
   {
      Path partitionPath = DataSetHelper.getPartitionPath(rootPath, partitionId);

      if(Files.notExists(partitionPath))
         throw new NoSuchDataSetPartitionException(id, rootPath, partitionId);

      return partitionPath;
   }

   /**
    * Reads the header of every file in the root directory except names ending with the writer's
    * temporary extension, grouping headers by type. A missing root yields an empty map. Any file
    * that cannot be decoded as a header of this data set makes the whole call throw. The per-type
    * sets are HashSets, where headers count as equal by id alone.
    */
   private SortedMap<String,Set<PartitionHeader>> mapPartitionTypesAndHeaders() throws IOException
   {
      if(Files.notExists(rootPath))
         return Collections.emptySortedMap();

      SortedMap<String,Set<PartitionHeader>> typesToPartitionHeaders = new TreeMap<>();

      try(DirectoryStream<Path> ds = Files.newDirectoryStream(rootPath, path -> !path.getFileName().toString().endsWith(PartitionWriter.TMP_FILE_EXT)))
      {
         for(Path filePath:ds)
         {
            try(DataInputStream dataInputStream = new DataInputStream(new BufferedInputStream(Files.newInputStream(filePath))))
            {
               PartitionHeader partitionHeader = readPartitionHeader(dataInputStream);

               typesToPartitionHeaders.computeIfAbsent(partitionHeader.getType(), partitionType -> new HashSet<>()).add(partitionHeader);
            }
         }
      }

      return Collections.unmodifiableSortedMap(typesToPartitionHeaders);
   }
}
