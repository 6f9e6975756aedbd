/*
 * Writes one exported file to a single IOLocation, reporting write failures as a localized
 * no-write-access message that names the enclosing folder. For cloud project locations, open()
 * opens the existing project or creates it online and then starts a save session; close() commits
 * that session, sends the default flag, name and extension as project info, and closes the
 * project. Other location types make open() and close() do nothing. getIndexURL() gives the link
 * to the saved file, adding the owner's public key for cloud locations.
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
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class LocationFileWriterDestination implements FileWriterDestination {
    public IOLocation loc;
    
    /** Creates a new destination with the specified location to save to. */
    public LocationFileWriterDestination(IOLocation loc) {
        // Rejecting null here lets every other method use loc without its own checks.
        if(loc==null) throw new NullPointerException();
        this.loc = loc;
    }
    
    public boolean isInitialized() { return true; }

    public String getName() {
        return MiscIO.getFileNameWithoutSuffix(loc.getName());
    }

    public OutputStream getOutputStream() throws IOException {
        try {
            return loc.createOutputStream();
        } catch (IOException ioe) {
            // The original exception is logged before being replaced, because the rethrown message
            // keeps only the localized text.
            ErrorManager.println(ioe);
            IOLocation parentLocation = loc.getParent();
            // A location with no parent is named itself in the message, so the message always has
            // a name to show.
            if(parentLocation==null) parentLocation = loc;
            throw new IOException(Strings.Get("IO.NoWriteAccess",parentLocation.getName()));
        }
    }
    
    public Reader getReader() throws IOException {
        return new InputStreamReader(loc.createInputStream());
    }

    
    public URL getIndexURL() {
        // FTP locations yield no index URL.
        if(loc instanceof FTPLocation) return null;
        if(!isInitialized()) return null;
        if(loc instanceof K12ShareLocation) {
            try {
                // Cloud links get "?authKey=" plus the user's public key. If building it fails,
                // the trace is printed and the plain location URL below is returned instead.
                return new URL(loc.getURL().toURI().toString() + LocationFolderWriterDestination.getPublicKeyExtension((K12ShareLocation)loc));
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
        return loc.getURL();
    }
    
    public void open() throws IOException {
        if(loc instanceof K12ShareProjectLocation) {
            K12ShareProjectLocation onlineLocation = (K12ShareProjectLocation)loc;
            // An existing project is reopened; a new one is created online first, so the save
            // session below always starts on a project the connection knows.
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
        if(loc instanceof K12ShareProjectLocation) {
            K12ShareProjectLocation onlineLocation = (K12ShareProjectLocation)loc;
            K12ShareConnection connection = onlineLocation.getConnection();
            Project project = onlineLocation.getProject();
            // The session is committed before the project info is updated and the project closed.
            connection.commitSaveSession(project);
            Map<String,String> newInfo = new HashMap<String,String>();
            // The default flag is sent as the string "1" or "0".
            newInfo.put("setAsDefault", onlineLocation.isDefault()?"1":"0");
            newInfo.put("name", loc.getName());
            newInfo.put("extension", onlineLocation.getExtension());
            connection.updateProjectInfo(project, newInfo);
            connection.closeProject(project);
        }
    }
}
