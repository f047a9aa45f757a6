/*
 * The smallest IPagamentoDocumento type here: a single int cdCtrNcc that reads 0 until set, with
 * its getter and setter.
 */
package br.zenrotec.nfe.entidades.notasfiscais;

import br.zenrotec.nfe.core.intefaces.IPagamentoDocumento;

public class PagamentoNcc implements IPagamentoDocumento {

    private int cdCtrNcc;

    public int getCdCtrNcc() {
        return cdCtrNcc;
    }

    public void setCdCtrNcc(int cdCtrNcc) {
        this.cdCtrNcc = cdCtrNcc;
    }

}
