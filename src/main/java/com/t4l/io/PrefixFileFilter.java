/*
 * Accepts files whose names start with any of a set of prefixes, ignoring case, and serves as a
 * Swing chooser filter, a java.io FileFilter and a FilenameFilter. Directories are accepted so
 * that a chooser can browse into them, but Mac bundles are rejected. The static getPrefixes walks
 * nested combined filters and collects their distinct prefixes in first-seen order.
 */
package com.t4l.io;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Vector;

import javax.swing.filechooser.FileFilter;

public class PrefixFileFilter extends FileFilter implements java.io.FileFilter,FilenameFilter
{
    /**
     * The constructor stores the caller's array reference as given. accept, acceptsPrefix and
     * toString read its length, so they need it to be non-null.
     */
    String[] prefixes;
    
    /**
     * Returns the union of prefixes found under the filter. For example, a combined filter holding
     * {"ab","cd"} and {"cd"} gives ["ab","cd"].
     */
    public static String[] getPrefixes(Object filter)
    {
        Vector v = new Vector();
        getPrefixes(filter,v);
        return (String[])v.toArray(new String[v.size()]);
    }
    
    /**
     * Recurses into the array of each combined filter. Any other filter type adds nothing and
     * prints its class name to standard output.
     */
    private static void getPrefixes(Object filter,Vector dest)
    {
        if(filter instanceof PrefixFileFilter)
        {
            PrefixFileFilter prefixFilter = (PrefixFileFilter)filter;
            for(int i = 0; i < prefixFilter.prefixes.length; i++)
            {
                // Skips duplicates so that the first occurrence sets the order.
                if(dest.contains(prefixFilter.prefixes[i])==false) dest.add(prefixFilter.prefixes[i]);
            }
        }
        else if(filter instanceof CombinedFileFilter)
        {
            CombinedFileFilter combined = (CombinedFileFilter)filter;
            for(int i = 0; i < combined.array.length; i++)
            {
                getPrefixes(combined.array[i],dest);
            }
        }
        else if(filter instanceof CombinedFilenameFilter)
        {
            CombinedFilenameFilter combined = (CombinedFilenameFilter)filter;
            for(int i = 0; i < combined.array.length; i++)
            {
                getPrefixes(combined.array[i],dest);
            }
        }
        else
        {
            System.out.println("Missing filter: " + filter.getClass().getName());
        }
    }
    
    String description = null;
    public PrefixFileFilter(String prefix)
    {
        this(new String[]{prefix});
    }
    public PrefixFileFilter(String[] acceptedPrefixes, String description)
    {
        this(acceptedPrefixes);
        this.description = description;
    }
    public PrefixFileFilter(String[] acceptedPrefixes)
    {
        this.prefixes = acceptedPrefixes;
    }
    /**
     * An explicit description wins. Otherwise {"img","pic"} gives "img, pic Files", {"img"} gives
     * "img Files", and a null or empty array gives "".
     */
    public String getDescription()
    {
        if(description != null) return description;
        String result = "";
        if(prefixes == null || prefixes.length == 0) return result;
        if(prefixes.length == 1) return prefixes[0] + " Files";
        result = prefixes[0];
        for(int i = 1; i < prefixes.length; i++)
        {
            result += ", " + prefixes[i];
        }
        result += " Files";
        return result;
    }
    /**
     * For {"a","b"} this gives "Prefixes: a, b", with no comma after the last prefix.
     */
    public String toString()
    {
        String s = "Prefixes: ";
        for(int i = 0; i < prefixes.length; i++)
        {
            if(i==prefixes.length-1) s+= prefixes[i];
            else s += prefixes[i] + ", ";
        }
        return s;
    }
    public boolean accept(File file, String name)
    {
        // Builds the child file so that the directory and bundle tests below apply to the real
        // entry.
        return accept(new File(file,name));
    }
    public boolean accept(File file)
    {
        if(file.isDirectory())
        {
            if(MiscFile.isBundle(file)) return false;
            return true;
        }
        // Both the name and each prefix are lowercased in the default locale before comparing.
        String name = file.getName().toLowerCase();
        for(int i = 0; i < prefixes.length; i++)
        {
            if(name.startsWith(prefixes[i].toLowerCase())) return true;
        }
        return false;
    }
    
    /**
     * Tests a bare name string only, so no directory or bundle check is made here.
     */
    public boolean acceptsPrefix(String name)
    {
        name = name.toLowerCase();
        for(int i = 0; i < prefixes.length; i++)
        {
            if(name.startsWith(prefixes[i].toLowerCase())) return true;
        }
        return false;
    }
}
