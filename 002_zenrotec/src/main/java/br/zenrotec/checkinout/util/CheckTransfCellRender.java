/*
 * Draws the check column of a TableCheckInTransf table as a centred checkbox, comparing each
 * item's checked-in quantity with its product quantity.
 */
package br.zenrotec.checkinout.util;

import br.zenrotec.nfe.core.tablemodels.TableCheckInTransf;
import br.zenrotec.nfe.entidades.notasfiscais.CheckOutItem;

import java.awt.Color;
import java.awt.Component;
import java.awt.Insets;

import javax.swing.JCheckBox;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.TableCellRenderer;

public class CheckTransfCellRender extends JCheckBox implements TableCellRenderer {

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int rowIndex, int vColIndex) {

        this.setMargin(new Insets(0, 16, 0, 0));
        this.setIconTextGap(0);

        TableCheckInTransf model = (TableCheckInTransf) table.getModel();
        // The view row index is used as the model index without conversion, which holds only while
        // view and model order agree.
        CheckOutItem item = model.get(rowIndex);

        this.setHorizontalAlignment(SwingConstants.CENTER);
        this.setSelected(item.getCheckIn() == item.getQtProd());

        // Example with qtProd 4: checkIn 4 ticks and paints green, and 6 paints red with white
        // text. A checkIn of 2 shows selection colours when selected and table colours otherwise.
        if (item.getCheckIn() == item.getQtProd()) {
            this.setBackground(Color.GREEN);
            this.setForeground(Color.BLACK);
        } else if (item.getCheckIn() > item.getQtProd()) {
            this.setBackground(Color.RED);
            this.setForeground(Color.WHITE);
        } else if (isSelected && item.getCheckIn() != item.getQtProd() && item.getCheckIn() < item.getQtProd()) {
            this.setBackground(table.getSelectionBackground());
            this.setForeground(table.getSelectionForeground());
        } else {
            this.setBackground(table.getBackground());
            this.setForeground(table.getForeground());
        }

        return this;
    }

}
