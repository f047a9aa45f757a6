/*
 * Pure delegating subclass of RetornoException; message and cause reach Exception unchanged, and
 * the superclass constructor then generates the return code.
 */
package br.zenrotec.core.exececao;

// Classe para tratar exceção lançada
@SuppressWarnings("serial")
public class RepositorioException extends RetornoException {

	public RepositorioException(String mensagem) {
		super(mensagem);
	}

	public RepositorioException(String mensagem, Throwable causa) {
		super(mensagem, causa);
	}

	public RepositorioException(Throwable causa) {
		super(causa);
	}

}
