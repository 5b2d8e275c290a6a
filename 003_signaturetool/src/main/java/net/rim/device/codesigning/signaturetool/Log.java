package net.rim.device.codesigning.signaturetool;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;

/**
 * The tool's log file and the places of its files.  The log is written
 * only after enable() is called.
 */
public class Log
{
    private static final String LOG_FILE = "sigtool.log";
    private static final String SETTINGS_FILE = "sigtool.db";
    private static final String KEY_FILE = "sigtool.csk";
    private static final int MIN_PASSWORD_LENGTH = 8;

    private static PrintWriter writer;

    public static synchronized void enable() throws IOException
    {
        writer = new PrintWriter(new FileWriter(new File(baseDirectory(), LOG_FILE), true), true);
    }

    public static boolean isEnabled()
    {
        return writer != null;
    }

    public static synchronized void debug(String text)
    {
        if (writer != null)
        {
            writer.println(text);
        }
    }

    /**
     * Writes the bytes in hex.
     */
    public static synchronized void dump(byte[] data)
    {
        if (writer != null)
        {
            StringBuffer hex = new StringBuffer();
            for (int i = 0; i < data.length; i++)
            {
                hex.append(Integer.toHexString((data[i] & 0xFF) | 0x100).substring(1));
            }
            writer.println(hex);
        }
    }

    public static synchronized void flush()
    {
        if (writer != null)
        {
            writer.flush();
        }
    }

    /**
     * The folder the tool was started from.
     */
    public static String baseDirectory()
    {
        return System.getProperty("user.dir");
    }

    /**
     * The signer settings file: each signer ID maps to the client ID followed by the signer's server URL.
     */
    public static String settingsPath()
    {
        return new File(baseDirectory(), SETTINGS_FILE).getPath();
    }

    /**
     * The key file, holding the salt and the encrypted private key.
     */
    public static String keyFilePath()
    {
        return new File(baseDirectory(), KEY_FILE).getPath();
    }

    /**
     * A path ending in the given name inside a new temporary folder.
     */
    public static String tempPath(String name) throws IOException
    {
        File dir = Files.createTempDirectory("sigtool").toFile();
        dir.deleteOnExit();
        File file = new File(dir, name);
        file.deleteOnExit();
        return file.getPath();
    }

    public static int minPasswordLength()
    {
        return MIN_PASSWORD_LENGTH;
    }
}
