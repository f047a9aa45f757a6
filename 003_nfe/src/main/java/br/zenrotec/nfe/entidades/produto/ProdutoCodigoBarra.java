/*
 * Mutable bean extending Entidade that ties a barcode string to a company and product code, with
 * several int flags, a registering user code and a registration date. Values go in and out through
 * getters and setters with no checks.
 */
package br.zenrotec.nfe.entidades.produto;

import br.zenrotec.nfe.entidades.Entidade;

import java.util.Date;

public class ProdutoCodigoBarra extends Entidade {

    private int cdEmp;
    private int cdProd;
    /**
     * Kept as a String, so the barcode text is stored exactly as given, leading zeros included; it
     * is null until set.
     */
    private String cdBarra;
    private int tpCdBarra = 0;
    private int eanCaixaFechada = 0;
    /**
     * naoExportar is the only flag here that starts at 1. The other int flags start at 0, so a new
     * object already has naoExportar set.
     */
    private int naoExportar = 1;
    private int naoUsarPedEletr = 0;
    private Date dtCad;
    private int cdUsu;
    private int enviaWms = 0;

    public int getCdEmp() {
        return cdEmp;
    }

    public void setCdEmp(int cdEmp) {
        this.cdEmp = cdEmp;
    }

    public int getCdProd() {
        return cdProd;
    }

    public void setCdProd(int cdProd) {
        this.cdProd = cdProd;
    }

    public String getCdBarra() {
        return cdBarra;
    }

    public void setCdBarra(String cdBarra) {
        this.cdBarra = cdBarra;
    }

    public int getTpCdBarra() {
        return tpCdBarra;
    }

    public void setTpCdBarra(int tpCdBarra) {
        this.tpCdBarra = tpCdBarra;
    }

    public int getEanCaixaFechada() {
        return eanCaixaFechada;
    }

    public void setEanCaixaFechada(int eanCaixaFechada) {
        this.eanCaixaFechada = eanCaixaFechada;
    }

    public int getNaoExportar() {
        return naoExportar;
    }

    public void setNaoExportar(int naoExportar) {
        this.naoExportar = naoExportar;
    }

    public int getNaoUsarPedEletr() {
        return naoUsarPedEletr;
    }

    public void setNaoUsarPedEletr(int naoUsarPedEletr) {
        this.naoUsarPedEletr = naoUsarPedEletr;
    }

    public Date getDtCad() {
        return dtCad;
    }

    public void setDtCad(Date dtCad) {
        this.dtCad = dtCad;
    }

    public int getCdUsu() {
        return cdUsu;
    }

    public void setCdUsu(int cdUsu) {
        this.cdUsu = cdUsu;
    }

    public int getEnviaWms() {
        return enviaWms;
    }

    public void setEnviaWms(int enviaWms) {
        this.enviaWms = enviaWms;
    }

}
