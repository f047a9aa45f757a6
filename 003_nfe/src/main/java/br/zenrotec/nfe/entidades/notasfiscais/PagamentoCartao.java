/*
 * Holds the card data of one payment as plain mutable fields. It is one of several
 * IPagamentoDocumento types in this package, alongside the cheque, convênio, crediário, duplicata,
 * NCC and Pix payment classes. Callers fill it through setters and read it back through getters,
 * and nothing is validated, derived or defaulted along the way.
 */
package br.zenrotec.nfe.entidades.notasfiscais;

import br.zenrotec.nfe.core.intefaces.IPagamentoDocumento;

public class PagamentoCartao implements IPagamentoDocumento {

    /**
     * An int code, so it reads 0 until set, while the String fields stay null until set.
     */
    private int cdTipoCartao;
    /**
     * Card number, security code and expiry are kept as Strings, so leading zeros and whatever
     * format the caller used come back unchanged.
     */
    private String nrCartao;
    private String cdSeguranca;
    private String validade;
    private String nrAutorizacao;
    /**
     * qtdeParc is an int with no range check, so 0 or a negative value passes through as given.
     */
    private int qtdeParc;
    private int trnPos;
    private String nsu;
    private String bandeira;

    public int getCdTipoCartao() {
        return cdTipoCartao;
    }

    public void setCdTipoCartao(int cdTipoCartao) {
        this.cdTipoCartao = cdTipoCartao;
    }

    public String getNrCartao() {
        return nrCartao;
    }

    public void setNrCartao(String nrCartao) {
        this.nrCartao = nrCartao;
    }

    public String getCdSeguranca() {
        return cdSeguranca;
    }

    public void setCdSeguranca(String cdSeguranca) {
        this.cdSeguranca = cdSeguranca;
    }

    public String getValidade() {
        return validade;
    }

    public void setValidade(String validade) {
        this.validade = validade;
    }

    public String getNrAutorizacao() {
        return nrAutorizacao;
    }

    public void setNrAutorizacao(String nrAutorizacao) {
        this.nrAutorizacao = nrAutorizacao;
    }

    public int getQtdeParc() {
        return qtdeParc;
    }

    public void setQtdeParc(int qtdeParc) {
        this.qtdeParc = qtdeParc;
    }

    public int getTrnPos() {
        return trnPos;
    }

    public void setTrnPos(int trnPos) {
        this.trnPos = trnPos;
    }

    public String getNsu() {
        return nsu;
    }

    public void setNsu(String nsu) {
        this.nsu = nsu;
    }

    public String getBandeira() {
        return bandeira;
    }

    public void setBandeira(String bandeira) {
        this.bandeira = bandeira;
    }

}
