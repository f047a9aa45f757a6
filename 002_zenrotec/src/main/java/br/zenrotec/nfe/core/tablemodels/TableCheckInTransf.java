/*
 * Table model that lists check-in items as rows showing code, description, checked-in count, a
 * completion flag and whether the item is sent to SNGPC. Rows live in the dados list. The JTable
 * reads them through getRowCount and getValueAt, while add, remove, update, clear and the two
 * ordering methods change the list and then fire the matching table event so the view repaints.
 * getAll and getAllCheckOut hand out that same list, so edits made through them fire no event and
 * the caller has to refresh the table.
 */
package br.zenrotec.nfe.core.tablemodels;

import br.zenrotec.core.interfaces.ITableModel;
import br.zenrotec.nfe.entidades.notasfiscais.CheckOutItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.table.AbstractTableModel;

public class TableCheckInTransf extends AbstractTableModel implements ITableModel<CheckOutItem>{
    
    protected List<CheckOutItem> dados;
    /**
     * Header order must match the case numbers in getColumnClass and getValueAt, so adding or
     * moving a column means changing all three together.
     */
    protected String[] columns = {"Código", "Descrição do produto", "CheckIn", "Chk","Enviar p/ SNGPC"};
    
    public TableCheckInTransf(List<CheckOutItem> dados) {
        // Copies the given items into the fresh list built by the no-argument constructor, so
        // later changes to the caller's list do not reach the table.
        this();
        this.dados.addAll(dados);
    }
    
    public TableCheckInTransf() {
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
                return Integer.class;
            case 3:
                return Boolean.class;
            case 4:
                return String.class;
            default:
                throw new IndexOutOfBoundsException("getColumnClass - A coluna com o indice:" + numColuna + " nao existe!");
        }
    }
    
    @Override
    public Object getValueAt(int linha, int coluna) {
        CheckOutItem checkout = this.dados.get(linha);
        switch (coluna) {
            case 0:
                // An item with a non-empty barcode shows "****" in place of its code. Only items
                // whose barcode is the empty string show getCdProd.
                return (!checkout.getCdBarra().equals("")) ? "****" : checkout.getCdProd();
            case 1:
                return checkout.getDsProd();
            case 2:
                // The count is returned as text, e.g. a check-in of 3 yields "3".
                return checkout.getCheckIn()+"";
            case 3:
                // True when getCheckIn and getQtProd compare equal with ==, e.g. 5 checked in out
                // of 5 gives true and 4 out of 5 gives false. The Boolean column class lets the
                // table draw it as a check box.
                return (checkout.getCheckIn() == checkout.getQtProd());
            case 4:
                return (checkout.isEnviaSngpc())?"Sim":("Não");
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
        // The old row count marks where the new rows start, e.g. 3 rows plus 2 items fires an
        // insert for rows 3 to 4.
        int indexInicio = getRowCount();
        dados.addAll(itens);
        fireTableRowsInserted(indexInicio, getRowCount() - 1);
    }
    public void remove(int index) {
        // An out-of-range index throws from dados.get. A null entry is left in place and no event
        // fires.
        if (this.dados.get(index) != null) {
            dados.remove(index);
            fireTableRowsDeleted(index, index);
        }
    }
    public void add(CheckOutItem orp) {
        dados.add(orp);
        fireTableRowsInserted(getRowCount() - 1, getRowCount() - 1);
    }
    public CheckOutItem get(int index) {
        CheckOutItem nf = null;
        // Any exception, such as an index outside the list, is swallowed and null is returned
        // instead.
        try {
            nf = dados.get(index);
        } catch (Exception e) {
        }
        return nf;
    }
    public CheckOutItem get(CheckOutItem nf) {
        // Matches by equals and returns the stored element, which can be a different instance from
        // the argument.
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
                // Ascending by product code: a negative difference puts p1 before p2.
                return p1.getCdProd() - p2.getCdProd();
            }
        });
        fireTableDataChanged();
    }
    public void orderName() {
        Collections.sort(dados, new Comparator<CheckOutItem>() {
            @Override
            public int compare(CheckOutItem p1, CheckOutItem p2) {
                return p1.getDsProd().compareToIgnoreCase(p2.getDsProd());
            }
        });
        fireTableDataChanged();
    }
    public void update(CheckOutItem nf) {
        // Puts nf in place of the first stored element equal to it and repaints only that row.
        // Items not in the list are ignored.
        if (dados.contains(nf)) {
            int index = dados.indexOf(nf);
            dados.set(index, nf);
            fireTableRowsUpdated(index, index);
        }
    }
    public void remove(CheckOutItem nf) {
        // Removes the first equal element, then redraws the whole table even if nothing matched.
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
