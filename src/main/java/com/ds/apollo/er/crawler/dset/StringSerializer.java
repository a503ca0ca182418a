/*
 * Converts strings to and from UTF-8 bytes, acting as both serializer and deserializer for
 * partitions whose values are strings.
 */
package com.ds.apollo.er.crawler.dset;

import java.nio.charset.StandardCharsets;

import javax.annotation.concurrent.ThreadSafe;

@ThreadSafe
class StringSerializer implements IPartitionValueDeserializer<String>, IPartitionValueSerializer<String> {

	@Override
	public byte[] serialize(String value) {
	    return value.getBytes(StandardCharsets.UTF_8);
	}

	@Override
	public String deserialize(byte[] value) {
	    return new String(value, StandardCharsets.UTF_8);
	}

}
