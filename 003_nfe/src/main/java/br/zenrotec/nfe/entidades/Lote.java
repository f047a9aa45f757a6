package br.zenrotec.nfe.entidades;

import java.util.Date;

/**
 * Representa a entidade Lote.
 *
 */
public class Lote {

    private int codigoEmp;
    
    /**
     * Código da Filial.
     */
    private int codigoFilial;
    
    private int codigoLote;
    
    private int codigoItem;
    
    /**
     * Número do Lote.
     */
    private String numeroLote;
    
    /**
     * Data de Validade do Lote.
     */
    private Date validadeLote;
    
    private Date fabricacaoLote;
    
    /**
     * Quantidade.
     */
    private long quantidade;

    /**
     * Construtor com o número do Lote.
     *
     * @param numeroLote número do Lote.
     */
    public Lote(String numeroLote) {
        // Sets only numeroLote, which is the only field equals and hashCode look at.
        super();
        this.numeroLote = numeroLote;
    }

    /**
     * Construtor Básico.
     */
    public Lote() {
        super();
    }

    /**
     * Retorna o código da Empresa.
     *
     * @return a Empresa.
     */
    public int getCodigoEmp() {
        return codigoEmp;
    }

    /**
     * Define o código da Empresa.
     *
     * @param codigoEmp o código da empresa.
     */
    public void setCodigoEmp(int codigoEmp) {
        this.codigoEmp = codigoEmp;
    }

    /**
     * Retorna o Código da filial.
     *
     * @return o Código da filial.
     */
    public int getCodigoFilial() {
        return codigoFilial;
    }

    /**
     * Define o Código da Filial.
     *
     * @param codigoFilial o Código da Filial.
     */
    public void setCodigoFilial(int codigoFilial) {
        this.codigoFilial = codigoFilial;
    }

    /**
     * Retorna o código do item.
     *
     * @return o código do item.
     */
    public int getCodigoItem() {
        return codigoItem;
    }

    /**
     * Define o código do item.
     *
     * @param codigoItem o código do item.
     */
    public void setCodigoItem(int codigoItem) {
        this.codigoItem = codigoItem;
    }

    /**
     * Retorna o código do Lote.
     *
     * @return o código do Lote.
     */
    public int getCodigoLote() {
        return codigoLote;
    }

    /**
     * Define o código do Lote.
     *
     * @param codigoLote o código do Lote.
     */
    public void setCodigoLote(int codigoLote) {
        this.codigoLote = codigoLote;
    }

    /**
     * Retorna o número do Lote.
     *
     * @return o número do Lote.
     */
    public String getNumeroLote() {
        return numeroLote;
    }

    /**
     * Define o número do Lote.
     *
     * @param numeroLote o número do Lote.
     */
    public void setNumeroLote(String numeroLote) {
        // numeroLote is part of the hash. Changing it while the lot is in a HashSet or is a
        // HashMap key leaves the entry unreachable by lookup.
        this.numeroLote = numeroLote;
    }

    /**
     * Retorna a quantidade do lote.
     *
     * @return a quantidade do lote.
     */
    public long getQuantidade() {
        return quantidade;
    }

    /**
     * Define a quantidade do lote.
     *
     * @param quantidade a quantidade do lote.
     */
    public void setQuantidade(long quantidade) {
        this.quantidade = quantidade;
    }

    /**
     * Retorna a data de validade do lote.
     *
     * @return a data de validade do lote.
     */
    public Date getValidadeLote() {
        // Returns the stored Date itself, so changes made by the caller change this lot's expiry
        // date.
        return validadeLote;
    }

    /**
     * Define a validade do lote;
     *
     * @param validadeLote a validade do lote.
     */
    public void setValidadeLote(Date validadeLote) {
        this.validadeLote = validadeLote;
    }

    /**
     * @return the fabricacaoLote
     */
    public Date getFabricacaoLote() {
        return fabricacaoLote;
    }

    /**
     * @param fabricacaoLote the fabricacaoLote to set
     */
    public void setFabricacaoLote(Date fabricacaoLote) {
        this.fabricacaoLote = fabricacaoLote;
    }

    /**
     * Hash and equality depend only on numeroLote. Codes, dates and quantidade are ignored, so the
     * same lot number under two items or filiais compares equal.
     */
    @Override
    public int hashCode() {
        int hash = 7;
        // A null numeroLote hashes to 37*7+0 = 259, consistent with equals treating two null
        // numbers as equal.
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
        // Two lots with null numeroLote are equal, and a lot with a null number never equals one
        // that has a number.
        if (this.numeroLote == null) {
            return other.numeroLote == null;
        } else {
            return this.numeroLote.equals(other.numeroLote);
        }
    }

}
