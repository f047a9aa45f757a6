/*
 * Combo box model over a private copy of a Filial list that tracks one selected item, returned
 * typed through getFilial.
 */
package br.zenrotec.nfe.core.tablemodels.combos;

import br.zenrotec.nfe.entidades.Filial;

import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractListModel;
import javax.swing.ComboBoxModel;

public class ComboFiliaisUsuario extends AbstractListModel implements ComboBoxModel
{

    private List<Filial> dados;
    private Object selectedItem;

    public ComboFiliaisUsuario(List<Filial> dados)
    {
        this.dados = new ArrayList<Filial>(dados);
    }

    @Override
    public int getSize()
    {
        return dados.size();
    }

    @Override
    public Object getElementAt(int index)
    {
        return dados.get(index);
    }

    /**
     * Only items present in the list are accepted, so null or unknown values leave the selection
     * unchanged; the change event names the item's index.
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
        return selectedItem;
    }

    /**
     * Null until a listed item has been selected.
     */
    public Filial getFilial()
    {
        return (Filial) selectedItem;
    }
}
