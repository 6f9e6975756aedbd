/*
 * Sends the sharing service's actions through the inherited POST call and turns its XML replies
 * into users and projects. Most actions go through post, which parses the reply into a DOM
 * document. Upload and download call getResponseFromPOST directly and keep the reply as raw bytes.
 * Every action that names a project starts from projectVars, which sends the project's id as
 * "projectId". startSaveSession and commitSaveSession send the same save-session action and differ
 * only in their "action" value, "start" or "commit"; nothing here checks that the two calls are
 * paired.
 */
package com.t4l.online;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.t4l.Application;
import com.t4l.prefs.PreferenceManager;

/** The online project sharing service: projects of the logged in user, and their files. */
public class K12Share extends OnlineApp {
	/** Whether the service is offered (the "share.online.enabled" preference). */
	public static boolean isEnabled() {
		// This is false when the roaming preferences are not loaded, and also when the key is
		// absent, because the default given is false.
		return PreferenceManager.roaming != null && PreferenceManager.roaming.getBoolean("share.online.enabled", false);
	}

	public K12Share(Application app, String subdomain, String domain, String rootXMLElement, String user, String password, String organizationID) {
		super(app, subdomain, domain, rootXMLElement, user, password, organizationID);
	}

	/**
	 * The raw reply bytes are parsed with the inherited parseBuffer even when the caller ignores
	 * the resulting document.
	 */
	private Document post(String action, URLVariables vars) throws IOException {
		return parseBuffer(getResponseFromPOST(action, vars));
	}

	/**
	 * Builds a variable list holding only the project's id; callers append their own fields after
	 * it.
	 */
	private static URLVariables projectVars(Project p) {
		URLVariables vars = new URLVariables();
		vars.addValue(new URLVariables.StringVariable("projectId", p.getId()));
		return vars;
	}

	public User whoAmI() throws IOException {
		return OnlineAppSessionFactory.createUser(post(ACTION_KEY_WHOAMI, new URLVariables()));
	}

	public void openProject(Project p) throws IOException {
		post(ACTION_KEY_OPEN, projectVars(p));
	}

	public void closeProject(Project p) throws IOException {
		post(ACTION_KEY_CLOSE, projectVars(p));
	}

	public Project createProjectEntry(String name, Language language, String extension, boolean isDefault) throws IOException {
		URLVariables vars = new URLVariables();
		vars.addValue(new URLVariables.StringVariable("title", name));
		// A language with no id is left out of the request rather than sent empty.
		if (language != null && language.getId() != null)
			vars.addValue(new URLVariables.StringVariable("languageId", language.getId()));
		vars.addValue(new URLVariables.StringVariable("type", extension));
		vars.addValue(new URLVariables.StringVariable("setAsDefault", isDefault ? "1" : "0"));
		// The reply is read as a project list and only its first entry is returned. An empty list,
		// which a null document also gives, becomes an IOException naming the project.
		Project[] p = readProjects(post(ACTION_KEY_CREATE_FILE, vars));
		if (p.length == 0)
			throw new IOException("The project \"" + name + "\" could not be created.");
		return p[0];
	}

	public void uploadFile(Project project, String name, String dirPath, File file) throws IOException {
		URLVariables vars = projectVars(project);
		vars.addValue(new URLVariables.StringVariable("name", name));
		// A null directory is sent as the empty string, as downloadFile also does, so both methods
		// send the same value for it.
		vars.addValue(new URLVariables.StringVariable("dirPath", dirPath == null ? "" : dirPath));
		vars.addValue(new URLVariables.FileVariable("file", name, file));
		// The reply is discarded unparsed, so a failure can only show as an exception thrown by
		// getResponseFromPOST.
		getResponseFromPOST(ACTION_KEY_UPLOAD_FILE, vars);
	}

	public byte[] downloadFile(ProjectFile f) throws IOException {
		URLVariables vars = new URLVariables();
		vars.addValue(new URLVariables.StringVariable("projectId", f.getProjectId()));
		vars.addValue(new URLVariables.StringVariable("name", f.getName()));
		vars.addValue(new URLVariables.StringVariable("dirPath", f.getDirPath() == null ? "" : f.getDirPath()));
		// Returns the reply bytes as they are, without parsing them as XML.
		return getResponseFromPOST(ACTION_KEY_DOWNLOAD_FILE, vars);
	}

	public Project[] listAllProjects() throws IOException {
		return readProjects(post(ACTION_KEY_LIST_ALL_PROJECTS, new URLVariables()));
	}

	public void deleteProject(Project p) throws IOException {
		post(ACTION_KEY_DELETE_PROJECT, projectVars(p));
	}

	public void startSaveSession(Project p) throws IOException {
		URLVariables vars = projectVars(p);
		vars.addValue(new URLVariables.StringVariable("action", "start"));
		post(ACTION_KEY_SAVE_SESSION, vars);
	}

	public void commitSaveSession(Project p) throws IOException {
		URLVariables vars = projectVars(p);
		vars.addValue(new URLVariables.StringVariable("action", "commit"));
		post(ACTION_KEY_SAVE_SESSION, vars);
	}

	public void updateProjectInfo(Project p, Map newInfo) throws IOException {
		URLVariables vars = projectVars(p);
		// Each map entry becomes one more string variable after projectId, added in the map's
		// iteration order. Keys and values are turned to text with String.valueOf, so a null value
		// is sent as "null".
		Iterator i = newInfo.keySet().iterator();
		while (i.hasNext()) {
			Object key = i.next();
			vars.addValue(new URLVariables.StringVariable(String.valueOf(key), String.valueOf(newInfo.get(key))));
		}
		post(ACTION_KEY_UPDATE_PROJECT_INFO, vars);
	}

	/** The "Project" elements of a response. */
	private static Project[] readProjects(Document doc) {
		// Collects every Project element anywhere in the reply, in document order; a null document
		// gives an empty array.
		Vector<Project> v = new Vector<Project>();
		if (doc != null) {
			NodeList list = doc.getElementsByTagName("Project");
			for (int i = 0; i < list.getLength(); i++) {
				Element e = (Element) list.item(i);
				String t = OnlineAppSessionFactory.text(e, "LanguageId");
				// A language is built only when the LanguageId text exists, and its name may still
				// be null.
				Language lang = t == null ? null : new Language(t, OnlineAppSessionFactory.text(e, "Language"));
				// Each field comes from a text lookup that returns null when the child element or
				// attribute is missing. IsDefault counts as true only for the exact trimmed text
				// "1", so "true" or a missing value reads as false.
				v.add(new Project(OnlineAppSessionFactory.text(e, "Id"), OnlineAppSessionFactory.text(e, "Type"),
						OnlineAppSessionFactory.text(e, "Title"), OnlineAppSessionFactory.text(e, "Description"),
						OnlineAppSessionFactory.text(e, "PreviewURL"), OnlineAppSessionFactory.text(e, "DateLastModified"),
						OnlineAppSessionFactory.text(e, "Size"), lang, OnlineAppSessionFactory.text(e, "PublicURL"),
						"1".equals(OnlineAppSessionFactory.text(e, "IsDefault")), OnlineAppSessionFactory.text(e, "Extension")));
			}
		}
		return v.toArray(new Project[v.size()]);
	}
}
