/*
 * Swing table model listing Volume rows with a volume number and four boolean flags. The
 * naoExibirVolume flag, fixed at construction, masks the number column. Rows are copied into the
 * model's own ArrayList, and mutators fire the matching AbstractTableModel events, while refresh
 * fires a full repaint without touching the rows. Object-based lookups rely on Volume's equals
 * through contains and indexOf.
 */
package br.zenrotec.nfe.core.tablemodels;

import br.zenrotec.core.interfaces.ITableModel;
import br.zenrotec.nfe.core.enums.ETipoRessuprimento;
import br.zenrotec.nfe.entidades.Volume;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.table.AbstractTableModel;

public class TableCheckInLacre extends AbstractTableModel implements ITableModel<Volume> {

    /**
     * When true, column 0 shows six asterisks on every row instead of getNumeroVolume.
     */
    private final boolean naoExibirVolume;
    /**
     * Handed out live by getAll and getAllCheckOut; edits made from outside fire no events.
     */
    protected List<Volume> dados;
    protected String[] columns = {"Volume", "CheckIn", "Possui Controlado", "Volume Extra", "Cross-Docking"};

    /**
     * Delegates to the one-argument constructor first, since the final flag and the list are set
     * there.
     */
    public TableCheckInLacre(List<Volume> lista, boolean naoExibirVolume) {
        this(naoExibirVolume);
        this.dados.addAll(lista);
    }

    public TableCheckInLacre(boolean naoExibirVolume) {
        dados = new ArrayList<Volume>();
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
                return Boolean.class;
            case 2:
                return Boolean.class;
            case 3:
                return Boolean.class;
            case 4:
                return Boolean.class;
            default:
                throw new IndexOutOfBoundsException("getColumnClass - A coluna com o indice:" + columnIndex + " nao existe!");
        }
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        Volume e = dados.get(rowIndex);
        switch (columnIndex) {
            case 0:
                return naoExibirVolume ? "******" : e.getNumeroVolume();
            case 1:
                return e.isCheckInVolume();
            case 2:
                return e.isProdutoControlado();
            case 3:
                // True only when getTipoVolume is exactly 3.
                return e.getTipoVolume() == 3;
            case 4:
                // Compares with DESOVA_CROSSDOCKING through equals, so a null getTipoRessuprimento
                // throws NullPointerException.
                return e.getTipoRessuprimento().equals(ETipoRessuprimento.DESOVA_CROSSDOCKING);
            default:
                throw new IndexOutOfBoundsException("getValueAt - A coluna com o indice:" + columnIndex + " nao existe!");
        }
    }

    public List<Volume> getAllCheckOut() {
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
     * Reads the old count first so the insert event spans only the appended rows; e.g. 2 rows plus
     * 2 fires rows 2 to 3.
     */
    public void addList(List<Volume> list) {
        int size = this.getRowCount();
        this.dados.addAll(list);
        fireTableRowsInserted(size, this.getRowCount() - 1);
    }

    /**
     * An out-of-range index throws from dados.get before the null check, so only a stored null is
     * skipped.
     */
    public void remove(int rowIndex) {
        Volume e = this.dados.get(rowIndex);
        if (e != null) {
            dados.remove(rowIndex);
            fireTableRowsDeleted(rowIndex, rowIndex);
        }
    }

    @Override
    public void add(Volume object) {
        this.dados.add(object);
        this.fireTableRowsInserted(getRowCount() - 1, getRowCount() - 1);
    }

    @Override
    public Volume get(int rowIndex) {
        Object o = null;
        try {
            o = this.dados.get(rowIndex);
        } catch (Exception e) {
        }
        return (Volume) o;
    }

    @Override
    public Volume get(Volume object) {
        if (this.dados.contains(object)) {
            return this.get(this.dados.indexOf(object));
        }
        return null;
    }

    public List<Volume> getAll() {
        return this.dados;
    }

    /**
     * Sorts by the real getNumeroVolume even while the column is masked, so the order still
     * follows the hidden numbers.
     */
    public void orderId() {
        Collections.sort(this.dados, new Comparator<Volume>() {
            @Override
            public int compare(Volume o1, Volume o2) {
                int i = o1.getNumeroVolume() - o2.getNumeroVolume();
                return i;
            }
        });
        fireTableDataChanged();
    }

    public void orderName() {

    }

    @Override
    public void update(Volume object) {
        if (this.dados.contains(object)) {
            int row = this.dados.indexOf(object);
            this.dados.set(row, object);
            fireTableRowsUpdated(row, row);
        }
    }

    @Override
    public void remove(Volume object) {
        this.dados.remove(object);
        fireTableDataChanged();
    }

    @Override
    public boolean isExists(Volume object) {
        return this.dados.contains(object);
    }

    @Override
    public int indexOf(Volume object) {
        return this.dados.indexOf(object);
    }

    /**
     * Leaves dados untouched and only makes every attached JTable re-read all cells from the
     * current Volume objects.
     */
    public void refresh() {
        fireTableDataChanged();
    }
}
