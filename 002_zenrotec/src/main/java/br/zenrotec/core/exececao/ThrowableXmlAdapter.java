package br.zenrotec.core.exececao;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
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
		oos.close();
		final byte[] bytes = bos.toByteArray();
		return hexAdapter.marshal(bytes);
	}

	@Override
	public Throwable unmarshal(final String hex) throws Exception {
		final byte[] bytes = hexAdapter.unmarshal(hex);
		final ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
		final ObjectInputStream ois = new ObjectInputStream(bais);
		return (Throwable) ois.readObject();
	}

}
