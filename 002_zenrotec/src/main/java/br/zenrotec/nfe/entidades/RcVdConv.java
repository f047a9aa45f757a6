/*
 * Holds one sale row as plain mutable state. Each field has a getter that returns what is stored
 * and a setter that replaces it, with no validation, conversion or required call order. The int
 * fields read 0 until set, and the Date and String fields read null; only vlrConv starts with a
 * non-null value.
 */
package br.zenrotec.nfe.entidades;

import java.math.BigDecimal;
import java.util.Date;

/**
 * One convênio sale row (RC_VD_CONV) recorded for a televendas note. vlrConv starts at
 * BigDecimal.ZERO.
 */
public class RcVdConv extends Entidade {

    private int cdConv;
    /**
     * The zero start value lasts only until the first setVlrConv call, which stores its argument
     * as given, null included.
     */
    private BigDecimal vlrConv = BigDecimal.ZERO;
    private int parc;
    private int cdEmp;
    private int cdFilial;
    private int cdCx;
    private int nrEcf;
    private int cdCli;
    /**
     * dtVd is kept as text while dtFecha, dtCad and dtAtual are Date objects; the string is stored
     * exactly as supplied, with no format check or parsing here.
     */
    private String dtVd;
    /**
     * The Date getters return the held instance itself and the setters keep the caller's instance,
     * so changing a Date through either side changes this row too.
     */
    private Date dtFecha;
    private int stFechvdConv;
    private Date dtCad;
    private Date dtAtual;
    /**
     * tpLanc and stFechvdConv are unchecked ints; any value, negative included, is stored.
     */
    private int tpLanc;
    private String nrAutorizacao;
    private String aplicacao;

    public int getCdConv() {
        return cdConv;
    }

    public void setCdConv(int cdConv) {
        this.cdConv = cdConv;
    }

    public BigDecimal getVlrConv() {
        return vlrConv;
    }

    public void setVlrConv(BigDecimal vlrConv) {
        this.vlrConv = vlrConv;
    }

    public int getParc() {
        return parc;
    }

    public void setParc(int parc) {
        this.parc = parc;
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

    public int getCdCx() {
        return cdCx;
    }

    public void setCdCx(int cdCx) {
        this.cdCx = cdCx;
    }

    public int getNrEcf() {
        return nrEcf;
    }

    public void setNrEcf(int nrEcf) {
        this.nrEcf = nrEcf;
    }

    public int getCdCli() {
        return cdCli;
    }

    public void setCdCli(int cdCli) {
        this.cdCli = cdCli;
    }

    public String getDtVd() {
        return dtVd;
    }

    public void setDtVd(String dtVd) {
        this.dtVd = dtVd;
    }

    public Date getDtFecha() {
        return dtFecha;
    }

    public void setDtFecha(Date dtFecha) {
        this.dtFecha = dtFecha;
    }

    public int getStFechvdConv() {
        return stFechvdConv;
    }

    public void setStFechvdConv(int stFechvdConv) {
        this.stFechvdConv = stFechvdConv;
    }

    public Date getDtCad() {
        return dtCad;
    }

    public void setDtCad(Date dtCad) {
        this.dtCad = dtCad;
    }

    public Date getDtAtual() {
        return dtAtual;
    }

    public void setDtAtual(Date dtAtual) {
        this.dtAtual = dtAtual;
    }

    public int getTpLanc() {
        return tpLanc;
    }

    public void setTpLanc(int tpLanc) {
        this.tpLanc = tpLanc;
    }

    public String getNrAutorizacao() {
        return nrAutorizacao;
    }

    public void setNrAutorizacao(String nrAutorizacao) {
        this.nrAutorizacao = nrAutorizacao;
    }

    public String getAplicacao() {
        return aplicacao;
    }

    public void setAplicacao(String aplicacao) {
        this.aplicacao = aplicacao;
    }

}
