package br.zenrotec.nfe.entidades.notasfiscais;

import br.zenrotec.nfe.entidades.Entidade;

import java.math.BigDecimal;

/**
 * Retained ICMS-ST per unit of an earlier entry, used for the credit on a return.
 * Values start at BigDecimal.ZERO.
 */
public class CreditoIcmsSubstTributaria extends Entidade {

    private BigDecimal qtIt = BigDecimal.ZERO;
    private BigDecimal vlrBaseIcmsST = BigDecimal.ZERO;
    private BigDecimal vlrIcmsST = BigDecimal.ZERO;

    public BigDecimal getQtIt() {
        return qtIt;
    }

    public void setQtIt(BigDecimal qtIt) {
        this.qtIt = qtIt;
    }

    public BigDecimal getVlrBaseIcmsST() {
        return vlrBaseIcmsST;
    }

    public void setVlrBaseIcmsST(BigDecimal vlrBaseIcmsST) {
        this.vlrBaseIcmsST = vlrBaseIcmsST;
    }

    public BigDecimal getVlrIcmsST() {
        return vlrIcmsST;
    }

    public void setVlrIcmsST(BigDecimal vlrIcmsST) {
        this.vlrIcmsST = vlrIcmsST;
    }

}
