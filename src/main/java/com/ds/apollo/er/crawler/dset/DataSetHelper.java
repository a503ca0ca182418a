/*
 * Maps a partition id to its file directly under the data set root.
 */
package com.ds.apollo.er.crawler.dset;

import java.nio.file.Path;

class DataSetHelper
{
   private DataSetHelper() {}

   public static final Path getPartitionPath(Path rootPath, String partitionId)
   {
      return rootPath.resolve(partitionId);
   }
}
