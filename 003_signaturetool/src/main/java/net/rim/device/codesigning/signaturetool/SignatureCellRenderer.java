/*
 * Colours a cell's text by the status it shows: dark green for signed, red for not signed or
 * failed, darkened orange for not registered, and black for any other value.
 */
package net.rim.device.codesigning.signaturetool;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Colours the status column by status.
 */
public class SignatureCellRenderer extends DefaultTableCellRenderer
{
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
    {
        Component cell = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        // Selected cells keep the selection colours the superclass call gave them, so the status
        // stays readable on the highlight.
        if (!isSelected)
        {
            if (SignaturePanel.SIGNED.equals(value))
            {
                cell.setForeground(new Color(0, 128, 0));
            }
            else if (SignaturePanel.NOT_SIGNED.equals(value) || SignaturePanel.FAILED_DETAILS_MESSAGE.equals(value))
            {
                cell.setForeground(Color.red);
            }
            else if (SignaturePanel.NOT_REGISTERED.equals(value))
            {
                cell.setForeground(Color.orange.darker());
            }
            else
            {
                cell.setForeground(Color.black);
            }
        }
        return cell;
    }
}
