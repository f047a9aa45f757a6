/*
 * Getter-only contract exposing an item's product code and description, its Tributacao, two
 * Imposto values and the string collection from getProcessoGeracaoImpostos.
 */
package br.zenrotec.nfe.core.intefaces;

import br.zenrotec.nfe.entidades.notasfiscais.Tributacao;
import br.zenrotec.nfe.entidades.notasfiscais.impostos.Imposto;

import java.util.Collection;

public interface INotaItemTributacao {

    public Tributacao getTributacao();

    public Imposto getImposto();

    public Imposto getImpostoDare();

    public int getCdProd();

    public String getDsProd();

    Collection<String> getProcessoGeracaoImpostos();
}
