/*
 * Stand-in for the signing server that the signature tool asks for signatures. The real server
 * is outside code that cannot be had here; this small replacement does the same work on this
 * machine, over plain HTTP on localhost:
 *
 *   serve DATA_DIR PORT
 *       answers signature and revoke requests. A signature request names a client ID, a signer
 *       ID, the Base64 hash of a code file and the client's DSA signature of that hash. An
 *       unknown or revoked client, or a signature that does not verify with the client's
 *       registered public key, is refused (403 with the reason). Otherwise the hash is signed
 *       with that signer's own DSA key (made on first use and kept in DATA_DIR) and the
 *       signature is the answer, in Base64. A revoke request signed by the client revokes it.
 *
 *   register DATA_DIR TOOL_DIR PASSWORD PORT SIGNER_ID...
 *       the authority's half of registration: makes the client's DSA key pair, keeps the public
 *       key in DATA_DIR, and writes into TOOL_DIR the key file sigtool.csk (encrypted under
 *       PASSWORD) and the signer settings file sigtool.db that points each signer ID at
 *       http://localhost:PORT/.
 */
package stubs.signingserver;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.interfaces.DSAPrivateKey;
import java.security.spec.DSAParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Properties;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import net.rim.device.codesigning.signaturetool.Base64Codec;
import net.rim.device.codesigning.signaturetool.ChangePasswordDialog;

public class SigningServer implements HttpHandler
{
    // The DSA parameters that the signature tool builds its private key on.
    private static final DSAParameterSpec PARAMETERS = new DSAParameterSpec(
        new BigInteger("fd7f53811d75122952df4a9c2eece4e7f611b7523cef4400c31e3f80b6512669455d402251fb593d8d58fabfc5f5ba30f6cb9b556cd7813b801d346ff26660b76b9950a5a49f9fe8047b1022c24fbba9d7feb7c61bf83b57e7c6a8a6150f04fb83f6d3c51ec3023554135a169132f675f3ae2b61d72aeff22203199dd14801c7", 16),
        new BigInteger("9760508f15230bccb292b982a2eb840bf0581cf5", 16),
        new BigInteger("f7e1a085d69b3ddecbbcab5c36b857b97994afbbfa3aea82f9574c0b3d0782675159578ebad4594fe67107108180b449167123e84c281613b7cf09328cc8a6e13c167a8b547c8d28e0a3ae1e2bb3a675916ea37f0bfa213562f1fb627a01243bcca4f1bea8519089a883dfe15ae59f06928b665e807b552564014c3bfecf492a", 16));

    private File dataFile;
    private Properties data = new Properties();

    public SigningServer(File dataDir) throws IOException
    {
        dataDir.mkdirs();
        dataFile = new File(dataDir, "server.properties");
        load();
    }

    /**
     * Reads the data again, so that clients registered while the server runs are known.
     */
    private void load() throws IOException
    {
        if (dataFile.exists())
        {
            InputStream in = new FileInputStream(dataFile);
            data.load(in);
            in.close();
        }
    }

    public static void main(String[] args) throws Exception
    {
        if (args.length == 3 && args[0].equals("serve"))
        {
            serve(new File(args[1]), Integer.parseInt(args[2]));
            System.out.println("Signing server stand-in on http://localhost:" + args[2] + "/");
        }
        else if (args.length >= 6 && args[0].equals("register"))
        {
            String[] signerIds = new String[args.length - 5];
            System.arraycopy(args, 5, signerIds, 0, signerIds.length);
            String clientId = register(new File(args[1]), new File(args[2]), args[3], Integer.parseInt(args[4]), signerIds);
            System.out.println("Registered client " + clientId);
        }
        else
        {
            System.err.println("usage: serve DATA_DIR PORT | register DATA_DIR TOOL_DIR PASSWORD PORT SIGNER_ID...");
            System.exit(2);
        }
    }

    public static HttpServer serve(File dataDir, int port) throws IOException
    {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", new SigningServer(dataDir));
        server.start();
        return server;
    }

