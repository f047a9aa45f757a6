/*
 * Holds the base, rate and tax amount for one service item as three independent BigDecimals, all
 * zero on a new object.
 */
package br.zenrotec.nfe.entidades.notasfiscais;

import br.zenrotec.nfe.entidades.Entidade;

import java.math.BigDecimal;

/**
 * Service tax (ISSQN) of a service item. Values start at BigDecimal.ZERO.
 */
public class ISSQN extends Entidade {

    private BigDecimal valorBaseCalculo = BigDecimal.ZERO;
    private BigDecimal percAliquota = BigDecimal.ZERO;
    /**
     * valorIssqn is never computed from the base and rate here; setting either of them leaves the
     * stored tax unchanged, so the caller keeps the three consistent.
     */
    private BigDecimal valorIssqn = BigDecimal.ZERO;

    public BigDecimal getValorBaseCalculo() {
        return valorBaseCalculo;
    }

    public void setValorBaseCalculo(BigDecimal valorBaseCalculo) {
        this.valorBaseCalculo = valorBaseCalculo;
    }

    public BigDecimal getPercAliquota() {
        return percAliquota;
    }

    public void setPercAliquota(BigDecimal percAliquota) {
        this.percAliquota = percAliquota;
    }

    public BigDecimal getValorIssqn() {
        return valorIssqn;
    }

    public void setValorIssqn(BigDecimal valorIssqn) {
        this.valorIssqn = valorIssqn;
    }

}
