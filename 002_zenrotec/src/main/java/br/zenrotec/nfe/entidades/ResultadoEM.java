package br.zenrotec.nfe.entidades;

/**
 * Base of Resultado: the success flag and the message, which Resultado sets directly.
 */
public class ResultadoEM extends Entidade {

    protected Boolean sucesso;
    protected String mensagem;

    public Boolean getSucesso() {
        return sucesso;
    }

    public void setSucesso(Boolean sucesso) {
        this.sucesso = sucesso;
    }

}
