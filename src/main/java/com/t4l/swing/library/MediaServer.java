/*
 * Builds query URLs for a remote media server, downloads its XML listings and turns them into
 * ExtendedURL entries and library objects. A single static Server, created lazily by initialize or
 * isAvailable, reports whether the server can be reached and its status. listChildren maps a local
 * file under the media directory to a category path through getEncodedMediaPath, fetches that
 * category with parseURL, and wraps each entry as a MediaServerLibraryObject or
 * Pics4LearningLibraryObject. parseURL scans the XML line by line and hands each subcategory or
 * image block to parseKeys, which turns the block's child elements into the entry's key-value
 * pairs.
 */
package com.t4l.swing.library;

import com.obberex.util.Text;
import com.t4l.Application;
import com.t4l.Cancellable;
import com.t4l.SystemConfiguration;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.error.ErrorManager;
import com.t4l.html.HTMLUtils;
import com.t4l.io.MiscIO;
import com.t4l.net.ExtendedURL;
import com.t4l.net.Server;
import com.t4l.swing.SortedListModel;
import com.t4l.swing.TaskDescription;
import com.t4l.util.Strings;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

public class MediaServer
{
    /**
     * Shared by all callers and null until initialize runs; while it is null the status getters
     * below return fixed defaults.
     */
    private static Server server;
    private final static String serverURL = "http://mediaserver.example/";
    
    public static String getQueryBase()
    {
        return getQueryBase("library");
    }
    
    public static String getCategoryBase()
    {
        return getQueryBase() + "&category=library";
    }
    
    public static String getThemesBase()
    {
        return getQueryBase("themes");
    }
    
    /**
     * Every query URL starts with the fixed server address and carries the default locale and
     * application ID. For root_cat "themes" and an en_US locale, the result ends with
     * "query.xml?&locale=en_US&appID=", then the ID, then "&root_cat=themes". Callers append
     * "&category=" or "&query=" parameters to it.
     */
    public static String getQueryBase(String root_cat)
    {
        return serverURL + "query.xml?&locale=" + Locale.getDefault() + "&appID=" + Application.getAbbreviatedApplicationID() + "&root_cat=" + root_cat;
    }
    
    public static void initialize(ApplicationFrame frame, String regcode)
    {
        // The server is created once, and later calls return at once, so the first server URL
        // stays in effect.
        if (server != null){ return; }
        server = new Server("Media Server" , serverURL + "query.xml");
    }
    
    public static boolean isAvailable()
    {
        // Creates the server on first use, so availability can be asked before initialize has run.
        if (server == null){ initialize(null , null); }
        return server.isAvailable();
    }
    
    public static int getStatus()
    {
        // Before initialize, the status is Server.ERROR, getStatusCode gives -1 and isTested gives
        // false.
        if (server == null){ return Server.ERROR; }
        return server.getStatus();
    }
    
    public static int getStatusCode()
    {
        if (server == null){ return -1; }
        return server.getStatusCode();
    }
    
    public static boolean isTested()
    {
        if (server == null){ return false; }
        return server.isTested();
    }
    
    public static void reset()
    {
        if (server != null){ server.reset(); }          
    }

