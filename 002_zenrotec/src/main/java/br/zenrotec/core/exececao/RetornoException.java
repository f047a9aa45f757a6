/*
 * Base checked exception that stamps each instance with a return code at construction and doubles
 * as an iterator over its cause chain. Every constructor runs the private setCodigoRetorno right
 * after super, and the public setter can later replace the code. The iterator cursor lives in the
 * transient field atual, so it advances once per instance and a deserialized copy starts over.
 */
package br.zenrotec.core.exececao;

import java.io.Serializable;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;

// Classe para tratar exceção lançada
@SuppressWarnings("serial")
public class RetornoException extends Exception implements Serializable, Iterator<Throwable> {

	protected String codigoRetorno;

	private transient Throwable atual;

	public RetornoException(Throwable cause) {
		super(cause);
		setCodigoRetorno();
	}

	public RetornoException(String message, Throwable cause) {
		super(message, cause);
		setCodigoRetorno();
	}

	public RetornoException(String message) {
		super(message);
		setCodigoRetorno();
	}

	// Gera o código de retorno como o MD5 (em hexadecimal) da data e hora atuais.
	private void setCodigoRetorno() {
		try {
			// The time is taken to the millisecond, so exceptions created within the same
			// millisecond get the same code.
			String textoClaro = new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date(System.currentTimeMillis()));
			MessageDigest algoritmo = MessageDigest.getInstance("MD5");
			algoritmo.update(textoClaro.getBytes());
			byte[] textCriptografado = algoritmo.digest();
			String hexa = "";
			for (byte b : textCriptografado) {
				int complemento = 255;
				int and = complemento & b;
				// The mask turns the signed byte into 0..255, and values below 16 get a leading
				// zero, e.g. 10 gives "0a", so the 16 digest bytes always give 32 hex digits.
				if (and < 16) {
					hexa += ("0" + Integer.toHexString(255 & b));
				} else {
					hexa += Integer.toHexString(255 & b);
				}
			}
			codigoRetorno = hexa.toUpperCase();
		} catch (Exception erro) {
			codigoRetorno = "GSF";
		}
	}

	public String getCodigoRetorno() {
		return codigoRetorno;
	}

	public void setCodigoRetorno(String codigoRetorno) {
		this.codigoRetorno = codigoRetorno;
	}
	
	@Override
	public boolean hasNext() {
		// Looks one step past the cursor: before any call to next() it asks for this exception's
		// own cause.
		return (atual == null ? this : atual).getCause() != null;
	}

	@Override
	public Throwable next() {
		Throwable proximo = (atual == null ? this : atual).getCause();
		if (proximo != null) {
			atual = proximo;
		}
		return proximo;
	}

	@Override
	public void remove() { }

}
