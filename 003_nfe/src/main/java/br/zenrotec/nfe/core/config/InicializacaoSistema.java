/*
 * Turns a system name into a ready ArquivoConfiguracao by reading the stored file through
 * ArquivoInicializacao, falling back to defaults and then fixing the time-out.
 * saveArquivoIncialiacao writes an instance back through the same helper, keyed by the same system
 * name.
 */
package br.zenrotec.nfe.core.config;

import br.zenrotec.util.ArquivoInicializacao;

public class InicializacaoSistema {

    public static ArquivoConfiguracao initSistema(String sistema, String servidorInicializacao) {
        ArquivoConfiguracao inicializacao = iniciaConfiguracao(sistema);
        inicializacao.setServidorInicalizacao(servidorInicializacao);
        return inicializacao;
    }

    private static ArquivoConfiguracao iniciaConfiguracao(String sistema) {
        ArquivoConfiguracao config = null;
        try {
            // The helper returns a plain object, so this cast assumes the stored file was written
            // from an ArquivoConfiguracao.
            config = (ArquivoConfiguracao) ArquivoInicializacao.lerArquivoConfiguracao(sistema);

        } catch (Exception ex) {
            // Any read failure, such as a missing file or a bad cast, is only printed, so startup
            // continues with defaults.
            System.out.println(ex.getMessage());
        }

        if (config == null) {
            config = new ArquivoConfiguracao();
        }

        // Guards against a zero or tiny stored time-out. A fresh default instance already holds
        // 15000 and passes unchanged.
        if (config.getTimeOut() < 2000) {
            config.setTimeOut(15000);
        }

        return config;
    }

    public static void salvaArquivoIncialiacao(String sistema, ArquivoConfiguracao initSistema) throws Exception {
        ArquivoInicializacao.gravarArquivoConfiguracao(initSistema, sistema);
    }

}
