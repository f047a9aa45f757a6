/*
 * Shows NotaFiscalItem rows in a 30-column JTable of quantities, prices, discounts and tax values.
 * For each row, getValueAt reads the item's ParametroImposto. Its isOrigemTribDare() flag picks
 * whether the numeric cells come from getImpostoDare() or getImposto(), so one flag switches the
 * whole row between two tax sets. The model copies items into its own list; every mutator edits
 * that list and fires the matching AbstractTableModel event, cell edits are ignored, and object
 * lookups use NotaFiscalItem.equals.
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

/**
 * 
 * Classe que gerencia os itens da Nota Fiscal
 *
 * 
 */
public class TableNotaFiscalItems extends AbstractTableModel implements ITableModel<NotaFiscalItem> {

	/**
	 * Backing rows in display order; table row n is element n of this list.
	 */
	protected List<NotaFiscalItem> dados;

	/**
	 * Thirty headers, indices 0 to 29; getColumnClass and getValueAt switch on the same indices,
	 * so a column added here needs a case in both.
	 */
	protected String[] columns = new String[] {"DARE", "PRODUTO", "QT PROD", "R$ PROD", "% DESC", "R$ DESC", "R$ TOT PROD", "% RED PCM", "R$ PMC", "CST", "% RED", "R$ BASE ICMS", "ALIQ ICMS", "R$ ICMS", "R$ IPI", "% IVA", "% RED ST", "R$ BASE ICMS ST", "% ICMS ST", "R$ ICMS ST", "R$ CUSTO PROD", "R$ ISENTAS", "R$ OUTROS", "R$ ACRES ST PRODUTO", "R$ SUFRAMA", "HIST", "R$ ICMS DIFERENCA DARE", "R$ BASE ICMS RETIDO", "R$ ICMS RETIDO", "R$ IMPOSTO REA CE"};

	public TableNotaFiscalItems(List<NotaFiscalItem> dados) {
		this();
		// Copies the given items, so the caller's list is not changed by later model edits.
		this.dados.addAll(dados);
	}

	public TableNotaFiscalItems() {
		dados = new ArrayList<NotaFiscalItem>();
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
			// Boolean, so a JTable renders the DARE flag with its default check-box renderer.
			return Boolean.class;
		case 1:
			// Column 1 holds the NotaFiscalItem itself; declared String, the default renderer
			// shows it through its toString().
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
			throw new IndexOutOfBoundsException("getColumnClass - A coluna com o indice:" + columnIndex + " nao existe!");
		}
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		NotaFiscalItem e = dados.get(rowIndex);
		
		// Resolved on every cell request; each item needs a tributacao carrying a ParametroImposto
		// for any of its columns to be shown.
		ParametroImposto paramImposto = e.getTributacao().getParamImposto();
		
		// Chooses the tax set for the whole row: with the DARE flag true, columns 2 to 8 and 10 to
		// 29 come from getImpostoDare(), otherwise from getImposto().
		Imposto imposto = (paramImposto.isOrigemTribDare() ? e.getImpostoDare() : e.getImposto());
		
