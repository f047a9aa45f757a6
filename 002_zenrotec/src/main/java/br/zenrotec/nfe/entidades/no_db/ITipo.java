package br.zenrotec.nfe.entidades.no_db;

/**
 * A code and its description, as listed in a combo box (see Tipo and ComboTipo).
 */
public interface ITipo {

    int getCdTipo();

    void setCdTipo(int cdTipo);

    String getDsTipo();

    void setDsTipo(String dsTipo);

}
