/*
 * Holds one debit as an Entidade subtype: int keys cdEmp, cdDebForn and cdForn, a date, an amount,
 * a history text and audit fields. PagamentoDebitoNotaFiscal also carries cdEmp and cdDebForn,
 * alongside cdFilial and cdNf.
 */
package br.zenrotec.nfe.entidades.notasfiscais;

import br.zenrotec.nfe.entidades.Entidade;

import java.math.BigDecimal;
import java.util.Date;

public class PagamentoDebitoDocumento extends Entidade {

    private int cdEmp;
    private int cdDebForn;
    private int cdForn;
    /**
     * dtDeb, dtCad and dtUltAlt start null and are stored as the caller's own Date objects.
     */
    private Date dtDeb;
    /**
     * Starts at BigDecimal.ZERO, so an unset debit reads as zero rather than null; setVlrDeb(null)
     * would undo that.
     */
    private BigDecimal vlrDeb = BigDecimal.ZERO;
    private int cdUsu;
    private Date dtCad;
    private Date dtUltAlt;
    /**
     * Free text with no length check here.
     */
    private String dsHist;

    public int getCdEmp() {
        return cdEmp;
    }

    public void setCdEmp(int cdEmp) {
        this.cdEmp = cdEmp;
    }

    public int getCdDebForn() {
        return cdDebForn;
    }

    public void setCdDebForn(int cdDebForn) {
        this.cdDebForn = cdDebForn;
    }

    public int getCdForn() {
        return cdForn;
    }

    public void setCdForn(int cdForn) {
        this.cdForn = cdForn;
    }

    public Date getDtDeb() {
        return dtDeb;
    }

    public void setDtDeb(Date dtDeb) {
        this.dtDeb = dtDeb;
    }

    public BigDecimal getVlrDeb() {
        return vlrDeb;
    }

    public void setVlrDeb(BigDecimal vlrDeb) {
        this.vlrDeb = vlrDeb;
    }

    public int getCdUsu() {
        return cdUsu;
    }

    public void setCdUsu(int cdUsu) {
        this.cdUsu = cdUsu;
    }

    public Date getDtCad() {
        return dtCad;
    }

    public void setDtCad(Date dtCad) {
        this.dtCad = dtCad;
    }

    public Date getDtUltAlt() {
        return dtUltAlt;
    }

    public void setDtUltAlt(Date dtUltAlt) {
        this.dtUltAlt = dtUltAlt;
    }

    public String getDsHist() {
        return dsHist;
    }

    public void setDsHist(String dsHist) {
        this.dsHist = dsHist;
    }

}
