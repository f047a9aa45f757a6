/*
 * Backs a Swing table with a list of PendenciaEntrada, one row per entry, showing document number,
 * formatted emission date, status and restocking type name. Mutating methods change the list and
 * then fire the matching AbstractTableModel event so attached tables repaint. Lookups by object
 * rely on the entries' equals.
 */
package br.zenrotec.nfe.core.tablemodels;

import br.zenrotec.core.interfaces.ITableModel;
import br.zenrotec.nfe.entidades.notasfiscais.PendenciaEntrada;
import br.zenrotec.util.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.table.AbstractTableModel;

public class TableNotaFiscalRessuprimento extends AbstractTableModel implements ITableModel<PendenciaEntrada>
{

    /**
     * Row index equals list index. getAll and getAllCheckOut return this same list, so edits made
     * through it fire no events.
     */
    protected List<PendenciaEntrada> dados;
    protected String[] columns = new String[]
    {
        "Documento", "Emissão", "Status", "Tipo"
    };

    /**
     * Copies the entries into the list created by this(); a null list throws NullPointerException.
     */
    public TableNotaFiscalRessuprimento(List<PendenciaEntrada> lista)
    {
        this();
        dados.addAll(lista);
    }

    public TableNotaFiscalRessuprimento()
    {
        dados = new ArrayList<PendenciaEntrada>();
    }

    @Override
    public int getRowCount()
    {
        return dados.size();
    }

    @Override
    public int getColumnCount()
    {
        return columns.length;
    }

    @Override
    public String getColumnName(int columnIndex) {
        return columns[columnIndex];
    }

    /**
     * Column 1 is reported as Object because getValueAt returns the date already formatted as
     * text.
     */
    @Override
    public Class<?> getColumnClass(int columnIndex) {
        switch (columnIndex) {

            case 0:
                return Integer.class;
            case 1:
                return Object.class;
            case 2:
                return String.class;
            case 3:
                return String.class;
            default:
                throw new IndexOutOfBoundsException("getColumnClass - A coluna com o indice:" + columnIndex + " nao existe!");
        }

    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex)
    {
        PendenciaEntrada e = dados.get(rowIndex);
        switch (columnIndex)
        {
            case 0:
                return e.getNrDoc();
            case 1:
                return Utils.formatoDataSimples.get().format(e.getDtEmiNf());
            case 2:
                return e.getStsNF();
            case 3:
                return e.getTipoRessuprimento().name();

            default:
                throw new IndexOutOfBoundsException("getValueAt - A coluna com o indice:" + columnIndex + " nao existe!");
        }
    }

    public List<PendenciaEntrada> getAllCheckOut()
    {
        return this.dados;
    }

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
     * Announces only the new rows: with 3 existing rows and 2 added, the insert event covers rows
     * 3 to 4.
     */
    public void addList(List<PendenciaEntrada> list)
    {
        int size = getRowCount();
        dados.addAll(list);
        fireTableRowsInserted(size, getRowCount() - 1);
    }

    /**
     * An index outside 0..size-1 throws from get before anything changes; a stored null stays in
     * place and no event fires.
     */
    public void remove(int rowIndex)
    {
        PendenciaEntrada e = dados.get(rowIndex);
        if (e != null)
        {
            dados.remove(rowIndex);
            fireTableRowsDeleted(rowIndex, rowIndex);
        }

    }

    /**
     * Appends the entry as the last row.
     */
    @Override
    public void add(PendenciaEntrada object)
    {
        dados.add(object);
        fireTableRowsInserted(getRowCount() - 1, getRowCount() - 1);
    }

    /**
     * Every exception from the lookup is swallowed, so an out-of-range index yields null.
     */
    @Override
    public PendenciaEntrada get(int rowIndex)
    {
        PendenciaEntrada o = null;
        try
        {
            o = dados.get(rowIndex);
        }
        catch (Exception e)
        {
        };
        return o;
    }

    /**
     * Returns the stored entry equal to the argument, possibly a different instance, or null when
     * none matches.
     */
    @Override
    public PendenciaEntrada get(PendenciaEntrada object)
    {
        if (dados.contains(object))
        {
            return get(dados.indexOf(object));
        }
        return null;
    }

    public List<PendenciaEntrada> getAll()
    {
        return this.dados;
    }

    /**
     * Sorts ascending by document number, e.g. 12 before 40, then fires a full refresh since any
     * row may have moved.
     */
    public void orderId()
    {
        Collections.sort(dados, new Comparator<PendenciaEntrada>()
        {

            @Override
            public int compare(PendenciaEntrada o1, PendenciaEntrada o2)
            {
                return (o1.getNrDoc() - o2.getNrDoc());
            }
        });
        this.fireTableDataChanged();
    }

    /**
     * Sorts by getTipoRessuprimento() using its compareTo, then refreshes the whole table.
     */
    public void orderName()
    {
        Collections.sort(dados, new Comparator<PendenciaEntrada>()
        {

            @Override
            public int compare(PendenciaEntrada o1, PendenciaEntrada o2)
            {
                return o1.getTipoRessuprimento().compareTo(o2.getTipoRessuprimento());
            }
        });
        this.fireTableDataChanged();
    }

    /**
     * Swaps the first equal entry for the argument and repaints only that row; with no match
     * nothing changes.
     */
    @Override
    public void update(PendenciaEntrada object)
    {
        if (dados.contains(object))
        {
            int row = dados.indexOf(object);
            dados.set(row, object);
            fireTableRowsUpdated(row, row);
        }
    }

    /**
     * Fires a full refresh even when no entry equal to the argument was found.
     */
    @Override
    public void remove(PendenciaEntrada object)
    {
        dados.remove(object);
        fireTableDataChanged();
    }

    @Override
    public boolean isExists(PendenciaEntrada object)
    {
        return dados.contains(object);
    }

    @Override
    public int indexOf(PendenciaEntrada object)
    {
        return dados.indexOf(object);
    }
}
