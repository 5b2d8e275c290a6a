/*
 * Lazily created singleton holding column widths and frame size as string properties. They are
 * loaded once from sigtool.col in the base directory when the instance is first requested. set
 * changes only memory; save writes every property back to the file. A missing or unreadable file
 * gives empty settings and a debug log line.
 */
package net.rim.device.codesigning.signaturetool;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * Column widths and frame size, kept in a file in the base directory
 * from one start of the tool to the next.
 */
public class ColumnSettings
{
    private static final String FILE = "sigtool.col";
    private static ColumnSettings instance;

    private Properties properties = new Properties();
    private File file;

    private ColumnSettings()
    {
        // The base directory is the working directory at the moment of the first getInstance call.
        file = new File(Log.baseDirectory(), FILE);
        try
        {
            InputStream in = new FileInputStream(file);
            properties.load(in);
            in.close();
        }
        catch (IOException e)
        {
            Log.debug("No column settings read: " + e);
        }
    }

    /**
     * Synchronized so two threads calling at once cannot create two instances.
     */
    public static synchronized ColumnSettings getInstance()
    {
        if (instance == null)
        {
            instance = new ColumnSettings();
        }
        return instance;
    }

    public String get(String key)
    {
        // Returns null for a key that was never set or loaded.
        return properties.getProperty(key);
    }

    public void set(String key, String value)
    {
        properties.setProperty(key, value);
    }

    public void save()
    {
        try
        {
            OutputStream out = new FileOutputStream(file);
            properties.store(out, null);
            out.close();
        }
        catch (IOException e)
        {
            // A failed save is only logged, so the settings are lost at the next start.
            Log.debug("Column settings not saved: " + e);
        }
    }
}
