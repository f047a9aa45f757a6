/*
 * Holds five int keys (cdEmp, cdFilial, nrDp, ano and cdNf) as an Entidade subtype, with no logic
 * of its own; nrDp, ano and cdNf also appear on DocumentoPagementoRecebimento.
 */
package br.zenrotec.nfe.entidades.notasfiscais;

import br.zenrotec.nfe.entidades.Entidade;

public class PagamentoNotaFiscalEntrada extends Entidade {

    /**
     * Unset keys read 0, so 0 cannot be told apart from a key left blank.
     */
    private int cdEmp;
    private int cdFilial;
    private int nrDp;
    private int ano;
    private int cdNf;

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

    public int getNrDp() {
        return nrDp;
    }

    public void setNrDp(int nrDp) {
        this.nrDp = nrDp;
    }

    public int getAno() {
        return ano;
    }

    public void setAno(int ano) {
        this.ano = ano;
    }

    public int getCdNf() {
        return cdNf;
    }

    public void setCdNf(int cdNf) {
        this.cdNf = cdNf;
    }

}
