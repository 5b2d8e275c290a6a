/*
 * Test support for the signature tool: a shared temporary base directory set as user.dir, a
 * security manager that turns System.exit into a recorded status and a SecurityException, builders
 * for code, zip and signer files, and helpers that drive the Swing panel. Tests write input files,
 * call open to show the panel, then read rows or details and answer dialogs. Swing state is read
 * or changed through EventQueue.invokeAndWait so the test thread sees a settled UI, while clicks
 * use invokeLater because a modal dialog would block the caller. Dialog lookups poll every 50 ms
 * for up to 30 seconds.
 */
package net.rim.device.codesigning.signaturetool;

import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.function.Predicate;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTable;
import javax.swing.JTextArea;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;

/**
 * Runs the tool's panel in a real frame with its files in a temporary base directory, answers
 * its modal dialogs from the test thread and catches its System.exit calls.
 */
public abstract class ToolTestBase
{
    /**
     * Created once per JVM and reused by every subclass; emptyBaseDirectory clears its files
     * before each test.
     */
    static File base;
    /**
     * Written by the security manager on whatever thread calls exit and read by the test thread,
     * hence volatile; null means no exit was attempted since the last reset.
     */
    static volatile Integer exitStatus;

    @BeforeClass
    public static void useTemporaryBaseDirectory() throws IOException
    {
        // One base directory for all test classes: the column settings are read from it once.
        if (base == null)
        {
            base = Files.createTempDirectory("sigtool-test").toFile();
            System.setProperty("user.dir", base.getPath());
        }
        // Installed for each test class and removed again in allowExit.
        System.setSecurityManager(new SecurityManager()
        {
            // Grants every permission, so only exit is intercepted.
            public void checkPermission(Permission permission)
            {
            }

            public void checkExit(int status)
            {
                // JFrame.setDefaultCloseOperation with EXIT_ON_CLOSE calls checkExit to validate
                // the setting, so an exit check made from inside it is let through without
                // recording a status.
                for (StackTraceElement caller : Thread.currentThread().getStackTrace())
                {
                    if (caller.getMethodName().equals("setDefaultCloseOperation"))
                    {
                        return;
                    }
                }
                // The status is recorded before throwing, so a test can read it after the
                // exception unwinds the exit call.
                exitStatus = status;
                throw new SecurityException("exit " + status);
            }
        });
    }

    @AfterClass
    public static void allowExit()
    {
        System.setSecurityManager(null);
    }

    @Before
    public void emptyBaseDirectory()
    {
        // Only the top level is cleared; File.delete quietly fails on a non-empty directory.
        for (File file : base.listFiles())
        {
            file.delete();
        }
        // Static flags a previous test set would otherwise carry over into this one.
        Settings.commandLine = Settings.exitOnSuccess = Settings.printSummary = Settings.verbose = false;
        exitStatus = null;
    }

    @After
    public void closeWindows() throws Exception
    {
        for (Window window : Window.getWindows())
        {
            // Disposing on the event thread and waiting keeps the next test from finding a stale
            // dialog in Window.getWindows.
            EventQueue.invokeAndWait(window::dispose);
        }
    }

