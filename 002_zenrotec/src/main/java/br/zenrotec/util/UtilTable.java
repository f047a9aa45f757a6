/*
 * Static helpers for a Swing JTable. They pick a default selected row, empty a DefaultTableModel,
 * and apply per-column widths and horizontal alignments from arrays indexed from column 0. Every
 * array helper does nothing when the array is null or longer than the table's column count.
 */
package br.zenrotec.util;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

public class UtilTable
{

    
    
    /**
     * Returns -1 for a table with no rows. If rows exist but none is selected, the first row is
     * selected and 0 is returned. Otherwise the selected view index is returned.
     */
    public static int getRowSelected(JTable table)
    {
        int linha = -1;

        if (table.getRowCount() > 0)
        {
            linha = table.getSelectedRow();

            if (linha < 0)
            {
                linha = 0;
                table.getSelectionModel().setSelectionInterval(linha, linha);
            }

            return linha;
        }
        
        return linha;
    }

    public static void clearTable(JTable table)
    {
        // The table's model must be a DefaultTableModel, since it is cast. setNumRows(0) after
        // clearing the data vector lets listeners see the row count change.
        DefaultTableModel model = (DefaultTableModel) table.getModel();
        model.getDataVector().removeAllElements();
        model.setNumRows(0);
        table.revalidate();
    }

    public static void renderWidth(JTable table, int size[])
    {
        TableColumnModel model = table.getColumnModel();

        if (size != null && size.length <= model.getColumnCount())
        {
            for (int i = 0; i < size.length; i++)
            {
                // A negative entry skips that column. For example, {80, -1} makes column 0 have a
                // minimum and preferred width of 80 and a maximum of 160, and leaves column 1
                // untouched.
                if (size[i] > -1)
                {
                    TableColumn tc = model.getColumn(i);

                    tc.setMinWidth(size[i]);
                    tc.setPreferredWidth(size[i]);
                    tc.setMaxWidth(size[i] * 2);
                }
            }
        }
    }
    
    public static void renderClazz(JTable table, Class classe[])
    {
        TableColumnModel model = table.getColumnModel();
        
        if(classe != null && classe.length <= model.getColumnCount())
        {
            for(Class clazz: classe)
            {
            }
        }
    }
    
    public static void renderAlign(JTable table, int align[])
    {
        TableColumnModel model = table.getColumnModel();

        if (align != null && align.length <= model.getColumnCount())
        {
            for (int i = 0; i < align.length; i++)
            {
                TableColumn tc = model.getColumn(i);

                // TableColumn.getCellRenderer returns null until a renderer is set, so the first
                // call installs a DefaultTableCellRenderer. A column whose existing renderer is
                // another type fails this cast.
                DefaultTableCellRenderer renderer = (DefaultTableCellRenderer) tc.getCellRenderer();
             
                if (renderer == null)
                {
                    renderer = new DefaultTableCellRenderer();
                    tc.setCellRenderer(renderer);
                }
                
                // Values are SwingConstants alignments such as LEFT, CENTER or RIGHT.
                renderer.setHorizontalAlignment(align[i]);
            }
        }
    }

    
}
