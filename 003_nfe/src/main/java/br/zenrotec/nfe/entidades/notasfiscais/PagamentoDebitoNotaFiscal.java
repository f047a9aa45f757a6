/*
 * Pairs a cdDebForn value with a note, identified by cdEmp, cdFilial and cdNf, as an Entidade
 * subtype. It holds only four ints, so any unset key reads 0.
 */
package br.zenrotec.nfe.entidades.notasfiscais;

import br.zenrotec.nfe.entidades.Entidade;

public class PagamentoDebitoNotaFiscal extends Entidade {

    private int cdEmp;
    private int cdFilial;
    /**
     * Same name as the key field in PagamentoDebitoDocumento.
     */
    private int cdDebForn;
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

    public int getCdDebForn() {
        return cdDebForn;
    }

    public void setCdDebForn(int cdDebForn) {
        this.cdDebForn = cdDebForn;
    }

    public int getCdNf() {
        return cdNf;
    }

    public void setCdNf(int cdNf) {
        this.cdNf = cdNf;
    }

}
