/*
 * Carries the data of one cheque payment as an IPagamentoDocumento, with plain getters and setters
 * and no checks between fields.
 */
package br.zenrotec.nfe.entidades.notasfiscais;

import br.zenrotec.nfe.core.intefaces.IPagamentoDocumento;

import java.util.Date;

public class PagamentoCheque implements IPagamentoDocumento {

    /**
     * cmc7, cpf, anoChq and mesAnoCntCqh are Strings that stay null until set; anoChq is text
     * rather than a number, so nothing here parses it.
     */
    private String cmc7;
    private String cpf;
    private String anoChq;
    /**
     * Both Date fields hold the very objects the caller passes, and Date is mutable, so changing a
     * passed Date later also changes it here.
     */
    private Date dtCheque;
    private Date dtVencto;
    private String mesAnoCntCqh;

    public String getCmc7() {
        return cmc7;
    }

    public void setCmc7(String cmc7) {
        this.cmc7 = cmc7;
    }

    public String getCpf() {
        return cpf;
    }

    public void setCpf(String cpf) {
        this.cpf = cpf;
    }

    public String getAnoChq() {
        return anoChq;
    }

    public void setAnoChq(String anoChq) {
        this.anoChq = anoChq;
    }

    public Date getDtCheque() {
        return dtCheque;
    }

    public void setDtCheque(Date dtCheque) {
        this.dtCheque = dtCheque;
    }

    public Date getDtVencto() {
        return dtVencto;
    }

    public void setDtVencto(Date dtVencto) {
        this.dtVencto = dtVencto;
    }

    public String getMesAnoCntCqh() {
        return mesAnoCntCqh;
    }

    public void setMesAnoCntCqh(String mesAnoCntCqh) {
        this.mesAnoCntCqh = mesAnoCntCqh;
    }

}
