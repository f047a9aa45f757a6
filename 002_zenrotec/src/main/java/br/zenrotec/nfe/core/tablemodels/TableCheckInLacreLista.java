package br.zenrotec.nfe.core.tablemodels;

import br.zenrotec.core.interfaces.ITableModel;
import br.zenrotec.nfe.entidades.CheckInLacreLista;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.table.AbstractTableModel;

/**
 * Table model over CheckInLacreLista rows.
 */
public class TableCheckInLacreLista extends AbstractTableModel implements ITableModel<CheckInLacreLista>
{

    protected List<CheckInLacreLista> dados;
    /**
     * The order of these headers must match the case numbers in getColumnClass and getValueAt.
     */
    protected String columns[] =
    {
        "Cód. Minuta", "Origem", "Qtde. Volume"
    };

    public TableCheckInLacreLista(List<CheckInLacreLista> list)
    {
        this();
        // The elements are copied into this model's own list; later changes to the caller's list
        // do not show here.
        dados.addAll(list);
    }

    public TableCheckInLacreLista()
    {
        dados = new ArrayList<CheckInLacreLista>();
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
            case 1:
            {
                return String.class;
            }
            case 2:
            {
                return String.class;
            }
            default:
                throw new IndexOutOfBoundsException("getColumnClass - A coluna com o indice:" + column + " nao existe!");
        }
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex)
    {
        CheckInLacreLista f = dados.get(rowIndex);
        switch (columnIndex)
        {
            case 0:
            {
                return f.getCdMinuta();
            }
            case 1:
            {
                return f.getOrigem();
            }
            case 2:
            {
                return f.getQtdeVolume();
            }

            default:
                throw new IndexOutOfBoundsException("getValueAt - A coluna com o indice:" + columnIndex + " nao existe!");
        }
    }

    /**
     * Returns the same live list as getAll(), not a copy. Changes made through it fire no table
     * events.
     */
    public List<CheckInLacreLista> getAllCheckOut()
    {
        return this.dados;
    }

    /**
     * This empty all data and send a message to rule generate the visual
     */
    public void clear()
    {
        dados.clear();
        fireTableDataChanged();
    }

    public boolean isEmpty()
    {
        return dados.isEmpty();
    }

    /**
     * Add a list and reload the table data
     *
     * @param lista {@link List} from {@link CheckInLacreLista}
     * @see {@link List} from {@link CheckInLacreLista}
     */
    public void addList(List<CheckInLacreLista> lista)
    {
        // The size is taken before addAll so the event covers only the new rows. For example, 2
        // rows plus 3 fires rows 2 to 4.
        int oldSize = this.getRowCount();

        dados.addAll(lista);

        fireTableRowsInserted(oldSize, this.getRowCount() - 1);
    }

    /**
     * Remove the element at the given index and its row.
     *
     * @param index Index of the element in the list.
     */
    public void remove(int index)
    {
        // An invalid index throws IndexOutOfBoundsException, and a null element is kept.
        CheckInLacreLista f = dados.get(index);
        if (f != null)
        {
            dados.remove(index);
            fireTableRowsDeleted(index, index);
        }
    }

    /**
     * Append a {@link CheckInLacreLista} as the last row.
     *
     * @param b {@link CheckInLacreLista}
     */
    @SuppressWarnings("empty-statement")
    public void add(final CheckInLacreLista b)
    {
        dados.add(b);
        fireTableRowsInserted(getRowCount() - 1, getRowCount() - 1);
    }

    /**
     * get the Class by index
     *
     * @param index Index of the element in the list.
     * @return Return a {@link CheckInLacreLista}
     * @see {@link CheckInLacreLista}
     */
    public CheckInLacreLista get(int index)
    {
        CheckInLacreLista res = null;
        try
        {
            // Returns null instead of throwing when the index is out of range.
            res = dados.get(index);
        }
        catch (Exception e)
        {
        }
        return res;
    }

    /**
     * get the Class by CheckInLacreLista
     *
     * @param b {@link CheckInLacreLista}
     * @return Return a {@link CheckInLacreLista}
     */
    @SuppressWarnings("empty-statement")
    public CheckInLacreLista get(CheckInLacreLista b)
    {
        // Matching uses CheckInLacreLista.equals, and the stored element is the one returned.
        if (dados.contains(b))
        {
            return get(dados.indexOf(b));
        }
        return null;
    }

    /**
     * Get a list with all elements in the table
     *
     * @return List of {@link CheckInLacreLista}
     * @see {@link CheckInLacreLista}
     */
    public List<CheckInLacreLista> getAll()
    {
        return dados;
    }

    /**
     * order by Id
     */
    public void orderId()
    {
        // Sorting reorders the rows in place, so any row index held from before no longer points
        // to the same entry.
        Collections.sort(dados, new Comparator<CheckInLacreLista>()
        {

            public int compare(CheckInLacreLista o1, CheckInLacreLista o2)
            {
                return o1.getCdMinuta()- o2.getCdMinuta();
            }
        });
        fireTableDataChanged();
    }

    /**
     * Ordering by name is not supported for this list.
     */
    public void orderName()
    {
    }

    /**
     * Update the values in the class and refresh the table.
     *
     * @param b {@link CheckInLacreLista}
     */
    public void update(CheckInLacreLista b)
    {
        if (dados.contains(b))
        {
            int res = dados.indexOf(b);
            dados.set(res, b);
            fireTableRowsUpdated(res, res);
        }

    }

    /**
     * Remove a class by the object
     *
     * @param b {@link CheckInLacreLista}
     */
    public void remove(CheckInLacreLista b)
    {
        // Only the first equal entry is removed. A full refresh is fired even when nothing
        // matched.
        dados.remove(b);
        fireTableDataChanged();
    }

    /**
     * Verify If a class exist in the table
     *
     * @param b {@link CheckInLacreLista}
     * @return Return boolean if he is already available
     */
    public boolean isExists(CheckInLacreLista b)
    {
        return dados.contains(b);
    }

    /**
     * Return the position in the list of the class passed for parameter
     *
     * @param b {@link CheckInLacreLista}
     * @return Return position in the table
     */
    public int indexOf(CheckInLacreLista b)
    {
        // Returns -1 when no entry equals b.
        return dados.indexOf(b);
    }
}
