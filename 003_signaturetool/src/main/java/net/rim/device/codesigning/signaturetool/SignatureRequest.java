package net.rim.device.codesigning.signaturetool;

import java.awt.EventQueue;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.Properties;

import javax.swing.JFrame;

/**
 * Asks a signing server for the signature of one row's code file.  The hash of
 * the file, signed with the client's private key, goes to the server with the
 * client ID and signer ID in an HTTP POST of properties; the server answers with
 * the signer's signature in Base64, or refuses with its reason.
 */
public class SignatureRequest implements Runnable
{
    private static final int TIMEOUT = 60000;

    private URL url;
    private String prefix;
    private String signerId;
    private PrivateKey privateKey;
    private int row;
    private SignaturePanel panel;
    private volatile boolean cancelled = false;
    private volatile HttpURLConnection connection;

    public SignatureRequest(URL url, String prefix, String signerId, PrivateKey privateKey, int row, SignaturePanel panel, JFrame frame, RequestQueue queue)
    {
        this.url = url;
        this.prefix = prefix;
        this.signerId = signerId;
        this.privateKey = privateKey;
        this.row = row;
        this.panel = panel;
    }

    public void run()
    {
        String details = Strings.get("SignatureRequest.CANCELLED");
        boolean success = false;
        try
        {
            if (!cancelled)
            {
                FileInputStream codStream = new FileInputStream(panel.getCell(row, 5));
                byte[] hash = panel.computeHash(codStream);
                codStream.close();
                if (hash == null)
                {
                    throw new IOException(Strings.get("SignatureRequest.CODE_FILE_TOO_SHORT"));
                }
                Properties fields = new Properties();
                fields.setProperty("client", prefix);
                fields.setProperty("signer", signerId);
                fields.setProperty("hash", new String(hash, StandardCharsets.US_ASCII));
                fields.setProperty("signature", sign(privateKey, hash));
                connection = (HttpURLConnection)url.openConnection();
                byte[] signature = Base64Codec.decode(post(connection, fields).getBytes(StandardCharsets.US_ASCII));
                if (!cancelled)
                {
                    success = panel.appendSignature(signature, signerId, row);
                    details = Strings.get(success ? "SignaturePanel.SIGNATURE_IS_PRESENT" : "SignatureRequest.UNABLE_TO_APPEND");
                }
            }
        }
        catch (IOException e)
        {
            if (!cancelled)
            {
                details = Strings.get("SignatureRequest.FAILED_COLON") + e.getMessage();
            }
        }
        catch (GeneralSecurityException e)
        {
            details = Strings.get("SignatureRequest.FAILED_COLON") + e.getMessage();
        }
        Log.debug("Signature request for row " + row + ": " + details);
        final String result = details;
        final boolean succeeded = success;
        try
        {
            // The panel's components are changed on the event dispatch thread only.
            EventQueue.invokeAndWait(() -> {
                panel.setDetails(result, row);
                panel.onSignatureResult(this, row, succeeded);
            });
        }
        catch (InterruptedException | InvocationTargetException e)
        {
            Log.debug("Signature result for row " + row + " not handled: " + e);
        }
    }

    /**
     * Ends the request as failed if it is not answered yet.  The result is
     * reported from the queue's thread, never from here.
     */
    public void cancel()
    {
        cancelled = true;
        HttpURLConnection open = connection;
        if (open != null)
        {
            open.disconnect();
        }
    }

    /**
     * Signs the data with the client's private key; the signature in Base64.
     */
    static String sign(PrivateKey key, byte[] data) throws GeneralSecurityException
    {
        Signature dsa = Signature.getInstance("SHA1withDSA");
        dsa.initSign(key);
        dsa.update(data);
        return new String(Base64Codec.encode(dsa.sign()), StandardCharsets.US_ASCII);
    }

    /**
     * Posts the fields and returns the server's answer.  A refusal throws an
     * IOException holding the server's reason.
     */
    static String post(HttpURLConnection connection, Properties fields) throws IOException
    {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        fields.store(body, null);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        // Streamed, so that a request cut off by cancel() is not sent again.
        connection.setFixedLengthStreamingMode(body.size());
        connection.setConnectTimeout(TIMEOUT);
        connection.setReadTimeout(TIMEOUT);
        OutputStream out = connection.getOutputStream();
        body.writeTo(out);
        out.close();
        int status = connection.getResponseCode();
        InputStream in = status == HttpURLConnection.HTTP_OK ? connection.getInputStream() : connection.getErrorStream();
        String answer = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
        if (status != HttpURLConnection.HTTP_OK)
        {
            throw new IOException(answer.length() > 0 ? answer : "HTTP " + status);
        }
        return answer;
    }
}