    /**
     * This method returns the children of a file.
     */
    public static ResourceObject[] listChildren(LibraryPanel library , File file, ResourceObject parentObject, SortedListModel sortedListModel, Cancellable cancellable, Vector ignorableNames)
    {
        // Returns null when the file lies outside the media directory, when the task is cancelled,
        // or when a sorted list model is given. In that last case each child is added to the model
        // instead of being returned.
        String picsBase = Pics4LearningLibraryObject.getPicsCategoryBase();
        String mediaServerRoot = library.getMediaServerRoot(parentObject);
        String epath = getEncodedMediaPath(file , mediaServerRoot);
        if (epath == null){ return null; }
        URL url = null;
        try                              
        { 
            // With both a panel and a parent, the query is rooted at the parent's media server
            // root; otherwise it uses the default "library" root.
            if (library != null && parentObject != null)
            {
                url = new URL(MediaServer.getQueryBase(mediaServerRoot) + "&category=" + epath);
            }
            else
            {            
                url = new URL(MediaServer.getQueryBase() + "&category=" + epath);
            }
        }
        catch (MalformedURLException e)
        { 
            e.printStackTrace();
        }
            
        ResourceObject[] children = null;
        Vector<ExtendedURL> v = parseURL(url, parentObject, cancellable);
        
        // For the clip art folder, each clip art library the panel accepts is appended as an extra
        // entry. Only KEY_PICS4LEARNING is handled, and any other accepted key throws a
        // RuntimeException.
        if (parentObject != null && LibraryPanel.KEY_CLIPART.equals(parentObject.getLibraryKey()))  
        {
            //add the clip art libraries that belong to this folder
            String[] clipArtKeys = library.getClipArtKeys(); 
            for (int i = 0; i < clipArtKeys.length; i++)
            {
                if (library.shouldAddKey(clipArtKeys[i]))
                {
                    if (LibraryPanel.KEY_PICS4LEARNING.equals(clipArtKeys[i]))
                    {
                        v.add(new ExtendedURL(picsBase));
                    }
                    else
                    {
                        throw new RuntimeException("unsupported library key \"" + clipArtKeys[i] + "\"");
                    }
                }
            }
        }
        
        if (v == null){ return null; }
        if (sortedListModel != null)
        {
            for (int i = 0; i < v.size(); i++)
            {
                if (cancellable != null && cancellable.isCancelled()){ return null; }
                ExtendedURL eu = v.get(i);
                // Entries are told apart by their URL text: anything containing the Pics4Learning
                // category base becomes that library's object, named with a localized alias.
                if (eu.toString().contains(picsBase))
                {
                    //special case for the Pics4Learning library
                    Pics4LearningLibraryObject lo = new Pics4LearningLibraryObject(library);
                    lo.setParent(parentObject);
                    lo.setName(Strings.Get("LibraryPanel.MediaFolder.Pics4LearningAlias"));
                    library.addToList(sortedListModel , lo , null , cancellable);
                }
                else
                {
                    boolean add = true;
                    String cname = (String)eu.get("category_name");
                    // ignorableNames must hold lowercase names, because the category name is
                    // lowercased before the lookup; for example "Backgrounds" is skipped when the
                    // vector holds "backgrounds".
                    if (cname != null && ignorableNames != null && ignorableNames.contains(cname.toLowerCase())){ add = false; }
                    if (add)
                    {
                        if (cancellable != null && cancellable.isCancelled()){ return null; }
                        MediaServerLibraryObject lo = new MediaServerLibraryObject(library , v.get(i));
                        lo.setParent(parentObject);
                        library.addToList(sortedListModel, lo , null , cancellable);
                    }
                }
            }
            return null;
        }   
        
        // Without a model, every entry is converted and ignorableNames is not consulted.
        children = new ResourceObject[v.size()];
        for (int i = 0; i < children.length; i++)
        {
            if (cancellable != null && cancellable.isCancelled()){ return null; }
            ResourceObject lo;
            ExtendedURL eu = v.get(i);
            if (eu.toString().contains(picsBase))
            {
                //special case for the Pics4Learning library
                lo = new Pics4LearningLibraryObject(library);
                ((Pics4LearningLibraryObject)lo).setParent(parentObject);
                ((Pics4LearningLibraryObject)lo).setName(Strings.Get("LibraryPanel.MediaFolder.Pics4LearningAlias"));
            }
            else
            {
                lo = new MediaServerLibraryObject(library , v.get(i));
                ((MediaServerLibraryObject)lo).setParent(parentObject);
            }
            children[i] = lo;
        }
        if (cancellable != null && cancellable.isCancelled()){ return null; }
        return children;
    }
    
