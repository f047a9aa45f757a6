/*
 * Backs a Swing combo box with a copy of the given SerieNotaFiscal list and records the chosen
 * element, which getSerieNotaFiscal returns with its proper type.
 */
package br.zenrotec.nfe.core.tablemodels.combos;

import br.zenrotec.nfe.entidades.notasfiscais.SerieNotaFiscal;

import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractListModel;
import javax.swing.ComboBoxModel;

public class ComboSerieNotaFiscal extends AbstractListModel implements ComboBoxModel {

    private List<SerieNotaFiscal> dados;
    private Object object;

    public ComboSerieNotaFiscal(List<SerieNotaFiscal> pDados) {
        // Working on a copy means later edits to the caller's list do not change the combo's
        // items.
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
        // A call with an item not in the list, or with null, is ignored, so the earlier selection
        // is kept.
        if (dados.contains(anItem)) {
            this.object = anItem;
            fireContentsChanged(this, dados.indexOf(anItem), dados.indexOf(anItem));
        }
    }

    @Override
    public Object getSelectedItem() {
        return object;
    }

    public SerieNotaFiscal getSerieNotaFiscal() {
        // Returns null until a listed series has been selected.
        return (SerieNotaFiscal) object;
    }
}
