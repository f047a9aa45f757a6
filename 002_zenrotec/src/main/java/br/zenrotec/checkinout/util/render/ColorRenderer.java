/*
 * Paints every TableCheckIn cell green, red or neutral, depending on how the item's check-in count
 * compares with its product quantity.
 */
package br.zenrotec.checkinout.util.render;

import br.zenrotec.checkinout.util.CheckCellRender;
import br.zenrotec.nfe.core.tablemodels.TableCheckIn;
import br.zenrotec.nfe.entidades.notasfiscais.CheckOutItem;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

public class ColorRenderer extends DefaultTableCellRenderer {

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {

        // The row is not converted through a RowSorter, so the view index must equal the model
        // index.
        final CheckOutItem ci = ((TableCheckIn) table.getModel()).get(row);

        final Component tableCellRendererComponent = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

        // Columns 0 and 1 set no alignment, so they inherit the alignment that the previous cell
        // left on this shared label.
        if (column == 2) {
            this.setHorizontalAlignment(SwingConstants.RIGHT);
        } else if (column == 3 || column == 4 || column == 5) {
            this.setHorizontalAlignment(SwingConstants.CENTER);
        }

        if (column == 3) {
            // The first column-3 cell rendered installs a CheckCellRender for that column; later
            // column-3 cells bypass this class.
            table.getColumnModel().getColumn(3).setCellRenderer(new CheckCellRender());
        }

        // Selection colors apply only to a selected row whose check-in is below its quantity;
        // green and red rows ignore selection, so 7 of 7 stays green when selected.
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
