/*
 * Holds one PagamentoCrediarioParcela entry as twenty flat fields, each with a getter and setter.
 * It implements no interface, so unlike PagamentoCrediario it is not an IPagamentoDocumento. The
 * fields mix int codes, Dates, two BigDecimal amounts and two Strings, and no method relates one
 * field to another, so callers must keep them consistent.
 */
package br.zenrotec.nfe.entidades.notasfiscais;

import java.math.BigDecimal;
import java.util.Date;

public class PagamentoCrediarioParcela {

    /**
     * Int fields such as cdCtr, cdEmp, cdCli and parcCred read 0 until set, so 0 cannot be told
     * apart from an unset code.
     */
    private int cdCtr;
    private int cdEmp;
    private int cdCli;
    private int parcCred;
    /**
     * The five Date fields are stored by reference; because Date is mutable, a caller that later
     * changes a passed Date also changes this record.
     */
    private Date dtLancCred;
    private Date dtFechaCred;
    /**
     * vlrParcCred and sldParcCred start null, not BigDecimal.ZERO, so calling add or compareTo on
     * an unset one throws NullPointerException.
     */
    private BigDecimal vlrParcCred;
    /**
     * stsLancCred and cdTpLanc are plain ints; no enum or list of allowed values limits them here.
     */
    private int stsLancCred;
    private int cdUsu;
    private Date dtCad;
    private int cdTpLanc;
    /**
     * Nothing relates qtParcVdCred to parcCred; each is set on its own.
     */
    private int qtParcVdCred;
    private Date dtVenctoCred;
    private BigDecimal sldParcCred;
    private Date dtConsd;
    private int parcMntPdvErro;
    /**
     * cdFilial is a plain field here rather than coming from EmpFilial, as it does in
     * DocumentoPagementoRecebimento.
     */
    private int cdFilial;
    private int cdVd;
    /**
     * nrFatura and cgcCpf are Strings that read null until set; storing them as text keeps any
     * leading zeros.
     */
    private String nrFatura;
    private String cgcCpf;

    public int getCdCtr() {
        return cdCtr;
    }

    public void setCdCtr(int cdCtr) {
        this.cdCtr = cdCtr;
    }

    public int getCdEmp() {
        return cdEmp;
    }

    public void setCdEmp(int cdEmp) {
        this.cdEmp = cdEmp;
    }

    public int getCdCli() {
        return cdCli;
    }

    public void setCdCli(int cdCli) {
        this.cdCli = cdCli;
    }

    public int getParcCred() {
        return parcCred;
    }

    public void setParcCred(int parcCred) {
        this.parcCred = parcCred;
    }

    public Date getDtLancCred() {
        return dtLancCred;
    }

    public void setDtLancCred(Date dtLancCred) {
        this.dtLancCred = dtLancCred;
    }

    public Date getDtFechaCred() {
        return dtFechaCred;
    }

    public void setDtFechaCred(Date dtFechaCred) {
        this.dtFechaCred = dtFechaCred;
    }

    public BigDecimal getVlrParcCred() {
        return vlrParcCred;
    }

    public void setVlrParcCred(BigDecimal vlrParcCred) {
        this.vlrParcCred = vlrParcCred;
    }

    public int getStsLancCred() {
        return stsLancCred;
    }

    public void setStsLancCred(int stsLancCred) {
        this.stsLancCred = stsLancCred;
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

    public int getCdTpLanc() {
        return cdTpLanc;
    }

    public void setCdTpLanc(int cdTpLanc) {
        this.cdTpLanc = cdTpLanc;
    }

    public int getQtParcVdCred() {
        return qtParcVdCred;
    }

    public void setQtParcVdCred(int qtParcVdCred) {
        this.qtParcVdCred = qtParcVdCred;
    }

    public Date getDtVenctoCred() {
        return dtVenctoCred;
    }

    public void setDtVenctoCred(Date dtVenctoCred) {
        this.dtVenctoCred = dtVenctoCred;
    }

    public BigDecimal getSldParcCred() {
        return sldParcCred;
    }

    public void setSldParcCred(BigDecimal sldParcCred) {
        this.sldParcCred = sldParcCred;
    }

    public Date getDtConsd() {
        return dtConsd;
    }

    public void setDtConsd(Date dtConsd) {
        this.dtConsd = dtConsd;
    }

    public int getParcMntPdvErro() {
        return parcMntPdvErro;
    }

    public void setParcMntPdvErro(int parcMntPdvErro) {
        this.parcMntPdvErro = parcMntPdvErro;
    }

    public int getCdFilial() {
        return cdFilial;
    }

    public void setCdFilial(int cdFilial) {
        this.cdFilial = cdFilial;
    }

    public int getCdVd() {
        return cdVd;
    }

    public void setCdVd(int cdVd) {
        this.cdVd = cdVd;
    }

    public String getNrFatura() {
        return nrFatura;
    }

    public void setNrFatura(String nrFatura) {
        this.nrFatura = nrFatura;
    }

    public String getCgcCpf() {
        return cgcCpf;
    }

    public void setCgcCpf(String cgcCpf) {
        this.cgcCpf = cgcCpf;
    }

}
