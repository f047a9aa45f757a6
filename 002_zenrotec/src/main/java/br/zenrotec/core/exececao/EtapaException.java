/*
 * Checked exception whose constructors just delegate to RetornoException, inheriting its
 * timestamp-based return code and iteration over the cause chain.
 */
package br.zenrotec.core.exececao;

// Classe para tratar exceção lançada
@SuppressWarnings("serial")
public class EtapaException extends RetornoException {

	public EtapaException(String mensagem) {
		super(mensagem);
	}

	public EtapaException(String mensagem, Throwable causa) {
		super(mensagem, causa);
	}

	public EtapaException(Throwable causa) {
		super(causa);
	}

}
