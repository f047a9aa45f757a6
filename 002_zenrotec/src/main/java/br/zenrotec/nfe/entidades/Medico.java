/*
 * Holds one doctor's cdCtr; the no-argument constructor leaves it at 0 until setCdCtr assigns a
 * value.
 */
package br.zenrotec.nfe.entidades;

/**
 * Prescribing doctor, identified by cdCtr.
 */
public class Medico extends Entidade {

    private int cdCtr;

    public Medico() {
    }

    public Medico(int cdCtr) {
        this.cdCtr = cdCtr;
    }

    public int getCdCtr() {
        return cdCtr;
    }

    public void setCdCtr(int cdCtr) {
        this.cdCtr = cdCtr;
    }

}
