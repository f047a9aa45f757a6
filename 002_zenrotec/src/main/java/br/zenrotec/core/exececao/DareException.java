/*
 * Thin checked subclass of RetornoException whose constructors only forward message and cause; the
 * superclass constructor sets the return code.
 */
package br.zenrotec.core.exececao;

// Classe para tratar exceção lançada
@SuppressWarnings("serial")
public class DareException extends RetornoException {

	public DareException(Throwable causa) {
		super(causa);
	}

	public DareException(String mensagem, Throwable causa) {
		super(mensagem, causa);
	}

	public DareException(String mensagem) {
		super(mensagem);
	}

}
