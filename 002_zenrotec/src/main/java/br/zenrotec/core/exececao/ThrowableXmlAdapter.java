/*
 * JAXB adapter that carries a Throwable as text: marshal writes it with Java serialization and
 * hex-encodes the bytes, and unmarshal reverses both steps. While reading, resolveClass checks
 * every class in the stream with isPermitted and fails with InvalidClassException on any other
 * class.
 */
package br.zenrotec.core.exececao;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectOutputStream;

import javax.xml.bind.annotation.adapters.HexBinaryAdapter;
import javax.xml.bind.annotation.adapters.XmlAdapter;

public class ThrowableXmlAdapter extends XmlAdapter<String, Throwable> {

	private final HexBinaryAdapter hexAdapter = new HexBinaryAdapter();

	@Override
	public String marshal(final Throwable cause) throws Exception {
		final ByteArrayOutputStream bos = new ByteArrayOutputStream();
		final ObjectOutputStream oos = new ObjectOutputStream(bos);
		oos.writeObject(cause);
		// Closing flushes the stream's buffered data into bos; reading the bytes before this could
		// give an incomplete stream.
		oos.close();
		final byte[] bytes = bos.toByteArray();
		return hexAdapter.marshal(bytes);
	}

	@Override
	public Throwable unmarshal(final String hex) throws Exception {
		final byte[] bytes = hexAdapter.unmarshal(hex);
		final ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
		final ObjectInputStream ois = new ObjectInputStream(bais) {
			@Override
			protected Class<?> resolveClass(final ObjectStreamClass desc) throws IOException, ClassNotFoundException {
				final Class<?> type = super.resolveClass(desc);
				if (!isPermitted(type)) {
					throw new InvalidClassException(desc.getName(), "Class not permitted");
				}
				return type;
			}
		};
		// A permitted root that is not a Throwable, such as a java.util list, passes the class
		// check but fails this cast with ClassCastException.
		return (Throwable) ois.readObject();
	}

	private static boolean isPermitted(final Class<?> type) {
		Class<?> c = type;
		// Arrays are judged by their element type, e.g. StackTraceElement[] by StackTraceElement,
		// which is in java.lang.
		while (c.isArray()) {
			c = c.getComponentType();
		}
		if (c.isPrimitive() || Throwable.class.isAssignableFrom(c)) {
			return true;
		}
		final String name = c.getName();
		final int dot = name.lastIndexOf('.');
		// The package must match exactly, so java.util.concurrent classes are rejected, and a
		// class in the default package gets an empty package name and is rejected unless it is a
		// Throwable.
		final String pkg = dot < 0 ? "" : name.substring(0, dot);
		return "java.lang".equals(pkg) || "java.util".equals(pkg);
	}

}
