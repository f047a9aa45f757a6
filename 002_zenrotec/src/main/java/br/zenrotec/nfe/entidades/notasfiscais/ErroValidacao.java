/*
 * Carries the validation errors found for one document, together with the company, branch, control
 * codes, dates, status, user and version data that identify the check. JAXB can marshal it as a
 * root element, and the error list is written through the getErros getter. The list is created on
 * first access and never handed out as null by that getter. isAceitaLiberacao folds the per-error
 * release answers into one result for the whole set.
 */
package br.zenrotec.nfe.entidades.notasfiscais;

import br.zenrotec.nfe.core.enums.ETipoError;
import br.zenrotec.nfe.entidades.Entidade;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Marks the class as a JAXB root element, so an instance can be marshalled on its own rather than
 * only as a child of another element.
 */
@XmlRootElement
public class ErroValidacao extends Entidade {

    private int cdEmp;
    private int cdFilial;
    private int cdCtrErros;
    private int cdCtr;
    private Date dtCad;
    private Collection<Erro> erros;
    private int stsErro;
    private int cdUsu;
    private Date dtCadCorrecao;
    private int danfe;
    private String versao;
    private String Sistema;
    private ETipoError tipoError;

    public ETipoError getTipoError() {
        return tipoError;
    }

    /**
     * Tipo de error
     *
     * @param tipoError Tipo de error
     */
    public void setTipoError(ETipoError tipoError) {
        this.tipoError = tipoError;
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

    public int getDanfe() {
        return danfe;
    }

    public void setDanfe(int danfe) {
        this.danfe = danfe;
    }

    public int getCdCtrErros() {
        return cdCtrErros;
    }

    public void setCdCtrErros(int cdCtrErros) {
        this.cdCtrErros = cdCtrErros;
    }

    public int getCdCtr() {
        return cdCtr;
    }

    public void setCdCtr(int cdCtr) {
        this.cdCtr = cdCtr;
    }

    public Date getDtCad() {
        return dtCad;
    }

    public void setDtCad(Date dtCad) {
        this.dtCad = dtCad;
    }

    /**
     * Creates and stores an empty ArrayList the first time it is read while the field is null, so
     * elements added through the returned collection stay in this object; after setErros(null) the
     * next call creates a fresh empty list.
     */
    @XmlElement
    public Collection<Erro> getErros() {
        if (erros == null) {
            erros = new ArrayList<>();
        }
        return erros;
    }

    public void setErros(Collection<Erro> erros) {
        this.erros = erros;
    }

    public int getStsErro() {
        return stsErro;
    }

    public void setStsErro(int stsErro) {
        this.stsErro = stsErro;
    }

    public int getCdUsu() {
        return cdUsu;
    }

    public void setCdUsu(int cdUsu) {
        this.cdUsu = cdUsu;
    }

    public Date getDtCadCorrecao() {
        return dtCadCorrecao;
    }

    public void setDtCadCorrecao(Date dtCadCorrecao) {
        this.dtCadCorrecao = dtCadCorrecao;
    }

    public String getVersao() {
        return versao;
    }

    public void setVersao(String versao) {
        this.versao = versao;
    }

    public String getSistema() {
        return Sistema;
    }

    public void setSistema(String sistema) {
        this.Sistema = sistema;
    }

    /**
     * Goes through getErros, so a null or empty error collection yields true.
     */
    public boolean isAceitaLiberacao() {
        boolean liberacao = true;
        // The loop stops at the first error whose isAceitaLiberacao is false and returns false;
        // for errors answering true, false, true it returns false after the second and never reads
        // the third.
        for (Erro erro : getErros()) {
            if (!erro.isAceitaLiberacao()) {
                liberacao = erro.isAceitaLiberacao();
                break;
            }
        }
        return liberacao;
    }

}
