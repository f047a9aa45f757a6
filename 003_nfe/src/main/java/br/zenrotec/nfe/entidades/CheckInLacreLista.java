package br.zenrotec.nfe.entidades;

/**
 * One pending transfer manifest (minuta) of a branch, with its origin and volume count.
 */
public class CheckInLacreLista extends Entidade {

    private static final long serialVersionUID = 1L;

    private int cdMinuta;
    private String origem;
    private int qtdeVolume;

    public int getCdMinuta() {
        return cdMinuta;
    }

    public void setCdMinuta(int cdMinuta) {
        this.cdMinuta = cdMinuta;
    }

    public String getOrigem() {
        return origem;
    }

    public void setOrigem(String origem) {
        this.origem = origem;
    }

    public int getQtdeVolume() {
        return qtdeVolume;
    }

    public void setQtdeVolume(int qtdeVolume) {
        this.qtdeVolume = qtdeVolume;
    }
}
