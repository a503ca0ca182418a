/*
 * Turns a partition value's raw bytes back into a typed value.
 */
package com.ds.apollo.er.crawler.dset;

interface IPartitionValueDeserializer <ValueType>
{
   ValueType deserialize(byte[] byteArray);
}
