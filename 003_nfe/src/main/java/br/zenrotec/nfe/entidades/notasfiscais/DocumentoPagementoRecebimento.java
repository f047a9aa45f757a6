package br.zenrotec.nfe.entidades.notasfiscais;

import java.math.BigDecimal;
import java.util.Date;

/**
 * A financial document that is a note (the credit or debit side of a payment or receipt).
 * Takes its branch from EmpFilial, and toString reads it through getCdFilial.
 * Cloneable so that subclasses (PagamentoCreditoNotaFiscal) can copy themselves.
 */
public class DocumentoPagementoRecebimento extends EmpFilial implements Cloneable {

    private int nrDp;
    private int ano;
    private int cdNf;
    private int nrNf;
    private int cdBc;
    private Date dtEmiNf;
    /**
     * Starts at ZERO so a new instance can be summed, but setVlrNf still accepts null.
     */
    private BigDecimal vlrNf = BigDecimal.ZERO;
    private BigDecimal vlrOriginalFatura = BigDecimal.ZERO;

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

    public int getCdNf() {
        return cdNf;
    }

    public void setCdNf(int cdNf) {
        this.cdNf = cdNf;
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

    public int getCdBc() {
        return cdBc;
    }

    public void setCdBc(int cdBc) {
        this.cdBc = cdBc;
    }

    public BigDecimal getVlrOriginalFatura() {
        return vlrOriginalFatura;
    }

    public void setVlrOriginalFatura(BigDecimal vlrOriginalFatura) {
        this.vlrOriginalFatura = vlrOriginalFatura;
    }

    public DocumentoPagementoRecebimento() {

    }

    /**
     * Joins the branch and invoice number. For example, branch 3 with nrNf 1520 gives "3 - 1520".
     */
    @Override
    public String toString() {
        return this.getCdFilial() + " - " + this.nrNf;
    }


}
