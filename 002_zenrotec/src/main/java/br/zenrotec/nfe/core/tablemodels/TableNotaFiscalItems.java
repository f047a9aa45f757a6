/*
 * Table model that shows invoice items with their tax figures, one row per NotaFiscalItem and
 * thirty columns. For each row, getValueAt reads the item's tax parameters and decides whether the
 * figures come from the DARE tax object or the regular one, so every numeric column of a row comes
 * from the same source. The flag driving that choice is itself shown in column 0. The list is
 * changed through add, remove, update, clear and orderId, each of which fires the matching table
 * event. Cell edits are not stored.
 */
package br.zenrotec.nfe.core.tablemodels;

import br.zenrotec.core.interfaces.ITableModel;
import br.zenrotec.nfe.entidades.notasfiscais.NotaFiscalItem;
import br.zenrotec.nfe.entidades.notasfiscais.ParametroImposto;
import br.zenrotec.nfe.entidades.notasfiscais.impostos.Imposto;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.table.AbstractTableModel;

public class TableNotaFiscalItems  extends AbstractTableModel implements ITableModel<NotaFiscalItem>{
 
    protected List<NotaFiscalItem> dados;
    /**
     * Thirty headers, matched by position to cases 0 to 29 in getColumnClass and getValueAt. A new
     * column needs a header here and a case in both switches.
     */
    protected String[] columns = {
            "DARE",
            "PRODUTO",
            "QT PROD",
            "R$ PROD",
            "% DESC",
            "R$ DESC",
            "R$ TOT PROD",
            "% RED PCM",
            "R$ PMC",
            "CST",
            "% RED",
            "R$ BASE ICMS",
            "ALIQ ICMS",
            "R$ ICMS",
            "R$ IPI",
            "% IVA",
            "% RED ST",
            "R$ BASE ICMS ST",
            "% ICMS ST",
            "R$ ICMS ST",
            "R$ CUSTO PROD",
            "R$ ISENTAS",
            "R$ OUTROS",
            "R$ ACRES ST PRODUTO",
            "R$ SUFRAMA",
            "HIST",
            "R$ ICMS DIFERENCA DARE",
            "R$ BASE ICMS RETIDO",
            "R$ ICMS RETIDO",
            "R$ IMPOSTO REA CE"
    };
 
    /**
     * Appends the given items to a new list owned by the model, so the caller's list is not
     * shared.
     */
    public TableNotaFiscalItems(List<NotaFiscalItem> dados) {
        this();
        this.dados.addAll(dados);
    }
 
    public TableNotaFiscalItems() {
        this.dados = new ArrayList<NotaFiscalItem>();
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
        // Column 0 is a check box, columns 1, 9 and 25 are text, and every other column is
        // numeric.
        switch (numColuna) {
            case 0:
                return Boolean.class;
            case 1:
                return String.class;
            case 2:
                return Float.class;
            case 3:
                return Float.class;
            case 4:
                return Float.class;
            case 5:
                return Float.class;
            case 6:
                return Float.class;
            case 7:
                return Float.class;
            case 8:
                return Float.class;
            case 9:
                return String.class;
            case 10:
                return Float.class;
            case 11:
                return Float.class;
            case 12:
                return Float.class;
            case 13:
                return Float.class;
            case 14:
                return Float.class;
            case 15:
                return Float.class;
            case 16:  
                return Float.class;
            case 17:
                return Float.class;
            case 18:
                return Float.class;
            case 19:
                return Float.class;
            case 20:
                return Float.class;
            case 21:
                return Float.class;
            case 22:
                return Float.class;
            case 23:
                return Float.class;
            case 24:
                return Float.class;
            case 25:
                return String.class;
            case 26:
                return Float.class;
            case 27:
                return Float.class;
            case 28:
                return Float.class;
            case 29:
                return Float.class;
            default:
                throw new IndexOutOfBoundsException("getColumnClass - A coluna com o indice:" + numColuna + " nao existe!");
        }
    }
 
