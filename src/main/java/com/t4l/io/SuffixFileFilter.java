/*
 * Matches files by suffix, ignoring case, for Swing file choosers, java.io file listings and AWT
 * file dialogs, and builds a readable description from the suffix list. The static getSuffixes
 * walks nested combined filters to collect their suffixes, and merge produces a new filter holding
 * the union of two suffix sets.
 */
package com.t4l.io;

import java.awt.FileDialog;
import java.awt.Frame;
import java.io.File;
import java.io.FilenameFilter;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Vector;

import javax.swing.filechooser.FileFilter;

public class SuffixFileFilter extends FileFilter implements java.io.FileFilter, FilenameFilter
{
    /**
     * Returns the distinct suffixes of a filter tree in first-seen order, recursing through the
     * member array of combined filters. Any other filter type contributes nothing and only prints
     * a message.
     */
    public static String[] getSuffixes(Object filter)
    {
        Vector v = new Vector();
        getSuffixes(filter,v);

        return (String[])v.toArray(new String[v.size()]);
    }

    private static void getSuffixes(Object filter,Vector dest)
    {
        if(filter instanceof SuffixFileFilter)
        {
            SuffixFileFilter s = (SuffixFileFilter) filter;

            for(int i=0;i<s.suffixes.length;i++)
                if(!dest.contains(s.suffixes[i]))
                    dest.add(s.suffixes[i]);
        }
        else if(filter instanceof CombinedFileFilter)
        {
            CombinedFileFilter c = (CombinedFileFilter) filter;

            for(int i=0;i<c.array.length;i++)
                getSuffixes(c.array[i],dest);
        }
        else if(filter instanceof CombinedFilenameFilter)
        {
            CombinedFilenameFilter c = (CombinedFilenameFilter) filter;

            for(int i=0;i<c.array.length;i++)
                getSuffixes(c.array[i],dest);
        }
        else
        {
            System.out.println("Missing filter: "+filter.getClass().getName());
        }
    }

    /**
     * Shows the filter in an AWT FileDialog and prints the chosen file name.
     */
    public static void main(String[] s)
    {
        FileDialog fd = new FileDialog(new Frame());
        fd.setFilenameFilter(new SuffixFileFilter(new String[]{"jpeg","jpg"},"Supported JPEGs"));
        fd.show();

        System.out.println(fd.getFile());
        System.exit(0);
    }

    /**
     * The array is stored as given, not copied, so later changes to the caller's array change what
     * this filter accepts; a null description makes getDescription build one.
     */
    String[] suffixes;
    String description = null;

    public SuffixFileFilter(String suffix)
    {
        this(new String[] { suffix });
    }

    public SuffixFileFilter(String[] suffixes, String description)
    {
        this(suffixes);
        this.description = description;
    }

    public SuffixFileFilter(String[] acceptedSuffixes)
    {
        suffixes = acceptedSuffixes;
    }

    /**
     * Without an explicit description, builds one from the suffixes sorted alphabetically:
     * {"jpg","jpeg"} gives "jpeg, jpg Files" and {"png"} gives "png Files". A null or empty list
     * gives an empty string.
     */
    @Override
    public String getDescription()
    {
        if (description != null)
            return description;
        else
        {
            String d = "";
            if (suffixes == null || suffixes.length == 0)
                return d;
            else if (suffixes.length == 1)
                return suffixes[0] + " Files";
            else
            {
                String[] $suffixes = new String[suffixes.length];

                //Preserve original order
                System.arraycopy(suffixes, 0, $suffixes, 0, $suffixes.length);
                Arrays.sort($suffixes);

                d = $suffixes[0];
                for (int i = 1; i < $suffixes.length; i++)
                    d += ", " + $suffixes[i];

                d += " Files";
                return d;
            }
        }
    }

    public void setDescription(String s)
    {
        description = s;
    }

    /**
     * Collecting into a HashSet collapses duplicates and leaves the result's order unspecified;
     * the new filter has no description, so getDescription rebuilds one from the union.
     */
    public SuffixFileFilter merge(SuffixFileFilter otherFilter)
    {
        HashSet<String> allSuffixes = new HashSet<String>();
        for (int i = 0; i < suffixes.length; i++)
            allSuffixes.add(suffixes[i]);
        for (int i = 0; i < otherFilter.suffixes.length; i++)
            allSuffixes.add(otherFilter.suffixes[i]);
        return new SuffixFileFilter(allSuffixes.toArray(new String[allSuffixes.size()]));
    }

    /**
     * Lists suffixes in stored order, e.g. "Suffixes: jpg, jpeg".
     */
    @Override
    public String toString()
    {
        String s = "Suffixes: ";
        for (int i = 0; i < suffixes.length; i++)
        {
            if (i == suffixes.length - 1)
                s += suffixes[i];
            else
                s += suffixes[i] + ", ";
        }
        return s;
    }

    /**
     * Resolves name against the directory and applies the File rule below, so directory and bundle
     * checks still hit the file system.
     */
    public boolean accept(File file, String name)
    {
        return accept(new File(file, name));
    }

    @Override
    public boolean accept(File file)
    {
        // Directories pass so choosers can descend into them, except those MiscFile.isBundle
        // reports, which are rejected.
        if (file.isDirectory())
        {
            // do not descend into bundles
            if (MiscFile.isBundle(file))
                return false;
            else
                return true;
        }
        else
        {
            // The suffix MiscIO.getSuffix extracts from the name is compared with each stored
            // suffix ignoring case, so stored suffixes must be in the same form getSuffix returns.
            String s = MiscIO.getSuffix(file.getName(), true, 10);
            for (int i = 0; i < suffixes.length; i++)
            {
                if (suffixes[i].equalsIgnoreCase(s))
                {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Same case-insensitive comparison as accept, applied to an extension string directly without
     * touching the file system.
     */
    public boolean acceptsExtension(String ext)
    {
        for (int i = 0; i < suffixes.length; i++)
        {
            if (suffixes[i].equalsIgnoreCase(ext))
            {
                return true;
            }
        }
        return false;
    }

}