		switch (columnIndex) {
		case 0:
			return paramImposto.isOrigemTribDare();
		case 1:
			// Returns the item object, not one of its fields, which is why column 1 displays
			// through the item's string form.
			return e;
		case 2:
			return  imposto.getQtProd();
		case 3:
			return  imposto.getVlrProd();
		case 4:
			return  imposto.getPercDesconto();
		case 5:
			return  imposto.getVlrDesconto();
		case 6:
			return  imposto.getVlrTotalProd();
		case 7:
			return  imposto.getPercRedPmc();
		case 8:
			return  imposto.getVlrPmc();
		case 9:
			// The CST value comes from the item's tributacao, so it does not change with the DARE
			// flag.
			return  e.getTributacao().getCdTribFc();
		case 10:
			return  imposto.getPercRed();
		case 11:
			return  imposto.getVlrBaseIcms();
		case 12:
			return  imposto.getAliqIcms();
		case 13:
			return  imposto.getVlrIcms();
		case 14:
			return  imposto.getVlrIpi();
		case 15:
			return  imposto.getPercIva();
		case 16:
			return  imposto.getPercRedSubs();
		case 17:
			return  imposto.getVlrBaseIcmsSubs();
		case 18:
			return  imposto.getPercIcmsSubs();			
		case 19:
			return  imposto.getVlrIcmsSubs();
		case 20:
			return  imposto.getVlrCustoProd();
		case 21:
			return  imposto.getVlrIsentas();
		case 22:
			return  imposto.getVlrOutros();
		case 23:
			return  imposto.getVlrAcresSubsProduto();
		case 24:
			return  imposto.getVlrSuframa();			
		case 25:
			return  imposto.getHist();
		case 26:
			return  imposto.getVlrIcmsDiferencaDare();
		case 27:
			return  imposto.getVlrBaseIcmsRetido();
		case 28:
			return  imposto.getVlrIcmsRetido();
		case 29:
			return  imposto.getVlrImpostoReaCE();	
		default:
			throw new IndexOutOfBoundsException("getValueAt - A coluna com o indice:" + columnIndex + " nao existe!");
		}
	}
	
	/**
	 * Empty body: values typed into a cell are dropped and the row keeps showing the computed tax
	 * data.
	 */
	@Override
	public void setValueAt(Object value, int rowIndex, int columnIndex) {
		
	}
	
	public boolean isEmpty() {
		return dados.isEmpty();
	}

	public void clear() {
		dados.clear();
		// notify listeners
		this.fireTableDataChanged();
	}

	public void addList(List<NotaFiscalItem> list) {
		int size = this.getRowCount();
		dados.addAll(list);
		// Fires only when rows were actually added; with 6 rows and 2 new items, rows 6 to 7 are
		// announced.
		if (this.getRowCount() > size) {
			this.fireTableRowsInserted(size, this.getRowCount() - 1);
		}
	}

	/**
	 * 
	 * @param rowIndex
	 */
	public void remove(int rowIndex) {
		// An invalid index throws IndexOutOfBoundsException here, before any event is fired.
		dados.remove(rowIndex);
		this.fireTableRowsDeleted(rowIndex, rowIndex);		
	}
	
	@Override
	public void add(NotaFiscalItem object) {
		dados.add(object);
		int lastIndex = getRowCount() - 1;
		this.fireTableRowsInserted(lastIndex, lastIndex);			
	}

	@Override
	public NotaFiscalItem get(int rowIndex) {
		// Returns null instead of throwing when rowIndex is outside the list.
		NotaFiscalItem o = null;
		try {
			o = dados.get(rowIndex);
		} catch (Exception e) {
		}
		return o;
	}

	@Override
	public NotaFiscalItem get(NotaFiscalItem object) {
		if (dados.contains(object)) {
			// Returns the stored element equal to the argument, which may be a different instance.
			return get(dados.indexOf(object));
		}
		return null;
	}

	public List<NotaFiscalItem> getAll() {
		return dados;
	}

	public void orderId() {
		// Sorts ascending by product code; a full data-changed event follows because rows may have
		// moved.
		Collections.sort(dados, new Comparator<NotaFiscalItem>() {
			@Override
			public int compare(NotaFiscalItem o1, NotaFiscalItem o2) {
				return o1.getCdProd() - o2.getCdProd();
			}
		});
		this.fireTableDataChanged();
	}

	public void orderName() {

	}
	
	@Override
	public void update(NotaFiscalItem object) {
		// Replaces the first element equal to the argument with the argument and repaints only
		// that row; items not present are ignored.
		if (dados.contains(object)) {
			int row = dados.indexOf(object);
			dados.set(row, object);
			this.fireTableRowsUpdated(row, row);
		}
	}

	@Override
	public void remove(NotaFiscalItem object) {
		// Removes the first equal element and refreshes the whole table, even when nothing
		// matched.
		dados.remove(object);
		this.fireTableDataChanged();
	}

	@Override
	public boolean isExists(NotaFiscalItem object) {
		return dados.contains(object);
	}

	@Override
	public int indexOf(NotaFiscalItem object) {
		return dados.indexOf(object);
	}
}
