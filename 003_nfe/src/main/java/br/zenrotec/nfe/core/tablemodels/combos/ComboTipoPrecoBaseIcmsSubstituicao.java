/*
 * Combo box model offering every ETipoPrecoBaseIcmsSubstituicao constant in declaration order. The
 * chosen constant is kept as the selection and returned typed by getTipoPrecoBaseIcms.
 */
package br.zenrotec.nfe.core.tablemodels.combos;

import br.zenrotec.nfe.core.enums.ETipoPrecoBaseIcmsSubstituicao;

import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractListModel;
import javax.swing.ComboBoxModel;

public class ComboTipoPrecoBaseIcmsSubstituicao extends AbstractListModel implements ComboBoxModel
{

    private final List<ETipoPrecoBaseIcmsSubstituicao> dados;
    private Object selectedItem;

    public ComboTipoPrecoBaseIcmsSubstituicao()
    {
        // Arrays.asList gives a fixed-size list of the constants.
        this.dados = Arrays.asList(ETipoPrecoBaseIcmsSubstituicao.values());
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

    @Override
    public void setSelectedItem(Object anItem)
    {
         // The cast makes an argument of any other type throw ClassCastException; null passes the
         // cast but is not contained, so it is ignored.
         if (dados.contains((ETipoPrecoBaseIcmsSubstituicao) anItem))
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

    public ETipoPrecoBaseIcmsSubstituicao getTipoPrecoBaseIcms()
    {
        return (ETipoPrecoBaseIcmsSubstituicao) this.selectedItem;
    }
}
