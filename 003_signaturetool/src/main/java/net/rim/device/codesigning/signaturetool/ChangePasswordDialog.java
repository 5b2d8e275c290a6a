/*
 * Modal dialog that re-encrypts the private key file under a new password. The constructor builds
 * three password fields and shows the dialog, blocking until it is disposed. On OK, the dialog
 * checks the current password through the panel, then the new password's length against
 * Log.minPasswordLength(), then that the two new entries match. If all pass, it loads the key with
 * the current password and rewrites the key file through writeKeyFile. A failed check shows a
 * message and leaves the dialog open. writeKeyFile derives a 256-bit ARCFOUR key from the password
 * and a fresh salt, encrypts x padded to 32 bytes, and stores salt and ciphertext as Base64
 * properties.
 */
package net.rim.device.codesigning.signaturetool;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.interfaces.DSAPrivateKey;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;

/**
 * Encrypts the private key under a new password.  The dialog is modal.
 */
public class ChangePasswordDialog extends JDialog implements ActionListener
{
    private JPasswordField currentField = new JPasswordField(20);
    private JPasswordField newField = new JPasswordField(20);
    private JPasswordField repeatField = new JPasswordField(20);
    private SignaturePanel panel;

    public ChangePasswordDialog(JFrame frame, SignaturePanel panel)
    {
        // The true argument makes the dialog modal.
        super(frame, Strings.get("SignaturePanel.CHANGE_PASSWORD"), true);
        this.panel = panel;
        JPanel fields = new JPanel(new GridLayout(3, 2, 5, 5));
        fields.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        fields.add(new JLabel(Strings.get("ChangePasswordDialog.CURRENT_PASSWORD")));
        fields.add(currentField);
        fields.add(new JLabel(Strings.get("ChangePasswordDialog.NEW_PASSWORD")));
        fields.add(newField);
        fields.add(new JLabel(Strings.get("ChangePasswordDialog.REPEAT_PASSWORD")));
        fields.add(repeatField);
        JButton okButton = new JButton(Strings.get("OK"));
        okButton.setActionCommand("ok");
        okButton.addActionListener(this);
        JButton cancelButton = new JButton(Strings.get("SignaturePanel.CANCEL"));
        cancelButton.setActionCommand("cancel");
        cancelButton.addActionListener(this);
        JPanel buttonPanel = new JPanel();
        buttonPanel.add(okButton);
        buttonPanel.add(cancelButton);
        getContentPane().add(fields, BorderLayout.CENTER);
        getContentPane().add(buttonPanel, BorderLayout.SOUTH);
        pack();
        setLocationRelativeTo(panel);
        // Because the dialog is modal, setVisible blocks here until actionPerformed calls dispose,
        // so the constructor returns only after the dialog closes.
        setVisible(true);
    }

    public void actionPerformed(ActionEvent e)
    {
        // Any other command, which here means Cancel, goes straight to dispose.
        if (e.getActionCommand().equals("ok"))
        {
            if (!panel.verifyPassword(new String(currentField.getPassword())))
            {
                JOptionPane.showMessageDialog(this, Strings.get("SignaturePanel.INCORRECT_PASSWORD_PLEASE_TRY_AGAIN"));
                // Returning without dispose keeps the dialog open so the user can try again.
                return;
            }
            String newPassword = new String(newField.getPassword());
            if (newPassword.length() < Log.minPasswordLength())
            {
                JOptionPane.showMessageDialog(this, Strings.get("PASSWORD_MUST_BE_AT_LEAST_EIGHT_CHARACTERS"));
                return;
            }
            if (!newPassword.equals(new String(repeatField.getPassword())))
            {
                JOptionPane.showMessageDialog(this, Strings.get("ChangePasswordDialog.PASSWORDS_DO_NOT_MATCH"));
                return;
            }
            // The key is loaded again with the current password, which has just passed
            // verifyPassword.
            DSAPrivateKey key = (DSAPrivateKey)SignaturePanel.loadPrivateKey(new String(currentField.getPassword()));
            try
            {
                // Overwrites the file at Log.keyFilePath(); if writing fails, the message is shown
                // and the dialog stays open.
                writeKeyFile(new File(Log.keyFilePath()), key.getX(), newPassword);
            }
            catch (IOException ioe)
            {
                JOptionPane.showMessageDialog(this, Strings.get("ChangePasswordDialog.UNABLE_TO_WRITE_KEY_FILE") + ioe.getMessage());
                return;
            }
            JOptionPane.showMessageDialog(this, Strings.get("ChangePasswordDialog.PASSWORD_CHANGED"));
        }
        // Reached after a successful change or on Cancel.
        dispose();
    }

    /**
     * Writes the private value x into the key file, encrypted under the password with a new salt.
     * x fills the end of 32 bytes: a wrong password garbles the leading zero bytes, which puts
     * the value it decrypts out of DSA's range.
     */
    public static void writeKeyFile(File keyFile, BigInteger x, String password) throws IOException
    {
        // A fresh salt on every call means the same password gives a different key file each time.
        byte[] salt = new byte[8];
        new SecureRandom().nextBytes(salt);
        // 256 bits gives a 32-byte derived key, and ArcFourCipher takes keySize / 8 = 32 bytes of
        // it.
        int keySize = 256;
        byte[] arcFourKey;
        try
        {
            // "SHA" is SHA-1 in the Java security providers; each key block is digested 1000 times
            // in all.
            arcFourKey = new KeyDeriver(MessageDigest.getInstance("SHA")).deriveKey(password, salt, 1000, keySize);
        }
        catch (NoSuchAlgorithmException e)
        {
            throw new IOException(e);
        }
        // toByteArray is big-endian two's complement and may carry an extra sign byte. For
        // example, a 160-bit x with its top bit set gives 21 bytes. The copy right-aligns it in
        // the 32-byte array, leaving zeros in front. x must fit in 32 bytes, sign byte included,
        // or arraycopy throws.
        byte[] value = x.toByteArray();
        byte[] privateKey = new byte[32];
        System.arraycopy(value, 0, privateKey, privateKey.length - value.length, value.length);
        // A new cipher starts its key stream from the beginning, which is also where decryption
        // starts; the bytes are encrypted in place.
        new CipherStream(new ArcFourCipher(arcFourKey, 0, keySize)).process(privateKey, 0, privateKey.length);
        Properties prop = new Properties();
        prop.setProperty("Salt", new String(Base64Codec.encode(salt)));
        prop.setProperty("PrivateKey", new String(Base64Codec.encode(privateKey)));
        OutputStream outStream = new FileOutputStream(keyFile);
        // A null comment makes store write only its timestamp comment line before the properties.
        prop.store(outStream, null);
        outStream.close();
    }
}
