/*
 * Marks TableNotaFiscalRessuprimento rows whose PendenciaEntrada has an empty status text in red;
 * other rows use the table's normal or selection colors.
 */
package br.zenrotec.checkinout.util.render;

import br.zenrotec.nfe.core.tablemodels.TableNotaFiscalRessuprimento;
import br.zenrotec.nfe.entidades.notasfiscais.PendenciaEntrada;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

public class ColorRendererNotaRessuprimento extends DefaultTableCellRenderer {

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {

        // The sorter maps the view row back to the model, so the color stays with its entry after
        // sorting or filtering.
        PendenciaEntrada pe = ((TableNotaFiscalRessuprimento) table.getModel()).get((table.getRowSorter() == null) ?
                row : table.getRowSorter().convertRowIndexToModel(row));

        final Component tableCellRendererComponent = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

        // Alignment is not reset by super, so every column sets its own alignment on this
        // shared component.
        if (column == 0) {
            this.setHorizontalAlignment(SwingConstants.RIGHT);
        } else if (column == 1) {
            this.setHorizontalAlignment(SwingConstants.CENTER);
        } else {
            this.setHorizontalAlignment(SwingConstants.LEADING);
        }

        // An empty status wins over selection, so a red row stays red when selected; a null status
        // would make isEmpty throw NullPointerException.
        if (pe.getStsNF().isEmpty()) {

            tableCellRendererComponent.setBackground(Color.RED);
            tableCellRendererComponent.setForeground(Color.WHITE);

        } else if (isSelected && !pe.getStsNF().isEmpty()) {
            tableCellRendererComponent.setBackground(table.getSelectionBackground());
            tableCellRendererComponent.setForeground(table.getSelectionForeground());
        } else {
            tableCellRendererComponent.setBackground(table.getBackground());
            tableCellRendererComponent.setForeground(table.getForeground());
        }

        return tableCellRendererComponent;
    }

}
