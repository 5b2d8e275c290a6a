/*
 * Signs code files through the panel and through the command-line tool against a local signing
 * server, then checks statuses, summaries and the signature records written into the files. The
 * server starts once for the class on port 0, and before each test the tool is registered with it
 * for signer ABC under PASSWORD, using the port the server actually got. Each test has app.cod,
 * which needs ABC, and bundle.cod, a zip whose two entries need ABC, giving three rows. Some tests
 * disturb the setup on purpose: a pipe for the settings, a socket that never answers, a key file
 * without salt, a revoked key.
 */
package net.rim.device.codesigning.signaturetool;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.EventQueue;
import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipFile;

import javax.swing.JPasswordField;
import javax.swing.border.TitledBorder;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import stubs.signingserver.SigningServer;

/**
 * Signature requests against the signing-server stand-in, started here on a free port.
 */
public class SigningTest extends ToolTestBase
{
    /**
     * The password the key is registered under in every setup.
     */
    private static final String PASSWORD = "password1";
    /**
     * The status a row shows after a failed or cancelled request.
     */
    private static final String FAILED = "Failed. See details.";

    private static HttpServer server;
    private static File serverData;

    /**
     * Made anew before every test; unsignedApp keeps the bytes of app.cod before any signature is
     * appended.
     */
    private File app;
    private File bundle;
    private byte[] unsignedApp;

    @BeforeClass
    public static void startServer() throws Exception
    {
        serverData = Files.createTempDirectory("server").toFile();
        server = SigningServer.serve(serverData, 0);
    }

    @AfterClass
    public static void stopServer()
    {
        server.stop(0);
    }

    @Before
    public void registerAndMakeFiles() throws Exception
    {
        // sigtool.db then holds the server's port, which pointSignerAt can rewrite.
        SigningServer.register(serverData, base, PASSWORD, server.getAddress().getPort(), new String[] {"ABC"});
        unsignedApp = cod("APP");
        app = write("app.cod", unsignedApp);
        signers("app.csl", "ABC");
        bundle = zip("bundle.cod", "one.cod", "two.cod");
        signers("bundle.csl", "ABC");
    }

    /**
     * Three is the row count: app.cod plus the two zipped entries.
     */
    private static List<String> three(String status)
    {
        return Collections.nCopies(3, status);
    }

    private static List<String> statusColumn(SignaturePanel panel)
    {
        // Column 1 holds a row's status.
        return Arrays.asList(panel.getCell(0, 1), panel.getCell(1, 1), panel.getCell(2, 1));
    }

    /** Clicks Request, gives the password and returns the summary. */
    private static String request(SignaturePanel panel, String password) throws Exception
    {
        click(panel, "Request");
        passwords(password);
        return answer("OK");
    }

    /**
     * Properties files escape the colon, so the URL is stored as localhost\:PORT and the regex
     * matches that backslash; for example localhost\:8123 becomes localhost\:40017 for port 40017.
     * ISO-8859-1 maps each byte to one char, so the rest of the file is written back byte for
     * byte.
     */
    private void pointSignerAt(int port) throws Exception
    {
        String settings = new String(Files.readAllBytes(new File(base, "sigtool.db").toPath()), StandardCharsets.ISO_8859_1);
        write("sigtool.db", settings.replaceAll("localhost\\\\:\\d+", "localhost\\\\:" + port).getBytes(StandardCharsets.ISO_8859_1));
    }

    @Test
    public void requestSignsPlainAndZippedFilesThatReopenSigned() throws Exception
    {
        SignaturePanel panel = open(app, bundle);
        assertEquals(three("Not Signed"), statusColumn(panel));

        String summary = request(panel, PASSWORD);
        // 3/3 counts app.cod and both zipped entries.
        assertTrue(summary, summary.startsWith("Signing complete:3/3"));
        assertEquals(three("Signed"), statusColumn(panel));
        assertEquals("Required signatures: 3 / 3", ((TitledBorder)panel.getBorder()).getTitle());

        // The signature record follows the existing records: type 1, length, signer ID, signature.
        byte[] signed = Files.readAllBytes(app.toPath());
        assertArrayEquals(unsignedApp, Arrays.copyOf(signed, unsignedApp.length));
        // The length is two bytes, low byte first; for example 0x30, 0x00 gives 48, and the file
        // must then end exactly 4 + 48 bytes after the unsigned content.
        int length = (signed[unsignedApp.length + 2] & 0xFF) | (signed[unsignedApp.length + 3] & 0xFF) << 8;
        assertEquals(unsignedApp.length + 4 + length, signed.length);
        assertArrayEquals(new byte[] {1, 0}, Arrays.copyOfRange(signed, unsignedApp.length, unsignedApp.length + 2));
        assertEquals("ABC\0", new String(signed, unsignedApp.length + 4, 4, StandardCharsets.US_ASCII));

        ZipFile zip = new ZipFile(bundle);
        assertEquals(2, zip.size());
        // Each entry grows past its unsigned content, so the signature was appended inside the
        // zip, which still holds only the two entries.
        assertTrue(zip.getEntry("one.cod").getSize() > cod("one.cod").length);
        assertTrue(zip.getEntry("two.cod").getSize() > cod("two.cod").length);
        zip.close();

        // A new panel reads the signatures back from the files, and a new Request finds nothing
        // left to sign.
        SignaturePanel reopened = open(app, bundle);
        assertEquals(three("Signed"), statusColumn(reopened));
        click(reopened, "Request");
        assertTrue(answer("OK").contains("No signatures are required."));
    }

