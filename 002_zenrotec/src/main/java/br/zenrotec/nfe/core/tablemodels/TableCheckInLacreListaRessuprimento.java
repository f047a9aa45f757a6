package br.zenrotec.nfe.core.tablemodels;

import br.zenrotec.core.interfaces.ITableModel;
import br.zenrotec.nfe.entidades.Ressuprimento;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.table.AbstractTableModel;

/**
 * Table model over Ressuprimento rows. naoExibirVolume is fixed at construction.
 */
public class TableCheckInLacreListaRessuprimento extends AbstractTableModel implements ITableModel<Ressuprimento>
{

    /**
     * When true, every row shows the same mask in the "Nr. Volume" column in place of the number.
     */
    private final boolean naoExibirVolume;
    protected List<Ressuprimento> dados;
    protected String columns[] =
    {
        "Cód. Ressuprimento", "Nr. Volume", "Nr. Fiscal"
    };

    public TableCheckInLacreListaRessuprimento(List<Ressuprimento> list, boolean naoExibirVolume)
    {
        this(naoExibirVolume);
        // The elements are copied into this model's own list; later changes to the caller's list
        // do not show here.
        dados.addAll(list);
    }

    public TableCheckInLacreListaRessuprimento(boolean naoExibirVolume)
    {
        dados = new ArrayList<Ressuprimento>();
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
                return Integer.class;
            }
            case 2:
            {
                return Integer.class;
            }
            default:
                throw new IndexOutOfBoundsException("getColumnClass - A coluna com o indice:" + column + " nao existe!");
        }
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex)
    {
        Ressuprimento f = dados.get(rowIndex);
        switch (columnIndex)
        {
            case 0:
            {
                return f.getCdRessuprimento();
            }
            case 1:
            {
                // While masked, the number can still be read from the element through
                // get(int).getNrVolume().
                return naoExibirVolume?"******":f.getNrVolume();
            }
            case 2:
            {
                return f.getNrFiscal();
            }
            default:
                throw new IndexOutOfBoundsException("getValueAt - A coluna com o indice:" + columnIndex + " nao existe!");
        }
    }

    /**
     * Returns the same live list as getAll(), not a copy. Changes made through it fire no table
     * events.
     */
    public List<Ressuprimento> getAllCheckOut()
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
     * @param lista {@link List} from {@link Ressuprimento}
     * @see {@link List} from {@link Ressuprimento}
     */
    public void addList(List<Ressuprimento> lista)
    {
        // The size is taken before addAll so the event covers only the new rows. For example, 6
        // rows plus 2 fires rows 6 to 7.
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
        Ressuprimento f = dados.get(index);
        if (f != null)
        {
            dados.remove(index);
            fireTableRowsDeleted(index, index);
        }
    }

    /**
     * Append a {@link Ressuprimento} as the last row.
     *
     * @param b {@link Ressuprimento}
     */
    @SuppressWarnings("empty-statement")
    public void add(final Ressuprimento b)
    {
        dados.add(b);
        fireTableRowsInserted(getRowCount() - 1, getRowCount() - 1);
    }

    /**
     * get the Class by index
     *
     * @param index Index of the element in the list.
     * @return Return a {@link Ressuprimento}
     * @see {@link Ressuprimento}
     */
    public Ressuprimento get(int index)
    {
        Ressuprimento res = null;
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
     * get the Class by Ressuprimento
     *
     * @param b {@link Ressuprimento}
     * @return Return a {@link Ressuprimento}
     */
    @SuppressWarnings("empty-statement")
    public Ressuprimento get(Ressuprimento b)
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
     * @return List of {@link Ressuprimento}
     * @see {@link Ressuprimento}
     */
    public List<Ressuprimento> getAll()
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
        Collections.sort(dados, new Comparator<Ressuprimento>()
        {

            public int compare(Ressuprimento o1, Ressuprimento o2)
            {
                return o1.getCdRessuprimento() - o2.getCdRessuprimento();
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
     * @param b {@link Ressuprimento}
     */
    public void update(Ressuprimento b)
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
     * @param b {@link Ressuprimento}
     */
    public void remove(Ressuprimento b)
    {
        // Only the first equal entry is removed. A full refresh is fired even when nothing
        // matched.
        dados.remove(b);
        fireTableDataChanged();
    }

    /**
     * Verify If a class exist in the table
     *
     * @param b {@link Ressuprimento}
     * @return Return boolean if he is already available
     */
    public boolean isExists(Ressuprimento b)
    {
        return dados.contains(b);
    }

    /**
     * Return the position in the list of the class passed for parameter
     *
     * @param b {@link Ressuprimento}
     * @return Return position in the table
     */
    public int indexOf(Ressuprimento b)
    {
        return dados.indexOf(b);
    }
}
