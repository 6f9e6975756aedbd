package com.t4l.i18n;

import com.t4l.io.MiscFileDialog;
import com.t4l.io.SuffixFileFilter;

import java.awt.Frame;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

/** Helpers for the tools that work on properties (string table) files. */
public class KeyUtils
{
    /** Asks the user for a properties file; null if the user cancels. */
    public static File openPropertiesFile(Frame frame)
    {
        return MiscFileDialog.openFileDialog(null, frame, new SuffixFileFilter(new String[] { "properties" }, "Properties Files"), "Properties Files");
    }

    /** The keys of a properties file, in the order they appear in the file,
        or sorted alphabetically when <code>sorted</code> is true. */
    public static Vector getKeys(File file, boolean sorted) throws IOException
    {
        Vector keys = new Vector();
        // ISO-8859-1 matches how Properties.load reads a byte stream.
        BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), "ISO-8859-1"));
        try
        {
            String line;
            boolean continued = false;
            while ((line = in.readLine()) != null)
            {
                // A line after a continued line belongs to the previous value, so it is never read
                // as a key.
                boolean wasContinued = continued;
                continued = endsWithContinuation(line);
                if (wasContinued) continue;
                String s = line.trim();
                if (s.length() == 0 || s.startsWith("#") || s.startsWith("!")) continue;
                String key = getKey(s);
                // A key that appears twice is listed once, at its first position.
                if (!keys.contains(key)) keys.add(key);
            }
        }
        finally
        {
            in.close();
        }
        // Sorting follows String order, which is case sensitive.
        if (sorted) Collections.sort(keys);
        return keys;
    }

    /** The key and value pairs of a properties file. */
    public static Hashtable getTable(File file) throws IOException
    {
        Properties p = new Properties();
        InputStream in = new FileInputStream(file);
        try
        {
            p.load(in);
        }
        finally
        {
            in.close();
        }
        // Properties is a Hashtable, so it is returned as it is, with load's escapes already
        // undone.
        return p;
    }

    /** The key of a trimmed properties line: up to the first unescaped '=', ':' or white space,
        with its escapes undone. */
    private static String getKey(String line)
    {
        StringBuffer key = new StringBuffer();
        for (int i = 0; i < line.length(); i++)
        {
            char c = line.charAt(i);
            // A backslash takes the next character literally, so "a\=b=c" gives the key "a=b".
            if (c == '\\' && i + 1 < line.length())
            {
                i++;
                key.append(line.charAt(i));
            }
            else if (c == '=' || c == ':' || Character.isWhitespace(c))
            {
                break;
            }
            else
            {
                key.append(c);
            }
        }
        return key.toString();
    }

    /** Whether a line ends in an odd number of backslashes, so the next line belongs to it. */
    private static boolean endsWithContinuation(String line)
    {
        int count = 0;
        // Counts the trailing backslashes. "a\\" ends in an escaped backslash, not a continuation.
        for (int i = line.length() - 1; i >= 0 && line.charAt(i) == '\\'; i--) count++;
        return count % 2 == 1;
    }
}