    @Test
    public void wrongPasswordGivenAtStartIsRefusedThenTheUserIsAsked() throws Exception
    {
        // The password given at start, as with -p, is refused first; the user is then asked, and
        // the files stay unsigned until then.
        SignaturePanel panel = open("wrongpassword", app, bundle);
        click(panel, "Request");
        assertTrue(answer("OK").contains("Incorrect password"));
        assertEquals(three("Not Signed"), statusColumn(panel));

        passwords(PASSWORD);
        assertTrue(answer("OK").startsWith("Signing complete:3/3"));
    }

    @Test
    public void keyFileWithoutSaltIsReadWithTheDefaultSalt() throws Exception
    {
        // Rewrites the key file without a salt: the first pass decrypts the private key with the
        // stored salt and the second, as the cipher is its own inverse, encrypts it again with
        // DefaultSalt. With no Salt property the tool must fall back to DefaultSalt to read the
        // key.
        Properties key = load("sigtool.csk");
        byte[] privateKey = Base64Codec.decode(key.getProperty("PrivateKey").getBytes());
        for (byte[] salt : new byte[][] {Base64Codec.decode(key.getProperty("Salt").getBytes()), DefaultSalt.VALUE})
        {
            byte[] arcFourKey = new KeyDeriver(MessageDigest.getInstance("SHA")).deriveKey(PASSWORD, salt, 1000, 256);
            new CipherStream(new ArcFourCipher(arcFourKey, 0, 256)).process(privateKey, 0, privateKey.length);
        }
        write("sigtool.csk", ("PrivateKey=" + new String(Base64Codec.encode(privateKey))).getBytes(StandardCharsets.US_ASCII));

        assertTrue(request(open(app), PASSWORD).startsWith("Signing complete:1/1"));
    }

    @Test
    public void requestsAreAllCountedBeforeAnEarlyResultEndsTheRun() throws Exception
    {
        // The settings file becomes a pipe, so that each reading of it waits for the test.
        byte[] settings = Files.readAllBytes(new File(base, "sigtool.db").toPath());
        SignaturePanel panel = open(app, bundle);
        File pipe = new File(base, "sigtool.db");
        pipe.delete();
        // A write to a pipe blocks until a reader opens it, so each Files.write below lets one
        // reading of the settings go through; the test needs the mkfifo command.
        assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());

        click(panel, "Request");
        Files.write(pipe.toPath(), settings);
        passwords(PASSWORD);
        Files.write(pipe.toPath(), settings);
        await(() -> panel.getCell(0, 1).equals("Signed"));
        // An empty task on the event dispatch thread makes sure events queued with row 0's result
        // have been handled before the Cancel button is checked.
        EventQueue.invokeAndWait(() -> {});
        // Cancel still showing means the run did not end on the first result while other requests
        // were pending.
        assertNotNull("ended after the first row", button(panel, "Cancel"));

