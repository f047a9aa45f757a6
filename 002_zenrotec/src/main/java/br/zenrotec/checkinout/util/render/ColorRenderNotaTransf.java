/*
 * Colors each TableCheckInTransf cell by comparing the item's check-in count with its product
 * quantity, and aligns columns 2 and 3.
 */
package br.zenrotec.checkinout.util.render;

import br.zenrotec.checkinout.util.CheckTransfCellRender;
import br.zenrotec.nfe.core.tablemodels.TableCheckInTransf;
import br.zenrotec.nfe.entidades.notasfiscais.CheckOutItem;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

public class ColorRenderNotaTransf extends DefaultTableCellRenderer {

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {

        // The view row is used as the model index directly, which matches the item only while no
        // sorter reorders rows.
        final CheckOutItem ci = ((TableCheckInTransf) table.getModel()).get(row);

        final Component tableCellRendererComponent = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

        // Columns other than 2 and 3 set no alignment and keep whatever the shared component last
        // had.
        if (column == 2) {
            this.setHorizontalAlignment(SwingConstants.RIGHT);
        } else if (column == 3) {
            this.setHorizontalAlignment(SwingConstants.CENTER);
        }

        if (column == 3) {
            // Later column-3 cells are then drawn by CheckTransfCellRender instead of this
            // renderer.
            table.getColumnModel().getColumn(3).setCellRenderer(new CheckTransfCellRender());
        }

        // Example: 4 checked in of 4 is green and 5 of 4 is red; 2 of 4 takes the selection colors
        // when selected and the table colors otherwise.
        if (ci.getCheckIn() == ci.getQtProd()) {

            tableCellRendererComponent.setBackground(Color.GREEN);
            tableCellRendererComponent.setForeground(Color.BLACK);

        } else if (ci.getCheckIn() > ci.getQtProd()) {

            tableCellRendererComponent.setBackground(Color.RED);
            tableCellRendererComponent.setForeground(Color.WHITE);

        } else if (isSelected && ci.getCheckIn() != ci.getQtProd() && ci.getCheckIn() < ci.getQtProd()) {
            tableCellRendererComponent.setBackground(table.getSelectionBackground());
            tableCellRendererComponent.setForeground(table.getSelectionForeground());
        } else {
            tableCellRendererComponent.setBackground(table.getBackground());
            tableCellRendererComponent.setForeground(table.getForeground());
        }

        return tableCellRendererComponent;
    }
}
