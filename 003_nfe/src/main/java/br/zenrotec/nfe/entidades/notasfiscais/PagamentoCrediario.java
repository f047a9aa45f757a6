/*
 * Carries the settings of a PagamentoCrediario payment as an IPagamentoDocumento, storing values
 * exactly as given. It shares cdEmp, cdMdlVd, qtdeParc, primeroVenc and both percentages with
 * PagamentoConvenio, and adds diaProximoVenc and a fechamentoImediato flag.
 */
package br.zenrotec.nfe.entidades.notasfiscais;

import br.zenrotec.nfe.core.intefaces.IPagamentoDocumento;

import java.math.BigDecimal;

public class PagamentoCrediario implements IPagamentoDocumento {

    private int cdEmp;
    private int cdMdlVd;
    private int qtdeParc;
    private int primeroVenc;
    /**
     * An int that reads 0 until set; no range, such as a day-of-month limit, is checked here.
     */
    private int diaProximoVenc;
    /**
     * Both percentages start null, not zero.
     */
    private BigDecimal percJuro;
    private BigDecimal percMulta;
    /**
     * A primitive boolean, so it defaults to false and can never be null; its getter uses the
     * JavaBeans is-prefix for booleans.
     */
    private boolean fechamentoImediato;
    
    public int getCdEmp() {
        return cdEmp;
    }

    public void setCdEmp(int cdEmp) {
        this.cdEmp = cdEmp;
    }

    public int getCdMdlVd() {
        return cdMdlVd;
    }

    public void setCdMdlVd(int cdMdlVd) {
        this.cdMdlVd = cdMdlVd;
    }

    public int getQtdeParc() {
        return qtdeParc;
    }

    public void setQtdeParc(int qtdeParc) {
        this.qtdeParc = qtdeParc;
    }

    public int getPrimeroVenc() {
        return primeroVenc;
    }

    public void setPrimeroVenc(int primeroVenc) {
        this.primeroVenc = primeroVenc;
    }

    public int getDiaProximoVenc() {
        return diaProximoVenc;
    }

    public void setDiaProximoVenc(int diaProximoVenc) {
        this.diaProximoVenc = diaProximoVenc;
    }

    public BigDecimal getPercJuro() {
        return percJuro;
    }

    public void setPercJuro(BigDecimal percJuro) {
        this.percJuro = percJuro;
    }

    public BigDecimal getPercMulta() {
        return percMulta;
    }

    public void setPercMulta(BigDecimal percMulta) {
        this.percMulta = percMulta;
    }

    public boolean isFechamentoImediato() {
        return fechamentoImediato;
    }

    public void setFechamentoImediato(boolean fechamentoImediato) {
        this.fechamentoImediato = fechamentoImediato;
    }

}
