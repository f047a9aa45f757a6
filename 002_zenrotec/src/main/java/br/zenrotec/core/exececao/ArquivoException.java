/*
 * Adds no fields or logic; its three constructors forward to RetornoException, so instances carry
 * that class's generated return code and cause iterator.
 */
package br.zenrotec.core.exececao;

// Classe para tratar exceção lançada
@SuppressWarnings("serial")
public class ArquivoException extends RetornoException {

	public ArquivoException(String mensagem) {
		super(mensagem);
	}

	public ArquivoException(String mensagem, Throwable causa) {
		super(mensagem, causa);
	}

	public ArquivoException(Throwable causa) {
		super(causa);
	}

}