    @Override
    public Object getValueAt(int linha, int coluna) {
        NotaFiscalItem nfItem = this.dados.get(linha);
        // Every row needs a tax classification with its parameters, because the lookup runs before
        // the column switch for any column.
        ParametroImposto param = nfItem.getTributacao().getParamImposto();
        // Picks the tax object once per call: the DARE figures when the origin flag is set,
        // otherwise the regular ones. Every imposto.get call below reads from that choice.
        Imposto imposto = (param.isOrigemTribDare()) ? nfItem.getImpostoDare() : nfItem.getImposto();
        switch (coluna) {
            case 0:
                // Shows the same flag that chose the tax source, so a ticked box tells the user
                // that the row's numbers are the DARE figures.
                return param.isOrigemTribDare();
            case 1:
                // Returns the item object itself rather than a string, so the product text shown
                // in this cell depends on how the renderer turns the item into text.
                return nfItem;
            case 2:
                return imposto.getQtProd();
            case 3:
                return imposto.getVlrProd();
            case 4:
                return imposto.getPercDesconto();
            case 5:
                return imposto.getVlrDesconto();
            case 6:
                return imposto.getVlrTotalProd();
            case 7:
                return imposto.getPercRedPmc();
            case 8:
                return imposto.getVlrPmc();
            case 9:
                // The CST code comes from the item's tax classification, not from the chosen tax
                // object, so it is the same whether or not DARE applies.
                return nfItem.getTributacao().getCdTribFc();
            case 10:
                return imposto.getPercRed();
            case 11:
                return imposto.getVlrBaseIcms();
            case 12:
                return imposto.getAliqIcms();
            case 13:
                return imposto.getVlrIcms();
            case 14:
                return imposto.getVlrIpi();
            case 15:
                return imposto.getPercIva();
            case 16:  
                return imposto.getPercRedSubs();
            case 17:
                return imposto.getVlrBaseIcmsSubs();
            case 18:
                return imposto.getPercIcmsSubs();
            case 19:
                return imposto.getVlrIcmsSubs();
            case 20:
                return imposto.getVlrCustoProd();
            case 21:
                return imposto.getVlrIsentas();
            case 22:
                return imposto.getVlrOutros();
            case 23:
                    return imposto.getVlrAcresSubsProduto();
            case 24:
                return imposto.getVlrSuframa();
            case 25:
                // Tax history text, the last text column before the four trailing numeric ones.
                return imposto.getHist();
            case 26:
                return imposto.getVlrIcmsDiferencaDare();
            case 27:
                return imposto.getVlrBaseIcmsRetido();
            case 28:
                return imposto.getVlrIcmsRetido();
            case 29:
                return imposto.getVlrImpostoReaCE();
            default:
                throw new IndexOutOfBoundsException("getValueAt - A coluna com o indice:" + coluna + " nao existe!");
        }
    }
 
    /**
     * Values typed into cells are dropped, so the figures change only by replacing items through
     * update.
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
 
    public void addList(List<NotaFiscalItem> clientes) {
        // The row count before the append is the first index of the insert event, e.g. 10 rows
        // plus 3 items fires rows 10 to 12.
        int indexInicio = getRowCount();
        dados.addAll(clientes);
        fireTableRowsInserted(indexInicio, getRowCount() - 1);
    }
 
    public void remove(int indice) {
        // An index outside the list throws before the delete event is fired.
        this.dados.remove(indice);
        fireTableRowsDeleted(indice, indice);
    }
 
    public void add(NotaFiscalItem nfi) {
        this.dados.add(nfi);
        // Index of the item just appended, used as both ends of the insert event.
        int indice = getRowCount() - 1;
        fireTableRowsInserted(indice, indice);
    }
 
    public NotaFiscalItem get(int indice) {
    	NotaFiscalItem nfi = null;
        try {
            // Any failure, such as an index past the end, leaves the result null.
            nfi = dados.get(indice);
        } catch (Exception e) {
        }
        return nfi;
    }
 
    public NotaFiscalItem get(NotaFiscalItem nfi) {
        // Matches by equals and returns the element stored in the list.
        if (dados.contains(nfi)) {
            return get(dados.indexOf(nfi));
        }
        return null;
    }
 
    public List<NotaFiscalItem> getAll() {
        return dados;
    }
 
    public void orderId() {
        Collections.sort(dados, new Comparator<NotaFiscalItem>() {
            @Override
            public int compare(NotaFiscalItem nfi, NotaFiscalItem nfi2) {
                // Ascending by product code: the difference of the two codes decides the order.
                return nfi.getCdProd() - nfi2.getCdProd();
            }
        });
        fireTableDataChanged();
    }
 
    public void orderName() {
    }
 
    public void update(NotaFiscalItem nfi) {
        // The first element equal to nfi is replaced by nfi and only its row is redrawn. Items not
        // in the list are left out.
        if (dados.contains(nfi)) {
            int indice = dados.indexOf(nfi);
            dados.set(indice, nfi);
            fireTableRowsUpdated(indice, indice);
        }
    }
 
    public void remove(NotaFiscalItem nfi) {
        // Redraws the whole table after removing the first equal element, even if none matched.
        dados.remove(nfi);
        fireTableDataChanged();
    }
 
    public boolean isExists(NotaFiscalItem nfi) {
        return dados.contains(nfi);
    }
 
    public int indexOf(NotaFiscalItem nfi) {
        return dados.indexOf(nfi);
    }
}
