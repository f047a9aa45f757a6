/*
 * Combo box model listing SerieNotaFiscal entries from a copy of the given list; the selection is
 * stored untyped and cast back by getSerieNotaFiscal.
 */
package br.zenrotec.nfe.core.tablemodels.combos;

import br.zenrotec.nfe.entidades.notasfiscais.SerieNotaFiscal;

import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractListModel;
import javax.swing.ComboBoxModel;

public class ComboSerieNotaFiscal extends AbstractListModel implements ComboBoxModel
{
    private List<SerieNotaFiscal> dados;
    private Object selectedItem;
    
    public ComboSerieNotaFiscal(List<SerieNotaFiscal> dados)
    {
        this.dados = new ArrayList<SerieNotaFiscal>(dados);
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
     * A selection is taken only when the list contains an equal element; otherwise, including
     * null, nothing changes and no event fires.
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
     * Null until a listed series has been selected.
     */
    public SerieNotaFiscal getSerieNotaFiscal()
    {
        return (SerieNotaFiscal) this.selectedItem;
    }
}
