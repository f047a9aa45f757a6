/*
 * Plain holder for four product values of a quotation item, with no checks or formatting. Until a
 * setter runs, cdProd and vlrTabela read 0 and both text fields read null.
 */
package br.zenrotec.nfe.entidades;

/**
 * Product data shown for a quotation item (OrcamentoItem): code, description, list price and
 * discount text.
 */
public class OrcamentoProduto extends Entidade {

    private int cdProd;
    private String dsProd;
    /**
     * A float keeps about seven significant digits, so prices stored here are binary
     * approximations of their decimal values.
     */
    private float vlrTabela;
    private String dsDesconto;

    public int getCdProd() {
        return cdProd;
    }

    public void setCdProd(int cdProd) {
        this.cdProd = cdProd;
    }

    public String getDsProd() {
        return dsProd;
    }

    public void setDsProd(String dsProd) {
        this.dsProd = dsProd;
    }

    public float getVlrTabela() {
        return vlrTabela;
    }

    public void setVlrTabela(float vlrTabela) {
        this.vlrTabela = vlrTabela;
    }

    public String getDsDesconto() {
        return dsDesconto;
    }

    public void setDsDesconto(String dsDesconto) {
        this.dsDesconto = dsDesconto;
    }

}