    /*
     * Retrieves the path to a file that is compatible with the image server used by MediaServerLibraryObject.  This is used by MediaServerLibraryObject to query the server for a list of files.
     * The path can only be determined if the file is contained within the media directory.
     */
    public static String getEncodedMediaPath(File file , String mediaServerRoot)
    {
        boolean check = false;
        String p = file.getAbsolutePath();
        String sep = SystemConfiguration.getFileSeparator();
        String path = null;
        // The base directory is the media directory itself for the root "library" (any case), and
        // the media directory plus the root name otherwise. A trailing separator is dropped so the
        // base can be compared with parent paths.
        String md = SystemConfiguration.mediaDirectory;
        if (mediaServerRoot.equalsIgnoreCase("library")){}
        else
        {
            if (!md.endsWith(sep)){ md += sep; }
            md += mediaServerRoot;
        } 
        if (md.endsWith(sep)){ md = md.substring(0 , md.length() - 1); }
        // Walks up the file's absolute path one separator at a time until it equals the base,
        // comparing without regard to case. Once p is no longer than the base, or has no separator
        // after index 0, the file is outside and null is returned.
        while (p != null)
        {
            if (p.equalsIgnoreCase(md))
            {
                check = true;
                path = file.getAbsolutePath();
                // With media directory /m and root "themes", the file /m/themes/Sea Life/fish.png
                // yields "Sea Life/fish.png" with separators turned into "/". A file equal to the
                // base yields its full absolute path.
                if (path.length() > p.length())
                {
                    path = path.substring(p.length() + 1 , path.length());
                    path = MiscIO.replaceText(path, sep, "/", true);
                }
                else
                {
                    path = p;
                }
                break;
            }
            else
            {
                if (p.lastIndexOf(sep) > 0 && p.length() > md.length()){ p = p.substring(0 , p.lastIndexOf(sep)); }
                else
                {
                    p = null;
                    break;
                }
            }
        }
        if (path == null){ return null; }
        
        // Spaces become "+", single quotes are escaped with a backslash and the
        // "Pixie+3+Activities" segment is renamed, so "Sea Life/fish.png" is returned as
        // "Sea+Life/fish.png".
        String epath = MiscIO.replaceText(path, " ", "+");      
        epath = MiscIO.replaceText(epath , "'","\\'");          
        epath = Text.replace(epath , "Pixie+3+Activities" , "Activities");
        
        return epath;
    }
    
    /**
     * Never returns null: download failures and parse errors are logged, and the entries gathered
     * so far are returned, possibly none. When a parent object is given, it is stored on every
     * entry under "parent".
     */
    public static Vector<ExtendedURL> parseURL(URL url, Object parentObject, Cancellable cancellable)
    {
        TaskDescription monitor = new TaskDescription();
        // Binds the caller's Cancellable to the monitor that the download reports to.
        if (cancellable != null){ monitor.bind(cancellable); }
        
        byte[] xml = null;
        Vector<ExtendedURL> v = new Vector<ExtendedURL>();
        
        try
        {
            xml = MiscIO.download(url, monitor);
            // A null download is turned into an exception so it takes the same logging and
            // empty-result path.
            if (xml == null){ throw new NullPointerException(); }
        }
        catch (Exception e)
        {
            if (monitor != null){ monitor.checkCancellation(); }
            ErrorManager.println(e);
            return v;
        }
        
        try{
            ByteArrayInputStream bais = new ByteArrayInputStream(xml);
            Charset cs = Charset.forName("ISO-8859-1");
            //the xml is read as ISO-8859-1
            InputStreamReader isr = new InputStreamReader(bais , cs);
            BufferedReader br = new BufferedReader(isr);
            // Only a query whose URL contains "category=root" lists top-level categories. There,
            // each category tag becomes a query entry named by its quoted attribute, and
            // subcategory blocks are skipped.
            boolean isRootQuery = (url.toString().indexOf("category=root") != -1);
            String parent = null;
            String line = br.readLine();
            while (line != null)
            {
                line = line.trim();
                
                if (line.startsWith("<category"))
                {
                    parent = parseTag(line);
                    if (isRootQuery)
                    {
                        ExtendedURL eu = new ExtendedURL(new URL(getQueryBase() + "&category=" + parent));
                        eu.setName(parent);
                        if (parentObject != null){ eu.put("parent", parentObject); }
                        v.add(eu);
                    }
                }
                else if (line.startsWith("<subcategory"))
                {
                    if (isRootQuery){}
                    else
                    {
                        String k = "";
                        // Collects the trimmed lines up to the closing tag and parses them as one
                        // entry. If the input ends right after the opening tag, the trim throws
                        // and the outer catch returns the entries read so far.
                        line = br.readLine().trim();
                        while (line != null && !line.startsWith("</subcategory>"))
                        {
                            k += line + "\n";
                            line = br.readLine();
                            if (line != null){ line = line.trim(); }
                        }
                        ExtendedURL eu = parseKeys(k);
                        if (eu != null)
                        {
                            if (parentObject != null){ eu.put("parent", parentObject); }
                            v.add(eu);
                        }
                    }
                }
                else if (line.startsWith("<image>"))
                {
                    String k = "";
                    // Image blocks are read the same way on any query, root or not.
                    line = br.readLine().trim();
                    while (line != null && !line.startsWith("</image>"))
                    {
                        k += line + "\n";
                        line = br.readLine();
                        if (line != null){ line = line.trim(); }
                    }
                    ExtendedURL eu = parseKeys(k);
                    if (eu != null)
                    {
                        if (parentObject != null){ eu.put("parent", parentObject); }
                        v.add(eu);
                    }
                }
               
                line = br.readLine();
            }
            
            br.close();
            isr.close();
            bais.close();
        }
        catch (Exception e)
        {
            ErrorManager.println(e);
            return v;
        }
        
        return v;
    }
    
