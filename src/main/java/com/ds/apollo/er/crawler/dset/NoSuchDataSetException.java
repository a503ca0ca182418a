/*
 * Unchecked exception raised when a data set id has no data set under a given root path. It keeps
 * both values for callers and builds its message from them.
 */
package com.ds.apollo.er.crawler.dset;

import java.nio.file.Path;
import java.util.Objects;

public class NoSuchDataSetException extends RuntimeException
{
   private static final long serialVersionUID = 1L;

   private final String dataSetId;
   private final Path dataSetRootPath;


   public NoSuchDataSetException(String dataSetId, Path dataSetRootPath)
   {
      // Both arguments are null-checked inside the super call, so a null argument fails with
      // NullPointerException before any field is set.
      super("Data Set '"+Objects.requireNonNull(dataSetId, "dataSetId")+"' does not exist [dataSetRootPath='"+Objects.requireNonNull(dataSetRootPath, "dataSetRootPath")+"']");

      this.dataSetId = dataSetId;
      this.dataSetRootPath = dataSetRootPath;
   }

   public String getDataSetId()
   {
      return dataSetId;
   }

   public Path getDataSetRootPath()
   {
      return dataSetRootPath;
   }

}
