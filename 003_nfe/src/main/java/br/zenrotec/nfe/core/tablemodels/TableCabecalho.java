/*
 * Swing table model that shows NotaCabecalho rows in five columns, with the date column rendered
 * as text. Rows are copied into the model's own ArrayList, and the mutators fire the matching
 * AbstractTableModel events so an attached JTable redraws what changed. The object-based lookups
 * go through List.contains and indexOf, so they depend on NotaCabecalho's equals.
 */
package br.zenrotec.nfe.core.tablemodels;

import br.zenrotec.core.interfaces.ITableModel;
import br.zenrotec.nfe.entidades.notasfiscais.NotaCabecalho;
import br.zenrotec.util.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.table.AbstractTableModel;

public class TableCabecalho extends AbstractTableModel implements ITableModel<NotaCabecalho>{
    
    /**
     * Backing row list; getAll returns this same list, and changes made through that reference
     * fire no table events.
     */
    protected List<NotaCabecalho> dados;
    
    /**
     * getColumnCount follows this array's length, so a new label also needs matching cases in
     * getColumnClass and getValueAt, which throw for unknown indexes.
     */
    protected String[] columns = {"Filial","DT emiss\u00e3o","C\u00f3d, NF","Fornecedor","Valor"};

    /**
     * No event is fired here because no listener can be attached yet; a null lista makes addAll
     * throw NullPointerException.
     */
    public TableCabecalho(List<NotaCabecalho> lista) {
        this();
        this.dados.addAll(lista);
    }
    
    public TableCabecalho() {
        dados = new ArrayList<NotaCabecalho>();
    }    

    @Override
    public int getRowCount() {
        return dados.size();
    }

    @Override
    public int getColumnCount() {
        return columns.length;
    }
    
    public String getColumnName(int columnIndex) {
        return columns[columnIndex];
    }

    @Override
    public Class<?> getColumnClass(int columnIndex) {        
        // Column 1 is String because getValueAt formats the date into text itself.
        switch (columnIndex){            
            case 0: return Integer.class;
            case 1: return String.class;
            case 2: return Integer.class;
            case 3: return String.class;
            case 4: return Float.class;
            default: throw new IndexOutOfBoundsException("getColumnClass - A coluna com o indice:"+columnIndex+" nao existe!");
        }
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        NotaCabecalho e = dados.get(rowIndex);
        switch (columnIndex){
            case 0: return e.getCdFilial();
            // Formats getDtEnt with the formatter returned by Utils.formatoDataSimples.get().
            case 1: return Utils.formatoDataSimples.get().format(e.getDtEnt());
            case 2: return e.getCdNf();
            case 3: return e.getNmOrig();
            case 4: return e.getVlrNf();
            
            default: throw new IndexOutOfBoundsException("getValueAt - A coluna com o indice:"+columnIndex+" nao existe!");
        }
    }

    /**
     * AbstractTableModel's isCellEditable defaults to false, so JTable starts no edits here;
     * direct calls change nothing.
     */
    @Override
    public void setValueAt(Object value, int rowIndex, int columnIndex) {
    }
    
    public boolean isEmpty(){
        return this.dados.isEmpty();
    }
    
     public void clear() {
        this.dados.clear();
        fireTableDataChanged();
    }
   
    /**
     * Captures the old count before appending so the insert event spans only the new rows; e.g. 3
     * rows plus 2 added fires rows 3 to 4.
     */
    public void addList(List<NotaCabecalho> list) {
        int size = this.getRowCount();
        this.dados.addAll(list);
        fireTableRowsInserted(size, this.getRowCount() - 1);
    }
    
    public void remove(int rowIndex) {
        this.dados.remove(rowIndex);
        fireTableRowsDeleted(rowIndex, rowIndex);
    }
    
    @Override
    public void add(NotaCabecalho object) {
        this.dados.add(object);
        int lastIndex = this.getRowCount() - 1;
        fireTableRowsInserted(lastIndex, lastIndex);
    }

    /**
     * Any exception from the lookup, such as an out-of-range index, is swallowed and null returned
     * instead.
     */
    @Override
    public NotaCabecalho get(int rowIndex) {
        Object o = null;
        try {
            o = this.dados.get(rowIndex);
        } catch (Exception e) {
        }
        return (NotaCabecalho) o;
    }

    @Override
    public NotaCabecalho get(NotaCabecalho object) {
        if (this.dados.contains(object)) {
            return this.get(this.dados.indexOf(object));
        }
        return null;
    }    
    
    public List<NotaCabecalho> getAll() {
         return this.dados;
    }
    
    /**
     * Ascending by getCdNf using the difference of the two codes, then a full data-changed event
     * since any row may have moved.
     */
    public void orderId(){
        Collections.sort(this.dados, new Comparator<NotaCabecalho>(){
            @Override
            public int compare(NotaCabecalho o1, NotaCabecalho o2) {
                 return o1.getCdNf()-o2.getCdNf();
            }            
        });
        fireTableDataChanged();
    }
    
    public void orderName(){
        Collections.sort(this.dados, new Comparator<NotaCabecalho>(){
            @Override
            public int compare(NotaCabecalho o1, NotaCabecalho o2) {
                 return o1.getNmOrig().compareToIgnoreCase(o2.getNmOrig());
            }            
        });
        fireTableDataChanged();
    }

    @Override
    public void update(NotaCabecalho object) {
        if (this.dados.contains(object)) {
           int row = this.dados.indexOf(object);
           this.dados.set(row, object);
           fireTableRowsUpdated(row, row);
        }
    }

    @Override
    public void remove(NotaCabecalho object) {
        this.dados.remove(object);
        fireTableDataChanged();
    }

    @Override
    public boolean isExists(NotaCabecalho object) {
        return this.dados.contains(object);
    }
    
    @Override
    public int indexOf(NotaCabecalho object) {
        return this.dados.indexOf(object);
    }
}
