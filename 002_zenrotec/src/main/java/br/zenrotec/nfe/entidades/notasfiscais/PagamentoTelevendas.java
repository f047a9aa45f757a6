/*
 * Describes one televendas payment line: numeric codes, the amount paid and the change, plus one
 * slot per concrete payment-document type. addPagamento checks the runtime type of each
 * IPagamentoDocumento and stores it in the matching slot. The typed getters read the slots back
 * and return null for any slot left unfilled.
 */
package br.zenrotec.nfe.entidades.notasfiscais;

import br.zenrotec.nfe.core.intefaces.IPagamentoDocumento;

import java.math.BigDecimal;

public class PagamentoTelevendas {

    /**
     * On the no-argument constructor the int codes default to 0, while vlrPag and vlrTroco stay
     * null until set.
     */
    private int cdCtr;

    private int cdOrcPag;

    private int cdTipoPag;

    private int cdTipoMoeda;

    private BigDecimal vlrPag;

    private BigDecimal vlrTroco;

    private PagamentoCartao documentoCartao;

    private PagamentoCheque documentoCheque;

    private PagamentoConvenio documentoConvenio;

    private PagamentoCrediario documentoCrediario;

    private PagamentoNcc documentoNcc;

    private PagamentoDuplicata documentoDuplicata;

    private PagamentoValeCompra documentoValeCompra;

    private PagamentoPix documentoPix;

    public PagamentoTelevendas() {
    }

    public int getCdCtr() {
        return cdCtr;
    }
    public void setCdCtr(int cdCtr) {
        this.cdCtr = cdCtr;
    }
    public int getCdOrcPag() {
        return cdOrcPag;
    }
    public void setCdOrcPag(int cdOrcPag) {
        this.cdOrcPag = cdOrcPag;
    }
    public int getCdTipoPag() {
        return cdTipoPag;
    }
    public void setCdTipoPag(int cdTipoPag) {
        this.cdTipoPag = cdTipoPag;
    }
    public int getCdTipoMoeda() {
        return cdTipoMoeda;
    }
    public void setCdTipoMoeda(int cdTipoMoeda) {
        this.cdTipoMoeda = cdTipoMoeda;
    }
    public BigDecimal getVlrPag() {
        return vlrPag;
    }
    public void setVlrPag(BigDecimal vlrPag) {
        this.vlrPag = vlrPag;
    }
    public BigDecimal getVlrTroco() {
        return vlrTroco;
    }
    public void setVlrTroco(BigDecimal vlrTroco) {
        this.vlrTroco = vlrTroco;
    }
    /**
     * Each slot holds one document, so adding a second PagamentoCheque replaces the first. A null
     * argument, or an implementation outside these eight types, fails every instanceof test and is
     * dropped without error.
     */
    public void addPagamento(IPagamentoDocumento pagamento) {

        // One instance can hold several types at once, because each branch writes only its own
        // field and leaves the others untouched.
        if(pagamento instanceof PagamentoCartao) {
            this.documentoCartao = (PagamentoCartao)pagamento;
        }else if(pagamento instanceof PagamentoCheque) {
            this.documentoCheque = (PagamentoCheque)pagamento;
        }else if(pagamento instanceof PagamentoConvenio) {
            this.documentoConvenio = (PagamentoConvenio)pagamento;
        }else if(pagamento instanceof PagamentoCrediario) {
            this.documentoCrediario = (PagamentoCrediario)pagamento;
        }else if(pagamento instanceof PagamentoNcc) {
            this.documentoNcc = (PagamentoNcc)pagamento;
        }else if(pagamento instanceof PagamentoDuplicata) {
            this.documentoDuplicata = (PagamentoDuplicata)pagamento;
        }else if(pagamento instanceof PagamentoValeCompra) {
            this.documentoValeCompra = (PagamentoValeCompra)pagamento;
        }else if(pagamento instanceof PagamentoPix) {
            this.documentoPix = (PagamentoPix)pagamento;
        }
    }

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
    /**
     * Returns null unless a PagamentoPix was passed to addPagamento. The other document getters
     * behave the same way for their own types.
     */
    public PagamentoPix getDocumentoPix() {
        return documentoPix;
    }
}
