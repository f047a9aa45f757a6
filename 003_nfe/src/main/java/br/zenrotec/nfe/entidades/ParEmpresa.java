/*
 * Holds three company switches that the check-in screens read, each a plain boolean with a getter
 * and a setter. A new instance has every switch false, and the seal check-in test registers such
 * an instance, so the screens see every switch off.
 */
package br.zenrotec.nfe.entidades;

/**
 * Company parameters the check-in screens read.
 */
public class ParEmpresa extends Entidade {

    /**
     * A fixed serial version keeps serialized instances compatible between builds as long as the
     * fields keep their names and types.
     */
    private static final long serialVersionUID = 1L;

    private boolean bloqueiaExibicaoVolumeCheckinLacre;
    private boolean flagNaoAceitaCheckinEntradaComDivergencia;
    private boolean checarMinutaProdutoControlado;

    public boolean isBloqueiaExibicaoVolumeCheckinLacre() {
        return bloqueiaExibicaoVolumeCheckinLacre;
    }

    public void setBloqueiaExibicaoVolumeCheckinLacre(boolean bloqueiaExibicaoVolumeCheckinLacre) {
        this.bloqueiaExibicaoVolumeCheckinLacre = bloqueiaExibicaoVolumeCheckinLacre;
    }

    public boolean isFlagNaoAceitaCheckinEntradaComDivergencia() {
        return flagNaoAceitaCheckinEntradaComDivergencia;
    }

    public void setFlagNaoAceitaCheckinEntradaComDivergencia(boolean flagNaoAceitaCheckinEntradaComDivergencia) {
        this.flagNaoAceitaCheckinEntradaComDivergencia = flagNaoAceitaCheckinEntradaComDivergencia;
    }

    public boolean isChecarMinutaProdutoControlado() {
        return checarMinutaProdutoControlado;
    }

    public void setChecarMinutaProdutoControlado(boolean checarMinutaProdutoControlado) {
        this.checarMinutaProdutoControlado = checarMinutaProdutoControlado;
    }
}
