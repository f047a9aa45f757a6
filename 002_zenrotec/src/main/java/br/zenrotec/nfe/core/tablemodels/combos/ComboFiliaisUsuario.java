/*
 * Supplies a Swing combo box with a copied list of Filial entries and remembers which one is
 * chosen; getFilial returns that choice already cast.
 */
package br.zenrotec.nfe.core.tablemodels.combos;

import br.zenrotec.nfe.entidades.Filial;

import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractListModel;
import javax.swing.ComboBoxModel;

public class ComboFiliaisUsuario extends AbstractListModel implements ComboBoxModel {

    private List<Filial> dados;
    private Object object;

    public ComboFiliaisUsuario(List<Filial> pDados) {
        // Copies the input so later changes to the caller's list do not change the items shown.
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
    public void setSelectedItem(Object object) {
        // Items not in the list, null included, are ignored, so the selection cannot be cleared
        // and stays null until a listed item is chosen.
        if (dados.contains(object)) {
            this.object = object;
            fireContentsChanged(this, dados.indexOf(object), dados.indexOf(object));
        }
    }

    @Override
    public Object getSelectedItem() {
        return object;
    }

    public Filial getFilial() {
        return (Filial) object;
    }
}
