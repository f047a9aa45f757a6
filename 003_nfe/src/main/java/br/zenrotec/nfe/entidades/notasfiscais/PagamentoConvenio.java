/*
 * Holds the settings of one PagamentoConvenio payment as an IPagamentoDocumento: int codes and
 * counts plus two BigDecimal percentages, all set and read directly.
 */
package br.zenrotec.nfe.entidades.notasfiscais;

import br.zenrotec.nfe.core.intefaces.IPagamentoDocumento;

import java.math.BigDecimal;

public class PagamentoConvenio implements IPagamentoDocumento {

    private int cdEmp;
    private int cdConv;
    private int cdMdlVd;
    private int qtdeParc;
    /**
     * primeroVenc is an int, not a Date, so the code that reads it decides what it counts.
     */
    private int primeroVenc;
    /**
     * percJuro and percMulta have no default, unlike the BigDecimal.ZERO amounts in
     * PagamentoCreditoImposto. They read null until set, and arithmetic on an unset one throws
     * NullPointerException.
     */
    private BigDecimal percJuro;
    private BigDecimal percMulta;

    public int getCdEmp() {
        return cdEmp;
    }

    public void setCdEmp(int cdEmp) {
        this.cdEmp = cdEmp;
    }

    public int getCdConv() {
        return cdConv;
    }

    public void setCdConv(int cdConv) {
        this.cdConv = cdConv;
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

}
