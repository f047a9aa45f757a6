/*
 * Combo box model over a MovimentoOperacao list, copied at construction so later changes to the
 * caller's list do not show, with the chosen item kept in selectedItem.
 */
package br.zenrotec.nfe.core.tablemodels.combos;

import br.zenrotec.nfe.entidades.notasfiscais.MovimentoOperacao;

import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractListModel;
import javax.swing.ComboBoxModel;

public class ComboMovimentoOperacao extends AbstractListModel implements ComboBoxModel
{

    private List<MovimentoOperacao> dados;
    private Object selectedItem;

    public ComboMovimentoOperacao(List<MovimentoOperacao> dados)
    {
        this.dados = new ArrayList<MovimentoOperacao>(dados);
    }

    @Override
    public int getSize()
    {
        return this.dados.size();
    }

    @Override
    public Object getElementAt(int index)
    {
        return this.dados.get(index);
    }

    /**
     * Ignores null and anything not equal to a list element, keeping the previous selection; on
     * success notifies listeners for that element's index.
     */
    @Override
    public void setSelectedItem(Object anItem)
    {
        if (dados.contains(anItem))
        {
            this.selectedItem = anItem;
            fireContentsChanged(this, dados.indexOf(anItem), dados.indexOf(anItem));
        }
    }

    @Override
    public Object getSelectedItem()
    {
        return this.selectedItem;
    }

    /**
     * Returns null before any accepted selection.
     */
    public MovimentoOperacao getMovimentoOperacao()
    {
        return (MovimentoOperacao) this.selectedItem;
    }
}
