/*
 * Holds one tax amount tied to a note by cdNf, as an Entidade subtype. It carries a base value, a
 * percentage and a tax value, plus the ETipoImposto kind and user and date audit fields. No method
 * computes vlrImp from vlrBase and percImp; each is set separately, so whoever fills the object
 * must keep the three in step.
 */
package br.zenrotec.nfe.entidades.notasfiscais;

import br.zenrotec.nfe.core.enums.ETipoImposto;
import br.zenrotec.nfe.entidades.Entidade;

import java.math.BigDecimal;
import java.util.Date;

public class PagamentoCreditoImposto extends Entidade {

    private int cdEmp;
    private int cdFilial;
    private int cdImp;
    private int cdNf;
    /**
     * The three amounts start at BigDecimal.ZERO, so a fresh object can be summed without null
     * checks; a setter can still put null back.
     */
    private BigDecimal vlrBase = BigDecimal.ZERO;
    private BigDecimal percImp = BigDecimal.ZERO;
    private BigDecimal vlrImp = BigDecimal.ZERO;
    /**
     * Has no default: the no-argument constructor leaves it null, and only the one-argument
     * constructor sets it.
     */
    private ETipoImposto tipoImposto;
    private int cdUsu;
    /**
     * dtCad and dtUltAlt start null and are held by reference; nothing here stamps them.
     */
    private Date dtCad;
    private Date dtUltAlt;

    public int getCdNf() {
        return cdNf;
    }

    public void setCdNf(int cdNf) {
        this.cdNf = cdNf;
    }

    public int getCdEmp() {
        return cdEmp;
    }

    public void setCdEmp(int cdEmp) {
        this.cdEmp = cdEmp;
    }

    public int getCdFilial() {
        return cdFilial;
    }

    public void setCdFilial(int cdFilial) {
        this.cdFilial = cdFilial;
    }

    public int getCdImp() {
        return cdImp;
    }

    public void setCdImp(int cdImp) {
        this.cdImp = cdImp;
    }

    public BigDecimal getVlrBase() {
        return vlrBase;
    }

    public void setVlrBase(BigDecimal vlrBase) {
        this.vlrBase = vlrBase;
    }

    public BigDecimal getPercImp() {
        return percImp;
    }

    public void setPercImp(BigDecimal percImp) {
        this.percImp = percImp;
    }

    public BigDecimal getVlrImp() {
        return vlrImp;
    }

    public void setVlrImp(BigDecimal vlrImp) {
        this.vlrImp = vlrImp;
    }

    public ETipoImposto getTipoImposto() {
        return tipoImposto;
    }

    public void setTipoImposto(ETipoImposto tipoImposto) {
        this.tipoImposto = tipoImposto;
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

    public PagamentoCreditoImposto() {

    }

    /**
     * Fixes the tax kind at creation; every other field keeps its default of 0, ZERO or null until
     * set.
     */
    public PagamentoCreditoImposto(ETipoImposto tipoImposto) {
        this.tipoImposto = tipoImposto;
    }

}
