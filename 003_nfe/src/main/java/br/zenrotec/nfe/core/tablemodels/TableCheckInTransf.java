/*
 * Adapts a list of CheckOutItem records to a Swing JTable with five columns: code, description,
 * checked-in count, a completion check and the SNGPC send flag as Sim/Não. Every mutating method
 * first changes the backing ArrayList and then fires the matching AbstractTableModel event. Views
 * repaint only the affected rows, or the whole table after sorts and removals by object. Lookups
 * by object rely on CheckOutItem.equals through contains and indexOf.
 */
package br.zenrotec.nfe.core.tablemodels;

import br.zenrotec.core.interfaces.ITableModel;
import br.zenrotec.nfe.entidades.notasfiscais.CheckOutItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.table.AbstractTableModel;

public class TableCheckInTransf extends AbstractTableModel implements ITableModel<CheckOutItem> {

	/**
	 * Backing rows in display order: table row n is element n here, and the sort methods reorder
	 * this list in place.
	 */
	protected List<CheckOutItem> dados;

	protected String[] columns = new String[] { "Código", "Descrição do produto", "CheckIn", "Chk", "Enviar p/ SNGPC" };

	/**
	 * Copies the given items into the model's own list, so later changes to the caller's list do
	 * not reach the table.
	 */
	public TableCheckInTransf(List<CheckOutItem> lista) {
		this();
		dados.addAll(lista);
	}

	public TableCheckInTransf() {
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
			// A non-empty barcode hides the numeric code behind asterisks; only items with an
			// empty barcode show getCdProd().
			return !e.getCdBarra().equals("") ? "****" :  e.getCdProd();
		case 1:
			return e.getDsProd();
		case 2:
			return  e.getCheckIn();
		case 3:
			// Chk column compares the checked-in count with the item quantity using ==, giving the
			// Boolean declared for column 3.
			return  e.getCheckIn() == e.getQtProd();
		case 4:
			return  e.isEnviaSngpc() ? "Sim" : "Não";
		default:
			throw new IndexOutOfBoundsException("getValueAt - A coluna com o indice:" + columnIndex + " nao existe!");
		}
	}

	/**
	 * Returns the live backing list; edits made through it fire no table events.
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
		// Announces the appended block as one range: with 3 rows and 2 items added, rows 3 to 4
		// are reported.
		this.fireTableRowsInserted(size, this.getRowCount() - 1);
	}

	/**
	 * Remove a linha e notifica a remoção.
	 * @param rowIndex
	 */
	public void remove(int rowIndex) {
		CheckOutItem e = dados.get(rowIndex);
		// dados.get throws for an out-of-range index before this check, so the check only skips a
		// stored null element.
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
		// Returns null instead of throwing when rowIndex is outside the list.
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
			// Returns the stored element equal to the argument, which may be a different instance
			// from the one passed in.
			return get(dados.indexOf(object));
		}
		return null;
	}

	public List<CheckOutItem> getAll() {
		return dados;
	}

	public void orderId() {
		// Sorts ascending by product code; a full data-changed event follows because any row may
		// have moved.
		Collections.sort(dados, new Comparator<CheckOutItem>() {
			@Override
			public int compare(CheckOutItem o1, CheckOutItem o2) {
				return o1.getCdProd() - o2.getCdProd();
			}
		});
		this.fireTableDataChanged();
	}

	public void orderName() {
		Collections.sort(dados, new Comparator<CheckOutItem>() {
			@Override
			public int compare(CheckOutItem o1, CheckOutItem o2) {
				// Case-insensitive, so descriptions differing only in letter case compare equal
				// and keep their relative order, since Collections.sort is stable.
				return o1.getDsProd().compareToIgnoreCase(o2.getDsProd());
			}
		});
		this.fireTableDataChanged();
	}

	@Override
	public void update(CheckOutItem object) {
		// Replaces the first element equal to the argument with the argument itself and repaints
		// only that row; items not in the list are ignored.
		if (dados.contains(object)) {
			int row = dados.indexOf(object);
			dados.set(row, object);
			this.fireTableRowsUpdated(row, row);
		}
	}

	@Override
	public void remove(CheckOutItem object) {
		// Removes the first equal element, if any; a full refresh is fired even when nothing was
		// removed.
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
