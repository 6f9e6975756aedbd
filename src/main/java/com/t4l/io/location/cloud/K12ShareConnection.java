/*
 * Holds one logged-in K12Share session and forwards project operations to it, tracking open
 * projects so that openProject and closeProject reach the server once per project. The constructor
 * normalizes the domain, reads the host and XML root element from roaming preferences with
 * built-in defaults, and logs in, throwing IOException when no session is returned. close closes
 * every project still tracked.
 */
package com.t4l.io.location.cloud;

import com.obberex.swing.io.IOLocationGroup;
import com.t4l.Application;
import com.t4l.online.K12Share;
import com.t4l.online.OnlineAppSession;
import com.t4l.online.Project;
import com.t4l.online.ProjectFile;
import com.t4l.online.User;
import com.t4l.prefs.PreferenceManager;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class K12ShareConnection implements IOLocationGroup {

	private static final String HOST_URL = "k12share.com";
	private static final String ROOT_ELEM = "ShareOnline";
	
	private K12Share onlineApp;
	private User user;
	private Set openProjects = new HashSet();
	
	public K12ShareConnection( String username, String password, String domain) throws IOException {
		domain = cleanDomain(domain);
		
		String hostURL = PreferenceManager.roaming.getString("share.online.domain", HOST_URL);
		String xmlRootElement = PreferenceManager.roaming.getString("share.online.xml.root", ROOT_ELEM);
		
		onlineApp = new K12Share( Application.runtimeInstance, domain.toLowerCase(), hostURL, xmlRootElement, username, password, null);
		OnlineAppSession session = onlineApp.login();	
		if( session != null )
			user = session.getUser();
		else
			throw new IOException("Could not connect to to K12Share");
	}
	
	/**
	 * A null or empty domain gives "www"; otherwise the domain is lowercased and the host suffix
	 * and one trailing dot are removed, so "School.k12share.com" becomes "school".
	 */
	private String cleanDomain(String domain) {
		if( domain == null || domain.length() == 0 )
			domain = "www";
		domain = domain.toLowerCase();
		if( domain.endsWith(HOST_URL) )
			domain = domain.substring(0, domain.length() - HOST_URL.length());
		if( domain.endsWith(".") )
			domain = domain.substring(0, domain.length() - 1);
		return domain;
	}
	
	public User getUser() throws IOException {
		// The constructor normally sets user from the session, so whoAmI is asked only when that
		// user was null.
		if( user == null )
			user = onlineApp.whoAmI();
		return user;
	}
	
	public void openProject(Project p) throws IOException {
		// Membership uses Project's equals and hashCode; a project already tracked is not opened
		// again.
		if( openProjects.contains(p) )
			return;
		onlineApp.openProject(p);
		openProjects.add(p);
	}
	
	public void closeProject(Project p) throws IOException {
		if( !openProjects.contains(p) )
			return;
		
		onlineApp.closeProject(p);
		openProjects.remove(p);
	}

	/**
	 * Create a project and track it as open.
	 */
	public Project createProject(String nameForNewProject, String extension, boolean isDefault) throws IOException {
		// get user we are logged in as
		User me = getUser();
		// create!
		Project newProject = onlineApp.createProjectEntry(nameForNewProject, me.getLanguage(), extension, isDefault);
		// add to opened projects
		openProjects.add(newProject);
		
		// The new project is tracked as open without a call to openProject, so close will still
		// close it.
		return newProject;
	}
	
	public void close() throws IOException {
		// close all projects
		Set toClose = new HashSet(openProjects);
		// Iterates over a copy because closeProject removes from openProjects, and removing from a
		// HashSet while iterating over it throws ConcurrentModificationException.
		Iterator iter = toClose.iterator();
		while(iter.hasNext())
			closeProject((Project) iter.next());
	}

	public void uploadFile(Project project, String name, String dirPath, File file) throws IOException {
		onlineApp.uploadFile(project, name, dirPath, file);
	}

	public byte[] downloadFile(ProjectFile fileToDownload) throws IOException {
		return onlineApp.downloadFile(fileToDownload);
	}

	public Project[] listAllProjects() throws IOException {
		return onlineApp.listAllProjects();
	}

	public void makeDefault(Project project, boolean newDefault) throws IOException {
		Map newValues = new HashMap();
		// The flag is sent as the string "1" or "0" under "setAsDefault" through
		// updateProjectInfo.
		newValues.put("setAsDefault", newDefault ? "1" : "0");
		updateProjectInfo(project, newValues);
	}
	
	public Object addConsumer() {
		return null;
	}

	public void releaseConsumer(Object key) {
	}

	public void deleteProject(Project project) throws IOException {
		onlineApp.deleteProject(project);
	}

	public void startSaveSession(Project project) throws IOException {
		onlineApp.startSaveSession(project);
	}
	public void commitSaveSession(Project project) throws IOException {
		onlineApp.commitSaveSession(project);
	}

	public void updateProjectInfo(Project project, Map newInfo) throws IOException {
		onlineApp.updateProjectInfo(project, newInfo);
	}
	
	
}
