/*
 * Describes a product batch with company, branch, item and batch codes, the batch number, expiry
 * and manufacture dates, and a quantity. Equality and hashing rest only on the numeroLote text.
 * Batches with the same number therefore match even when their branch, item or dates differ.
 */
package br.zenrotec.nfe.entidades;

import java.util.Date;

public class Lote {

    private int codigoEmp;
    private int codigoFilial;
    private int codigoLote;
    private int codigoItem;
    private String numeroLote;
    private Date validadeLote;
    private Date fabricacaoLote;
    private long quantidade;

    /**
     * Sets just the batch number, which is the only field equals and hashCode look at.
     */
    public Lote(String numeroLote) {
        this.numeroLote = numeroLote;
    }

    public Lote() {
    }

    public int getCodigoEmp() {
        return codigoEmp;
    }

    public void setCodigoEmp(int codigoEmp) {
        this.codigoEmp = codigoEmp;
    }

    public int getCodigoFilial() {
        return codigoFilial;
    }

    public void setCodigoFilial(int codigoFilial) {
        this.codigoFilial = codigoFilial;
    }

    public int getCodigoItem() {
        return codigoItem;
    }

    public void setCodigoItem(int codigoItem) {
        this.codigoItem = codigoItem;
    }

    public int getCodigoLote() {
        return codigoLote;
    }

    public void setCodigoLote(int codigoLote) {
        this.codigoLote = codigoLote;
    }

    public String getNumeroLote() {
        return numeroLote;
    }

    public void setNumeroLote(String numeroLote) {
        this.numeroLote = numeroLote;
    }

    public long getQuantidade() {
        return quantidade;
    }

    public void setQuantidade(long quantidade) {
        this.quantidade = quantidade;
    }

    public Date getValidadeLote() {
        return validadeLote;
    }

    public void setValidadeLote(Date validadeLote) {
        this.validadeLote = validadeLote;
    }

    public Date getFabricacaoLote() {
        return fabricacaoLote;
    }

    public void setFabricacaoLote(Date fabricacaoLote) {
        this.fabricacaoLote = fabricacaoLote;
    }

    @Override
    public int hashCode() {
        int hash = 7;
        // A null numeroLote contributes 0, giving 37*7 = 259. A non-null number adds its String
        // hash, which keeps the hash consistent with equals.
        hash = 37 * hash + (this.numeroLote != null ? this.numeroLote.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final Lote other = (Lote) obj;
        // Two null numbers are equal, and null against non-null is not. Otherwise String.equals
        // decides, which is case-sensitive, so "a1" and "A1" differ.
        if ((this.numeroLote == null) ? (other.numeroLote != null) : !this.numeroLote.equals(other.numeroLote)) {
            return false;
        }
        return true;
    }
}
