/*
 * Adapts a tax-validation document to INotaTributacao, carrying issuer, recipient, operation,
 * validation items, observations and flags on top of the company and branch data from EmpFilial.
 * Items are added one by one through add, and getItens hands them to interface users as plain Item
 * objects. Its document total is fixed at zero. Observations are created on first read, so code
 * working through the interface always gets a non-null Observacoes from it.
 */
package br.zenrotec.nfe.entidades.validacao.imposto;

import br.zenrotec.nfe.core.intefaces.INotaTributacao;
import br.zenrotec.nfe.entidades.Item;
import br.zenrotec.nfe.entidades.notasfiscais.EmpFilial;
import br.zenrotec.nfe.entidades.notasfiscais.MovimentoOperacao;
import br.zenrotec.nfe.entidades.notasfiscais.Observacoes;
import br.zenrotec.nfe.entidades.notasfiscais.Pessoa;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;

public class DanfeValidacaoImposto extends EmpFilial implements INotaTributacao {

    private int hashErro;
    private int cdCtr;
    private Pessoa emitente;
    private Pessoa destinatario;
    private MovimentoOperacao movimentoOperacao;
    /**
     * Starts as an empty ArrayList, so add and getItens work without calling setItensValidacao.
     * Passing null to that setter makes add, isEmptyItens, contains, remove and getItens throw
     * NullPointerException.
     */
    private Collection<DanfeValidacaoImpostoItem> itensValidacao = new ArrayList<DanfeValidacaoImpostoItem>();
    private boolean flagFreteBaseIcms;
    private boolean ignorarValidacao;
    private Observacoes observacoes;

    @Override
    public boolean isIgnorarValidacao() {
        return ignorarValidacao;
    }

    public void setIgnorarValidacao(boolean ignorarValidacao) {
        this.ignorarValidacao = ignorarValidacao;
    }

    public int getCdCtr() {
        return cdCtr;
    }

    public void setCdCtr(int cdCtr) {
        this.cdCtr = cdCtr;
    }

    @Override
    public Pessoa getEmitente() {
        return emitente;
    }

    public void setEmitente(Pessoa emitente) {
        this.emitente = emitente;
    }

    @Override
    public Pessoa getDestinatario() {
        return destinatario;
    }

    public void setDestinatario(Pessoa destinatario) {
        this.destinatario = destinatario;
    }

    @Override
    public MovimentoOperacao getMovimentoOperacao() {
        return movimentoOperacao;
    }

    public void setMovimentoOperacao(MovimentoOperacao movimentoOperacao) {
        this.movimentoOperacao = movimentoOperacao;
    }

    public Collection<DanfeValidacaoImpostoItem> getItensValidacao() {
        return itensValidacao;
    }

    public void setItensValidacao(Collection<DanfeValidacaoImpostoItem> itensValidacao) {
        this.itensValidacao = itensValidacao;
    }

    public boolean add(DanfeValidacaoImpostoItem e) {
        return itensValidacao.add(e);
    }

    public boolean isEmptyItens() {
        return itensValidacao.isEmpty();
    }

    /**
     * contains and remove match items through their equals method, whether Item defines it or
     * inherits it; remove drops a single matching item.
     */
    public boolean contains(DanfeValidacaoImpostoItem e) {
        return itensValidacao.contains(e);
    }

    public boolean remove(DanfeValidacaoImpostoItem e) {
        return itensValidacao.remove(e);
    }

    @Override
    public Collection<Item> getItens() {
        // Builds a new list on each call, copying the item references. Adding to or removing from
        // the result leaves itensValidacao unchanged, while edits to an item are visible in both.
        Collection<Item> is = new ArrayList<Item>();
        for (Item item : itensValidacao) {
            is.add(item);
        }
        return is;
    }

    @Override
    public BigDecimal vlrTotalDocumento() {
        // Always zero here, whatever the items hold.
        return BigDecimal.ZERO;
    }

    @Override
    public int getHashErro() {
        return hashErro;
    }

    @Override
    public void setHashErro(int hashErro) {
        this.hashErro = hashErro;
    }

    @Override
    public boolean isFlagFreteBaseIcms() {
        return flagFreteBaseIcms;
    }

    @Override
    public void setFlagFreteBaseIcms(boolean flagFreteBaseIcms) {
        this.flagFreteBaseIcms = flagFreteBaseIcms;
    }

    public void setObservacoes(Observacoes observacoes) {
        this.observacoes = observacoes;
    }

    @Override
    public Observacoes getObservacoes() {
        if (observacoes == null) {
            observacoes = new Observacoes();
        }
        return observacoes;
    }

}
