package net.rim.device.codesigning.signaturetool;

import java.util.Vector;

/**
 * The rows of the signature table.  Each row holds the file, status, category,
 * signer ID, signer name, path of the code file to sign and path of the outer
 * zip file (or null).
 */
public class SignatureTable
{
    private Vector rows = new Vector();
    private String[][] cells = new String[0][];
    SignatureTableModel model;

    public void addRow(String[] row)
    {
        rows.addElement(row);
    }

    /**
     * Ends the loading: the rows added so far make up the table.
     */
    public void finish()
    {
        cells = (String[][])rows.toArray(new String[rows.size()][]);
    }

    public int getRowCount()
    {
        return cells.length;
    }

    public boolean isEmpty()
    {
        return cells.length == 0;
    }

    public Object getValueAt(int row, int column)
    {
        return cells[row][column];
    }

    public void setCell(String data, int row, int column)
    {
        cells[row][column] = data;
        if (model != null)
        {
            model.repaint();
        }
    }
}
