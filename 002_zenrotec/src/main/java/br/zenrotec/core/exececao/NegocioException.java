/*
 * Distinguishes its failures only by type: every constructor forwards to RetornoException, which
 * assigns the return code during construction.
 */
package br.zenrotec.core.exececao;

// Classe para tratar exceção lançada
@SuppressWarnings("serial")
public class NegocioException extends RetornoException {

	public NegocioException(String mensagem) {
		super(mensagem);
	}

	public NegocioException(String mensagem, Throwable causa) {
		super(mensagem, causa);
	}

	public NegocioException(Throwable causa) {
		super(causa);
	}

}
