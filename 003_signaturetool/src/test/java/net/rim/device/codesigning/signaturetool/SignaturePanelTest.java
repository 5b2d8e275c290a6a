/*
 * Drives the signature panel through its buttons and dialogs, as a user would, and checks the
 * table rows, the counts in the border title, the files the tool writes and the exit status. Each
 * test first writes the settings, code files and signer lists under base, then opens a panel on
 * them. The last test checks key derivation and the stream cipher directly, without the panel.
 */
package net.rim.device.codesigning.signaturetool;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.EventQueue;
import java.awt.Robot;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.io.File;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.interfaces.DSAPrivateKey;
import java.util.Arrays;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.border.TitledBorder;

import org.junit.Test;

public class SignaturePanelTest extends ToolTestBase
{
    private static void register(String url, String... ids) throws Exception
    {
        StringBuilder text = new StringBuilder();
        for (String id : ids)
        {
            text.append(id).append("=1001").append(url).append('\n');
        }
        write("sigtool.db", text.toString().getBytes("US-ASCII"));
    }

    @Test
    public void opensPlainAndZippedFilesWithStatusPerRow() throws Exception
    {
        // ABC and DEF are registered, while XYZ and QQQ appear only in the signer lists, which
        // yields the not-registered and not-required rows.
        register("http://localhost:1/", "ABC", "DEF");
        File app = write("app.cod", cod("APP", "ABC"));
        signers("app.csl", "ABC", "XYZ");
        signers("app.cso", "DEF", "QQQ");
        File bundle = zip("bundle.cod", "one.cod", "two.cod");
        signers("bundle.csl", "DEF");

        SignaturePanel panel = open(app, bundle);

        // Worked count: the required rows are XYZ, ABC and DEF for each zipped entry, four in all,
        // and only ABC is signed, giving 1 / 4. The one optional row, DEF from app.cso, is
        // unsigned, giving 0 / 1. QQQ, optional and unregistered, counts in neither.
        assertEquals(Arrays.asList("app.cod Not Registered Required XYZ", "app.cod Not Required Not Required QQQ",
                                   "app.cod Not Signed Optional DEF", "app.cod Signed Required ABC",
                                   "one.cod Not Signed Required DEF", "two.cod Not Signed Required DEF"), rows(panel));
        assertEquals("Required signatures: 1 / 4          Optional signatures: 0 / 1", ((TitledBorder)panel.getBorder()).getTitle());
        // A zipped entry's row holds the outer zip path in column 6 and the extracted entry's path
        // in column 5, and its details name the zip; a plain file's row holds null in column 6.
        for (int row = 0; row < 6; row++)
        {
            if (panel.getCell(row, 0).equals("one.cod"))
            {
                assertEquals(bundle.getPath(), panel.getCell(row, 6));
                assertTrue(panel.getCell(row, 5).endsWith(File.separator + "one.cod"));
                assertTrue(details(panel, row).endsWith("Path: " + bundle.getPath()));
            }
            if (panel.getCell(row, 3).equals("XYZ"))
            {
                assertNull(panel.getCell(row, 6));
                assertEquals("Please contact the signer and register to request this signature.\nPath: " + app.getPath(), details(panel, row));
            }
        }
    }

    @Test
    public void addLoadsChosenCodeFilesAndSkipsListedOnes() throws Exception
    {
        register("http://localhost:1/", "ABC");
        File app = write("app.cod", cod("APP"));
        signers("app.csl", "ABC");
        File lib = write("lib.cod", cod("LIB"));
        signers("lib.csl", "ABC");
        SignaturePanel panel = open(app);

        click(panel, "Add");
        // The filter must accept directories, so the chooser can show and enter them, and .cod
        // files, but not signer lists.
        JFileChooser chooser = find(dialog(JFileChooser.class), JFileChooser.class);
        assertTrue(chooser.getFileFilter().accept(lib));
        assertTrue(chooser.getFileFilter().accept(base));
        assertFalse(chooser.getFileFilter().accept(new File(base, "lib.csl")));
        // app is already listed, so only lib may add a row; the chooser is changed on the event
        // dispatch thread.
        EventQueue.invokeLater(() -> {
            chooser.setSelectedFiles(new File[] {app, lib});
            chooser.approveSelection();
        });

        await(() -> rows(panel).size() == 2);
        assertEquals(Arrays.asList("app.cod Not Signed Required ABC", "lib.cod Not Signed Required ABC"), rows(panel));
        // With no optional row the title shows only the required count, unlike the two-part title
        // in the first test.
        assertEquals("Required signatures: 0 / 2", ((TitledBorder)panel.getBorder()).getTitle());
    }

    @Test
    public void propertiesShowsKeyFileSettingsFileAndSigners() throws Exception
    {
        register("http://localhost:7/", "ABC");
        SignaturePanel panel = open(write("app.cod", cod("APP")));

        click(panel, "Properties");
        JDialog dialog = dialog(JTextArea.class);
        String text = text(dialog);
        assertTrue(text, text.contains(Log.keyFilePath()));
        assertTrue(text, text.contains(Log.settingsPath()));
        // A registered signer appears as its ID, a tab and its URL.
        assertTrue(text, text.contains("ABC\thttp://localhost:7/"));
        click(dialog, "OK");
        await(() -> !dialog.isShowing());
    }