    /**
     * Returns the text between the first two double quotes, HTML-decoded; for example, a line
     * naming "Sea Life" in quotes gives Sea Life. A line with fewer than two quotes makes
     * substring throw, and null is returned.
     */
    private static String parseTag(String s)
    {
        try
        {
            String n = s.substring(s.indexOf("\"") + 1);
            n = n.substring(0 , n.indexOf("\""));
            n = HTMLUtils.decode(n, false);
            return n;
        }
        catch (Exception e){}
        
        return null;
    }
    
    /**
     * Turns lines of simple elements into a map with one value per tag name, then builds an entry
     * from it. A "src" value makes a file entry pointing at that address; otherwise an "id" value
     * makes a category query entry; with neither, the result is null. Every parsed pair is copied
     * onto the entry.
     */
    private static ExtendedURL parseKeys(String keys)
    {
        try
        {
            String nextLine;
            Hashtable hashtable = new Hashtable();
            BufferedReader br = new BufferedReader(new StringReader(keys));
            nextLine = br.readLine();
            String key = null;
            String data = null;
            String s = "";
            // Text builds up across lines until the closing tag for the current key appears, so
            // one value may span lines. The lines are joined without spaces: "<name>Sea" followed
            // by "Life</name>" gives name "SeaLife".
            while (nextLine != null)
            {
                s += nextLine;
                s = s.trim();
                if (key == null && s.charAt(0) == '<')
                {
                    s = s.substring(1);
                    key = s.substring(0 , s.indexOf(">"));
                    s = s.substring(key.length() + 1);
                }
                if (s.indexOf("</" + key + ">") != -1)
                {
                    data = s.substring(0 , s.indexOf("</" + key +">"));
                    // Spaces inside a web address become "+" before entity decoding.
                    if (data.startsWith("http:/"))
                    {
                        data = MiscIO.replaceText(data, " ", "+");
                    }
                    data = HTMLUtils.decode(data, false);
                    hashtable.put(key, data);
                    s = "";
                    key = null;
                }
                nextLine = br.readLine();
            }
            
            if (hashtable.get("src") != null)
            {
                if (hashtable.get("src") == null){ return null; }
                ExtendedURL eu = new ExtendedURL(new URL((String)hashtable.get("src")));
                Enumeration e = hashtable.keys();
                while (e.hasMoreElements())
                {
                    String k = (String)e.nextElement();
                    eu.put(k , hashtable.get(k));
                }
                if (hashtable.get("name") != null){ eu.setName((String)hashtable.get("name")); }
                return eu;
            }
            else if (hashtable.get("id") != null)
            {
                ExtendedURL eu = new ExtendedURL(new URL(getQueryBase() + "&category=" + hashtable.get("id")));
                Enumeration e = hashtable.keys();
                while (e.hasMoreElements())
                {
                    String k = (String)e.nextElement();
                    eu.put(k , hashtable.get(k));
                }
                if (hashtable.get("name") != null){ eu.setName((String)hashtable.get("name")); }
                if (hashtable.get("category_name") != null){ eu.put("category_name" , hashtable.get("category_name")); }
                if (hashtable.get("icon") != null){ eu.put("icon" , hashtable.get("icon")); }
                return eu;
            }
            else
            {
                return null;
            }
            
            
        }
        catch (IOException e)
        {
            ErrorManager.println(e);
            // A read failure is logged and rethrown as a RuntimeException carrying a localized
            // message.
            throw new RuntimeException(Strings.Get("LibraryPanel.ImageRetrieveError"));
        }
    }  
}
