/*
 * Converts CrawlError values to and from bytes using standard Java object serialization, serving
 * as both the partition value serializer and deserializer. Reading limits which classes the stream
 * may resolve, and both directions wrap failures in an unchecked RuntimeException.
 */
package com.ds.apollo.er.crawler.dset;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;

/**
 * Deserialize / Serialize {@link CrawlError}.
 */
public class CrawlErrorSerializer implements IPartitionValueDeserializer<CrawlError>, IPartitionValueSerializer<CrawlError> {

	@Override
	public CrawlError deserialize(final byte[] data) {
		try (final ByteArrayInputStream bis = new ByteArrayInputStream(data); final ObjectInput in = new ObjectInputStream(bis) {
			@Override
			protected Class<?> resolveClass(final ObjectStreamClass desc) throws IOException, ClassNotFoundException {
				final String name = desc.getName();
				// Only CrawlError and String may be resolved, and any other class is rejected
				// before it is loaded. A new non-String field type on CrawlError would therefore
				// make every read fail until it is added here.
				if (!CrawlError.class.getName().equals(name) && !String.class.getName().equals(name)) {
					throw new InvalidClassException(name, "Unexpected class in crawl error data");
				}
				return super.resolveClass(desc);
			}
		};) {
			return (CrawlError) in.readObject();
		} catch (IOException | ClassNotFoundException e) {
			throw new RuntimeException("Failed to deserialize crawl error", e);
		}
	}

	@Override
	public byte[] serialize(final CrawlError obj) {
		// Each call writes a complete stream with its own header, so deserialize expects exactly
		// one array produced by this method.
		try (final ByteArrayOutputStream bos = new ByteArrayOutputStream(); final ObjectOutput out = new ObjectOutputStream(bos)) {
			out.writeObject(obj);
			return bos.toByteArray();
		} catch (final IOException e) {
			throw new RuntimeException("Failed to serialize crawl error " + obj.toString(), e);
		}
	}

}