    @Test
    public void changePasswordRefusesThenEncryptsKeyUnderNewPassword() throws Exception
    {
        SignaturePanel panel = open(write("app.cod", cod("APP")));
        click(panel, "Change Password");
        // With no signer registered, changing the password is refused.
        assertTrue(answer("OK").contains("until you are registered"));

        register("http://localhost:1/", "ABC");
        BigInteger x = new BigInteger("1234567890123456789012345678901234567");
        // The key file is written directly under the old password, so the private value x is known
        // and can be compared after each step.
        ChangePasswordDialog.writeKeyFile(new File(Log.keyFilePath()), x, "oldpassword");
        String oldSalt = load("sigtool.csk").getProperty("Salt");

        click(panel, "Change Password");
        // Each attempt gives the old, new and repeated new password; "short" has five characters,
        // fewer than the eight required.
        passwords("oldpassword", "short", "short");
        assertTrue(answer("OK").contains("at least eight characters"));
        passwords("oldpassword", "newpassword", "otherpassword");
        assertTrue(answer("OK").contains("do not match"));
        passwords("wrongpassword", "newpassword", "newpassword");
        assertTrue(answer("OK").contains("Incorrect password"));
        // A refused attempt leaves the key readable under the old password.
        assertEquals(x, ((DSAPrivateKey)SignaturePanel.loadPrivateKey("oldpassword")).getX());
        passwords("oldpassword", "newpassword", "newpassword");
        assertTrue(answer("OK").contains("has been changed"));

        assertEquals(x, ((DSAPrivateKey)SignaturePanel.loadPrivateKey("newpassword")).getX());
        // Changing the password also replaces the salt stored in the key file.
        assertFalse(oldSalt.equals(load("sigtool.csk").getProperty("Salt")));
    }

    @Test
    public void closeAsksWhileSignaturesAreMissingThenSavesColumnsAndExits() throws Exception
    {
        register("http://localhost:1/", "ABC");
        signers("app.csl", "ABC");
        SignaturePanel panel = open(write("app.cod", cod("APP")));

        click(panel, "Close");
        // Answering No keeps the tool running, so no exit status is recorded.
        assertTrue(answer("No").contains("Some files still need signatures"));
        assertNull(exitStatus);

        click(panel, "Close");
        answer("Yes");
        await(() -> exitStatus != null);
        assertEquals(0, exitStatus.intValue());
        // On exit the table's column settings and the frame width are saved to sigtool.col.
        assertNotNull(load("sigtool.col").getProperty("0"));
        assertNotNull(load("sigtool.col").getProperty("frameWidth"));
    }

    @Test
    public void escapeInTheStartedToolExits() throws Exception
    {
        // The tool is started through main, so Escape reaches the panel only through the key
        // dispatcher installed there.
        SignatureTool.main(new String[] {write("app.cod", cod("APP")).getPath()});
        JTable[] table = new JTable[1];
        await(() -> {
            for (Window window : Window.getWindows())
            {
                if (window instanceof JFrame && window.isShowing())
                {
                    table[0] = find(window, JTable.class);
                }
            }
            return table[0] != null && table[0].isShowing();
        });
        // Escape typed while the table, not the frame, has the focus.
        EventQueue.invokeAndWait(() -> table[0].requestFocusInWindow());
        // Waiting for the focus makes sure the key goes to the table and not to the frame.
        await(() -> table[0].isFocusOwner());
        // Robot produces real key events, which pass through the keyboard focus manager; it needs
        // a display.
        Robot robot = new Robot();
        robot.keyPress(KeyEvent.VK_ESCAPE);
        robot.keyRelease(KeyEvent.VK_ESCAPE);
        await(() -> exitStatus != null);
        assertEquals(0, exitStatus.intValue());
    }

    @Test
    public void derivedKeyDependsOnPasswordAndSaltAndArcFourRoundTrips() throws Exception
    {
        // 256 bits of key come back as 32 bytes.
        KeyDeriver deriver = new KeyDeriver(MessageDigest.getInstance("SHA"));
        byte[] key = deriver.deriveKey("password1", DefaultSalt.VALUE, 1000, 256);
        assertEquals(32, key.length);
        // The same inputs give the same key, while changing the password, the salt or the
        // iteration count (999 instead of 1000) each gives another.
        assertArrayEquals(key, deriver.deriveKey("password1", DefaultSalt.VALUE, 1000, 256));
        assertFalse(Arrays.equals(key, deriver.deriveKey("password2", DefaultSalt.VALUE, 1000, 256)));
        assertFalse(Arrays.equals(key, deriver.deriveKey("password1", new byte[8], 1000, 256)));
        assertFalse(Arrays.equals(key, deriver.deriveKey("password1", DefaultSalt.VALUE, 999, 256)));

        byte[] plain = "the private value".getBytes("US-ASCII");
        byte[] buffer = plain.clone();
        // A fresh cipher is built for each pass, so both passes use the same key stream and the
        // second undoes the first, as ArcFour combines data and key stream by XOR.
        new CipherStream(new ArcFourCipher(key, 0, 256)).process(buffer, 0, buffer.length);
        assertFalse(Arrays.equals(plain, buffer));
        new CipherStream(new ArcFourCipher(key, 0, 256)).process(buffer, 0, buffer.length);
        assertArrayEquals(plain, buffer);
    }
}
