/*
 * Carries the Pix transaction data of a payment as an IPagamentoDocumento: three Strings, each
 * null until set, with no format checks.
 */
package br.zenrotec.nfe.entidades.notasfiscais;

import br.zenrotec.nfe.core.intefaces.IPagamentoDocumento;

public class PagamentoPix implements IPagamentoDocumento {
    
    private String nrTransacao;
    /**
     * cdBanco is a String here, while DocumentoPagementoRecebimento keeps its cdBc as an int.
     */
    private String cdBanco;
    private String cnpjAdquirente;

    public String getNrTransacao() {
        return nrTransacao;
    }

    public void setNrTransacao(String nrTransacao) {
        this.nrTransacao = nrTransacao;
    }
        
    public String getCdBanco() {
        return cdBanco;
    }

    public void setCdBanco(String cdBanco) {
        this.cdBanco = cdBanco;
    }
    
    public String getCnpjAdquirente() {
        return cnpjAdquirente;
    }

    public void setCnpjAdquirente(String cnpjAdquirente) {
        this.cnpjAdquirente = cnpjAdquirente;
    }
    
}
