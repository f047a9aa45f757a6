/*
 * Plain holder for the bank slip of a duplicata payment: acquirer, nosso número, document number,
 * barcode, registration date and due date. Every field is a nullable reference set without
 * validation.
 */
package br.zenrotec.nfe.entidades.notasfiscais;

import br.zenrotec.nfe.entidades.Entidade;

import java.util.Date;

/**
 * Bank slip (boleto) of a duplicata payment.
 */
public class PagamentoDuplicataBoleto extends Entidade {

    private String adquirente;
    private String nossoNumero;
    private String numeroDocumento;
    /**
     * The barcode is text, so its leading zeros are kept exactly as given.
     */
    private String codigoBarras;
    /**
     * The getters return the stored Date objects themselves, so a caller that changes a returned
     * Date also changes this slip.
     */
    private Date dtCad;
    private Date dtVencto;

    public String getAdquirente() {
        return adquirente;
    }

    public void setAdquirente(String adquirente) {
        this.adquirente = adquirente;
    }

    public String getNossoNumero() {
        return nossoNumero;
    }

    public void setNossoNumero(String nossoNumero) {
        this.nossoNumero = nossoNumero;
    }

    public String getNumeroDocumento() {
        return numeroDocumento;
    }

    public void setNumeroDocumento(String numeroDocumento) {
        this.numeroDocumento = numeroDocumento;
    }

    public String getCodigoBarras() {
        return codigoBarras;
    }

    public void setCodigoBarras(String codigoBarras) {
        this.codigoBarras = codigoBarras;
    }

    public Date getDtCad() {
        return dtCad;
    }

    public void setDtCad(Date dtCad) {
        this.dtCad = dtCad;
    }

    public Date getDtVencto() {
        return dtVencto;
    }

    public void setDtVencto(Date dtVencto) {
        this.dtVencto = dtVencto;
    }

}
