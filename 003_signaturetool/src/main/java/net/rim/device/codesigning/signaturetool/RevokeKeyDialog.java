/*
 * Does all its work in the constructor. It asks for a yes/no confirmation, then for the password,
 * then loads the private key. For each signer in sorted ID order it posts a signed revoke request
 * and collects one answer line per signer. The collected answers are logged and shown in a message
 * box.
 */
package net.rim.device.codesigning.signaturetool;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.util.Iterator;
import java.util.Properties;
import java.util.TreeSet;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

/**
 * Revokes the client's key at each signer's server, after a confirmation and
 * the password, and shows each server's answer.
 */
public class RevokeKeyDialog
{
    public RevokeKeyDialog(JFrame frame, SignaturePanel panel)
    {
        if (JOptionPane.showConfirmDialog(frame, Strings.get("RevokeKeyDialog.REVOKE_QUESTION_MARK"), Strings.get("SignaturePanel.REVOKE_KEY"),
                                          JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION)
        {
            // Anything other than Yes, including closing the confirmation, stops here with nothing
            // sent.
            return;
        }
        RequestPassword password = new RequestPassword(frame);
        if (password.isCancelled())
        {
            return;
        }
        PrivateKey privateKey = SignaturePanel.loadPrivateKey(password.getPassword());
        StringBuffer answers = new StringBuffer();
        Properties settings = PropertiesDialog.readSignerSettings();
        for (Iterator i = new TreeSet(settings.keySet()).iterator(); i.hasNext();)
        {
            String signerId = (String)i.next();
            String address = settings.getProperty(signerId);
            int pos = address.indexOf("http");
            String prefix = address.substring(0, pos);
            answers.append(signerId).append(": ");
            try
            {
                Properties fields = new Properties();
                fields.setProperty("action", "revoke");
                fields.setProperty("client", prefix);
                fields.setProperty("signer", signerId);
                // The signature covers "revoke" followed by the client ID, for example the UTF-8
                // bytes of "revokeabc123".
                fields.setProperty("signature", SignatureRequest.sign(privateKey, ("revoke" + prefix).getBytes(StandardCharsets.UTF_8)));
                HttpURLConnection connection = (HttpURLConnection)new URL(address.substring(pos)).openConnection();
                answers.append(SignatureRequest.post(connection, fields));
            }
            catch (IOException | GeneralSecurityException e)
            {
                // A failure for one signer is recorded as its answer, and the loop goes on to the
                // next signer.
                answers.append(e.getMessage());
            }
            answers.append('\n');
        }
        Log.debug("Revoke key: " + answers);
        JOptionPane.showMessageDialog(frame, answers.toString(), Strings.get("SignaturePanel.REVOKE_KEY"), JOptionPane.INFORMATION_MESSAGE);
    }
}
