/*
 * Shows PendenciaEntrada records as a six-column Swing table with the columns CdDocOrig, Filial,
 * Nr. Doc, Data, Tipo de Documento and Ressuprimento. The dados list holds one record per row.
 * Each mutator edits the list and then fires the AbstractTableModel event that matches the change,
 * so an attached JTable refreshes. getValueAt builds each cell from the record at that row when
 * asked, turning the date into text. Sorting reorders dados in place and fires a full refresh.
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

public class TablePendenciaEntrada extends AbstractTableModel implements ITableModel<PendenciaEntrada> {

    protected List<PendenciaEntrada> dados;
    /**
     * Header labels: their count sets getColumnCount, and their order must match the index cases
     * in getColumnClass and getValueAt.
     */
    protected String[] columns = new String[]{"CdDocOrig", "Filial", "Nr. Doc", "Data", "Tipo de Documento", "Ressuprimento"};

    public TablePendenciaEntrada(List<PendenciaEntrada> list) {
        // Calls the no-arg constructor first so dados exists before copying; no event is needed
        // because no listener can be attached yet.
        this();
        dados.addAll(list);
    }

    public TablePendenciaEntrada() {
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
        // Numeric columns report Integer so a JTable sorts and aligns them as numbers; the date
        // column reports String because getValueAt returns it already formatted.
        switch (columnIndex) {
            case 0:
                return Integer.class;
            case 1:
                return Integer.class;
            case 2:
                return Integer.class;
            case 3:
                return String.class;
            case 4:
                return String.class;
            case 5:
                return Integer.class;
        }
        throw new IndexOutOfBoundsException("getColumnClass - A coluna com o indice:" + columnIndex + " nao existe!");
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        PendenciaEntrada notaFiscalRessuprimento = dados.get(rowIndex);
        switch (columnIndex) {
            case 0:
                return notaFiscalRessuprimento.getCdDocOrig();
            case 1:
                return notaFiscalRessuprimento.getCdFilialOrg();
            case 2:
                return notaFiscalRessuprimento.getNrDoc();
            case 3:
                // The date becomes text here, so sorting on the Data column compares strings.
                return Utils.formatoDataSimples.get().format(notaFiscalRessuprimento.getDtEmiOrc());
            case 4:
                return notaFiscalRessuprimento.getDsTpDoc();
            case 5:
                // The Ressuprimento column shows getCdCtr.
                return notaFiscalRessuprimento.getCdCtr();
        }
        throw new IndexOutOfBoundsException("getValueAt - A coluna com o indice:" + columnIndex + " nao existe!");
    }

    @Override
    public void add(PendenciaEntrada bean) {
        dados.add(bean);
        fireTableRowsInserted(getRowCount() - 1, getRowCount() - 1);
    }

    @Override
    public void addList(List<PendenciaEntrada> pList) {
        // Keeps the old size so the inserted range is exact: with 5 rows and 3 new beans it fires
        // rows 5 to 7.
        int dataSize = getRowCount();
        dados.addAll(pList);
        fireTableRowsInserted(dataSize, getRowCount() - 1);
    }

    @Override
    public void update(PendenciaEntrada pBean) {
        if (dados.contains(pBean)) {
            int index = dados.indexOf(pBean);
            // Replaces the first equal element with pBean so a changed instance takes the old
            // one's row; beans not in the list are ignored.
            dados.set(index, pBean);
            fireTableRowsUpdated(index, index);
        }
    }

    @Override
    public void remove(int index) {
        // dados.get already throws for a bad index, so this check only skips a null element at a
        // valid index.
        PendenciaEntrada icms = dados.get(index);
        if (icms != null) {
            dados.remove(index);
            fireTableRowsDeleted(index, index);
        }
    }

    @Override
    public void remove(PendenciaEntrada bean) {
        // Removes only the first equal element and fires a full refresh even when nothing matched.
        dados.remove(bean);
        this.fireTableDataChanged();
    }

    @Override
    public boolean isExists(PendenciaEntrada pBean) {
        return dados.contains(pBean);
    }

    @Override
    public PendenciaEntrada get(int pIndex) {
        // Throws for an out-of-range index; get(PendenciaEntrada) checks contains first, so it
        // never reaches this with a missing bean.
        return dados.get(pIndex);
    }

    @Override
    public PendenciaEntrada get(PendenciaEntrada pBean) {
        if (dados.contains(pBean)) {
            return get(dados.indexOf(pBean));
        }
        return null;
    }

    @Override
    public List<PendenciaEntrada> getAll() {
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
    public void orderId() {
        Collections.sort(dados, new Comparator<PendenciaEntrada>() {

            @Override
            public int compare(PendenciaEntrada o1, PendenciaEntrada o2) {
                // orderId sorts ascending by the Filial value, not by document number.
                return o1.getCdFilialOrg() - o2.getCdFilialOrg();
            }
        });
        this.fireTableDataChanged();
    }

    @Override
    public void orderName() {
        Collections.sort(dados, new Comparator<PendenciaEntrada>() {

            @Override
            public int compare(PendenciaEntrada o1, PendenciaEntrada o2) {
                // Compares the Tipo de Documento text ignoring case.
                return o1.getDsTpDoc().compareToIgnoreCase(o2.getDsTpDoc());
            }
        });
        this.fireTableDataChanged();
    }

    @Override
    public int indexOf(PendenciaEntrada pBean) {
        return dados.indexOf(pBean);
    }
}
