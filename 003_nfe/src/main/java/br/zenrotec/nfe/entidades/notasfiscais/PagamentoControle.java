/*
 * Groups five int keys of one payment control record. It implements no interface and extends no
 * class, so it is not an IPagamentoDocumento.
 */
package br.zenrotec.nfe.entidades.notasfiscais;

public class PagamentoControle {

    /**
     * Every field is a primitive int, so an unset field reads 0 rather than null, and a real 0
     * cannot be told from a missing one.
     */
    private int cdEmp;
    private int cdFilial;
    private int nrDp;
    private int ano;
    private int tpDoc;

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

    public int getTpDoc() {
        return tpDoc;
    }

    public void setTpDoc(int tpDoc) {
        this.tpDoc = tpDoc;
    }

}
