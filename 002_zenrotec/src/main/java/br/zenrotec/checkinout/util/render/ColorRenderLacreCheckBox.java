package br.zenrotec.checkinout.util.render;

import br.zenrotec.nfe.core.tablemodels.TableCheckInLacre;
import br.zenrotec.nfe.entidades.Volume;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.plaf.UIResource;
import javax.swing.table.TableCellRenderer;

/**
 * The checkbox is itself the renderer, so a single instance is reconfigured for every cell it
 * draws.
 */
public class ColorRenderLacreCheckBox extends JCheckBox implements TableCellRenderer, UIResource {

    /**
     * Creates a centered, opaque checkbox renderer.
     */
    public ColorRenderLacreCheckBox() {
        super();
        setHorizontalAlignment(JLabel.CENTER);
        // Without opacity the background colors set per row would not be painted.
        setOpaque(true);
        setBorderPainted(true);
    }

    /**
     * Returns this checkbox colored according to the volume's state.
     *
     * @param table the <code>JTable</code>
     * @param value the value to assign to the cell at <code>[row, column]</code>
     * @param isSelected true if cell is selected
     * @param hasFocus true if cell has focus
     * @param row the row of the cell to render
     * @param column the column of the cell to render
     * @return this checkbox configured for the cell
     */
    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {

        // row is used directly as the model index, so view and model order must match.
        Volume ci = ((TableCheckInLacre) table.getModel()).get(row);

        final Component tableCellRendererComponent = this;

        // Orange only for a controlled volume not yet checked in. A checked volume is green
        // whether or not it is controlled. Selection is ignored.
        if (ci.isProdutoControlado() && !ci.isCheckInVolume()) {
            tableCellRendererComponent.setBackground(Color.ORANGE);
            tableCellRendererComponent.setForeground(Color.BLACK);
        } else {
            if (ci.isCheckInVolume()) {

                tableCellRendererComponent.setBackground(Color.GREEN);
                tableCellRendererComponent.setForeground(Color.BLACK);

            } else {
                tableCellRendererComponent.setBackground(table.getBackground());
                tableCellRendererComponent.setForeground(table.getForeground());
            }
        }
        // value must be a Boolean or null. Null shows as unchecked.
        setSelected((value != null && ((Boolean) value).booleanValue()));

        return tableCellRendererComponent;
    }

}
