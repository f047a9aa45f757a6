/*
 * Holds a prescription's number, date and doctor as mutable fields with plain accessors;
 * numeroReceita reads 0 until set, and the other two read null.
 */
package br.zenrotec.nfe.entidades;

import java.util.Date;

/**
 * Prescription attached to an item (SNGPC).
 */
public class Receita extends Entidade {

    private long numeroReceita;
    private Date dataReceita;
    /**
     * getMedicoReceita returns the held Medico itself, so edits made through it change this
     * prescription.
     */
    private Medico medicoReceita;

    public long getNumeroReceita() {
        return numeroReceita;
    }

    public void setNumeroReceita(long numeroReceita) {
        this.numeroReceita = numeroReceita;
    }

    public Date getDataReceita() {
        return dataReceita;
    }

    public void setDataReceita(Date dataReceita) {
        this.dataReceita = dataReceita;
    }

    public Medico getMedicoReceita() {
        return medicoReceita;
    }

    public void setMedicoReceita(Medico medicoReceita) {
        this.medicoReceita = medicoReceita;
    }

}
