package br.zenrotec.nfe.core.tablemodels;

import br.zenrotec.core.interfaces.ITableModel;
import br.zenrotec.nfe.entidades.notasfiscais.NotaCabecalho;
import br.zenrotec.util.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.table.AbstractTableModel;

/**
 * Swing table model over its own list of NotaCabecalho. Each mutator fires the matching table
 * event so an attached JTable repaints. Changes made through getAll() fire nothing.
 */
public class TableCabecalho extends AbstractTableModel implements ITableModel<NotaCabecalho>
{

    protected List<NotaCabecalho> dados;
    /**
     * The order of these headers must match the case numbers in getColumnClass and getValueAt.
     */
    protected String columns[] =
    {
        "Filial", "DT emissão", "Cód, NF", "Fornecedor", "Valor"
    };

    public TableCabecalho(List<NotaCabecalho> list)
    {
        this();
        // The elements are copied into this model's own list, so later adds or removes on the
        // caller's list do not show here.
        dados.addAll(list);
    }

    public TableCabecalho()
    {
        dados = new ArrayList<NotaCabecalho>();

    }

    public int getRowCount()
    {
        return dados.size();
    }

    public int getColumnCount()
    {
        return columns.length;
    }

    @Override
    public String getColumnName(int column)
    {
        return columns[column];
    }

    @Override
    public Class<?> getColumnClass(int column)
    {
        switch (column)
        {
            case 0:
            {
                return Integer.class;
            }
            // Declared as String because getValueAt returns the date already formatted as text. A
            // row sorter on this column therefore compares text, not dates.
            case 1:
            {
                return String.class;
            }
            case 2:
            {
                return Integer.class;
            }
            case 3:
            {
                return String.class;
            }
            case 4:
            {
                return Float.class;
            }
            default:
                throw new IndexOutOfBoundsException("getColumnClass - A coluna com o indice:" + column + " nao existe!");
        }
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex)
    {
        NotaCabecalho f = dados.get(rowIndex);
        switch (columnIndex)
        {
            case 0:
            {
                return f.getCdFilial();
            }
            case 1:
            {
                return Utils.formatoDataSimples.get().format(f.getDtEnt());
            }
            case 2:
            {
                return f.getCdOrig();
            }
            case 3:
            {
                return f.getNmOrig();
            }
            case 4:
            {
                return f.getVlrNf();
            }

            default:
                throw new IndexOutOfBoundsException("getValueAt - A coluna com o indice:" + columnIndex + " nao existe!");
        }
    }

    /**
     * AbstractTableModel reports every cell as not editable, so table edits never reach here; the
     * assignment is ignored anyway.
     */
    public void setValueAt(Object arg0, int arg1, int arg2)
    {
    }

    public boolean isEmpty()
    {
        return dados.isEmpty();
    }

    /**
     * This empty all data and send a message to rule generate the visual
     */
    public void clear()
    {
        dados.clear();

        fireTableDataChanged();
    }

    /**
     * Add a list and reload the table data
     *
     * @param lista {@link List} from {@link NotaCabecalho}
     * @see {@link List} from {@link NotaCabecalho}
     */
    public void addList(List<NotaCabecalho> lista)
    {
        // The size is taken before addAll so the event covers only the new rows. For example, 3
        // rows plus a list of 2 fires rows 3 to 4.
        int oldSize = this.getRowCount();

        dados.addAll(lista);

        fireTableRowsInserted(oldSize, this.getRowCount() - 1);
    }

    /**
     * Remove the element at the given index and refresh the table.
     *
     * @param index Index of the element in the list.
     */
    public void remove(int index)
    {

        // An invalid index throws IndexOutOfBoundsException before any event is fired.
        dados.remove(index);
        fireTableRowsDeleted(index, index);
    }

    /**
     * This method insert a {@link NotaCabecalho} and call the rule responsible for creating the
     * data
     *
     * @param b {@link NotaCabecalho}
     */
    public void add(final NotaCabecalho b)
    {
        dados.add(b);
        int lastIndex = this.getRowCount() - 1;
        fireTableRowsInserted(lastIndex, lastIndex);
    }

    /**
     * get the Class by index
     *
     * @param index Index of the element in the list.
     * @return Return a {@link NotaCabecalho}
     * @see {@link NotaCabecalho}
     */
    public NotaCabecalho get(int index)
    {
        // Returns null instead of throwing when the index is out of range.
        NotaCabecalho res = null;
        try
        {
            res = dados.get(index);
        }
        catch (Exception e)
        {
        }
        return res;
    }

    /**
     * get the Class by NotaCabecalho
     *
     * @param b {@link NotaCabecalho}
     * @return Return a {@link NotaCabecalho}
     */
    @SuppressWarnings("empty-statement")
    public NotaCabecalho get(NotaCabecalho b)
    {
        // Matching uses NotaCabecalho.equals. The element returned is the stored one, which may be
        // a different instance from b.
        if (dados.contains(b))
        {
            return get(dados.indexOf(b));
        }
        return null;
    }

    /**
     * Get a list with all elements in the table
     *
     * @return List of {@link NotaCabecalho}
     * @see {@link NotaCabecalho}
     */
    public List<NotaCabecalho> getAll()
    {
        // This is the model's live list, not a copy. Changes made through it need a table event
        // before the view updates.
        return dados;
    }

    /**
     * order by Id
     */
    public void orderId()
    {
        // Sorting reorders the rows in place, so any row index held from before no longer points
        // to the same note. The full data-changed event makes the view redraw every row.
        Collections.sort(dados, new Comparator<NotaCabecalho>()
        {

            public int compare(NotaCabecalho o1, NotaCabecalho o2)
            {
                return o1.getCdNf() - o2.getCdNf();
            }
        });
        fireTableDataChanged();
    }

    /**
     * Order with the name
     */
    public void orderName()
    {
        Collections.sort(dados, new Comparator<NotaCabecalho>()
        {

            public int compare(NotaCabecalho o1, NotaCabecalho o2)
            {
                // A null getNmOrig on the calling side makes the sort throw NullPointerException.
                return o1.getNmOrig().compareToIgnoreCase(o2.getNmOrig());
            }
        });
        fireTableDataChanged();
    }

    /**
     * Update the values in the class and refresh the table.
     *
     * @param b {@link NotaCabecalho}
     */
    public void update(NotaCabecalho b)
    {
        if (dados.contains(b))
        {
            int res = dados.indexOf(b);
            // The element matched by equals is replaced by b, so the row then shows b's current
            // values.
            dados.set(res, b);
            fireTableRowsUpdated(res, res);
        }

    }

    /**
     * Remove a class by the object
     *
     * @param b {@link NotaCabecalho}
     */
    public void remove(NotaCabecalho b)
    {
        // Only the first equal element is removed. If none matches, the list is unchanged but a
        // full refresh is still fired.
        dados.remove(b);
        fireTableDataChanged();
    }

    /**
     * Verify If a class exist in the table
     *
     * @param b {@link NotaCabecalho}
     * @return Return boolean if he is already available
     */
    public boolean isExists(NotaCabecalho b)
    {
        return dados.contains(b);
    }

    /**
     * Return the position in the list of the class passed for parameter
     *
     * @param b {@link NotaCabecalho}
     * @return Return position in the table
     */
    public int indexOf(NotaCabecalho b)
    {
        // Returns -1 when no element equals b.
        return dados.indexOf(b);
    }
}
