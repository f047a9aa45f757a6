/*
 * Contract for a document as read by tax code: its MovimentoOperacao, getEmitente and
 * getDestinatario Pessoa values, items, company and filial codes, total value and Observacoes. It
 * also carries mutable state through setters, namely hashErro and flagFreteBaseIcms, plus the
 * isIgnorarValidacao switch, which has no setter.
 */
package br.zenrotec.nfe.core.intefaces;

import br.zenrotec.nfe.entidades.Item;
import br.zenrotec.nfe.entidades.notasfiscais.MovimentoOperacao;
import br.zenrotec.nfe.entidades.notasfiscais.Observacoes;
import br.zenrotec.nfe.entidades.notasfiscais.Pessoa;

import java.math.BigDecimal;
import java.util.Collection;

public interface INotaTributacao {

    public MovimentoOperacao getMovimentoOperacao();

    public Pessoa getDestinatario();

    public Pessoa getEmitente();

    public Collection<Item> getItens();

    public int getCdFilial();

    public int getCdEmp();

    public BigDecimal vlrTotalDocumento();

    public boolean isIgnorarValidacao();

    public int getHashErro();

    public void setHashErro(int hashErro);

    public boolean isFlagFreteBaseIcms();

    public void setFlagFreteBaseIcms(boolean flagFreteBaseIcms);

    public Observacoes getObservacoes();

}
