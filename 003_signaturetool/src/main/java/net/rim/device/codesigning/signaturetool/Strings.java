package net.rim.device.codesigning.signaturetool;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The texts and sizes of the tool, read from Strings.properties beside this class.
 */
public class Strings
{
    private static final Properties strings = new Properties();

    static
    {
        try
        {
            InputStream in = Strings.class.getResourceAsStream("Strings.properties");
            strings.load(in);
            in.close();
        }
        catch (IOException e)
        {
            throw new ExceptionInInitializerError(e);
        }
    }

    public static String get(String key)
    {
        return strings.getProperty(key);
    }
}