    /** A code file: header, version 0x4a, sizes, code, data, a type 3 record, then a signature record per signer. */
    static byte[] cod(String code, String... signers) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[36]);
        // Two-byte little-endian fields: the code length is cast to one byte, so code must stay
        // under 256 characters; the data size is 4 for the DATA suffix written next.
        out.write(new byte[] {0x4a, 0, (byte)code.length(), 0, 4, 0, 0, 0});
        out.write((code + "DATA").getBytes("US-ASCII"));
        out.write(new byte[] {3, 0, 3, 0, 'x', 'y', 'z'});
        for (String signer : signers)
        {
            // Record type 1 with length 24, the 4-byte signer ID plus 20 zero signature bytes; the
            // ID is padded with NULs or cut to 4 bytes, so cod("AB", "RIM") is 36+8+6+7+28 = 85
            // bytes.
            out.write(new byte[] {1, 0, 24, 0});
            out.write((signer + "\0\0\0\0").substring(0, 4).getBytes("US-ASCII"));
            out.write(new byte[20]);
        }
        return out.toByteArray();
    }

    static File write(String name, byte[] content) throws IOException
    {
        File file = new File(base, name);
        Files.write(file.toPath(), content);
        return file;
    }

    static File zip(String name, String... entries) throws IOException
    {
        File file = new File(base, name);
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file));
        for (String entry : entries)
        {
            out.putNextEntry(new ZipEntry(entry));
            // Each entry holds an unsigned code file whose code is the entry name.
            out.write(cod(entry));
        }
        out.close();
        return file;
    }

    /** A .csl or .cso file: the hex of each signer ID mapped to a signer name. */
    static void signers(String name, String... ids) throws IOException
    {
        StringBuilder text = new StringBuilder();
        for (String id : ids)
        {
            for (byte b : id.getBytes("US-ASCII"))
            {
                text.append(String.format("%02x", b));
            }
            text.append("=Signer ").append(id).append('\n');
        }
        write(name, text.toString().getBytes("US-ASCII"));
    }

    static Properties load(String name) throws IOException
    {
        Properties properties = new Properties();
        FileInputStream in = new FileInputStream(new File(base, name));
        properties.load(in);
        in.close();
        return properties;
    }

    static SignaturePanel open(File... files) throws Exception
    {
        return open(null, files);
    }

    /** Opens the files with the password given at start. */
    static SignaturePanel open(String password, File... files) throws Exception
    {
        // The one-element array lets the lambda hand the panel back; invokeAndWait guarantees it
        // is set before the return.
        SignaturePanel[] panel = new SignaturePanel[1];
        EventQueue.invokeAndWait(() -> {
            JFrame frame = new JFrame();
            panel[0] = new SignaturePanel(files, frame, password);
            frame.getContentPane().add(panel[0]);
            frame.setVisible(true);
        });
        return panel[0];
    }

    /** The rows as "file status category signerID", sorted. */
    static List<String> rows(SignaturePanel panel) throws Exception
    {
        // Read on the event thread, where Add replaces the table.
        List<String> rows = new ArrayList<>();
        EventQueue.invokeAndWait(() -> {
            // getCell is read with columns file, status, category and signer ID, all on the event
            // thread.
            for (int row = 0; row < find(panel, JTable.class).getRowCount(); row++)
            {
                rows.add(panel.getCell(row, 0) + " " + panel.getCell(row, 1) + " " + panel.getCell(row, 2) + " " + panel.getCell(row, 3));
            }
        });
        // Natural order makes assertions independent of the table's row order.
        rows.sort(null);
        return rows;
    }

    /** The details shown below the table for the row. */
    static String details(SignaturePanel panel, int row) throws Exception
    {
        // The selection is changed on the event thread and waited for before the text area is
        // read.
        EventQueue.invokeAndWait(() -> find(panel, JTable.class).changeSelection(row, 0, false, false));
        return find(panel, JTextArea.class).getText();
    }

    static <T> T find(Component component, Class<T> type)
    {
        // Returns null when nothing matches, which type.cast passes through unchanged.
        return type.cast(search(component, type::isInstance));
    }

    static AbstractButton button(Component component, String text)
    {
        return (AbstractButton)search(component, c -> c instanceof AbstractButton && text.equals(((AbstractButton)c).getText()));
    }

    private static Component search(Component component, Predicate<Component> wanted)
    {
        // Pre-order depth-first: a component is tested before its children, so a matching
        // container wins over matching descendants.
        if (wanted.test(component))
        {
            return component;
        }
        if (component instanceof Container)
        {
            for (Component child : ((Container)component).getComponents())
            {
                Component found = search(child, wanted);
                if (found != null)
                {
                    return found;
                }
            }
        }
        return null;
    }

    static String text(Component component)
    {
        StringBuilder text = new StringBuilder();
        // Collects label and text area contents in depth-first order, one per line, skipping
        // labels whose text is null.
        if (component instanceof JLabel && ((JLabel)component).getText() != null)
        {
            text.append(((JLabel)component).getText()).append('\n');
        }
        if (component instanceof JTextArea)
        {
            text.append(((JTextArea)component).getText()).append('\n');
        }
        if (component instanceof Container)
        {
            for (Component child : ((Container)component).getComponents())
            {
                text.append(text(child));
            }
        }
        return text.toString();
    }

    interface Condition
    {
        boolean holds() throws Exception;
    }

    static void await(Condition condition) throws Exception
    {
        // The condition is checked before each 50 ms sleep; once 30 seconds pass without it
        // holding, the test fails with "timed out".
        for (long end = System.currentTimeMillis() + 30000; !condition.holds(); Thread.sleep(50))
        {
            assertTrue("timed out", System.currentTimeMillis() < end);
        }
    }

    /** Waits for a showing modal dialog that holds a component of the type. */
    static JDialog dialog(Class<?> holding) throws Exception
    {
        JDialog[] found = new JDialog[1];
        await(() -> {
            for (Window window : Window.getWindows())
            {
                // Only showing modal dialogs count, so a dialog already hidden or a non-modal
                // window is skipped.
                if (window instanceof JDialog && window.isShowing() && ((JDialog)window).isModal() && find(window, holding) != null)
                {
                    found[0] = (JDialog)window;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** Clicks the button later on the event thread, since it may open a modal dialog. */
    static void click(Component component, String text)
    {
        AbstractButton button = button(component, text);
        // The button is searched on the caller's thread, and the test fails at once if none has
        // exactly that text.
        assertTrue("no button " + text, button != null);
        // invokeLater returns before the click runs, because a modal dialog opened by the click
        // would block invokeAndWait until it closed.
        EventQueue.invokeLater(button::doClick);
    }

    /** Answers the next message or question with the button and returns its text. */
    static String answer(String buttonText) throws Exception
    {
        JDialog dialog = dialog(JOptionPane.class);
        // The text is captured before clicking, while the dialog still holds it.
        String text = text(dialog);
        click(dialog, buttonText);
        // Waiting for the dialog to close keeps a following answer call from finding this same
        // dialog again.
        await(() -> !dialog.isShowing());
        return text;
    }

    /** Types the passwords into the dialog's password fields in order and presses OK. */
    static void passwords(String... passwords) throws Exception
    {
        JDialog dialog = dialog(JPasswordField.class);
        EventQueue.invokeAndWait(() -> {
            List<JPasswordField> fields = new ArrayList<>();
            collect(dialog, fields);
            // Fields are filled in component order; more passwords than fields would fail on the
            // event thread, and fewer leave the remaining fields untouched.
            for (int i = 0; i < passwords.length; i++)
            {
                fields.get(i).setText(passwords[i]);
            }
        });
        // The method returns without waiting for the dialog to close.
        click(dialog, "OK");
    }

    private static void collect(Container container, List<JPasswordField> fields)
    {
        for (Component child : container.getComponents())
        {
            // A password field is not searched further; other containers are recursed into, so
            // fields inside nested panels are found.
            if (child instanceof JPasswordField)
            {
                fields.add((JPasswordField)child);
            }
            else if (child instanceof Container)
            {
                collect((Container)child, fields);
            }
        }
    }
}
