package br.zenrotec.nfe.entidades;

/**
 * Processing log entry of the note-entry service, identified by id.
 */
public class Log extends Entidade {

    private int id;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

}
