/*
 * Acts as a Swing combo-box model over a list of ITipo items that subclasses fill through dados.
 * The combo reads items by index and keeps one selection.
 */
package br.zenrotec.nfe.entidades.no_db;

import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractListModel;
import javax.swing.ComboBoxModel;

public abstract class ComboTipo extends AbstractListModel implements ComboBoxModel{
    protected List<ITipo> dados = new ArrayList<>();
    protected Object selectedItem;
    
    @Override
    public int getSize() {
        return dados.size();
    }

    @Override
    public Object getElementAt(int i) {
        return dados.get(i);
    }

    @Override
    public void setSelectedItem(Object anItem) {
        // Objects not in the list leave the selection unchanged; contains and indexOf use equals,
        // so for Tipo items any object with the same cdTipo matches.
        if(dados.contains(anItem)){
            selectedItem = anItem;
            int i = dados.indexOf(anItem);
            fireContentsChanged(this, i, i);
        }
    }

    @Override
    public Object getSelectedItem() {
        return selectedItem;
    }

    public List<ITipo> getDados() {
        return dados;
    }
    
}
