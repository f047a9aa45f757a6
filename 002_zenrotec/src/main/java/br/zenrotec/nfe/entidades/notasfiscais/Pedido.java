/*
 * Holds a single int flag with a plain getter and setter.
 */
package br.zenrotec.nfe.entidades.notasfiscais;

import br.zenrotec.nfe.entidades.Entidade;

/**
 * The purchase order linked to an entry note.
 */
public class Pedido extends Entidade {

    private static final long serialVersionUID = 1L;

    /**
     * flagGerarCross is an int rather than a boolean, so any value is stored; it reads 0 until
     * set.
     */
    private int flagGerarCross;

    public int getFlagGerarCross() {
        return flagGerarCross;
    }

    public void setFlagGerarCross(int flagGerarCross) {
        this.flagGerarCross = flagGerarCross;
    }
}
