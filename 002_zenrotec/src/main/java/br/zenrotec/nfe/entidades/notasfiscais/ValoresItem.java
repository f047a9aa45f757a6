/*
 * Holds a set of BigDecimal amounts for one item as plain get/set pairs, with no computation or
 * cross-field checks; every field starts at BigDecimal.ZERO, so a getter returns zero rather than
 * null until a setter stores another value.
 */
package br.zenrotec.nfe.entidades.notasfiscais;

import java.math.BigDecimal;

public class ValoresItem {

    /**
     * The zero defaults let callers add or compare these amounts on a freshly built instance
     * without null checks; a setter may still store null, which the matching getter then returns
     * as is.
     */
    private BigDecimal VlrPrcCusto = BigDecimal.ZERO;
    private BigDecimal VlrCustoAntRecalc = BigDecimal.ZERO;
    private BigDecimal VlrDescFinan = BigDecimal.ZERO;
    private BigDecimal VlrCustoGer = BigDecimal.ZERO;
    private BigDecimal VlrCustoSemSt = BigDecimal.ZERO;
    private BigDecimal VlrBaseIcms = BigDecimal.ZERO;
    private BigDecimal VlrIcmsIt = BigDecimal.ZERO;

    public BigDecimal getVlrPrcCusto() {
        return VlrPrcCusto;
    }

    /**
     * Stores the reference given, with no scale or rounding applied.
     */
    public void setVlrPrcCusto(BigDecimal VlrPrcCusto) {
        this.VlrPrcCusto = VlrPrcCusto;
    }

    public BigDecimal getVlrCustoAntRecalc() {
        return VlrCustoAntRecalc;
    }

    public void setVlrCustoAntRecalc(BigDecimal VlrCustoAntRecalc) {
        this.VlrCustoAntRecalc = VlrCustoAntRecalc;
    }

    public BigDecimal getVlrDescFinan() {
        return VlrDescFinan;
    }

    public void setVlrDescFinan(BigDecimal VlrDescFinan) {
        this.VlrDescFinan = VlrDescFinan;
    }

    public BigDecimal getVlrCustoGer() {
        return VlrCustoGer;
    }

    public void setVlrCustoGer(BigDecimal VlrCustoGer) {
        this.VlrCustoGer = VlrCustoGer;
    }

    public BigDecimal getVlrCustoSemSt() {
        return VlrCustoSemSt;
    }

    public void setVlrCustoSemSt(BigDecimal VlrCustoSemSt) {
        this.VlrCustoSemSt = VlrCustoSemSt;
    }

    public BigDecimal getVlrBaseIcms() {
        return VlrBaseIcms;
    }

    public void setVlrBaseIcms(BigDecimal VlrBaseIcms) {
        this.VlrBaseIcms = VlrBaseIcms;
    }

    public BigDecimal getVlrIcmsIt() {
        return VlrIcmsIt;
    }

    public void setVlrIcmsIt(BigDecimal VlrIcmsIt) {
        this.VlrIcmsIt = VlrIcmsIt;
    }

}
