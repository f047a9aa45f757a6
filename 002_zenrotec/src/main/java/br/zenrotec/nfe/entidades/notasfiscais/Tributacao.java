/*
 * Mutable tax-rule record extending Entidade, holding integer and string codes, dates, flags, a
 * ParametroImposto and two TributacaoMessage values. getMessagemTributacao chooses between the two
 * messages. equals identifies a record by cdTrib, and falls back to a case-insensitive cdTribFc
 * match when this record's cdTrib is 0. The one-argument constructors build instances that carry
 * just one of those two keys, which matches the two ways equals can decide.
 */
package br.zenrotec.nfe.entidades.notasfiscais;

import br.zenrotec.nfe.core.enums.ERegimeTributarioCST;
import br.zenrotec.nfe.entidades.Entidade;

import java.util.Date;

public class Tributacao extends Entidade {

    private int cdProd;
    private int cdTrib;
    private String cdTribFc;
    private String dsTrib;
    private int icms;
    private int subsTrib;
    private int icmsRd;
    private int subsTribAnt;
    private int isento;
    private Date dtCad;
    private int cdUsu;
    private Date dtUltAlt;
    private ERegimeTributarioCST tipoRegimeEmpresa;
    private int cdTribDevolucao;
    private boolean flagVlrSubstTotalProd;
    private boolean flagGerarIcmsSubsDare;
    private ParametroImposto paramImposto;
    private boolean tribForn;
    private boolean flagOutros;
    private boolean flagCtrlIcmsStRet;
    private TributacaoMessage messagemInterEstadual;
    private TributacaoMessage messagemPadrao;
    private boolean icmsDesonerado;
    private boolean diferimento;

    /**
     * Leaves cdTrib at 0 and cdTribFc null, so equals called on such an instance throws
     * NullPointerException until one of them is set.
     */
    public Tributacao() {
    }

    /**
     * If cdTrib is 0 here, cdTribFc stays null and equals called on this instance throws
     * NullPointerException.
     */
    public Tributacao(int cdTrib) {
        this.cdTrib = cdTrib;
    }

    /**
     * Leaves cdTrib at 0, so equals called on this instance matches by cdTribFc, ignoring case.
     */
    public Tributacao(String cdTribFc) {
        this.cdTribFc = cdTribFc;
    }

    public int getCdProd() {
        return cdProd;
    }

    public void setCdProd(int cdProd) {
        this.cdProd = cdProd;
    }

    public int getCdTrib() {
        return cdTrib;
    }

    public void setCdTrib(int cdTrib) {
        this.cdTrib = cdTrib;
    }

    public String getCdTribFc() {
        return cdTribFc;
    }

    public void setCdTribFc(String cdTribFc) {
        this.cdTribFc = cdTribFc;
    }

    public String getDsTrib() {
        return dsTrib;
    }

    public void setDsTrib(String dsTrib) {
        this.dsTrib = dsTrib;
    }

    public int getIcms() {
        return icms;
    }

    public void setIcms(int icms) {
        this.icms = icms;
    }

    public int getSubsTrib() {
        return subsTrib;
    }

    public void setSubsTrib(int subsTrib) {
        this.subsTrib = subsTrib;
    }

    public int getIcmsRd() {
        return icmsRd;
    }

    public void setIcmsRd(int icmsRd) {
        this.icmsRd = icmsRd;
    }

    public int getSubsTribAnt() {
        return subsTribAnt;
    }

    public void setSubsTribAnt(int subsTribAnt) {
        this.subsTribAnt = subsTribAnt;
    }

    public int getIsento() {
        return isento;
    }

