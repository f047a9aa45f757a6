/*
 * Turns a list of PendenciaEntrada records into a four-column Swing table showing document number,
 * issue date, status and type. Every mutator first changes the internal dados list and then fires
 * the matching AbstractTableModel event, so an attached JTable redraws only the rows affected.
 * getValueAt reads each cell straight from the record at that row when asked, turning the date
 * into text. The two sort methods reorder dados in place and then fire a full data-changed event,
 * because any row index may have moved.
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

public class TableNotaFiscalRessuprimento extends AbstractTableModel implements ITableModel<PendenciaEntrada> {

    protected List<PendenciaEntrada> dados;
    /**
     * Header labels: their count sets getColumnCount, and their order must match the index cases
     * in getColumnClass and getValueAt.
     */
    protected String[] columns = new String[]{"Documento", "Emissão", "Status", "Tipo"};

    public TableNotaFiscalRessuprimento(List<PendenciaEntrada> list) {
        // Calls the no-arg constructor first so dados exists before the given elements are copied
        // in; no event is fired because no listener can be attached yet.
        this();
        dados.addAll(list);
    }

    public TableNotaFiscalRessuprimento() {
        super();
        this.dados = new ArrayList<PendenciaEntrada>();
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
        // Column 0 reports Integer so a JTable can sort and align it as a number; column 1 is
        // Object because getValueAt returns the date already formatted as text.
        switch (columnIndex) {
            case 0:
                return Integer.class;
            case 1:
                return Object.class;
            case 2:
                return String.class;
            case 3:
                return String.class;
        }
        throw new IndexOutOfBoundsException("getColumnClass - A coluna com o indice:" + columnIndex + " nao existe!");
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        PendenciaEntrada notaFiscalRessuprimento = dados.get(rowIndex);
        switch (columnIndex) {
            case 0:
                return notaFiscalRessuprimento.getNrDoc();
            case 1:
                // The date becomes text here, so sorting the table on this column compares
                // strings, not dates.
                return Utils.formatoDataSimples.get().format(notaFiscalRessuprimento.getDtEmiNf());
            case 2:
                return notaFiscalRessuprimento.getStsNF();
            case 3:
                // Shows the enum constant's name as the type text.
                return notaFiscalRessuprimento.getTipoRessuprimento().name();
        }
        throw new IndexOutOfBoundsException("getValueAt - A coluna com o indice:" + columnIndex + " nao existe!");
    }

    public List<PendenciaEntrada> getAllCheckOut() {
        // Returns the backing list itself, so changes made through it reach the table without
        // firing any event.
        return dados;
    }

    @Override
    public void clear() {
        dados.clear();
        this.fireTableDataChanged();
    }

    @Override
    public boolean isEmpty() {
        return dados.isEmpty();
    }

    @Override
    public void addList(List<PendenciaEntrada> pList) {
        // Keeps the old size so the event covers only the appended range: with 3 rows and 2 new
        // beans it fires rows 3 to 4.
        int dataSize = getRowCount();
        dados.addAll(pList);
        fireTableRowsInserted(dataSize, getRowCount() - 1);
    }

    @Override
    public void remove(int index) {
        // dados.get throws for an out-of-range index, so this check only skips a null element
        // stored at a valid index.
        PendenciaEntrada icms = dados.get(index);
        if (icms != null) {
            dados.remove(index);
            fireTableRowsDeleted(index, index);
        }
    }

    @Override
    public void add(PendenciaEntrada bean) {
        dados.add(bean);
        fireTableRowsInserted(getRowCount() - 1, getRowCount() - 1);
    }

    @Override
    public PendenciaEntrada get(int pIndex) {
        PendenciaEntrada obj = null;
        try {
            // Unlike the other lookups, an out-of-range index here returns null instead of
            // throwing.
            obj = dados.get(pIndex);
        } catch (Exception ex) {
        }
        return obj;
    }

    @Override
    public PendenciaEntrada get(PendenciaEntrada pBean) {
        if (dados.contains(pBean)) {
            // Returns the stored element equal to pBean, which may be a different instance from
            // the argument.
            return get(dados.indexOf(pBean));
        }
        return null;
    }

    @Override
    public List<PendenciaEntrada> getAll() {
        return dados;
    }

    @Override
    public void orderId() {
        Collections.sort(dados, new Comparator<PendenciaEntrada>() {

            @Override
            public int compare(PendenciaEntrada o1, PendenciaEntrada o2) {
                // Sorts ascending by document number.
                return o1.getNrDoc() - o2.getNrDoc();
            }
        });
        this.fireTableDataChanged();
    }

    @Override
    public void orderName() {
        Collections.sort(dados, new Comparator<PendenciaEntrada>() {

            @Override
            public int compare(PendenciaEntrada o1, PendenciaEntrada o2) {
                // Sorts by the enum's declaration order, not alphabetically.
                return o1.getTipoRessuprimento().compareTo(o2.getTipoRessuprimento());
            }
        });
        this.fireTableDataChanged();
    }

    @Override
    public void update(PendenciaEntrada pBean) {
        if (dados.contains(pBean)) {
            int index = dados.indexOf(pBean);
            // Replaces the first element equal to pBean with pBean itself, so a changed instance
            // that equals the old one takes its place; beans not in the list are ignored.
            dados.set(index, pBean);
            fireTableRowsUpdated(index, index);
        }
    }

    @Override
    public void remove(PendenciaEntrada bean) {
        dados.remove(bean);
        // Removes only the first equal element and fires a full refresh even when nothing matched.
        this.fireTableDataChanged();
    }

    @Override
    public boolean isExists(PendenciaEntrada pBean) {
        return dados.contains(pBean);
    }

    @Override
    public int indexOf(PendenciaEntrada pBean) {
        return dados.indexOf(pBean);
    }
}
