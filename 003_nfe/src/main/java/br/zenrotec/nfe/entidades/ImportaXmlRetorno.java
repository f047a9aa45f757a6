/*
 * Mutable result pair of an int cdNF and a message; cdNF defaults to 0 and mensagem to null until
 * set.
 */
package br.zenrotec.nfe.entidades;

public class ImportaXmlRetorno {

    private int cdNF;
    private String mensagem;

    public int getCdNF() {
        return cdNF;
    }

    public void setCdNF(int cdNF) {
        this.cdNF = cdNF;
    }

    public String getMensagem() {
        return mensagem;
    }

    public void setMensagem(String mensagem) {
        this.mensagem = mensagem;
    }

}
