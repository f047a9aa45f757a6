/*
 * Swing table model listing CheckOutItem rows in six columns. It hides the product code whenever
 * the item has a barcode, and flags rows whose check-in count equals the expected quantity. Rows
 * are copied into the model's own ArrayList, and mutators fire the matching AbstractTableModel
 * events. The object-based lookups rely on CheckOutItem's equals through contains and indexOf.
 */
package br.zenrotec.nfe.core.tablemodels;

import br.zenrotec.core.interfaces.ITableModel;
import br.zenrotec.nfe.entidades.notasfiscais.CheckOutItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.table.AbstractTableModel;

public class TableCheckIn extends AbstractTableModel implements ITableModel<CheckOutItem> {

    /**
     * Shared by getAll and getAllCheckOut; edits made through either reference fire no table
     * events.
     */
    protected List<CheckOutItem> dados;
    /**
     * Its length sets getColumnCount, so it has to stay aligned with both switch statements.
     */
    protected String[] columns = {"C\u00f3digo", "Descri\u00e7\u00e3o do produto", "CheckIn", "Chk", "Forma de entrada", "Dicionario"};

    public TableCheckIn(List<CheckOutItem> lista) {
        this();
        this.dados.addAll(lista);
    }

    public TableCheckIn() {
        dados = new ArrayList<CheckOutItem>();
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
                return String.class;
            case 1:
                return String.class;
            case 2:
                return Integer.class;
            case 3:
                return Boolean.class;
            case 4:
                return Integer.class;
            case 5:
                return String.class;

            default:
                throw new IndexOutOfBoundsException("getColumnClass - A coluna com o indice:" + columnIndex + " nao existe!");
        }
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        CheckOutItem e = dados.get(rowIndex);
        switch (columnIndex) {
            case 0:
                // Any non-empty getCdBarra shows "****" instead of the code, and only an empty
                // barcode shows getCdProd; a null barcode throws NullPointerException from equals.
                return (!e.getCdBarra().equals("") ? "****" : e.getCdProd());
            case 1:
                return e.getDsProd();
            case 2:
                return e.getCheckIn();
            case 3:
                // True only when getCheckIn equals getQtProd; e.g. 5 checked of 5 gives true,
                // while 4 of 5 or 6 of 5 gives false.
                return e.getCheckIn() == e.getQtProd();
            case 4:
                // Joins the two getters with " x "; e.g. U and 12 give "U x 12".
                return e.getApresEmbCp() + " x " + e.getApresQtCp();
            case 5:
                // Any nonzero getProdVinc shows SIM; only 0 shows NÃO.
                return e.getProdVinc() == 0 ? "N\u00c3O" : "SIM";

            default:
                throw new IndexOutOfBoundsException("getValueAt - A coluna com o indice:" + columnIndex + " nao existe!");
        }
    }

    public List<CheckOutItem> getAllCheckOut() {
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
     * The old count is read first so the insert event covers only the appended rows; e.g. 4 rows
     * plus 3 fires rows 4 to 6.
     */
    public void addList(List<CheckOutItem> list) {
        int size = this.getRowCount();
        this.dados.addAll(list);
        fireTableRowsInserted(size, this.getRowCount() - 1);
    }

    /**
     * dados.get throws for an out-of-range index before the null check, so the check only skips
     * slots holding null.
     */
    public void remove(int rowIndex) {
        CheckOutItem e = this.dados.get(rowIndex);
        if (e != null) {
            dados.remove(rowIndex);
            fireTableRowsDeleted(rowIndex, rowIndex);
        }
    }

    @Override
    public void add(CheckOutItem object) {
        this.dados.add(object);
        this.fireTableRowsInserted(getRowCount() - 1, getRowCount() - 1);
    }

    @Override
    public CheckOutItem get(int rowIndex) {
        Object o = null;
        try {
            o = this.dados.get(rowIndex);
        } catch (Exception e) {
        }
        return (CheckOutItem) o;
    }

    @Override
    public CheckOutItem get(CheckOutItem object) {
        if (this.dados.contains(object)) {
            return this.get(this.dados.indexOf(object));
        }
        return null;
    }

    public List<CheckOutItem> getAll() {
        return this.dados;
    }

    /**
     * Ascending by getCdProd using the difference of the two codes.
     */
    public void orderId() {
        Collections.sort(this.dados, new Comparator<CheckOutItem>() {
            @Override
            public int compare(CheckOutItem o1, CheckOutItem o2) {
                int i = o1.getCdProd() - o2.getCdProd();
                return i;
            }
        });
        fireTableDataChanged();
    }

    /**
     * Case-insensitive ascending order on getDsProd, followed by a full refresh.
     */
    public void orderName() {
        Collections.sort(this.dados, new Comparator<CheckOutItem>() {
            @Override
            public int compare(CheckOutItem o1, CheckOutItem o2) {
                return o1.getDsProd().compareToIgnoreCase(o2.getDsProd());
            }
        });
        fireTableDataChanged();
    }

    @Override
    public void update(CheckOutItem object) {
        if (this.dados.contains(object)) {
            int row = this.dados.indexOf(object);
            this.dados.set(row, object);
            fireTableRowsUpdated(row, row);
        }
    }

    @Override
    public void remove(CheckOutItem object) {
        this.dados.remove(object);
        fireTableDataChanged();
    }

    @Override
    public boolean isExists(CheckOutItem object) {
        return this.dados.contains(object);
    }

    @Override
    public int indexOf(CheckOutItem object) {
        return this.dados.indexOf(object);
    }
}
