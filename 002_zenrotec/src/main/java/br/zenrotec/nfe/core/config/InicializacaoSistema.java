/*
 * Loads the system configuration from a file, falls back to a default object when reading fails,
 * raises a too-small timeout and records the server path; salvaArquivoIncialiacao writes a
 * configuration back.
 */
package br.zenrotec.nfe.core.config;

import br.zenrotec.util.ArquivoInicializacao;

public class InicializacaoSistema {
	public static ArquivoConfiguracao initSistema(String caminhoInicializacao, String caminhoServidor) {
		ArquivoConfiguracao arquivoConfiguracao = iniciaConfiguracao(caminhoInicializacao);
		arquivoConfiguracao.setServidorInicalizacao(caminhoServidor);
		return arquivoConfiguracao;
	}

	private static ArquivoConfiguracao iniciaConfiguracao(String caminhoInicializador) {
		ArquivoConfiguracao arquivoConfiguracao = null;
		try {
			arquivoConfiguracao = (ArquivoConfiguracao) ArquivoInicializacao.lerArquivoConfiguracao(caminhoInicializador);
		} catch (Exception e) {
			// Any failure, including a failed cast when the reader returns another type, is only
			// printed; the null check below then puts a default configuration in its place.
			System.out.println(e.getMessage());
		}
		if (arquivoConfiguracao == null) {
			arquivoConfiguracao = new ArquivoConfiguracao();
		}
		// Any timeout under 2000 becomes 15000, e.g. 500 becomes 15000 while 2000 is kept; the
		// check also runs on the default object created above.
		if (arquivoConfiguracao.getTimeOut() < 2000) {
			arquivoConfiguracao.setTimeOut(15000);
		}
		return arquivoConfiguracao;
	}

	public static void salvaArquivoIncialiacao(String caminhoInicializador, ArquivoConfiguracao arquivoConfiguracao) throws Exception {
		// The argument order is reversed here, with the configuration first; any write failure
		// propagates to the caller.
		ArquivoInicializacao.gravarArquivoConfiguracao(arquivoConfiguracao, caminhoInicializador);
	}
}
