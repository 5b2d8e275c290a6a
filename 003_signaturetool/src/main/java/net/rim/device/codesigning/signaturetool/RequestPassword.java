/*
 * The constructor lays out the field and buttons and shows the dialog, blocking until OK, Enter in
 * the field or Cancel reaches actionPerformed. Callers then read isCancelled and getPassword from
 * the returned object.
 */
package net.rim.device.codesigning.signaturetool;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;

/**
 * Asks for the password of the private key.  The dialog is modal: the
 * constructor returns once the user has answered.
 */
public class RequestPassword extends JDialog implements ActionListener
{
    private JPasswordField passwordField = new JPasswordField(20);
    /**
     * Starts true, so closing the window from its title bar, which fires no action, counts as
     * cancelled.
     */
    private boolean cancelled = true;

    public RequestPassword(JFrame frame)
    {
        super(frame, Strings.get("RequestPassword.TITLE"), true);
        JButton okButton = new JButton(Strings.get("OK"));
        okButton.setActionCommand("ok");
        okButton.addActionListener(this);
        JButton cancelButton = new JButton(Strings.get("SignaturePanel.CANCEL"));
        cancelButton.setActionCommand("cancel");
        cancelButton.addActionListener(this);
        // Pressing Enter in the field sends "ok", the same as the OK button.
        passwordField.setActionCommand("ok");
        passwordField.addActionListener(this);

        JPanel buttonPanel = new JPanel();
        buttonPanel.add(okButton);
        buttonPanel.add(cancelButton);
        JPanel panel = new JPanel(new BorderLayout(5, 5));
        panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        panel.add(new JLabel(Strings.get("RequestPassword.ENTER_PASSWORD")), BorderLayout.NORTH);
        panel.add(passwordField, BorderLayout.CENTER);
        panel.add(buttonPanel, BorderLayout.SOUTH);
        getContentPane().add(panel);
        pack();
        setLocationRelativeTo(frame);
        setVisible(true);
    }

    public void actionPerformed(ActionEvent e)
    {
        // Only "ok" clears cancelled; every other command leaves it set.
        cancelled = !e.getActionCommand().equals("ok");
        dispose();
    }

    public String getPassword()
    {
        // Null when cancelled; otherwise a new String of the field's characters, which may be
        // empty.
        return cancelled ? null : new String(passwordField.getPassword());
    }

    public boolean isCancelled()
    {
        return cancelled;
    }
}
