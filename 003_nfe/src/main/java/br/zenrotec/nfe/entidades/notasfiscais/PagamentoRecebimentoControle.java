/*
 * Holds five int values with plain getters and setters on top of whatever Entidade supplies;
 * nothing here checks or links them.
 */
package br.zenrotec.nfe.entidades.notasfiscais;

import br.zenrotec.nfe.entidades.Entidade;

public class PagamentoRecebimentoControle extends Entidade {

    /**
     * Primitive ints default to 0, so a field that was never set cannot be told apart from one set
     * to 0.
     */
    private int cdEmp;
    private int cdFilial;
    private int nrDp;
    private int ano;
    private int tpDoc;

    public int getCdEmp() {
        return cdEmp;
    }

    public void setCdEmp(final int cdEmp) {
        this.cdEmp = cdEmp;
    }

    public int getCdFilial() {
        return cdFilial;
    }

    public void setCdFilial(final int cdFilial) {
        this.cdFilial = cdFilial;
    }

    public int getNrDp() {
        return nrDp;
    }

    public void setNrDp(final int nrDp) {
        this.nrDp = nrDp;
    }

    public int getAno() {
        return ano;
    }

    public void setAno(final int ano) {
        this.ano = ano;
    }

    public int getTpDoc() {
        return tpDoc;
    }

    public void setTpDoc(final int tpDoc) {
        this.tpDoc = tpDoc;
    }

}
