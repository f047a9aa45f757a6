/*
 * Gathers the inputs for one CFOP lookup in a mutable bean. Callers fill the branch, movement,
 * items, both UFs and the other party's registration through setters, in any order, and then pass
 * the object on. Nothing is checked or derived here; unset ints read 0 and unset references read
 * null.
 */
package br.zenrotec.nfe.entidades.notasfiscais;

import br.zenrotec.nfe.entidades.Entidade;
import br.zenrotec.nfe.entidades.Item;

import java.util.Collection;

/**
 * Input of the CFOP lookup (UtilDao.getCFOP): branch, movement, items, UFs and the state
 * registration of the other party. Errors are registered under hashErro.
 */
public class DadoParaCFOP extends Entidade {

    private int cdfilial;
    private int hashErro;
    private String inscEstatualOrigDest;
    private MovimentoOperacao movimentoOperacao;
    /**
     * setProdutos keeps the caller's collection, not a copy, so items the caller adds or removes
     * later are seen through getProdutos.
     */
    private Collection<Item> produtos;
    /**
     * ufOrigem and ufDestino are free strings; nothing here checks their length or case.
     */
    private String ufOrigem;
    private String ufDestino;

    public int getCdfilial() {
        return cdfilial;
    }

    public void setCdfilial(int cdfilial) {
        this.cdfilial = cdfilial;
    }

    public int getHashErro() {
        return hashErro;
    }

    public void setHashErro(int hashErro) {
        this.hashErro = hashErro;
    }

    public String getInscEstatualOrigDest() {
        return inscEstatualOrigDest;
    }

    public void setInscEstatualOrigDest(String inscEstatualOrigDest) {
        this.inscEstatualOrigDest = inscEstatualOrigDest;
    }

    public MovimentoOperacao getMovimentoOperacao() {
        return movimentoOperacao;
    }

    public void setMovimentoOperacao(MovimentoOperacao movimentoOperacao) {
        this.movimentoOperacao = movimentoOperacao;
    }

    public Collection<Item> getProdutos() {
        return produtos;
    }

    public void setProdutos(Collection<Item> produtos) {
        this.produtos = produtos;
    }

    public String getUfOrigem() {
        return ufOrigem;
    }

    public void setUfOrigem(String ufOrigem) {
        this.ufOrigem = ufOrigem;
    }

    public String getUfDestino() {
        return ufDestino;
    }

    public void setUfDestino(String ufDestino) {
        this.ufDestino = ufDestino;
    }

}
