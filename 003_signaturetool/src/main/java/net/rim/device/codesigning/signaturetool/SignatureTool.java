package net.rim.device.codesigning.signaturetool;

import java.awt.EventQueue;
import java.awt.KeyboardFocusManager;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * Starts the signature tool on the code files named on the command line.
 * Options: -v verbose, -c command-line mode (requests the signatures at once),
 * -a exit on success, -s print the summary, -p PASSWORD the key's password,
 * -l write a log file.
 */
public class SignatureTool
{
    public static void main(String[] args) throws IOException
    {
        String password = null;
        Vector files = new Vector();
        for (int i = 0; i < args.length; i++)
        {
            if (args[i].equals("-v"))
                Settings.verbose = true;
            else if (args[i].equals("-c"))
                Settings.commandLine = true;
            else if (args[i].equals("-a"))
                Settings.exitOnSuccess = true;
            else if (args[i].equals("-s"))
                Settings.printSummary = true;
            else if (args[i].equals("-p") && i + 1 < args.length)
                password = args[++i];
            else if (args[i].equals("-l"))
                Log.enable();
            else
                files.addElement(new File(args[i]));
        }
        final String plainTextPassword = password;
        final File[] codFiles = (File[])files.toArray(new File[files.size()]);
        EventQueue.invokeLater(() -> {
            JFrame frame = new JFrame(Strings.get("SignatureTool.TITLE"));
            frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
            SignaturePanel panel = new SignaturePanel(codFiles, frame, plainTextPassword);
            frame.getContentPane().add(panel);
            // The panel listens for Escape on the frame; hand it the keys typed anywhere in the frame.
            KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(event -> {
                if (event.getID() == KeyEvent.KEY_PRESSED && SwingUtilities.getRoot(event.getComponent()) == frame)
                {
                    panel.keyPressed(event);
                }
                return false;
            });
            frame.setVisible(true);
            if (Settings.commandLine)
            {
                panel.requestSignatures();
            }
        });
    }
}
