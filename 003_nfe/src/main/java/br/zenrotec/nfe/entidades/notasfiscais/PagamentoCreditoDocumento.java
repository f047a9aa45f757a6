package br.zenrotec.nfe.entidades.notasfiscais;

import java.math.BigDecimal;
import java.util.Date;

/**
 * Takes its branch from EmpFilial, and toString reads it through getCdFilial.
 */
public class PagamentoCreditoDocumento extends EmpFilial {

    private int nrDp;
    private int ano;
    private int nrNf;
    private Date dtEmiNf;
    /**
     * Starts at ZERO so a new instance can be summed, but setVlrNf still accepts null.
     */
    private BigDecimal vlrNf = BigDecimal.ZERO;

    public int getNrDp() {
        return nrDp;
    }

    public void setNrDp(int nrDp) {
        this.nrDp = nrDp;
    }

    public int getAno() {
        return ano;
    }

    public void setAno(int ano) {
        this.ano = ano;
    }

    public int getNrNf() {
        return nrNf;
    }

    public void setNrNf(int nrNf) {
        this.nrNf = nrNf;
    }

    public Date getDtEmiNf() {
        return dtEmiNf;
    }

    public void setDtEmiNf(Date dtEmiNf) {
        this.dtEmiNf = dtEmiNf;
    }

    public BigDecimal getVlrNf() {
        return vlrNf;
    }

    public void setVlrNf(BigDecimal vlrNf) {
        this.vlrNf = vlrNf;
    }

    public PagamentoCreditoDocumento() {

    }

    /**
     * Joins the branch and invoice number. For example, branch 3 with nrNf 1520 gives "3 - 1520".
     */
    @Override
    public String toString() {
        return this.getCdFilial() + " - " + this.nrNf;
    }


}
