/*
 * Converts URLs to local files, reports the working directory, and searches for a named file or
 * folder across a list of directories. The public findFile builds that list from the program media
 * folder and the Java class path, splitting the class path on the platform path separator. It then
 * asks the private findFile to look beside each entry and in each of the entry's ancestors, and it
 * can also walk a directory's whole tree. The first hit wins. On a miss, the full directory list
 * is printed once for each distinct list, and later misses print a short message.
 */
package com.t4l.io;

import com.obberex.io.FileTreeIterator;
import com.t4l.OSTricks;
import com.t4l.SystemConfiguration;
import com.t4l.net.AuthenticatingURL;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Vector;
import java.util.regex.Pattern;

public class MiscFile
{
    /** Creates and returns a new File with the same path as @param url. This is much safer than the URL.getFile() method,
     *  since it parses the URI, and therefore deals with any escapes (%20, for example,) while popular API like the aforementioned
     *  don't normally.
     */
    public static File getFile(AuthenticatingURL url)
    {
        File file;
        try
        {
            file = new File(url.getURI().getPath());
            // this parses the URI, so escapes such as %20 are decoded, whereas URL.getFile() does not
        }
        catch(Exception e)
        {
            // The raw URL path keeps its escapes, so a name containing %20 keeps those three
            // characters literally.
            file = new File(url.getFile());
            // just parses the string file if its not a proper URI
        }
        return file;
    }
    
    /**
     * Returns null when wrapping the URL raises a URISyntaxException, so callers must check for
     * null.
     */
    public static File getFile(URL u)
    {
        try
        {
            return getFile(new AuthenticatingURL(u));
        }
        catch (URISyntaxException e)
        {
            return null;
        }
    }
    
    /**
     * Resolves "." canonically, which removes symlinks and "..", and falls back to the absolute
     * path if that fails. Either way the result ends in the separator, so "/home/app" becomes
     * "/home/app/".
     */
    public static String getCurrentDirectory()
    {
        String ret = "";
        File dir = new File(".");
        try
        {
            ret = dir.getCanonicalPath();
        }
        catch (IOException e1)
        {
            ret = dir.getAbsolutePath();
        }
        if(ret.endsWith(File.separator) == false) ret = ret + File.separator;
        return ret;
    }
    
    /**
     * Searches the class path and the media folder, does not walk directory trees, and reports
     * misses to out.
     */
    public static File findFile(String name, PrintStream out)
    {
        return findFile(name,out,true,true,false);
    }
    
    /**
     * Shared by all calls and never cleared. It holds each directory listing already printed in
     * full, and Vector.indexOf compares by equals, so an identical list prints only the short
     * message.
     */
    private static Vector printedLists = new Vector();
    public static File findFile(String name, PrintStream out,boolean useJavaPath,boolean useProgramPath,boolean searchRecursivelyInsideOtherFiles)
    {
        String path = "";
        if(useJavaPath) path = SystemConfiguration.getJavaClassPath();
        Vector paths = new Vector();
        if(useProgramPath)
        {
            // The media folder is added first, so it is searched before any class path entry.
            paths.add(SystemConfiguration.getT4LMediaFolder());
        }
        String p;
        // Splits the class path, so "a.jar:lib" adds "a.jar" and leaves "lib", which is added
        // below. An empty entry between two separators is added as "", which makes the name
        // resolve against the working directory.
        while(path.indexOf(File.pathSeparator)!=-1)
        {
            p = path.substring(0,path.indexOf(File.pathSeparator));
            paths.add(p);
            path = path.substring(p.length() + File.pathSeparator.length());
        }
        if(path.length() > 0) paths.add(path);
        for(int i = 0; i < paths.size(); i++)
        {
            // Entries are tried in list order, and the first non-null result is returned.
            File file = findFile(name,(String)paths.get(i),searchRecursivelyInsideOtherFiles);
            if(file!=null) return file;
        }
        if(out!=null)
        {
            String list = "";
            for(int i = 0; i < paths.size(); i++)
            {
                if(i > 0) list += "\n";
                list += "\t" + ((String)paths.get(i));
            }
            if(printedLists.indexOf(list)==-1)
            {
                printedLists.add(list);
                out.println("The file/folder named \"" + name + "\" was not found in any of the following directories, or their ancestors:\n" + list);
            }
            else
            {
                out.println("The file/folder named \"" + name + "\" was not found.");
            }
        }
        return null;
    }
    
    /**
     * Treats the entry as a file and drops its last component before trying the name in each
     * ancestor. For the path "/opt/app/lib/x.jar" and the name "media", it tries
     * /opt/app/lib/media, /opt/app/media, /opt/media, then /media, and stops when no separator is
     * left. A directory entry like "/opt/app/lib" therefore starts in /opt/app and not inside lib.
     */
    private static File findFile(String name, String path, boolean searchRecursivelyInsideOtherFiles) 
    {
        String originalPath = path;
        File file;
        // A null entry, or one without a separator, resolves the name against the working
        // directory.
        if(path != null && path.indexOf(File.separator)!=-1)
        {
            path = path.substring(0,path.lastIndexOf(File.separator));
            file = new File(path + File.separator + name);
        }
        else
        {
            path = "";
            file = new File(name);
        }
        if(file.exists()) return file;
        path = file.getParent();
        if(path == null) path = "";
        while(file!=null && !file.exists())
        {
            if(path.indexOf(File.separator)!=-1)
            {
                path = path.substring(0,path.lastIndexOf(File.separator));
                file = new File(path + File.separator + name);
            }
            else
            {
                file = null;
            }
        }
        if(file != null && file.exists()) return file;
        // The tree walk starts at the original entry and runs only if that entry is a directory.
        // It returns the first file in iterator order whose name matches exactly, with case
        // counting.
        if(searchRecursivelyInsideOtherFiles)
        {
            file = new File(originalPath);
            if(file.isDirectory())
            {
                FileTreeIterator iter = new FileTreeIterator(new File(originalPath));
                while(iter.hasNext())
                {
                    File f = iter.nextFile();
                    if(f.getName().equals(name)) return f;
                }
            }
        }
        return null;
    }
    
    /**
     * Matches the end of the name without regard to case, so both "Foo.APP" and "x.lproj" match.
     */
    private static Pattern macBundleExtensionPattern = Pattern.compile(".*\\.(app|nib|pkg|mpkg|bundle|dvdproj|lproj|framework|key)$",Pattern.CASE_INSENSITIVE);
    
    public static boolean isBundle(File f)
    {
        // Returns false on any platform other than Mac, whatever the name.
        if(OSTricks.usingMac==false) return false;
        if(macBundleExtensionPattern.matcher(f.getName()).matches()) return true;
        return false;
    }
}
