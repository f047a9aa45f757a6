/*
 * A note credit record that adds only a clone typed as PagamentoCreditoNotaFiscal to the fields
 * and toString it inherits.
 */
package br.zenrotec.nfe.entidades.notasfiscais;

public class PagamentoCreditoNotaFiscal extends DocumentoPagementoRecebimento implements Cloneable {

    @Override
    protected PagamentoCreditoNotaFiscal clone() throws CloneNotSupportedException {
        return (PagamentoCreditoNotaFiscal) super.clone();
    }

}
