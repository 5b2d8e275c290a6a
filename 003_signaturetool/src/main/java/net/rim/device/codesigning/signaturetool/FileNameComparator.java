/*
 * Compares file names only, case-sensitively, ignoring parent folders, so same-named files in
 * different folders compare equal.
 */
package net.rim.device.codesigning.signaturetool;

import java.io.File;
import java.util.Comparator;

/**
 * Orders files by name.
 */
public class FileNameComparator implements Comparator<File>
{
    public int compare(File first, File second)
    {
        return first.getName().compareTo(second.getName());
    }
}
