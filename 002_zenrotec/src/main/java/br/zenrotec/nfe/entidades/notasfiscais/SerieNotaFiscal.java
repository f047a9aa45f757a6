package br.zenrotec.nfe.entidades.notasfiscais;

import br.zenrotec.nfe.entidades.Entidade;

/**
 * A fiscal-note series. Identity is cdNfSerie alone, so the series a pending entry carries (code
 * only) selects the matching full entry in the series combo.
 */
public class SerieNotaFiscal extends Entidade {

    private static final long serialVersionUID = 1L;

    private int cdNfSerie;
    private String serie;

    public int getCdNfSerie() {
        return cdNfSerie;
    }

    public void setCdNfSerie(int cdNfSerie) {
        this.cdNfSerie = cdNfSerie;
    }

    public String getSerie() {
        return serie;
    }

    public void setSerie(String serie) {
        this.serie = serie;
    }

    @Override
    public int hashCode() {
        return cdNfSerie;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        return cdNfSerie == ((SerieNotaFiscal) obj).cdNfSerie;
    }

    /**
     * The text the series combo shows: the series name, or the code while no name is loaded.
     */
    @Override
    public String toString() {
        return serie != null ? serie : String.valueOf(cdNfSerie);
    }
}
