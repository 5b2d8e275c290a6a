/*
 * Modal dialog listing the key file path, the settings file path, and each signer from the
 * settings file in sorted ID order with its server address; OK disposes it. readSignerSettings is
 * also used by RevokeKeyDialog to read the same file. The constructor does not make the dialog
 * visible, so the caller must show it.
 */
package net.rim.device.codesigning.signaturetool;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.Properties;
import java.util.TreeSet;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Shows the key file, the signer settings file and each registered signer
 * with its server address.
 */
public class PropertiesDialog extends JDialog implements ActionListener
{
    public PropertiesDialog(JFrame frame)
    {
        super(frame, Strings.get("SignaturePanel.PROPERTIES"), true);
        StringBuffer text = new StringBuffer();
        text.append(Strings.get("PropertiesDialog.KEY_FILE_COLON")).append(Log.keyFilePath()).append('\n');
        text.append(Strings.get("PropertiesDialog.SETTINGS_FILE_COLON")).append(Log.settingsPath()).append("\n\n");
        text.append(Strings.get("PropertiesDialog.REGISTERED_SIGNERS_COLON")).append('\n');
        Properties settings = readSignerSettings();
        // TreeSet sorts the signer IDs so the list comes out in a stable order.
        for (Iterator i = new TreeSet(settings.keySet()).iterator(); i.hasNext();)
        {
            String signerId = (String)i.next();
            String address = settings.getProperty(signerId);
            text.append(signerId).append('\t').append(address.substring(Math.max(0, address.indexOf("http")))).append('\n');
        }
        JTextArea area = new JTextArea(text.toString());
        area.setEditable(false);
        JButton okButton = new JButton(Strings.get("OK"));
        okButton.addActionListener(this);
        JPanel buttonPanel = new JPanel();
        buttonPanel.add(okButton);
        getContentPane().add(new JScrollPane(area), BorderLayout.CENTER);
        getContentPane().add(buttonPanel, BorderLayout.SOUTH);
        pack();
        setLocationRelativeTo(frame);
    }

    /**
     * The signer settings file: each signer ID mapped to the client ID and the server URL.
     */
    static Properties readSignerSettings()
    {
        Properties settings = new Properties();
        try
        {
            FileInputStream inStream = new FileInputStream(Log.settingsPath());
            settings.load(inStream);
            inStream.close();
        }
        catch (IOException e)
        {
            // A missing settings file gives empty Properties, so no signers are listed.
            Log.debug("No signer settings: " + e);
        }
        return settings;
    }

    public void actionPerformed(ActionEvent e)
    {
        dispose();
    }
}
