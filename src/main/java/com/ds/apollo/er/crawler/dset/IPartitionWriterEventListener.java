package com.ds.apollo.er.crawler.dset;

import java.nio.file.Path;

/**
 * Interface for allowing class consumer to be notified on the event of set of data value
 * being efficiently persisted for a particular partition / dataSet
 */
public interface IPartitionWriterEventListener
{
   
   void onNewPartitionWritten(String dataSetId, String dataSetPartitionType, String dataSetPartitionId, Path partitionTempPath, int nbOfPendingCommitedValues, long newPartitionCreationTimestamp);
}
