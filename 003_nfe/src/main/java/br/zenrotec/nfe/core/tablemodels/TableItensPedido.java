/*
 * Presents the items of an order as JTable rows, reading product data through each OrcamentoItem's
 * OrcamentoProduto. Money and percentage values are formatted as text with Utils.formatoNR. The
 * model may share the list handed to its constructor, and every add, remove, sort or update on the
 * model edits that list before firing the corresponding table event. Cell edits are discarded
 * because setValueAt does nothing, and object lookups use OrcamentoItem.equals.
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

/**
 * 
 * Classe utilizada para gerenciar os itens do Pedido
 * 
 */
public class TableItensPedido extends AbstractTableModel implements ITableModel<OrcamentoItem> {
	
	/**
	 * May be the caller's own list (see the list constructor), so changes made outside the model
	 * appear on the next repaint but fire no events.
	 */
	protected List<OrcamentoItem> dados;

	protected String[] columns = new String[] { "C\ufffdd.", "Item", "Produto", "Qtde.", "Pre\ufffdo", "Tp. Desc", "R$ Desc.", "% Desc.", "Total" };

	
	public TableItensPedido(List<OrcamentoItem> lista) {
		this();
		// A null list leaves the empty ArrayList from the no-arg constructor; otherwise the given
		// list is used as is, not copied.
		if (lista != null) {
			dados = lista;
		}
	}

	public TableItensPedido() {
		dados = new ArrayList<OrcamentoItem>();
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
		// Columns 4 to 8 are String because getValueAt returns already formatted text for them,
		// not numbers.
		switch (columnIndex) {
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
			throw new IndexOutOfBoundsException("getColumnClass - A coluna com o indice:" + columnIndex + " nao existe!");
		}
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		OrcamentoItem e = dados.get(rowIndex);
		
		// Fetched for every column even though only columns 0, 2, 4 and 5 read from it.
		OrcamentoProduto orcamentoProduto = e.getOrcamentoProduto();
		
		switch (columnIndex) {
		case 0:
			return orcamentoProduto.getCdProd(); 
		case 1:
			return e.getCdItem();
		case 2:
			return orcamentoProduto.getDsProd();
		case 3:
			return e.getQtdeItem();
		case 4:
			// Formatted with the formatter from Utils.formatoNR.get(), so the cell holds text
			// rather than the numeric value.
			return Utils.formatoNR.get().format(orcamentoProduto.getVlrTabela()); 
		case 5:
			return orcamentoProduto.getDsDesconto();
		case 6:
			return Utils.formatoNR.get().format(e.getVlrDesc());
		case 7:
			return Utils.formatoNR.get().format(e.getPercDesc());
		case 8:
			return Utils.formatoNR.get().format(e.getVlrTotIt());
		default:
			throw new IndexOutOfBoundsException("getValueAt - A coluna com o indice:" + columnIndex + " nao existe!");
		}
	}
	
	/**
	 * Empty body: a value typed into a cell is dropped and the row keeps showing the item's own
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

	public void addList(List<OrcamentoItem> list) {
		int size = this.getRowCount();
		dados.addAll(list);
		// Skips the event when the list added nothing; with 4 rows and an empty list the range
		// would otherwise be 4 to 3.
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
	public void add(OrcamentoItem object) {
		dados.add(object);
		int lastIndex = getRowCount() - 1;
		this.fireTableRowsInserted(lastIndex, lastIndex);			
	}

	@Override
	public OrcamentoItem get(int rowIndex) {
		// Returns null instead of throwing when rowIndex is outside the list.
		OrcamentoItem o = null;
		try {
			o = dados.get(rowIndex);
		} catch (Exception e) {
		}
		return o;
	}

	@Override
	public OrcamentoItem get(OrcamentoItem object) {
		if (dados.contains(object)) {
			// Returns the stored element equal to the argument, which may differ from the instance
			// passed in.
			return get(dados.indexOf(object));
		}
		return null;
	}

	public List<OrcamentoItem> getAll() {
		return dados;
	}

	public void orderId() {
		Collections.sort(dados, new Comparator<OrcamentoItem>() {
			@Override
			public int compare(OrcamentoItem o1, OrcamentoItem o2) {
				// Orders by getCdOrcItem(), not by the product code shown in column 0; the
				// subtraction's sign gives ascending order.
				return o1.getCdOrcItem() - o2.getCdOrcItem();
			}
		});
		this.fireTableDataChanged();
	}

	public void orderName() {
		Collections.sort(dados, new Comparator<OrcamentoItem>() {
			@Override
			public int compare(OrcamentoItem o1, OrcamentoItem o2) {
				// Sorts by the product description, ignoring case; equal names keep their previous
				// order.
				return o1.getOrcamentoProduto().getDsProd().compareToIgnoreCase(o2.getOrcamentoProduto().getDsProd());
			}
		});
		this.fireTableDataChanged();
	}
	
	@Override
	public void update(OrcamentoItem object) {
		// Replaces the first element equal to the argument and repaints only that row; unknown
		// items are ignored.
		if (dados.contains(object)) {
			int row = dados.indexOf(object);
			dados.set(row, object);
			this.fireTableRowsUpdated(row, row);
		}
	}

	@Override
	public void remove(OrcamentoItem object) {
		// Removes the first equal element and fires a full refresh whether or not anything was
		// removed.
		dados.remove(object);
		this.fireTableDataChanged();
	}

	@Override
	public boolean isExists(OrcamentoItem object) {
		return dados.contains(object);
	}

	@Override
	public int indexOf(OrcamentoItem object) {
		return dados.indexOf(object);
	}
}
