/*
 * Swing table model listing Ressuprimento rows in three columns declared Integer. The volume
 * number is masked when naoExibirVolume was set at construction. Rows are copied into the model's
 * own ArrayList, and mutators fire the matching AbstractTableModel events. The object-based
 * lookups rely on Ressuprimento's equals through contains and indexOf.
 */
package br.zenrotec.nfe.core.tablemodels;

import br.zenrotec.core.interfaces.ITableModel;
import br.zenrotec.nfe.entidades.Ressuprimento;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.table.AbstractTableModel;

public class TableCheckInLacreListaRessuprimento extends AbstractTableModel implements ITableModel<Ressuprimento> {

    /**
     * Fixed per instance; when true, column 1 shows "******" on every row.
     */
    private final boolean naoExibirVolume;
    /**
     * Returned live by getAll and getAllCheckOut; edits made from outside fire no events.
     */
    protected List<Ressuprimento> dados;
    protected String[] columns = {"C\u00f3d. Ressuprimento", "Nr. Volume", "Nr. Fiscal"};

    /**
     * Runs the flag constructor first, which creates the list that this constructor then fills.
     */
    public TableCheckInLacreListaRessuprimento(List<Ressuprimento> lista, boolean naoExibirVolume) {
        this(naoExibirVolume);
        this.dados.addAll(lista);
    }

    public TableCheckInLacreListaRessuprimento(boolean naoExibirVolume) {
        dados = new ArrayList<Ressuprimento>();
        this.naoExibirVolume = naoExibirVolume;
    }

    @Override
    public int getRowCount() {
        return dados.size();
    }

    @Override
    public int getColumnCount() {
        return columns.length;
    }

    @Override
    public String getColumnName(int columnIndex) {
        return columns[columnIndex];
    }

    @Override
    public Class<?> getColumnClass(int columnIndex) {
        switch (columnIndex) {
            case 0:
                return Integer.class;
            case 1:
                return Integer.class;
            case 2:
                return Integer.class;
            default:
                throw new IndexOutOfBoundsException("getColumnClass - A coluna com o indice:" + columnIndex + " nao existe!");
        }
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        Ressuprimento e = dados.get(rowIndex);
        switch (columnIndex) {
            case 0:
                return e.getCdRessuprimento(); // CdRess
            case 1:
                // Masking changes only the cell text, not the stored Ressuprimento.
                return naoExibirVolume ? "******" : e.getNrVolume();
            case 2:
                return e.getNrFiscal();
            default:
                throw new IndexOutOfBoundsException("getValueAt - A coluna com o indice:" + columnIndex + " nao existe!");
        }
    }

    public List<Ressuprimento> getAllCheckOut() {
        return dados;
    }

    public void clear() {
        this.dados.clear();
        fireTableDataChanged();
    }

    public boolean isEmpty() {
        return this.dados.isEmpty();
    }

    /**
     * The old count is read before appending, so the event spans only the new rows; e.g. 2 rows
     * plus 1 added fires row 2 alone.
     */
    public void addList(List<Ressuprimento> list) {
        int size = this.getRowCount();
        this.dados.addAll(list);
        fireTableRowsInserted(size, this.getRowCount() - 1);
    }

    /**
     * An out-of-range index throws from dados.get before the null check can apply.
     */
    public void remove(int rowIndex) {
        Ressuprimento e = this.dados.get(rowIndex);
        if (e != null) {
            dados.remove(rowIndex);
            fireTableRowsDeleted(rowIndex, rowIndex);
        }
    }

    @Override
    public void add(Ressuprimento object) {
        this.dados.add(object);
        this.fireTableRowsInserted(getRowCount() - 1, getRowCount() - 1);
    }

    @Override
    public Ressuprimento get(int rowIndex) {
        Object o = null;
        try {
            o = this.dados.get(rowIndex);
        } catch (Exception e) {
        }
        return (Ressuprimento) o;
    }

    @Override
    public Ressuprimento get(Ressuprimento object) {
        if (this.dados.contains(object)) {
            return this.get(this.dados.indexOf(object));
        }
        return null;
    }

    public List<Ressuprimento> getAll() {
        return this.dados;
    }

    /**
     * Ascending by getCdRessuprimento using the difference of the codes, then a full refresh.
     */
    public void orderId() {
        Collections.sort(this.dados, new Comparator<Ressuprimento>() {
            @Override
            public int compare(Ressuprimento o1, Ressuprimento o2) {
                int i = o1.getCdRessuprimento() - o2.getCdRessuprimento();
                return i;
            }
        });
        fireTableDataChanged();
    }

    public void orderName() {

    }

    @Override
    public void update(Ressuprimento object) {
        if (this.dados.contains(object)) {
            int row = this.dados.indexOf(object);
            this.dados.set(row, object);
            fireTableRowsUpdated(row, row);
        }
    }

    @Override
    public void remove(Ressuprimento object) {
        this.dados.remove(object);
        fireTableDataChanged();
    }

    @Override
    public boolean isExists(Ressuprimento object) {
        return this.dados.contains(object);
    }

    @Override
    public int indexOf(Ressuprimento object) {
        return this.dados.indexOf(object);
    }
}
