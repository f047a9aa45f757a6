/*
 * Holds a copied list of MovimentoOperacao items for a Swing combo box and tracks the selected
 * one; listeners are told only when a listed item is chosen.
 */
package br.zenrotec.nfe.core.tablemodels.combos;

import br.zenrotec.nfe.entidades.notasfiscais.MovimentoOperacao;

import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractListModel;
import javax.swing.ComboBoxModel;

public class ComboMovimentoOperacao extends AbstractListModel implements ComboBoxModel {

    private List<MovimentoOperacao> dados;
    private Object object;

    public ComboMovimentoOperacao(List<MovimentoOperacao> pDados) {
        // Copying keeps the shown items independent of later changes to the caller's list.
        dados = new ArrayList(pDados);
    }

    @Override
    public int getSize() {
        return dados.size();
    }

    @Override
    public Object getElementAt(int index) {
        return dados.get(index);
    }

    @Override
    public void setSelectedItem(Object anItem) {
        // Items that are not in the list, and null, leave the current selection unchanged, so once
        // chosen it can only move to another listed item.
        if (dados.contains(anItem)) {
            this.object = anItem;
            fireContentsChanged(this, dados.indexOf(anItem), dados.indexOf(anItem));
        }
    }

    @Override
    public Object getSelectedItem() {
        return object;
    }

    public MovimentoOperacao getMovimentoOperacao() {
        // Returns null before any item has been selected.
        return (MovimentoOperacao) object;
    }
}
