/*
 * Table model that shows the items of a quote or order, one row per OrcamentoItem, with prices and
 * discounts taken partly from the item and partly from its OrcamentoProduto. Swing reads rows
 * through getValueAt, which formats money and percentages as text with Utils.formatoNR. Changes go
 * through add, remove, update, clear and the ordering methods, each of which edits the list and
 * then fires the table event for the affected rows. Edits typed into cells are not stored.
 */
package br.zenrotec.nfe.core.tablemodels;

import br.zenrotec.core.interfaces.ITableModel;
import br.zenrotec.nfe.entidades.OrcamentoItem;
import br.zenrotec.nfe.entidades.OrcamentoProduto;
import br.zenrotec.util.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.table.AbstractTableModel;

public class TableItensPedido extends AbstractTableModel implements ITableModel<OrcamentoItem>{
        protected List<OrcamentoItem> dados;
    /**
     * The headers line up by position with the cases in getColumnClass and getValueAt, nine
     * columns in all.
     */
    protected String[] columns = {"C\ufffdd.","Item","Produto", "Qtde.", "Pre\ufffdo", "Tp. Desc", "R$ Desc.", "% Desc.", "Total"};

    public TableItensPedido(List<OrcamentoItem> dados) {
        this();
        // A null list keeps the empty ArrayList made by the no-argument constructor.
        if (dados != null) {
            // Keeps the caller's list itself rather than a copy, so the model and the caller see
            // each other's changes, and changes made by the caller fire no table event.
            this.dados = dados;
        }
    }

    public TableItensPedido() {
        this.dados = new ArrayList<OrcamentoItem>();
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

    @SuppressWarnings("unchecked")
    @Override
    public Class getColumnClass(int numColuna) {
        switch (numColuna) {
            case 0:
                return Integer.class;
            case 1:
                return Integer.class;
            case 2:
                return String.class;
            case 3:
                return Integer.class;
            case 4:
                return String.class;
            case 5:
                return String.class;
            case 6:
                return String.class;
            case 7:
                return String.class;
            case 8:
                return String.class;
            default:
                throw new IndexOutOfBoundsException("getColumnClass - A coluna com o indice:" + numColuna + " nao existe!");
        }
    }

    @Override
    public Object getValueAt(int linha, int coluna) {
        OrcamentoItem orcamentoItem = this.dados.get(linha);
        // Columns 0, 2, 4 and 5 come from the product linked to the item, the rest from the item
        // itself.
        OrcamentoProduto orp = orcamentoItem.getOrcamentoProduto();
        switch (coluna) {
            case 0:
                return orp.getCdProd();
            case 1:
                return orcamentoItem.getCdItem();
            case 2:
                return orp.getDsProd();
            case 3:
                return orcamentoItem.getQtdeItem();
            case 4:
                // Money and percentage columns are returned as formatted strings, which is why
                // getColumnClass declares them as String.
                return Utils.formatoNR.get().format(orp.getVlrTabela());
            case 5:
                return orp.getDsDesconto();
            case 6:
                // Discount amount of this item, formatted the same way as the price.
                return Utils.formatoNR.get().format(orcamentoItem.getVlrDesc());
            case 7:
                // Discount percentage of this item, formatted with the same formatter as the money
                // values.
                return Utils.formatoNR.get().format(orcamentoItem.getPercDesc());
            case 8:
                // Item total, also returned as formatted text.
                return Utils.formatoNR.get().format(orcamentoItem.getVlrTotIt());
            default:
                throw new IndexOutOfBoundsException("getValueAt - A coluna com o indice:" + coluna + " nao existe!");
        }
    }

    /**
     * Cell edits from the table are discarded, so data changes only through this model's own
     * methods.
     */
    @Override
    public void setValueAt(Object valor, int linha, int coluna) {
    }

    public boolean isEmpty() {
        return dados.isEmpty();
    }

    public void clear() {
        dados.clear();
        fireTableDataChanged();
    }

    public void addList(List<OrcamentoItem> itens) {
        int indexInicio = getRowCount();
        dados.addAll(itens);
        fireTableRowsInserted(indexInicio, getRowCount() - 1);
    }

    public void remove(int index) {
        // An out-of-range index throws before any event fires.
        this.dados.remove(index);
        fireTableRowsDeleted(index, index);
    }

    public void add(OrcamentoItem orp) {
        this.dados.add(orp);
        // After add, the new item is the last row, so its index is the size minus one.
        int index = getRowCount() - 1;
        fireTableRowsInserted(index, index);
    }

    public OrcamentoItem get(int index) {
        OrcamentoItem pedidoRp = null;
        try {
            // Any lookup failure yields null instead of an exception.
            pedidoRp = dados.get(index);
        } catch (Exception e) {
        }
        return pedidoRp;
    }

    public OrcamentoItem get(OrcamentoItem pedidoRp) {
        // Found by equals, and the stored element is returned rather than the argument.
        if (dados.contains(pedidoRp)) {
            return get(dados.indexOf(pedidoRp));
        }
        return null;
    }

    public List<OrcamentoItem> getAll() {
        return dados;
    }

    public void orderId() {
        Collections.sort(dados, new Comparator<OrcamentoItem>() {
            @Override
            public int compare(OrcamentoItem p1, OrcamentoItem p2) {
                // Orders by getCdOrcItem, which no column displays, so rows may not look sorted by
                // the visible codes.
                return p1.getCdOrcItem() - p2.getCdOrcItem();
            }
        });
        fireTableDataChanged();
    }

    public void orderName() {
        Collections.sort(dados, new Comparator<OrcamentoItem>() {
            @Override
            public int compare(OrcamentoItem p1, OrcamentoItem p2) {
                // Orders by the linked product's description, ignoring case. Every item needs a
                // product with a description.
                return p1.getOrcamentoProduto().getDsProd().compareToIgnoreCase(p2.getOrcamentoProduto().getDsProd());
            }
        });
        fireTableDataChanged();
    }

    public void update(OrcamentoItem pedidoRp) {
        // Swaps in the given instance at the first equal position and redraws that row. An absent
        // item is ignored.
        if (dados.contains(pedidoRp)) {
            int index = dados.indexOf(pedidoRp);
            dados.set(index, pedidoRp);
            fireTableRowsUpdated(index, index);
        }
    }

    public void remove(OrcamentoItem pedidoRp) {
        // Removes the first equal element and redraws the whole table.
        dados.remove(pedidoRp);
        fireTableDataChanged();
    }

    public boolean isExists(OrcamentoItem pedidoRp) {
        return dados.contains(pedidoRp);
    }

    public int indexOf(OrcamentoItem pedidoRp) {
        return dados.indexOf(pedidoRp);
    }
}
