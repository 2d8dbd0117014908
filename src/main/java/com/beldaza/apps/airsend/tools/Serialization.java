/*
 * Turns an object into bytes with ObjectOutputStream and back again with ObjectInputStream. The
 * object graph must be Serializable, and the caller casts the Object that fromBytes returns.
 */
package com.beldaza.apps.airsend.tools;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Java serialization of the objects exchanged with the watch.
 */
public final class Serialization {
	public static byte[] toBytes(Object object) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bytes);
		out.writeObject(object);
		// Closing before toByteArray flushes the stream's buffered data into the array.
		out.close();
		return bytes.toByteArray();
	}

	public static Object fromBytes(byte[] bytes) throws IOException, ClassNotFoundException {
		ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes));
		try {
			return in.readObject();
		} finally {
			in.close();
		}
	}
}
