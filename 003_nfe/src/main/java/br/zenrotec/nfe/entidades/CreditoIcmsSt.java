/*
 * Mutable pair of a long and a BigDecimal, read and written through plain getters and setters.
 */
package br.zenrotec.nfe.entidades;

import java.math.BigDecimal;

/**
 * Classe de encapsulamento do crédito de ICMS ST.
 * 
 */
public class CreditoIcmsSt {
    
    /**
     * Both fields start at zero, so a fresh instance reads 0 and BigDecimal.ZERO until set, but
     * setVlrDeduzir stores null if given null.
     */
    private long protIcmsSt = 0L;
    private BigDecimal vlrDeduzir = BigDecimal.ZERO;

    public long getProtIcmsSt() {
        return protIcmsSt;
    }

    public void setProtIcmsSt(long protIcmsSt) {
        this.protIcmsSt = protIcmsSt;
    }

    public BigDecimal getVlrDeduzir() {
        return vlrDeduzir;
    }

    public void setVlrDeduzir(BigDecimal vlrDeduzir) {
        this.vlrDeduzir = vlrDeduzir;
    }
    
}
