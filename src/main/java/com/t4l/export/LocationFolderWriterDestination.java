/*
 * Writes an exported multi-file site into a folder IOLocation, resolving every resource name as a
 * child of that root. The caller names the index resource with setIndexResourceName(), which
 * getIndexURL() and close() then rely on. For cloud project locations, open() opens or creates the
 * project and starts a save session, and close() commits it, sends the default flag, the index
 * file's name and the extension, then closes the project. Directory creation turns failures into a
 * localized no-write-access message. Cloud URLs gain an authKey query built from the user's public
 * key.
 */
package com.t4l.export;

import com.obberex.swing.io.IOLocation;
import com.t4l.error.ErrorManager;
import com.t4l.io.MiscIO;
import com.t4l.io.location.cloud.K12ShareConnection;
import com.t4l.io.location.cloud.K12ShareLocation;
import com.t4l.io.location.cloud.K12ShareProjectLocation;
import com.t4l.io.location.ftp.FTPLocation;
import com.t4l.online.Project;
import com.t4l.util.Strings;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class LocationFolderWriterDestination implements FolderWriterDestination {
    public static String DIALOG_TITLE = Strings.Get("HTMLWriter.DialogTitle");
    public static String DEFAULT_NAME = Strings.Get("HTMLWriter.DefaultPublishName");

    /**
     * Root folder every resource name is resolved against; set once and never null after
     * construction.
     */
    private IOLocation rootPath;

    /**
     * Child of rootPath chosen by setIndexResourceName(); null until that call.
     */
    private IOLocation indexFile;

    /** Creates a new location to write to. */
    public LocationFolderWriterDestination(IOLocation directory) {
        if(directory==null) throw new NullPointerException();
        rootPath = directory;
    }

    public String getName() {
        return MiscIO.getFileNameWithoutSuffix(rootPath.getName());
    }

    /** Returns whether there is anywhere to write to. */
    public boolean isInitialized() {
        // The constructor rejects null, so this is true for every instance.
        return rootPath!=null;
    }

    public void setIndexResourceName(String resourceName) throws IOException {
        this.indexFile = rootPath.getChild(resourceName);
    }

    public URL getIndexURL() {
        // Without an index resource, or on FTP, no URL is offered.
        if(indexFile==null || indexFile instanceof FTPLocation) return null;
        URL url = indexFile.getURL();
        if(indexFile instanceof K12ShareLocation) {
            try {
                // The query from getURLExtension() is appended to the URI text; on either parsing
                // failure the trace is printed and the bare URL is returned.
                return new URL(url.toURI().toString()+this.getURLExtension());
            } catch(MalformedURLException e) {
                e.printStackTrace();
            } catch(URISyntaxException e) {
                e.printStackTrace();
            }
        }
        return url;
    }
    public URL getBaseURL() {
        // Only cloud roots report a base URL; all others return null.
        if(rootPath instanceof K12ShareLocation) {
            return rootPath.getURL();
        } else {
            return null;
        }
    }

    /** Makes the directory. If it already exists, this does nothing. */
    public void mkdir() throws IOException {
        if(!rootPath.exists()) {
            try {
                rootPath.mkdir();
            } catch (IOException ioe) {
                ErrorManager.println(ioe);
                IOLocation loc = rootPath.getParent();
                // The error names the parent folder as the place lacking write access, or the root
                // itself when it has no parent.
                if(loc==null) loc = rootPath;
                throw new IOException(Strings.Get("IO.NoWriteAccess",loc.getName()));
            }
        }
    }

    /** Creates a sub-directory named dir. Does nothing if already exists. */
    public void mkdir(String dir) throws IOException {
        // The root is created first so the child mkdir has a parent to go into.
        this.mkdir();
        IOLocation loc = rootPath.getChild(dir);
        if(!loc.exists()) {
            try {
                loc.mkdir();
            } catch (IOException ioe) {
                ErrorManager.println(ioe);
                // Unlike mkdir(), the message here names the root folder, which is where the
                // sub-directory could not be made.
                throw new IOException(Strings.Get("IO.NoWriteAccess",rootPath.getName()));
            }
        }
    }

    /** Returns an OutputStream to write to a file. */
    public OutputStream getOutputStream(String name) throws IOException {
        IOLocation outFile = rootPath.getChild(name);
        return outFile.createOutputStream();
    }

    /** Returns a Reader to read the specified resources. If the resource could
     * not be read, this will return null. */
    public Reader getReader(String name) throws IOException {
        IOLocation inFile = rootPath.getChild(name);
        // A missing resource gives null rather than an exception, so callers must check the
        // result.
        if(!inFile.exists()) return null;
        return new InputStreamReader(inFile.createInputStream());
    }

    public IOLocation getChildLocation(String resource) throws IOException {
        if(rootPath!=null) return rootPath.getChild(resource);
        return null;
    }

    public void open() throws IOException {
        if(rootPath instanceof K12ShareProjectLocation) {
            K12ShareProjectLocation onlineLocation = (K12ShareProjectLocation)rootPath;
            if(onlineLocation.exists()) {
                onlineLocation.getConnection().openProject(onlineLocation.getProject());
            } else {
                onlineLocation.createOnline();
            }
            onlineLocation.getConnection().startSaveSession(onlineLocation.getProject());
        }
    }

    @Override
    public void close() throws IOException {
        if(rootPath instanceof K12ShareProjectLocation) {
            K12ShareProjectLocation onlineLocation = (K12ShareProjectLocation)rootPath;
            K12ShareConnection connection = onlineLocation.getConnection();
            Project project = onlineLocation.getProject();
            connection.commitSaveSession(project);
            Map<String,String> newInfo = new HashMap<String,String>();
            newInfo.put("setAsDefault", onlineLocation.isDefault()?"1":"0");
            // indexFile must have been set by setIndexResourceName() before close() on a cloud
            // project, or this line throws NullPointerException; the project is recorded under the
            // index file's name, not the folder's.
            newInfo.put("name", indexFile.getName());
            newInfo.put("extension", onlineLocation.getExtension());
            connection.updateProjectInfo(project, newInfo);
            connection.closeProject(project);
        }
    }
    
    /**
     * Returns null for non-cloud roots and when reading the public key fails, so callers appending
     * it must handle null.
     */
    public String getURLExtension() {
        if(rootPath instanceof K12ShareLocation) {
            try {
                return LocationFolderWriterDestination.getPublicKeyExtension((K12ShareLocation)rootPath);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }
    
    static public String getPublicKeyExtension(K12ShareLocation k12location) throws IOException {
        // For a user whose public key is "k", this yields "?authKey=k".
        return "?authKey="+k12location.getConnection().getUser().getPublicKey();
    }
}
