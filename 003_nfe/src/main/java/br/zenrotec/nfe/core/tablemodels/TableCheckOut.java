/*
 * Feeds a Swing JTable with CheckOutItem rows, listing code, a text column joined from two item
 * fields, description, the checked-in count and a completion flag. The model owns its ArrayList.
 * Each add, remove, sort or update edits that list and then fires the matching AbstractTableModel
 * event, so views stay in step. Row lookups by object depend on CheckOutItem.equals via contains
 * and indexOf.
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
	 * Header order must match the case numbers in getColumnClass and getValueAt; adding a column
	 * means extending all three.
	 */
	protected String[] columns = new String[] { "Código", "Endereço", "Descriçao do produto", "Confirmada", "Status" };

	public TableCheckOut(List<CheckOutItem> lista) {
		this();
		// Items are copied in, so the caller keeps its own list untouched by later model edits.
		dados.addAll(lista);
	}

	public TableCheckOut() {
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
			return String.class;
		case 3:
			return Integer.class;
		case 4:
			return Boolean.class;
		default:
			throw new IndexOutOfBoundsException("getColumnClass - A coluna com o indice:" + columnIndex + " nao existe!");
		}
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		CheckOutItem e = dados.get(rowIndex);

		switch (columnIndex) {
		case 0:
			// Items carrying a non-empty barcode show asterisks instead of their product code.
			return !e.getCdBarra().equals("") ? "****" :  e.getCdProd();
		case 1:
			// Plain string concatenation with no separator between getDsPrt() and getDsGvt(); a
			// null part appears as the text null.
			return e.getDsPrt() + e.getDsGvt();
		case 2:
			return e.getDsProd();
		case 3:
			return e.getCheckIn();
		case 4:
			// Status is the result of comparing getCheckIn() with getQtProd() using ==, matching
			// the Boolean class of column 4.
			return e.getCheckIn() == e.getQtProd();
		default:
			throw new IndexOutOfBoundsException("getValueAt - A coluna com o indice:" + columnIndex + " nao existe!");
		}
	}

	/**
	 * Hands out the backing list itself; changes made through it bypass the table events.
	 */
	public List<CheckOutItem> getAllCheckOut() {
		return dados;
	}

	public void clear() {
		dados.clear();
		// notify listeners
		this.fireTableDataChanged();
	}

	public boolean isEmpty() {
		return dados.isEmpty();
	}

	public void addList(List<CheckOutItem> list) {
		int size = this.getRowCount();
		dados.addAll(list);
		// Event range runs from the old row count to the new last index, e.g. 5 rows plus 3 items
		// reports rows 5 to 7.
		this.fireTableRowsInserted(size, this.getRowCount() - 1);
	}

	/**
	 * Remove a linha e notifica a remoção.
	 * @param rowIndex
	 */
	public void remove(int rowIndex) {
		CheckOutItem e = dados.get(rowIndex);
		// An invalid index already throws in dados.get above, so this test only guards against a
		// stored null.
		if (e != null) {
			this.dados.remove(rowIndex);
			this.fireTableRowsDeleted(rowIndex, rowIndex);
		}
	}

	// appends the item as the last row
	@Override
	public void add(CheckOutItem object) {
		dados.add(object);
		this.fireTableRowsInserted(getRowCount() - 1, getRowCount() - 1);
	}

	@Override
	public CheckOutItem get(int rowIndex) {
		// Swallows the lookup exception, so an invalid index yields null.
		CheckOutItem o = null;
		try {
			o = dados.get(rowIndex);
		} catch (Exception e) {
		}
		return o;
	}

	@Override
	public CheckOutItem get(CheckOutItem object) {
		if (dados.contains(object)) {
			// Looks the element up by equals and returns the stored instance rather than the
			// argument.
			return get(dados.indexOf(object));
		}
		return null;
	}

	public List<CheckOutItem> getAll() {
		return dados;
	}

	public void orderId() {
		Collections.sort(dados, new Comparator<CheckOutItem>() {
			@Override
			public int compare(CheckOutItem o1, CheckOutItem o2) {
				// Difference of the two codes gives the sign for an ascending order by product
				// code.
				return o1.getCdProd() - o2.getCdProd();
			}
		});
		this.fireTableDataChanged();
	}

	public void orderName() {
		Collections.sort(dados, new Comparator<CheckOutItem>() {
			@Override
			public int compare(CheckOutItem o1, CheckOutItem o2) {
				// Compares descriptions ignoring case; ties keep their previous order.
				return o1.getDsProd().compareToIgnoreCase(o2.getDsProd());
			}
		});
		this.fireTableDataChanged();
	}

	@Override
	public void update(CheckOutItem object) {
		// Only an element already present (by equals) is replaced, at its first index, and only
		// that row is repainted.
		if (dados.contains(object)) {
			int row = dados.indexOf(object);
			dados.set(row, object);
			this.fireTableRowsUpdated(row, row);
		}
	}

	@Override
	public void remove(CheckOutItem object) {
		// Fires a full table refresh because the removed row's index is not looked up.
		dados.remove(object);
		this.fireTableDataChanged();
	}

	@Override
	public boolean isExists(CheckOutItem object) {
		return dados.contains(object);
	}

	@Override
	public int indexOf(CheckOutItem object) {
		return dados.indexOf(object);
	}
}
