package br.zenrotec.nfe.core.tablemodels;

import br.zenrotec.core.interfaces.ITableModel;
import br.zenrotec.nfe.entidades.notasfiscais.CheckOutItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.table.AbstractTableModel;

/**
 * Table model over CheckOutItem rows.
 */
public class TableCheckIn extends AbstractTableModel implements ITableModel<CheckOutItem>
{

    protected List<CheckOutItem> dados;
    /**
     * The order of these headers must match the case numbers in getColumnClass and getValueAt.
     */
    protected String columns[] =
    {
        "Código", "Descrição do produto", "CheckIn", "Chk", "Forma de entrada", "Dicionario"
    };

    public TableCheckIn(List<CheckOutItem> list)
    {
        this();
        // The elements are copied into this model's own list; later changes to the caller's list
        // do not show here.
        dados.addAll(list);
    }

    public TableCheckIn()
    {
        dados = new ArrayList<CheckOutItem>();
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
                return String.class;
            }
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
                return Boolean.class;
            }
            case 4:
            {
                return Integer.class;
            }

            case 5:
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
        CheckOutItem f = dados.get(rowIndex);
        switch (columnIndex)
        {
            case 0:
            {
                // The product code is shown only when the barcode is empty. Any item with a
                // barcode shows the mask instead. A null barcode throws NullPointerException.
                return (f.getCdBarra().equals("") ? f.getCdProd() : "****");
            }
            case 1:
            {
                return f.getDsProd();
            }
            case 2:
            {
                return f.getCheckIn();
            }
            case 3:
            {
                // Ticked only when the checked-in count equals getQtProd exactly. Both under-count
                // and over-count leave it unticked.
                return f.getCheckIn() == f.getQtProd();
            }
            case 4:
            {
                // The two values are joined with " x ", so values 2 and 6 show as "2 x 6".
                return f.getApresEmbCp() + " x " + f.getApresQtCp();
            }

            case 5:
            {
                // Any non-zero getProdVinc shows as "SIM"; only 0 shows "NÃO".
                return f.getProdVinc() == 0 ? "NÃO" : "SIM";
            }
            default:
                throw new IndexOutOfBoundsException("getValueAt - A coluna com o indice:" + columnIndex + " nao existe!");
        }
    }

    /**
     * Returns the same live list as getAll(), not a copy.
     */
    public List<CheckOutItem> getAllCheckOut()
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
     * @param lista {@link List} from {@link CheckOutItem}
     * @see {@link List} from {@link CheckOutItem}
     */
    public void addList(List<CheckOutItem> lista)
    {
        // The size is taken before addAll so the event covers only the new rows. For example, 5
        // rows plus 3 fires rows 5 to 7.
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
        // An invalid index throws IndexOutOfBoundsException, and a null element stored at the
        // index is kept.
        CheckOutItem f = dados.get(index);
        if (f != null)
        {
            dados.remove(index);
            fireTableRowsDeleted(index, index);
        }
    }

    /**
     * Append a {@link CheckOutItem} as the last row.
     *
     * @param b {@link CheckOutItem}
     */
    @SuppressWarnings("empty-statement")
    public void add(final CheckOutItem b)
    {
        dados.add(b);
        fireTableRowsInserted(getRowCount() - 1, getRowCount() - 1);
    }

    /**
     * get the Class by index
     *
     * @param index Index of the element in the list.
     * @return Return a {@link CheckOutItem}
     * @see {@link CheckOutItem}
     */
    public CheckOutItem get(int index)
    {
        CheckOutItem res = null;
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
     * get the Class by CheckOutItem
     *
     * @param b {@link CheckOutItem}
     * @return Return a {@link CheckOutItem}
     */
    @SuppressWarnings("empty-statement")
    public CheckOutItem get(CheckOutItem b)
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
     * @return List of {@link CheckOutItem}
     * @see {@link CheckOutItem}
     */
    public List<CheckOutItem> getAll()
    {
        return dados;
    }

    /**
     * order by Id
     */
    public void orderId()
    {
        // Sorting reorders the rows in place, so any row index held from before no longer points
        // to the same item.
        Collections.sort(dados, new Comparator<CheckOutItem>()
        {

            public int compare(CheckOutItem o1, CheckOutItem o2)
            {
                return o1.getCdProd() - o2.getCdProd();
            }
        });
        fireTableDataChanged();
    }

    /**
     * Order with the name
     */
    public void orderName()
    {
        Collections.sort(dados, new Comparator<CheckOutItem>()
        {

            public int compare(CheckOutItem o1, CheckOutItem o2)
            {
                // A null getDsProd on either item makes the sort throw NullPointerException.
                return o1.getDsProd().compareToIgnoreCase(o2.getDsProd());
            }
        });
        fireTableDataChanged();
    }

    /**
     * Update the values in the class and refresh the table.
     *
     * @param b {@link CheckOutItem}
     */
    public void update(CheckOutItem b)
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
     * @param b {@link CheckOutItem}
     */
    public void remove(CheckOutItem b)
    {
        // Only the first equal item is removed. A full refresh is fired even when nothing matched.
        dados.remove(b);
        fireTableDataChanged();
    }

    /**
     * Verify If a class exist in the table
     *
     * @param b {@link CheckOutItem}
     * @return Return boolean if he is already available
     */
    public boolean isExists(CheckOutItem b)
    {
        return dados.contains(b);
    }

    /**
     * Return the position in the list of the class passed for parameter
     *
     * @param b {@link CheckOutItem}
     * @return Return position in the table
     */
    public int indexOf(CheckOutItem b)
    {
        return dados.indexOf(b);
    }
}
