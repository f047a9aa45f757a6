/*
 * Gathers what an INotaTributacao consumer reads for one invoice's tax check: emitter and
 * recipient, the movement operation, a list of per-item validation records, an error hash and two
 * flags, on top of the fields inherited from EmpFilial. Items are managed through add, contains,
 * remove and isEmptyItens, which all act on the same internal collection, while getItens hands the
 * interface a separate copy typed as Item. getObservacoes creates its Observacoes on first demand,
 * so it can be read without a prior setObservacoes call.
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

    /**
     * Replaces the collection reference itself; add, contains, remove, isEmptyItens and getItens
     * all use it directly, so a null passed here makes them throw NullPointerException.
     */
    public void setItensValidacao(Collection<DanfeValidacaoImpostoItem> itensValidacao) {
        this.itensValidacao = itensValidacao;
    }

    public boolean add(DanfeValidacaoImpostoItem valImp) {
        return itensValidacao.add(valImp);
    }

    public boolean isEmptyItens() {
        return itensValidacao.isEmpty();
    }

    public boolean contains(DanfeValidacaoImpostoItem valImp) {
        return itensValidacao.contains(valImp);
    }

    public boolean remove(DanfeValidacaoImpostoItem valImp) {
        return itensValidacao.remove(valImp);
    }

    @Override
    public Collection<Item> getItens() {
        // Builds a fresh ArrayList on each call, copying element references in iteration order, so
        // adding to or removing from the returned collection does not change itensValidacao; each
        // DanfeValidacaoImpostoItem is accepted as an Item here.
        Collection<Item> itens = new ArrayList<Item>();
        for (Item item : itensValidacao) {
            itens.add(item);
        }
        return itens;
    }

    @Override
    public BigDecimal vlrTotalDocumento() {
        BigDecimal soma = BigDecimal.ZERO;
        return soma;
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
        // Lazily creates an empty Observacoes, so this never returns null, even after
        // setObservacoes(null), and later calls return that same instance.
        if(observacoes == null) {
            observacoes = new Observacoes();
        }
        return observacoes;
    }

}