    /**
     * Registers a new client for the signer IDs and returns its client ID.
     */
    public static String register(File dataDir, File toolDir, String password, int port, String[] signerIds)
        throws IOException, GeneralSecurityException
    {
        SigningServer server = new SigningServer(dataDir);
        KeyPairGenerator generator = KeyPairGenerator.getInstance("DSA");
        generator.initialize(PARAMETERS);
        KeyPair pair = generator.generateKeyPair();
        String clientId = String.valueOf(1001 + server.data.stringPropertyNames().stream().filter(k -> k.startsWith("client.")).count());
        server.data.setProperty("client." + clientId, encode(pair.getPublic().getEncoded()));
        server.save();

        toolDir.mkdirs();
        ChangePasswordDialog.writeKeyFile(new File(toolDir, "sigtool.csk"), ((DSAPrivateKey)pair.getPrivate()).getX(), password);
        File settingsFile = new File(toolDir, "sigtool.db");
        Properties settings = new Properties();
        if (settingsFile.exists())
        {
            InputStream in = new FileInputStream(settingsFile);
            settings.load(in);
            in.close();
        }
        for (int i = 0; i < signerIds.length; i++)
        {
            settings.setProperty(signerIds[i], clientId + "http://localhost:" + port + "/");
        }
        OutputStream out = new FileOutputStream(settingsFile);
        settings.store(out, null);
        out.close();
        return clientId;
    }

    public void handle(HttpExchange exchange) throws IOException
    {
        Properties request = new Properties();
        request.load(exchange.getRequestBody());
        String client = request.getProperty("client", "");
        boolean revoke = "revoke".equals(request.getProperty("action"));
        int status = 403;
        String answer;
        try
        {
            synchronized (this)
            {
                load();
                String publicKey = data.getProperty("client." + client);
                byte[] signed = revoke ? ("revoke" + client).getBytes(StandardCharsets.UTF_8)
                                       : request.getProperty("hash", "").getBytes(StandardCharsets.US_ASCII);
                if (publicKey == null)
                {
                    answer = "Unknown client " + client;
                }
                else if (data.getProperty("revoked." + client) != null)
                {
                    answer = "The key of client " + client + " has been revoked";
                }
                else if (!verify(publicKey, signed, request.getProperty("signature", "")))
                {
                    answer = "The client signature does not verify";
                }
                else if (revoke)
                {
                    data.setProperty("revoked." + client, "true");
                    save();
                    status = 200;
                    answer = "The key of client " + client + " is revoked";
                }
                else
                {
                    Signature dsa = Signature.getInstance("NONEwithDSA");
                    dsa.initSign(signerKey(request.getProperty("signer", "")));
                    dsa.update(Base64Codec.decode(signed));
                    status = 200;
                    answer = encode(dsa.sign());
                }
            }
        }
        catch (GeneralSecurityException | IllegalArgumentException e)
        {
            status = 400;
            answer = "Bad request: " + e.getMessage();
        }
        byte[] body = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private boolean verify(String publicKey, byte[] signed, String signature) throws GeneralSecurityException
    {
        Signature dsa = Signature.getInstance("SHA1withDSA");
        dsa.initVerify(KeyFactory.getInstance("DSA").generatePublic(new X509EncodedKeySpec(decode(publicKey))));
        dsa.update(signed);
        return dsa.verify(decode(signature));
    }

    /**
     * The signer's own key, made on first use and kept.
     */
    private PrivateKey signerKey(String signerId) throws GeneralSecurityException, IOException
    {
        String key = data.getProperty("signer." + signerId);
        if (key == null)
        {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("DSA");
            generator.initialize(PARAMETERS);
            KeyPair pair = generator.generateKeyPair();
            key = encode(pair.getPrivate().getEncoded());
            data.setProperty("signer." + signerId, key);
            data.setProperty("signer." + signerId + ".public", encode(pair.getPublic().getEncoded()));
            save();
        }
        return KeyFactory.getInstance("DSA").generatePrivate(new PKCS8EncodedKeySpec(decode(key)));
    }

    private void save() throws IOException
    {
        OutputStream out = new FileOutputStream(dataFile);
        data.store(out, "signing server stand-in");
        out.close();
    }

    private static String encode(byte[] data)
    {
        return new String(Base64Codec.encode(data), StandardCharsets.US_ASCII);
    }

    private static byte[] decode(String text)
    {
        return Base64Codec.decode(text.getBytes(StandardCharsets.US_ASCII));
    }
}
