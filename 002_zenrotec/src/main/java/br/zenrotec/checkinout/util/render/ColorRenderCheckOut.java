/*
 * Colors each TableCheckOut cell by comparing the item's check-in count with its product quantity.
 */
package br.zenrotec.checkinout.util.render;

import br.zenrotec.checkinout.util.CheckOutCellRender;
import br.zenrotec.nfe.core.tablemodels.TableCheckOut;
import br.zenrotec.nfe.entidades.notasfiscais.CheckOutItem;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

public class ColorRenderCheckOut extends DefaultTableCellRenderer {

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {

        // The view row is mapped through the sorter when one is installed, so the color follows
        // the item after sorting or filtering.
        CheckOutItem co = ((TableCheckOut) table.getModel()).get((table.getRowSorter() == null) ? row : table.getRowSorter().convertRowIndexToModel(row));

        final Component tableCellRendererComponent = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

        // Only columns 0, 1 and 3 set an alignment; other columns keep whatever alignment the
        // shared component last had.
        if ((column == 0) || (column == 3)) {
            this.setHorizontalAlignment(SwingConstants.RIGHT);
        } else if (column == 1) {
            this.setHorizontalAlignment(SwingConstants.CENTER);
        }

        if (column == 4) {
            // Rendering a column-4 cell swaps that column's renderer for a CheckOutCellRender, so
            // later column-4 cells no longer come through here.
            table.getColumnModel().getColumn(4).setCellRenderer(new CheckOutCellRender());
        }

        // Example: check-in 5 of 5 is green, 6 of 5 is red, and 3 of 5 shows the selection colors
        // only when the row is selected.
        if (co.getCheckIn() == co.getQtProd()) {

            tableCellRendererComponent.setBackground(Color.GREEN);
            tableCellRendererComponent.setForeground(Color.BLACK);

        } else if (co.getCheckIn() > co.getQtProd()) {

            tableCellRendererComponent.setBackground(Color.RED);
            tableCellRendererComponent.setForeground(Color.WHITE);

        } else if (isSelected && co.getCheckIn() != co.getQtProd() && co.getCheckIn() < co.getQtProd()) {
            tableCellRendererComponent.setBackground(table.getSelectionBackground());
            tableCellRendererComponent.setForeground(table.getSelectionForeground());
        } else {
            tableCellRendererComponent.setBackground(table.getBackground());
            tableCellRendererComponent.setForeground(table.getForeground());
        }

        return tableCellRendererComponent;
    }
}
