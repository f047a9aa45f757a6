/*
 * Implements IPagamentoDocumento, so PagamentoTelevendas.addPagamento stores an instance in its
 * documentoValeCompra slot. It carries a String code and an int tpOrigem with plain accessors.
 */
package br.zenrotec.nfe.entidades.notasfiscais;

import br.zenrotec.nfe.core.intefaces.IPagamentoDocumento;

public class PagamentoValeCompra implements IPagamentoDocumento {

    private String cdValeCompra;
    private int tpOrigem;

    public String getCdValeCompra() {
        return cdValeCompra;
    }

    public void setCdValeCompra(final String cdValeCompra) {
        this.cdValeCompra = cdValeCompra;
    }

    public int getTpOrigem() {
        return tpOrigem;
    }

    public void setTpOrigem(final int tpOrigem) {
        this.tpOrigem = tpOrigem;
    }

}
