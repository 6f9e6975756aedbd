/*
 * Holds the connection and login state for an external search provider reached through the media
 * server. The username and password come from roaming preferences and are placed into both the
 * validation URL and the query URLs. initialize creates the static Server once and starts a
 * background thread that runs validateRunnable, which records in AUTHENTICATION_VALIDATED whether
 * the server rejected the login. reset rebuilds the server address and runs that check again, and
 * isAvailable combines the flag with the enable preference and the server's own status.
 */
package com.t4l.swing.library;

import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.io.MiscIO;
import com.t4l.net.Server;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.TaskDescription;

import java.net.URL;

public class Nettrekker
{
    public final static String KEY_ENABLE = "nettrekker.enable";  
    public final static String KEY_USERNAME = "nettrekker.username";  
    public final static String KEY_PASSWORD = "nettrekker.password"; 
    
    private static Server server;
    /**
     * Null while no check has finished or after reset; set from the validation thread.
     */
    public static Boolean AUTHENTICATION_VALIDATED = null;
    
    private final static String serverURL = "http://mediaserver.example/providers/nettrekker.php?";
    
    public static String getValidationURL()
    {
        return serverURL +
               "validate=true&" +
               "user=" + PreferenceManager.roaming.getString(KEY_USERNAME, "") + "&" +
               "pass=" + PreferenceManager.roaming.getString(KEY_PASSWORD, "");
    }
    
    public static String getQueryURL(String query)
    {
        // The query is appended exactly as given, so any escaping is up to the caller. The login
        // is read from preferences on every call.
        return serverURL + 
               "user=" + PreferenceManager.roaming.getString(KEY_USERNAME, "") + "&" +
               "pass=" + PreferenceManager.roaming.getString(KEY_PASSWORD, "") + "&" + 
               "query=" + query;
    }
    
    public static void initialize(ApplicationFrame frame)
    {
        if (server != null){ return; }
        server = new Server("Nettrekker" , getValidationURL());
        Thread t = new Thread(validateRunnable , "Nettrekker-Validate");
        t.start();
    }
    
    public static boolean isAvailable()
    {
        // A rejected login makes the provider unavailable at once. While the result is unknown or
        // true, the enable preference (off by default) and the server status decide.
        if (AUTHENTICATION_VALIDATED != null)
        {
            if (!AUTHENTICATION_VALIDATED){ return false; }
        }
        if (server == null){ initialize(null); }
        
        return PreferenceManager.roaming.getBoolean(KEY_ENABLE, false) && server.isAvailable();
    }
    
    public static int getStatus()
    {
        if (server == null){ return Server.ERROR; }
        return server.getStatus();
    }
    
    public static boolean isTested()
    {
        if (server == null){ return false; }
        return server.isTested();
    }
    
    public static void reset()
    {
        // Points the server at a validation URL built from the current preferences, clears the
        // login result and starts a new check. The check runs even if initialize never created the
        // server.
        if (server != null){ server.reset(getValidationURL()); }
        AUTHENTICATION_VALIDATED = null;
        Thread t = new Thread(validateRunnable, "Nettrekker-Validate");
        t.start();
    }
    
    /**
     * Any response that lacks the exact text "<result>false</result>" counts as a valid login,
     * including an empty or null download. If the download throws, the flag keeps its previous
     * value.
     */
    static Runnable validateRunnable = new Runnable()
    {
        public void run()
        {
            String url = getValidationURL();
            String results = null;
            try
            {
                byte[] val = MiscIO.download(new URL(url), new TaskDescription());
                if (val == null){ val = "".getBytes(); }
                results = new String(val);
                if (results.indexOf("<result>false</result>") > -1)
                {
                    AUTHENTICATION_VALIDATED = Boolean.FALSE;
                }
                else
                {
                    AUTHENTICATION_VALIDATED = Boolean.TRUE;
                }
            }
            catch (Exception e)
            {
                if (results != null){ System.err.println(results); }
                e.printStackTrace();
            }
            
        }
    };
    
}
