/*
 * A localized menu item bound to a resource, whose strings key resolves either to a URL or to a
 * file name. On each locale update it resolves the primary key, falls back to the failsafe key if
 * that resource isn't available, and can disable itself. Choosing the item runs openResource on a
 * new thread, which tries the URL, then a search for the file, and only then asks the user. The
 * user can then locate the file, or open a backup URL online when one resolves. The file picker
 * runs on the event dispatch thread while the worker thread waits for it.
 */
package com.t4l.io;

import com.t4l.OSTricks;
import com.t4l.Tech4Learning;
import com.t4l.error.ErrorManager;
import com.t4l.i18n.LocalizedMenuItem;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.MessageDialog;
import com.t4l.util.Strings;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

public class ResourceMenuItem extends LocalizedMenuItem
{
    /**
     * One listener is shared by every instance, and it casts the event source, so the source must
     * be a ResourceMenuItem.
     */
    private static ActionListener actionListener = new ActionListener()
    {
    	public void actionPerformed(ActionEvent e)
    	{
    		openResource((ResourceMenuItem)e.getSource());
    	}
    };
    
    /**
     * Does all the work on a new thread and returns at once.
     */
    protected static void openResource(final ResourceMenuItem src)
    {
        Thread thread = new Thread()
        {
            // Kept as a field of the thread so the picker Runnables below can assign it, since a
            // captured local variable could not be reassigned.
            File file;
            public void run()
            {
                URL url = src.getURL();
                if(url != null)
                { // there is a URL associated with the resource
                    if(OSTricks.openURL(url)) return;  // if it successfully opens in a browser, or other format we're fine
                    // otherwise the program falls through to try a file...
                }

                String fileName = src.getFileName(); // the filename of the resource to find
                // Uses the default search, which covers the media folder and the class path, and
                // reports a miss to System.err.
                file = MiscFile.findFile(fileName, System.err); // get the file, or null
                if(file != null && OSTricks.openFile(file)) return; // if the file was found and opened, then we are fine
                
                // well then the file is missing and can't be opened with the native program
                // we have to ask the user what they want to do...
                
                url = getURL(Strings.getDefaultStrings().get(src.backupURLKey));
                Frame srcframe = getFrame(src);
                // With no parent Frame, a bare JFrame is made only to carry the icon. If no icon
                // is set either, the frame passed to the dialog stays null.
                if(srcframe == null && Tech4Learning.frameIconImage != null)
                {
                    srcframe = new JFrame();
                    srcframe.setIconImage(Tech4Learning.frameIconImage);
                }
                final Frame frame = srcframe;
                // This key is handed to the dialog, and the cancel branch removes it from the
                // roaming preferences.
                String key = "resouceMenuItem.findFile:" + fileName;
                if(url != null)
                { // the web URL is available...
                    int c;
                    String[] options = new String[]
                        { // note the ordering here corresponds to the ordering index of the options for the show/hide routine...
                                Strings.Get("ResourceMenuItem.Cancel"),       //0
                                Strings.Get("ResourceMenuItem.LocateFile"),   //1
                                Strings.Get("ResourceMenuItem.GoOnline"),     //2  
                        };
                    // The label of options[1] is placed inside the message, so the text names the
                    // same button the user sees.
                    c = MessageDialog.showDialog(frame,Strings.Get("ResourceMenuItem.DialogTitle"), MessageDialog.WARNING_ICON,
                            Strings.Get("ResourceMenuItem.MissingFile1") + fileName + Strings.Get("ResourceMenuItem.MissingFile2") + options[1] + Strings.Get("ResourceMenuItem.MissingFile3"),
                            null,options,null,key,null,true);
                    // Only the three listed indices lead to any action, and any other return value
                    // does nothing.
                    if(c==0)
                    { // cancel: clear the stored dialog choice
                        PreferenceManager.roaming.remove(key);
                    }
                    else if(c==1)
                    { // locate it yourself
                        Runnable r = new Runnable()
                        {
                            public void run()
                            {
                                file = MiscFileDialog.letUserLocateFile(frame,fileName);
                            }
                        };
                        // invokeAndWait throws an error when called on the event dispatch thread,
                        // so the picker runs directly when already there.
                        if(SwingUtilities.isEventDispatchThread()) r.run();
                        else
                        {
                            // Any exception is swallowed, which leaves file with its earlier
                            // value: null if the search failed, or the found file if opening it
                            // failed.
                            try { SwingUtilities.invokeAndWait(r); }catch(Exception e) {}
                        }
                        if(file != null) OSTricks.openFile(file);
                    }
                    else if(c == 2)
                    { // go online
                        if(OSTricks.openURL(url)) return;
                    }
                }
                else
                {
                    // Without a backup URL, only locating the file or dismissing the dialog is
                    // offered, and here index 0 means Locate, unlike in the branch above.
                    int c;
                    String[] options = new String[]
                       {
                           Strings.Get("ResourceMenuItem.LocateFile"),  // 0
                           Strings.Get("ResourceMenuItem.OK"),   //1
                       };
                    c = MessageDialog.showDialog(frame,Strings.Get("ResourceMenuItem.DialogTitle"), MessageDialog.WARNING_ICON,
                            Strings.Get("ResourceMenuItem.FileMissing1") + fileName + Strings.Get("ResourceMenuItem.FileMissing2") + options[0] + Strings.Get("ResourceMenuItem.FileMissing3"),
                            null,options,null,key,null,true);
                    if(c == 0)
                    { // let user locate it
                        Runnable r = new Runnable()
                        {
                            public void run()
                            {
                                file = MiscFileDialog.letUserLocateFile(frame,fileName);
                            }
                        };
                        if(SwingUtilities.isEventDispatchThread()) r.run();
                        else
                        {
                            try { SwingUtilities.invokeAndWait(r); }catch(Exception e) {}
                        }
                        if(file != null) OSTricks.openFile(file);
                    }
                }
            }
        };
        thread.start();
    }
    
