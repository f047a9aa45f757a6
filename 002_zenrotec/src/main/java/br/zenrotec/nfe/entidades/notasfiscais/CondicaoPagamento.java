package br.zenrotec.nfe.entidades.notasfiscais;

import br.zenrotec.nfe.entidades.Entidade;

import java.math.BigDecimal;

/**
 * One installment of a payment condition (company cdEmp, condition cdCondPgto): installment
 * number parc, due qtdeDias days after issue, taking percParc percent of the total.
 * ContaReceberPagarDao reads the installments of a condition and builds the faturas from them.
 */
public class CondicaoPagamento extends Entidade {

    private int cdEmp;
    private int cdCondPgto;
    private int parc;
    private int qtdeDias;
    private BigDecimal percParc = BigDecimal.ZERO;

    public int getCdEmp() {
        return cdEmp;
    }

    public void setCdEmp(int cdEmp) {
        this.cdEmp = cdEmp;
    }

    public int getCdCondPgto() {
        return cdCondPgto;
    }

    public void setCdCondPgto(int cdCondPgto) {
        this.cdCondPgto = cdCondPgto;
    }

    public int getParc() {
        return parc;
    }

    public void setParc(int parc) {
        this.parc = parc;
    }

    public int getQtdeDias() {
        return qtdeDias;
    }

    public void setQtdeDias(int qtdeDias) {
        this.qtdeDias = qtdeDias;
    }

    public BigDecimal getPercParc() {
        return percParc;
    }

    public void setPercParc(BigDecimal percParc) {
        this.percParc = percParc;
    }

}
