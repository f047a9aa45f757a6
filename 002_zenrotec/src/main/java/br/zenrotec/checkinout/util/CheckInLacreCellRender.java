/*
 * Draws the check column of a TableCheckInLacre table as a centred checkbox, ticked when the row's
 * Volume is checked in.
 */
package br.zenrotec.checkinout.util;

import br.zenrotec.nfe.core.tablemodels.TableCheckInLacre;
import br.zenrotec.nfe.entidades.Volume;

import java.awt.Color;
import java.awt.Component;
import java.awt.Insets;

import javax.swing.JCheckBox;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.TableCellRenderer;

public class CheckInLacreCellRender extends JCheckBox implements TableCellRenderer {

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int rowIndex, int vColIndex) {

        this.setMargin(new Insets(0, 16, 0, 0));
        this.setIconTextGap(0);

        TableCheckInLacre model = (TableCheckInLacre) table.getModel();
        Volume item = model.get(rowIndex);

        this.setHorizontalAlignment(SwingConstants.CENTER);
        this.setSelected(item.isCheckInVolume());

        // Controlled products are tested first, so a checked-in controlled volume shows its tick
        // on orange, not green. Rows that are neither controlled nor checked in take the table
        // colours, even when selected.
        if (item.isProdutoControlado()) {
            this.setBackground(Color.ORANGE);
            this.setForeground(Color.BLACK);
        } else if (item.isCheckInVolume()) {
            this.setBackground(Color.GREEN);
            this.setForeground(Color.BLACK);
        } else {
            this.setBackground(table.getBackground());
            this.setForeground(table.getForeground());
        }

        return this;
    }

}
