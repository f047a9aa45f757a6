package br.zenrotec.nfe.core.tablemodels;

import br.zenrotec.core.interfaces.ITableModel;
import br.zenrotec.nfe.core.enums.ETipoRessuprimento;
import br.zenrotec.nfe.entidades.Volume;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.table.AbstractTableModel;

/**
 * Table model over Volume rows. naoExibirVolume is fixed at construction.
 */
public class TableCheckInLacre extends AbstractTableModel implements ITableModel<Volume>
{

    /**
     * When true, every row shows the same mask in the Volume column in place of its number.
     */
    private final boolean naoExibirVolume;
    protected List<Volume> dados;
    protected String columns[] =
    {
        "Volume", "CheckIn", "Possui Controlado", "Volume Extra", "Cross-Docking"
    };

    public TableCheckInLacre(List<Volume> list, boolean naoExibirVolume)
    {
        this(naoExibirVolume);
        // The elements are copied into this model's own list; later changes to the caller's list
        // do not show here.
        dados.addAll(list);
    }

    public TableCheckInLacre(boolean naoExibirVolume)
    {
        dados = new ArrayList<Volume>();
        this.naoExibirVolume = naoExibirVolume;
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
                return Boolean.class;
            }
            case 2:
            {
                return Boolean.class;
            }
            case 3:
            {
                return Boolean.class;
            }
            case 4:
            {
                return Boolean.class;
            }
            default:
                throw new IndexOutOfBoundsException("getColumnClass - A coluna com o indice:" + column + " nao existe!");
        }
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex)
    {
        Volume f = dados.get(rowIndex);
        switch (columnIndex)
        {
            case 0:
            {
                // While masked, the number can still be read from the element through
                // get(int).getNumeroVolume().
                return naoExibirVolume?"******":f.getNumeroVolume();
            }
            case 1:
            {
                return f.isCheckInVolume();
            }
            case 2:
            {
                return f.isProdutoControlado();
            }
            case 3:
            {
                // Only a getTipoVolume of exactly 3 ticks "Volume Extra"; any other value leaves
                // it unticked.
                return (f.getTipoVolume() == 3);
            }
            case 4:
            {
                // A null getTipoRessuprimento throws NullPointerException here.
                return (f.getTipoRessuprimento().equals(ETipoRessuprimento.DESOVA_CROSSDOCKING));
            }

            default:
                throw new IndexOutOfBoundsException("getValueAt - A coluna com o indice:" + columnIndex + " nao existe!");
        }
    }

    /**
     * Returns the same live list as getAll(), not a copy.
     */
    public List<Volume> getAllCheckOut()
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
     * @param lista {@link List} from {@link Volume}
     * @see {@link List} from {@link Volume}
     */
    public void addList(List<Volume> lista)
    {
        // The size is taken before addAll so the event covers only the new rows. For example, 4
        // rows plus 1 fires row 4 only.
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
        // An invalid index throws IndexOutOfBoundsException.
        Volume f = dados.get(index);
        if (f != null)
        {
            dados.remove(index);
            fireTableRowsDeleted(index, index);
        }
    }

    /**
     * Append a {@link Volume} as the last row.
     *
     * @param b {@link Volume}
     */
    @SuppressWarnings("empty-statement")
    public void add(final Volume b)
    {
        dados.add(b);
        fireTableRowsInserted(getRowCount() - 1, getRowCount() - 1);
    }

    /**
     * get the Class by index
     *
     * @param index Index of the element in the list.
     * @return Return a {@link Volume}
     * @see {@link Volume}
     */
    public Volume get(int index)
    {
        Volume res = null;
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
     * get the Class by Volume
     *
     * @param b {@link Volume}
     * @return Return a {@link Volume}
     */
    @SuppressWarnings("empty-statement")
    public Volume get(Volume b)
    {
        if (dados.contains(b))
        {
            return get(dados.indexOf(b));
        }
        return null;
    }

    /**
     * Get a list with all elements in the table
     *
     * @return List of {@link Volume}
     * @see {@link Volume}
     */
    public List<Volume> getAll()
    {
        return dados;
    }

    /**
     * order by Id
     */
    public void orderId()
    {
        // The sort still orders by getNumeroVolume while numbers are masked, so the row order
        // follows the hidden numbers.
        Collections.sort(dados, new Comparator<Volume>()
        {

            public int compare(Volume o1, Volume o2)
            {
                return o1.getNumeroVolume() - o2.getNumeroVolume();
            }
        });
        fireTableDataChanged();
    }

    /**
     * Ordering by name is not supported for volumes.
     */
    public void orderName()
    {
    }

    /**
     * Update the values in the class and refresh the table.
     *
     * @param b {@link Volume}
     */
    public void update(Volume b)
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
     * @param b {@link Volume}
     */
    public void remove(Volume b)
    {
        // Only the first equal volume is removed. A full refresh is fired even when nothing
        // matched.
        dados.remove(b);
        fireTableDataChanged();
    }

    /**
     * Verify If a class exist in the table
     *
     * @param b {@link Volume}
     * @return Return boolean if he is already available
     */
    public boolean isExists(Volume b)
    {
        return dados.contains(b);
    }

    /**
     * Return the position in the list of the class passed for parameter
     *
     * @param b {@link Volume}
     * @return Return position in the table
     */
    public int indexOf(Volume b)
    {
        return dados.indexOf(b);
    }

    /**
     * Call this after changing volumes in place, or after changing the list returned by getAll(),
     * because those changes fire no events themselves.
     */
    public void refresh()
    {
        fireTableDataChanged();
    }
}
