/*
 * Mutable bean extending Entidade with per-branch product data: company, branch and product codes,
 * a registration date and user, and a mix of float amounts and int flags and codes. It holds no
 * logic, since each getter returns its field and each setter overwrites it with no range or sign
 * check. Consistency between fields is left to the code that fills the object.
 */
package br.zenrotec.nfe.entidades.produto;

import br.zenrotec.nfe.entidades.Entidade;

import java.util.Date;

public class ProdutoComplemento extends Entidade {
    
    private int cdEmp;
    private int cdFilial;
    private int cdProd;
    /**
     * dtCad is null until set, and setDtCad keeps the caller's Date reference rather than a copy.
     */
    private Date dtCad;
    private int cdUsu;
    /**
     * The float fields keep only about seven significant digits: 123456.789f is stored as
     * 123456.7890625 and prints as 123456.79, so large amounts lose their last decimals when
     * placed here.
     */
    private float sldIni = 0;
    private float vlrCons = 0;
    private float vlrRev = 0;
    private float qtImp = 0;
    private float percIpi = 0;
    /**
     * The int flags are plain numbers, not booleans, so their setters accept any value, not only 0
     * or 1.
     */
    private int ipiNfSaida = 0;
    /**
     * tpProd has no initializer but, like every int field, starts at 0; the explicit = 0 on the
     * other fields only states that default.
     */
    private int tpProd;
    private float qtdePontoFidel = 0;
    private float percComissaoServico = 0;
    private float percComis = 0;
    private int apresQtVd = 0;
    private int compraPorSuprimento = 0;
    private int flagCompraPharmalink = 0;
    private float vlrComissaoFabric = 0;
    private int flagVerbaDescon = 0;
    private float percDescLimite = 0;
    private int stsProd = 0;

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

    public int getCdProd() {
        return cdProd;
    }

    public void setCdProd(int cdProd) {
        this.cdProd = cdProd;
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

    public float getSldIni() {
        return sldIni;
    }

    /**
     * The setters take float, so a double argument must be cast and is narrowed to float precision
     * at the call site.
     */
    public void setSldIni(float sldIni) {
        this.sldIni = sldIni;
    }

    public float getVlrCons() {
        return vlrCons;
    }

    public void setVlrCons(float vlrCons) {
        this.vlrCons = vlrCons;
    }

    public float getVlrRev() {
        return vlrRev;
    }

    public void setVlrRev(float vlrRev) {
        this.vlrRev = vlrRev;
    }

    public float getQtImp() {
        return qtImp;
    }

    public void setQtImp(float qtImp) {
        this.qtImp = qtImp;
    }

    public float getPercIpi() {
        return percIpi;
    }

    public void setPercIpi(float percIpi) {
        this.percIpi = percIpi;
    }

    public int getIpiNfSaida() {
        return ipiNfSaida;
    }

    public void setIpiNfSaida(int ipiNfSaida) {
        this.ipiNfSaida = ipiNfSaida;
    }

    public int getTpProd() {
        return tpProd;
    }

    public void setTpProd(int tpProd) {
        this.tpProd = tpProd;
    }

    public float getQtdePontoFidel() {
        return qtdePontoFidel;
    }

    public void setQtdePontoFidel(float qtdePontoFidel) {
        this.qtdePontoFidel = qtdePontoFidel;
    }

    public float getPercComissaoServico() {
        return percComissaoServico;
    }

    public void setPercComissaoServico(float percComissaoServico) {
        this.percComissaoServico = percComissaoServico;
    }

    public float getPercComis() {
        return percComis;
    }

    public void setPercComis(float percComis) {
        this.percComis = percComis;
    }

    public int getApresQtVd() {
        return apresQtVd;
    }

    public void setApresQtVd(int apresQtVd) {
        this.apresQtVd = apresQtVd;
    }

    public int getCompraPorSuprimento() {
        return compraPorSuprimento;
    }

    public void setCompraPorSuprimento(int compraPorSuprimento) {
        this.compraPorSuprimento = compraPorSuprimento;
    }

    public int getFlagCompraPharmalink() {
        return flagCompraPharmalink;
    }

    public void setFlagCompraPharmalink(int flagCompraPharmalink) {
        this.flagCompraPharmalink = flagCompraPharmalink;
    }

    public float getVlrComissaoFabric() {
        return vlrComissaoFabric;
    }

    public void setVlrComissaoFabric(float vlrComissaoFabric) {
        this.vlrComissaoFabric = vlrComissaoFabric;
    }

    public int getFlagVerbaDescon() {
        return flagVerbaDescon;
    }

    public void setFlagVerbaDescon(int flagVerbaDescon) {
        this.flagVerbaDescon = flagVerbaDescon;
    }

    public float getPercDescLimite() {
        return percDescLimite;
    }

    public void setPercDescLimite(float percDescLimite) {
        this.percDescLimite = percDescLimite;
    }

    public int getStsProd() {
        return stsProd;
    }

    public void setStsProd(int stsProd) {
        this.stsProd = stsProd;
    }
    
    
}
