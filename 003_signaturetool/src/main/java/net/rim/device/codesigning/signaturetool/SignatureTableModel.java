package net.rim.device.codesigning.signaturetool;

import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

/**
 * Shows the first five columns of a signature table; nothing is editable.
 */
public class SignatureTableModel extends AbstractTableModel
{
    private static final int SHOWN_COLUMNS = 5;

    private SignatureTable table;
    private JTable jtable;

    public SignatureTableModel(SignatureTable table)
    {
        this.table = table;
        table.model = this;
    }

    /**
     * The JTable to repaint when a cell changes.
     */
    public void setTable(JTable jtable)
    {
        this.jtable = jtable;
    }

    void repaint()
    {
        if (jtable != null)
        {
            jtable.repaint();
        }
    }

    public int getRowCount()
    {
        return table.getRowCount();
    }

    public int getColumnCount()
    {
        return SHOWN_COLUMNS;
    }

    public Object getValueAt(int row, int column)
    {
        return table.getValueAt(row, column);
    }
}
