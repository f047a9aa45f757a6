/*
 * Item subclass adding an item control code; toString gives the product code, a dash and the
 * description, for example 12-null when no description is set.
 */
package br.zenrotec.nfe.entidades.validacao.imposto;

import br.zenrotec.nfe.entidades.Item;

public class DanfeValidacaoImpostoItem extends Item {

    private int cdCtrIt;

    public int getCdCtrIt() {
        return cdCtrIt;
    }

    public void setCdCtrIt(int cdCtrIt) {
        this.cdCtrIt = cdCtrIt;
    }

    @Override
    public String toString() {
        return this.cdProd + "-" + this.dsProd;
    }

}
