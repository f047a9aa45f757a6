package br.zenrotec.nfe.entidades.notasfiscais;

import br.zenrotec.nfe.entidades.Entidade;

/**
 * NF-e transmission data of a note: batch, authoriser and status code (cStat).
 */
public class NotaNfeInfo extends Entidade implements Cloneable {

    private int cdNfeLote;
    private String nrAutorizador;
    private int cStat;

    public int getCdNfeLote() {
        return cdNfeLote;
    }

    public void setCdNfeLote(int cdNfeLote) {
        this.cdNfeLote = cdNfeLote;
    }

    public String getNrAutorizador() {
        return nrAutorizador;
    }

    public void setNrAutorizador(String nrAutorizador) {
        this.nrAutorizador = nrAutorizador;
    }

    public int getcStat() {
        return cStat;
    }

    public void setcStat(int cStat) {
        this.cStat = cStat;
    }

    /**
     * Shallow copy: the copy shares the field values (strings, BigDecimals, dates) with the
     * original. NotaFiscal.clone copies its parts through this method.
     */
    @Override
    public NotaNfeInfo clone() throws CloneNotSupportedException {
        return (NotaNfeInfo) super.clone();
    }

}