    public void setIsento(int isento) {
        this.isento = isento;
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

    public Date getDtUltAlt() {
        return dtUltAlt;
    }

    public void setDtUltAlt(Date dtUltAlt) {
        this.dtUltAlt = dtUltAlt;
    }

    public ERegimeTributarioCST getTipoRegimeEmpresa() {
        return tipoRegimeEmpresa;
    }

    public void setTipoRegimeEmpresa(ERegimeTributarioCST tipoRegimeEmpresa) {
        this.tipoRegimeEmpresa = tipoRegimeEmpresa;
    }

    public int getCdTribDevolucao() {
        return cdTribDevolucao;
    }

    public void setCdTribDevolucao(int cdTribDevolucao) {
        this.cdTribDevolucao = cdTribDevolucao;
    }

    public boolean isFlagVlrSubstTotalProd() {
        return flagVlrSubstTotalProd;
    }

    public void setFlagVlrSubstTotalProd(boolean flagVlrSubstTotalProd) {
        this.flagVlrSubstTotalProd = flagVlrSubstTotalProd;
    }

    public boolean isFlagGerarIcmsSubsDare() {
        return flagGerarIcmsSubsDare;
    }

    public void setFlagGerarIcmsSubsDare(boolean flagGerarIcmsSubsDare) {
        this.flagGerarIcmsSubsDare = flagGerarIcmsSubsDare;
    }

    public ParametroImposto getParamImposto() {
        return paramImposto;
    }

    public void setParamImposto(ParametroImposto paramImposto) {
        this.paramImposto = paramImposto;
    }

    public boolean isTribForn() {
        return tribForn;
    }

    public void setTribForn(boolean tribForn) {
        this.tribForn = tribForn;
    }

    public boolean isFlagOutros() {
        return flagOutros;
    }

    public boolean isFlagCtrlIcmsStRet() {
        return flagCtrlIcmsStRet;
    }

    public void setFlagCtrlIcmsStRet(boolean flagCtrlIcmsStRet) {
        this.flagCtrlIcmsStRet = flagCtrlIcmsStRet;
    }

    public void setFlagOutros(boolean flagOutros) {
        this.flagOutros = flagOutros;
    }

    public TributacaoMessage getMessagemInterEstadual() {
        return messagemInterEstadual;
    }

    public void setMessagemInterEstadual(TributacaoMessage messagemInterEstadual) {
        this.messagemInterEstadual = messagemInterEstadual;
    }

    public TributacaoMessage getMessagemPadrao() {
        return messagemPadrao;
    }

    public void setMessagemPadrao(TributacaoMessage messagemPadrao) {
        this.messagemPadrao = messagemPadrao;
    }

    /**
     * Returns the interstate message when it is set, otherwise the default one, which may itself
     * be null.
     */
    public TributacaoMessage getMessagemTributacao() {
        if (messagemInterEstadual != null) {
            return messagemInterEstadual;
        } else {
            return messagemPadrao;
        }
    }

    public boolean isIcmsDesonerado() {
        return icmsDesonerado;
    }

    public void setIcmsDesonerado(boolean icmsDesonerado) {
        this.icmsDesonerado = icmsDesonerado;
    }

    public boolean isDiferimento() {
        return diferimento;
    }

    public void setDiferimento(boolean diferimento) {
        this.diferimento = diferimento;
    }

    @Override
    public String toString() {
        // Example: cdTrib 10, cdTribFc "A", dsTrib "X" and a null regime give "10::A-X:::null".
        return cdTrib + "::" + cdTribFc + "-" + dsTrib + ":::" + tipoRegimeEmpresa;
    }

    @Override
    public int hashCode() {
        // 67 * 5 = 335 plus cdTrib, so cdTrib 0 hashes to 335.
        int hash = 5;
        hash = 67 * hash + this.cdTrib;
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final Tributacao other = (Tributacao) obj;
        // The branch depends only on this record's cdTrib, so a record with cdTrib 0 matches any
        // other with the same cdTribFc whatever cdTrib the other has. Here this.cdTribFc must be
        // non-null, while a null other.cdTribFc just returns false.
        if (this.cdTrib == 0) {
            return this.cdTribFc.equalsIgnoreCase(other.cdTribFc);
        }
        // With a non-zero cdTrib the codes must match exactly and cdTribFc is not consulted.
        if (this.cdTrib != other.cdTrib) {
            return false;
        }
        return true;
    }

}
