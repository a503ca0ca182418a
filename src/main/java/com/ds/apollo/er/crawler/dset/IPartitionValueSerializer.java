/*
 * Turns a typed partition value into a byte array.
 */
package com.ds.apollo.er.crawler.dset;

interface IPartitionValueSerializer<ValueType>
{
   byte[] serialize(ValueType value);
}
