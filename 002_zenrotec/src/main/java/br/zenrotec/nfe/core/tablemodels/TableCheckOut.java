/*
 * Table model for check-out items, showing code, location text, product description, confirmed
 * count and a completion flag per row. The rows sit in the dados list. Swing reads them through
 * getRowCount, getColumnClass and getValueAt, and every mutating method changes the list before
 * firing the table event that tells the JTable which rows to redraw. The lists returned by getAll
 * and getAllCheckOut are the internal one, so changing them directly skips those events.
 */
package br.zenrotec.nfe.core.tablemodels;

import br.zenrotec.core.interfaces.ITableModel;
import br.zenrotec.nfe.entidades.notasfiscais.CheckOutItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.table.AbstractTableModel;

public class TableCheckOut extends AbstractTableModel implements ITableModel<CheckOutItem> {
    
    protected List<CheckOutItem> dados;
    /**
     * Headers are matched to getValueAt by position, so the order here fixes which value appears
     * under each title.
     */
    protected String[] columns = {"Código", "Endereço", "Descriçao do produto", "Confirmada","Status"};
    
    public TableCheckOut(List<CheckOutItem> dados) {
        this();
        // The items are copied into a new ArrayList, so the model owns its own list and the
        // caller's list stays separate.
        this.dados.addAll(dados);
    }
    
    public TableCheckOut() {
        this.dados = new ArrayList<CheckOutItem>();
    }
    
    @Override
    public int getRowCount() {
        return this.dados.size();
    }
    
    @Override
    public int getColumnCount() {
        return columns.length;
    }
    
    @Override
    public String getColumnName(int numColuna) {
        return columns[numColuna];
    }
    
    @Override
    @SuppressWarnings("unchecked")
    public Class getColumnClass(int numColuna) {
        switch (numColuna) {
            case 0:
                return String.class;
            case 1:
                return String.class;
            case 2:
                return String.class;
            case 3:
                return Integer.class;
            case 4:
                return Boolean.class;                
            default:
                throw new IndexOutOfBoundsException("getColumnClass - A coluna com o indice:" + numColuna + " nao existe!");
        }
    }
    
    @Override
    public Object getValueAt(int linha, int coluna) {
        CheckOutItem checkout = this.dados.get(linha);
        switch (coluna) {
            case 0:
                // A non-empty barcode hides the code behind "****". An empty barcode shows
                // getCdProd.
                return (!checkout.getCdBarra().equals("")) ? "****" : checkout.getCdProd();
            case 1:
                // Joins the two location strings with no separator, e.g. "A1" and "B2" display as
                // "A1B2".
                return checkout.getDsPrt() + checkout.getDsGvt();
            case 2:
                return checkout.getDsProd();
            case 3:
                // Returned as the raw check-in value, matching the Integer class given for this
                // column.
                return checkout.getCheckIn();
            case 4:
                // True once the checked-in value equals the quantity under ==, e.g. 2 of 2 is
                // true. The table renders it as a check box because the column class is Boolean.
                return (checkout.getCheckIn() == checkout.getQtProd());
            default:
                throw new IndexOutOfBoundsException("getValueAt - A coluna com o indice:" + coluna + " nao existe!");
        }
    }
    public List<CheckOutItem> getAllCheckOut() {
        return this.dados;
    }
    public void clear() {
        dados.clear();
        fireTableDataChanged();
    }
    public boolean isEmpty() {
        return dados.isEmpty();
    }
    public void addList(List<CheckOutItem> itens) {
        int indexInicio = getRowCount();
        dados.addAll(itens);
        // Fires one insert event for the block just appended, from the previous row count up to
        // the new last row.
        fireTableRowsInserted(indexInicio, getRowCount() - 1);
    }
    public void remove(int index) {
        // Out-of-range indexes throw here, and a null slot is kept without an event.
        if (this.dados.get(index) != null) {
            dados.remove(index);
            fireTableRowsDeleted(index, index);
        }
    }
    public void add(CheckOutItem orp) {
        dados.add(orp);
        // The new item is always the last row, so the event covers just that one index.
        fireTableRowsInserted(getRowCount() - 1, getRowCount() - 1);
    }
    public CheckOutItem get(int index) {
        CheckOutItem nf = null;
        // An index outside the list makes this return null instead of throwing.
        try {
            nf = dados.get(index);
        } catch (Exception e) {
        }
        return nf;
    }
    public CheckOutItem get(CheckOutItem nf) {
        if (dados.contains(nf)) {
            return get(dados.indexOf(nf));
        }
        return null;
    }
    public List<CheckOutItem> getAll() {
        return dados;
    }
    public void orderId() {
        Collections.sort(dados, new Comparator<CheckOutItem>() {
            @Override
            public int compare(CheckOutItem p1, CheckOutItem p2) {
                // Sorts by product code, smallest first, then redraws every row because all
                // positions may have changed.
                return p1.getCdProd() - p2.getCdProd();
            }
        });
        fireTableDataChanged();
    }
    public void orderName() {
        Collections.sort(dados, new Comparator<CheckOutItem>() {
            @Override
            public int compare(CheckOutItem p1, CheckOutItem p2) {
                // Sorts by description, ignoring letter case.
                return p1.getDsProd().compareToIgnoreCase(p2.getDsProd());
            }
        });
        fireTableDataChanged();
    }
    public void update(CheckOutItem nf) {
        // Only the first element equal to nf is replaced, and only that row is redrawn. Missing
        // items change nothing.
        if (dados.contains(nf)) {
            int index = dados.indexOf(nf);
            dados.set(index, nf);
            fireTableRowsUpdated(index, index);
        }
    }
    public void remove(CheckOutItem nf) {
        // A full redraw is used because the removed row's index is not looked up.
        dados.remove(nf);
        fireTableDataChanged();
    }
    public boolean isExists(CheckOutItem nf) {
        return dados.contains(nf);
    }
    public int indexOf(CheckOutItem nf) {
        return dados.indexOf(nf);
    }
}
