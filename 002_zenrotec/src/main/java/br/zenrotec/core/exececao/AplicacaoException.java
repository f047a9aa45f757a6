/*
 * Checked exception with no behavior of its own: each constructor passes message or cause straight
 * to RetornoException, which generates the return code.
 */
package br.zenrotec.core.exececao;

// Classe para tratar exceção lançada
@SuppressWarnings("serial")
public class AplicacaoException extends RetornoException {

	public AplicacaoException(String mensagem) {
		super(mensagem);
	}

	public AplicacaoException(String mensagem, Throwable causa) {
		super(mensagem, causa);
	}

	public AplicacaoException(Throwable causa) {
		super(causa);
	}

}
