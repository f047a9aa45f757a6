/*
 * Checked exception with the same three constructors as RetornoException, each delegating
 * directly, so it can be caught by type apart from the others.
 */
package br.zenrotec.core.exececao;

// Classe para tratar exceção lançada
@SuppressWarnings("serial")
public class PersistenciaException extends RetornoException {

	public PersistenciaException(String mensagem) {
		super(mensagem);
	}

	public PersistenciaException(String mensagem, Throwable causa) {
		super(mensagem, causa);
	}

	public PersistenciaException(Throwable causa) {
		super(causa);
	}

}
