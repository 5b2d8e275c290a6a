package net.rim.device.codesigning.signaturetool;

/**
 * Options given when the tool is started.
 */
public class Settings
{
    public static boolean verbose = false;
    public static boolean commandLine = false;
    public static boolean exitOnSuccess = false;
    public static boolean printSummary = false;
}
