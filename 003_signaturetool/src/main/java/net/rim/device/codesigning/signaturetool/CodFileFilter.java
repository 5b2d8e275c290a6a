/*
 * File chooser filter that accepts directories, so the user can browse, and files ending in ".cod"
 * in any case.
 */
package net.rim.device.codesigning.signaturetool;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * Shows folders and code files only.
 */
public class CodFileFilter extends FileFilter
{
    public boolean accept(File file)
    {
        return file.isDirectory() || file.getName().toLowerCase().endsWith(".cod");
    }

    public String getDescription()
    {
        return Strings.get("CodFileFilter.DESCRIPTION");
    }
}