    private static Frame getFrame(ResourceMenuItem src)
    {
        // Returns null when the item is not in a window, or when its window is not a Frame.
        Object obj = SwingUtilities.getWindowAncestor(src);
        if(obj instanceof Frame) return (Frame)obj;
        else return null;
    }

    public URL getURL()
    {
        return url;
    }
    public String getFileName()
    {
        return fileName;
    }
    
    boolean disableIfMissing = true;
    
    String fileName;
    URL url;
    
    String backupURLKey;
    
    /**
     * Registers the shared listener. Every public constructor reaches this one through the
     * five-argument constructor.
     */
    private ResourceMenuItem(Strings strings,String itemKey)
    {
        super(itemKey);
        addActionListener(actionListener);
    }
    
    public void setBackupURLKey(String urlKey)
    {
        backupURLKey = urlKey;
    }
    
    public ResourceMenuItem(Strings strings,String menuItemNameKey, String fileNameKey, boolean disableIfMissing)
    {
        this(strings, menuItemNameKey, fileNameKey, null, disableIfMissing);
    }
    /**
     * This form has no failsafe key and never disables the item.
     */
    public ResourceMenuItem(Strings strings,String menuItemNameKey, String fileNameKey)
    {
        this(strings, menuItemNameKey, fileNameKey, null, false);
    }
    
    /** creates a menu item that prefers to open fileNameKey; if that fails, it prefers to open failsafeFileNameKey; if that fails it
     * shows a dialog that lets the user locate the file, or open the web URL given by the backup URL key (if any).
     * If disableIfMissing is true, the item is disabled when both resources are missing/unbound. 
     */
    public ResourceMenuItem(Strings strings, String menuItemNameKey, String fileNameKey, String failsafeFileNameKey, boolean disableIfMissing)
    {
        this(strings, menuItemNameKey);
        
        this.fileNameKey = fileNameKey;
        this.failsafeFileNameKey = failsafeFileNameKey;
        this.disableIfMissing = disableIfMissing;
        
        // Resolves the resource at once, so availability and the enabled state are set when
        // construction ends.
        updateLocale(strings.getLocale());
    }
    
    String fileNameKey;
    String failsafeFileNameKey;

    public void updateLocale(Locale l)
    {
        super.updateLocale(l);
        // An item built without a file key skips resource resolution entirely.
        if(fileNameKey == null) return;
        // The failsafe key is tried only when the primary resource is unavailable, and the item is
        // disabled only if both are unavailable and the flag is set.
        setResourceFromKey(fileNameKey);
        if(!isResourceAvailable())
        {
            if(failsafeFileNameKey != null)
                setResourceFromKey(failsafeFileNameKey);
        }
        if(!isResourceAvailable())
        {
            if(disableIfMissing) setEnabled(false);
        }
    }
    
    /**
     * A URL counts as available without being checked. A file name counts only if the silent
     * search, with a null stream, finds an existing file.
     */
    private boolean isResourceAvailable()
    {
        if(url != null) return true;
        if(fileName == null) return false;
        File theFile = MiscFile.findFile(fileName, null);
        if(theFile != null && theFile.exists()) return true;
        return false;
    }
    
    private void setResourceFromKey(String key)
    {
        if(key == null) return;
        String localizedResource = Strings.getDefaultStrings().get(key);
        URL localizedURL = getURL(localizedResource);
        if(localizedURL != null) setURL(localizedURL);
        else setFileName(localizedResource);
    }
    
    /**
     * Each setter clears the other field, so at most one of url and fileName is non-null.
     */
    public void setFileName(String fileName)
    {
        this.fileName = fileName;
        url = null;
    }
    public void setURL(URL url)
    {
        this.url = url;
        this.fileName = null;
    }
    
    /**
     * Compared against the lowercased input. The single slash also admits forms like "file:/C:/x".
     */
    private static String[] URLPrefixes = new String[] {
        "http:/",
        "https:/",
        "file:/",
        "mailto:"
    };
    /**
     * Returns null for null input, for text that starts with none of the prefixes (such as
     * "help.pdf"), and for malformed URLs, which are logged. Only a listed prefix leads to
     * building a URL.
     */
    public static URL getURL(String s)
    {
        if(s == null) return null;
        boolean likely = false;
        String s2 = s.toLowerCase();
        for(int i = 0; i < URLPrefixes.length; i++)
        {
            if(s2.startsWith(URLPrefixes[i]))
            {
                likely = true;
            }
        }
        if(!likely) return null;
        try
        {
            return new URL(s);
        }
        catch(MalformedURLException e)
        {
            ErrorManager.println(e);
        }
        return null;
    }
}
