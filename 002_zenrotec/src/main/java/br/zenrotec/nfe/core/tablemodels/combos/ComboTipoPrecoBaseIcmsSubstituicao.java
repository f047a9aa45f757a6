/*
 * Offers every ETipoPrecoBaseIcmsSubstituicao constant, in declaration order, as combo box items
 * and keeps the chosen constant for getTipoPrecoBaseIcms.
 */
package br.zenrotec.nfe.core.tablemodels.combos;

import br.zenrotec.nfe.core.enums.ETipoPrecoBaseIcmsSubstituicao;

import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractListModel;
import javax.swing.ComboBoxModel;

public class ComboTipoPrecoBaseIcmsSubstituicao extends AbstractListModel implements ComboBoxModel {

    private final List<ETipoPrecoBaseIcmsSubstituicao> dados;
    private Object object;

    public ComboTipoPrecoBaseIcmsSubstituicao() {
        // Arrays.asList gives a fixed-size view over the values array; nothing here adds or
        // removes items afterwards.
        dados = Arrays.asList(ETipoPrecoBaseIcmsSubstituicao.values());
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
        // The cast makes an argument of any other type throw ClassCastException; null passes the
        // cast but matches no constant, so it is ignored.
        if (dados.contains((ETipoPrecoBaseIcmsSubstituicao) anItem)) {
            this.object = anItem;
            fireContentsChanged(this, dados.indexOf(anItem), dados.indexOf(anItem));
        }
    }

    @Override
    public Object getSelectedItem() {
        return object;
    }

    public ETipoPrecoBaseIcmsSubstituicao getTipoPrecoBaseIcms() {
        // Returns null until a constant has been selected.
        return (ETipoPrecoBaseIcmsSubstituicao) object;
    }
}
