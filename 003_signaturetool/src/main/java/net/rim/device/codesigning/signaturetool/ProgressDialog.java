package net.rim.device.codesigning.signaturetool;

import java.awt.Frame;

import javax.swing.JDialog;
import javax.swing.JProgressBar;

/**
 * A dialog that shows how far the loading has come.  It is not modal.
 */
public class ProgressDialog extends JDialog
{
    private JProgressBar bar;

    public ProgressDialog(String title, int maximum)
    {
        super((Frame)null, title, false);
        bar = new JProgressBar(0, maximum);
        bar.setStringPainted(true);
        getContentPane().add(bar);
        setSize(300, 70);
    }

    public void setProgress(int value)
    {
        bar.setValue(value);
    }
}