        Files.write(pipe.toPath(), settings);
        await(() -> panel.getCell(1, 1).equals("Signed"));
        Files.write(pipe.toPath(), settings);
        assertTrue(answer("OK").startsWith("Signing complete:3/3"));
    }

    @Test
    public void requestRefusesShortPasswordAndUnregisteredTool() throws Exception
    {
        SignaturePanel panel = open(app);
        click(panel, "Request");
        passwords("short");
        assertTrue(answer("OK").contains("at least eight characters"));
        click(dialog(JPasswordField.class), "Cancel");
        await(() -> button(panel, "Request") != null);

        SignaturePanel given = open("short", app);
        click(given, "Request");
        assertTrue(answer("OK").contains("at least eight characters"));
        click(dialog(JPasswordField.class), "Cancel");
        await(() -> button(given, "Request") != null);

        new File(base, "sigtool.db").delete();
        click(panel, "Request");
        assertTrue(answer("OK").contains("cannot request signatures until you are registered"));
    }

    @Test
    public void cancelEndsPendingRequestsAsFailedAndRequestWorksAgain() throws Exception
    {
        // The socket is bound but never accepts, so the requests connect and then wait for an
        // answer that does not come until Cancel cuts them off.
        ServerSocket silent = new ServerSocket(0);
        pointSignerAt(silent.getLocalPort());
        SignaturePanel panel = open(app, bundle);
        click(panel, "Request");
        passwords(PASSWORD);
        // Row 2 showing Requesting... means all three requests have started.
        await(() -> button(panel, "Cancel") != null && panel.getCell(2, 1).equals("Requesting..."));

        click(panel, "Cancel");
        // Cancelled requests count as failed, and their details keep the cancelled message.
        assertTrue(answer("OK").startsWith("Signing complete:0/3"));
        silent.close();
        assertEquals(three(FAILED), statusColumn(panel));
        assertTrue(details(panel, 0).contains("cancelled"));
        assertTrue(button(panel, "Request").isEnabled());

        // Pointing back at the server shows that a cancelled run leaves the panel ready for a full
        // new run.
        pointSignerAt(server.getAddress().getPort());
        assertTrue(request(panel, PASSWORD).startsWith("Signing complete:3/3"));
    }

    /**
     * Runs the tool in a new JVM with the test's class path and base as working directory, its
     * error output merged into its standard output; the test fails if the tool runs past 60
     * seconds.
     */
    private Process tool(String... options) throws Exception
    {
        List<String> command = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
            "-cp", System.getProperty("java.class.path"), SignatureTool.class.getName()));
        command.addAll(Arrays.asList(options));
        Process process = new ProcessBuilder(command).directory(base).redirectErrorStream(true).start();
        assertTrue(process.waitFor(60, TimeUnit.SECONDS));
        return process;
    }

    @Test
    public void commandLineSigningExitsZeroOnSuccessAndNonZeroOnFailure() throws Exception
    {
        // -c signs at once, -s prints the summary, -p gives the password; the output then ends
        // with Success.
        Process process = tool("-c", "-s", "-p", PASSWORD, app.getPath(), bundle.getPath());
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(output, 0, process.exitValue());
        assertTrue(output, output.contains("Signing complete:3/3"));
        assertTrue(output, output.trim().endsWith("Success"));

        // The files are signed by now, so this run finds nothing to sign and still exits 0.
        process = tool("-c", "-p", PASSWORD, app.getPath(), bundle.getPath());
        output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(output, 0, process.exitValue());
        assertTrue(output, output.contains("No signatures are required."));

        // app.cod is reset to its unsigned bytes so that a signature is needed; after the refused
        // password its length is unchanged, so nothing was appended.
        write("app.cod", unsignedApp);
        process = tool("-c", "-p", "wrongpassword", app.getPath());
        output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertNotEquals(output, 0, process.exitValue());
        assertTrue(output, output.contains("The password is incorrect."));
        assertEquals(unsignedApp.length, app.length());
    }

    @Test
    public void revokeKeyIsRefusedUntilRegisteredThenServerRefusesRequests() throws Exception
    {
        // The settings are set aside so that the tool is first unregistered and then registered
        // again.
        byte[] settings = Files.readAllBytes(new File(base, "sigtool.db").toPath());
        new File(base, "sigtool.db").delete();
        SignaturePanel panel = open(app);
        click(panel, "Revoke Key");
        assertTrue(answer("OK").contains("cannot revoke your key until you are registered"));

        write("sigtool.db", settings);
        panel = open(app);
        click(panel, "Revoke Key");
        answer("Yes");
        passwords(PASSWORD);
        // The server's answer names the signer ID and a client number.
        assertTrue(answer("OK").matches("(?s)ABC: The key of client \\d+ is revoked.*"));

        // After revocation the server refuses the request, so the single row fails with the
        // server's reason in its details.
        assertTrue(request(panel, PASSWORD).startsWith("Signing complete:0/1"));
        assertTrue(details(panel, 0).contains("has been revoked"));
    }
}
