/*
 * Colors every cell of a TableCheckInLacre row by the state of its Volume, using the label from
 * DefaultTableCellRenderer.
 */
package br.zenrotec.checkinout.util.render;

import br.zenrotec.nfe.core.tablemodels.TableCheckInLacre;
import br.zenrotec.nfe.entidades.Volume;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

public class ColorRenderLacre extends DefaultTableCellRenderer {

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {

        // The view row is passed to the model unconverted, so the row matches its Volume only
        // while no sorter reorders the table.
        Volume ci = ((TableCheckInLacre) table.getModel()).get(row);

        final Component tableCellRendererComponent = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        // Green for a volume that is already checked in. Unchecked uncontrolled volumes keep the
        // table colors; unchecked controlled volumes are orange. Selection never changes the colors.
        if (!ci.isProdutoControlado() || ci.isCheckInVolume()) {
            // Reached for checked-in volumes of either kind and for unchecked uncontrolled ones;
            // the check-in state decides between them.
            if (ci.isCheckInVolume()) {
                tableCellRendererComponent.setBackground(Color.GREEN);
                tableCellRendererComponent.setForeground(Color.BLACK);
            } else {
                tableCellRendererComponent.setBackground(table.getBackground());
                tableCellRendererComponent.setForeground(table.getForeground());
            }
        } else {
            tableCellRendererComponent.setBackground(Color.ORANGE);
            tableCellRendererComponent.setForeground(Color.BLACK);
        }
        return tableCellRendererComponent;
    }
}
