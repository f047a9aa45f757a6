/*
 * Gathers one payment's codes and amounts together with at most one attached document of each of
 * eight kinds. Callers hand any IPagamentoDocumento to addPagamento, which sorts it by its runtime
 * class into the matching slot. The typed getters then read those slots back and return null for
 * any kind never added. Unlike PagamentoRecebimentoControle, this class does not extend Entidade.
 */
package br.zenrotec.nfe.entidades.notasfiscais;

import br.zenrotec.nfe.core.intefaces.IPagamentoDocumento;

import java.math.BigDecimal;

public class PagamentoTelevendas {

    private int cdCtr;
    private int cdOrcPag;
    private int cdTipoPag;
    private int cdTipoMoeda;
    /**
     * vlrPag and vlrTroco start as null, not zero, so arithmetic on them needs a null check if the
     * setters were never called.
     */
    private BigDecimal vlrPag;
    private BigDecimal vlrTroco;

    /**
     * Each slot stays null until addPagamento receives an instance of that class, and a later add
     * of the same kind replaces the earlier one.
     */
    private PagamentoCartao documentoCartao;
    private PagamentoCheque documentoCheque;
    private PagamentoConvenio documentoConvenio;
    private PagamentoCrediario documentoCrediario;
    private PagamentoNcc documentoNcc;
    private PagamentoDuplicata documentoDuplicata;
    private PagamentoValeCompra documentoValeCompra;
    private PagamentoPix documentoPix;

    public int getCdCtr() {
        return cdCtr;
    }

    public void setCdCtr(final int cdCtr) {
        this.cdCtr = cdCtr;
    }

    public int getCdOrcPag() {
        return cdOrcPag;
    }

    public void setCdOrcPag(final int cdOrcPag) {
        this.cdOrcPag = cdOrcPag;
    }

    public int getCdTipoPag() {
        return cdTipoPag;
    }

    public void setCdTipoPag(final int cdTipoPag) {
        this.cdTipoPag = cdTipoPag;
    }

    public int getCdTipoMoeda() {
        return cdTipoMoeda;
    }

    public void setCdTipoMoeda(final int cdTipoMoeda) {
        this.cdTipoMoeda = cdTipoMoeda;
    }

    public BigDecimal getVlrPag() {
        return vlrPag;
    }

    public void setVlrPag(final BigDecimal vlrPag) {
        this.vlrPag = vlrPag;
    }

    public BigDecimal getVlrTroco() {
        return vlrTroco;
    }

    public void setVlrTroco(final BigDecimal vlrTroco) {
        this.vlrTroco = vlrTroco;
    }

    /**
     * The instanceof chain is tested top to bottom, so the first class that matches decides the
     * slot. Any other IPagamentoDocumento implementation is silently ignored and leaves every slot
     * unchanged, and so is null, because instanceof is false for null. For example, adding two
     * PagamentoPix objects keeps only the second.
     */
    public void addPagamento(final IPagamentoDocumento pagamentoDocumento) {
            if (pagamentoDocumento instanceof PagamentoCartao) {
                this.documentoCartao = (PagamentoCartao) pagamentoDocumento;
            } else if (pagamentoDocumento instanceof PagamentoCheque) {
                this.documentoCheque = (PagamentoCheque) pagamentoDocumento;
            } else if (pagamentoDocumento instanceof PagamentoConvenio) {
                this.documentoConvenio = (PagamentoConvenio) pagamentoDocumento;
            } else if (pagamentoDocumento instanceof PagamentoCrediario) {
                this.documentoCrediario = (PagamentoCrediario) pagamentoDocumento;
            } else if (pagamentoDocumento instanceof PagamentoNcc) {
                this.documentoNcc = (PagamentoNcc) pagamentoDocumento;
            } else if (pagamentoDocumento instanceof PagamentoDuplicata) {
                this.documentoDuplicata = (PagamentoDuplicata) pagamentoDocumento;
            } else if (pagamentoDocumento instanceof PagamentoValeCompra) {
                this.documentoValeCompra = (PagamentoValeCompra) pagamentoDocumento;
            } else if (pagamentoDocumento instanceof PagamentoPix) {
                this.documentoPix = (PagamentoPix) pagamentoDocumento;
            }
    }

    /**
     * Each getter returns the stored reference itself, so changes made through the returned object
     * show up in this payment.
     */
    public PagamentoCartao getDocumentoCartao() {
        return documentoCartao;
    }

    public PagamentoCheque getDocumentoCheque() {
        return documentoCheque;
    }

    public PagamentoConvenio getDocumentoConvenio() {
        return documentoConvenio;
    }

    public PagamentoCrediario getDocumentoCrediario() {
        return documentoCrediario;
    }

    public PagamentoNcc getDocumentoNcc() {
        return documentoNcc;
    }

    public PagamentoDuplicata getDocumentoDuplicata() {
        return documentoDuplicata;
    }

    public PagamentoValeCompra getDocumentoValeCompra() {
        return documentoValeCompra;
    }

    public PagamentoPix getDocumentoPix() {
        return documentoPix;
    }
    
}
