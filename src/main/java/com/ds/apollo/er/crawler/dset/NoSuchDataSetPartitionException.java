/*
 * Unchecked exception raised when a partition id is absent from a data set under a root path. It
 * keeps all three values for the handler and puts them in its message.
 */
package com.ds.apollo.er.crawler.dset;

import java.nio.file.Path;
import java.util.Objects;

public class NoSuchDataSetPartitionException extends RuntimeException
{
   private static final long serialVersionUID = 1L;

   private final String dataSetId;
   private final Path dataSetRootPath;
   private final String partitionId;


   public NoSuchDataSetPartitionException(String dataSetId, Path dataSetRootPath, String partitionId)
   {
      // The null checks run while the message is built, in data set, partition, root path order,
      // so the first null argument is the one named in the NullPointerException.
      super("Data Set '"+Objects.requireNonNull(dataSetId, "dataSetId")+"' partition '"+Objects.requireNonNull(partitionId, "partitionId")+"' does not exist [dataSetRootPath='"+Objects.requireNonNull(dataSetRootPath, "dataSetRootPath")+"']");

      this.dataSetId = dataSetId;
      this.dataSetRootPath = dataSetRootPath;
      this.partitionId = partitionId;
   }

   public String getDataSetId()
   {
      return dataSetId;
   }

   public Path getDataSetRootPath()
   {
      return dataSetRootPath;
   }

   public String getPartitionId()
   {
      return partitionId;
   }

}
