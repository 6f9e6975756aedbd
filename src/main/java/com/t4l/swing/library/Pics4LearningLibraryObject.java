/*
 * Models a node of the Pics4Learning browse tree: the root category list, one category's
 * subcategories, or a subcategory or search query whose results are images. Every node holds an
 * ExtendedURL, and any URL containing "?" counts as a container. listChildren calls parseURL,
 * which downloads the XML and scans it line by line. Each category, subcategory or image line
 * becomes an ExtendedURL whose "parent" key points back to this node, and these are wrapped as
 * child objects. searchChildren works only on the root: it builds a query URL and lists that. All
 * built URLs append the JVM default locale.
 */
package com.t4l.swing.library;

import com.t4l.Cancellable;
import com.t4l.error.ErrorManager;
import com.t4l.io.MiscIO;
import com.t4l.net.ExtendedURL;
import com.t4l.swing.ResourceLabel;
import com.t4l.swing.SortedListModel;
import com.t4l.swing.TaskDescription;
import com.t4l.util.Strings;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

public class Pics4LearningLibraryObject implements ResourceObject {
	/**
	 * The base already contains "?", so every URL built from it is treated as a container by
	 * urlIsQuery.
	 */
	public static final String queryBase = "http://www.pics4learning.com/query.xml?";

	public static String getPicsQueryBase() {
		// With a default locale of en_US this gives "...query.xml?&locale=en_US"; the locale is
		// read anew on each call.
		return queryBase+"&locale="+Locale.getDefault();
	}
	public static String getPicsCategoryBase() {
		return getPicsQueryBase()+"&category=root";
	}
	
	public static final long thresholdErrorWait = 2500;

	ExtendedURL url;
	LibraryPanel library;
	boolean isRoot = false;

	/**
	 * The root's URL equals getPicsCategoryBase(), which getLibraryKey matches, and isRoot is what
	 * permits searching.
	 */
	public Pics4LearningLibraryObject(LibraryPanel library) {
		this.library = library;
		url = new ExtendedURL(getPicsCategoryBase());
		url.setName("Pics4Learning");
		isRoot = true;
	}
	public Pics4LearningLibraryObject(LibraryPanel library, ExtendedURL url) {
		this.library = library;
		this.url = url;
		if (url.get("levenshtein") != null) {
			try {
				int l = Integer.parseInt((String) url.get("levenshtein"));
				setWeight(l);
			}
			catch (Exception e) {}
		}
	}
	public Pics4LearningLibraryObject(LibraryPanel library, URL url) {
		this.library = library;
		this.url = new ExtendedURL(url);
	}

	public String getLibraryKey() {
		// The comparison uses the current default locale, so a root built under another locale no
		// longer matches and gets null.
		if (url.toString().equals(getPicsCategoryBase()))
			return LibraryPanel.KEY_PICS4LEARNING;
		return null;
	}

	public String getName() {
		return url.getName();
	}

	public void setName(String name) {
		if (name == null)
			throw new NullPointerException();
		url.setName(name);
	}

	/**
	 * Category and query nodes contain "?". Image nodes built from a "src" URL are leaves unless
	 * that URL itself has a query.
	 */
	public boolean isResourceContainer() {
		return urlIsQuery(url.getURL());
	}

	public ResourceObject[] listChildren(SortedListModel lm, Cancellable cancellable) {
		// Returns null when the server is unavailable, when the download or parse fails, or when
		// the task is cancelled.
		if (!Pics4Learning.isAvailable()) return null;
		ResourceObject[] children = null;

		Vector v = parseURL(url.getURL(), cancellable);
		if (v == null) return null;
		// With a list model, children go into it and null is returned: one by one through the
		// panel when there is one, otherwise in a single addAll.
		if (lm != null) {
			if (library != null) {
				for (int i = 0; i < v.size(); i++) {
					if (cancellable != null && cancellable.isCancelled())
						return null;
					Pics4LearningLibraryObject lo = new Pics4LearningLibraryObject(library, (ExtendedURL) v.get(i));
					lo.setParent(this);
					library.addToList(lm, lo, null, cancellable);
				}
			}
			else {
				Vector<Pics4LearningLibraryObject> newLibraryObjects = new Vector<Pics4LearningLibraryObject>();
				for (int i = 0; i < v.size(); i++) {
					if (cancellable != null && cancellable.isCancelled())
						return null;
					Pics4LearningLibraryObject lo = new Pics4LearningLibraryObject(library, (ExtendedURL) v.get(i));
					lo.setParent(this);
					newLibraryObjects.add(lo);
				}
				lm.addAll(newLibraryObjects.toArray());
			}
			return null;
		}
		// Without a list model, the children are returned as an array, each with this node set as
		// its parent.
		children = new ResourceObject[v.size()];
		for (int i = 0; i < children.length; i++) {
			if (cancellable != null && cancellable.isCancelled())
				return null;
			Pics4LearningLibraryObject lo = new Pics4LearningLibraryObject(library, (ExtendedURL) v.get(i));
			lo.setParent(this);
			children[i] = lo;
		}
		if (cancellable != null && cancellable.isCancelled())
			return null;
		return children;
	}
	public ExtendedURL getURL() {
		return url;
	}

	private boolean urlIsQuery(URL u) {
		String s = u.toString();
		return (s.indexOf("?") != -1);
	}

	/**
	 * Decodes the downloaded bytes as ISO-8859-1. Each tag must begin a trimmed line to be
	 * recognised.
	 */
	private Vector parseURL(URL url, Cancellable cancellable) {
		TaskDescription monitor = new TaskDescription();
		if (cancellable != null)
			monitor.bind(cancellable);
		byte xml[] = MiscIO.download(url, monitor);
		Vector v = new Vector();
		try {
			ByteArrayInputStream bais = new ByteArrayInputStream(xml);
			Charset cs = Charset.forName("ISO-8859-1");
			InputStreamReader isr = new InputStreamReader(bais, cs);
			BufferedReader br = new BufferedReader(isr);
			// Whether this is a root listing is decided from the URL text, not from the isRoot
			// field.
			boolean isRoot = url.toString().indexOf("category=root") != -1;
			String s2, parent = null;
			s2 = br.readLine();
			while (s2 != null) {
				s2 = s2.trim();
				if (s2.startsWith("<category")) {
					// Remembers the latest category name, so the subcategory lines that follow it
					// are built under that category.
					parent = parseTag(s2);
					if (isRoot) {
						// For example, category "Wild Animals" gives "...&category=Wild+Animals".
						String epath = getPicsQueryBase() + "&category=" + parent;
						// escape spaces and quotes
						epath = MiscIO.replaceText(epath, " ", "+");
						epath = MiscIO.replaceText(epath, "'", "\\'");
						ExtendedURL eu = new ExtendedURL(new URL(epath));
						eu.setName(parent);
						eu.put("parent", this);
						v.add(eu);
					}
				}
				else if (s2.startsWith("<subcategory")) {
					String child = parseTag(s2);
					if (!isRoot) {
						// For example, category "Animals" with subcategory "Big Cats" gives
						// "...&category=Animals&subcategory=Big%20Cats".
						String epath = getPicsQueryBase() + "&category=" + parent
								+ "&subcategory=" + child;
						epath = MiscIO.replaceText(epath, " ", "%20");
						epath = MiscIO.replaceText(epath, "'", "%27");
						ExtendedURL eu = new ExtendedURL(new URL(epath));
						eu.setName(child);
						eu.put("parent", this);
						v.add(eu);
					}
				}
				else if (s2.startsWith("<image>")) {
					// Joins the lines between <image> and </image> with newlines and hands them to
					// parseKeys.
					String k = "";
					s2 = br.readLine().trim();
					while (s2 != null && !s2.startsWith("</image>")) {
						k = k + s2 + "\n";
						s2 = br.readLine();
						if (s2 != null)
							s2 = s2.trim();
					}
					ExtendedURL eu = parseKeys(k);
					if (eu != null) {
						eu.put("parent", this);
						v.add(eu);
					}
				}
				s2 = br.readLine();
			}
			br.close();
			isr.close();
			bais.close();
			return v;
		}
		catch (Exception e) {
			// Any failure yields null, which listChildren returns as no children.
			ErrorManager.println(e);
			return null;
		}
	}
	/**
	 * Returns the text between the first two double quotes, so `<category name="Plants">` gives
	 * "Plants". If no second quote follows, the substring call throws and null is returned.
	 */
	protected String parseTag(String s) {
		try {
			String n = s.substring(s.indexOf("\"") + 1);
			n = n.substring(0, n.indexOf("\""));
			return n;
		}
		catch (Exception e) {
			return null;
		}
	}
	/**
	 * Turns each <key>value</key> element into a table entry, so "<name>Oak</name>" maps "name" to
	 * "Oak". A value split over several lines accumulates in s until its closing tag appears.
	 */
	private ExtendedURL parseKeys(String keys) {
		try {
			Hashtable hashtable = new Hashtable();
			BufferedReader br = new BufferedReader(new StringReader(keys));
			String nextLine = br.readLine();
			String key = null;
			String data = null;
			String s = "";
			while (nextLine != null) {
				s = s + nextLine;
				s = s.trim();
				if (key == null && s.charAt(0) == '<') {
					s = s.substring(1);
					key = s.substring(0, s.indexOf(">"));
					s = s.substring(key.length() + 1);
				}
				if (s.indexOf("</" + key + ">") != -1) {
					data = s.substring(0, s.indexOf("</" + key + ">"));
					// Spaces in http values are encoded as %20 so that they can be parsed as URLs.
					if (data.startsWith("http:/"))
						data = MiscIO.replaceText(data, " ", "%20");
					hashtable.put(key, data);
					s = "";
					key = null;
				}
				nextLine = br.readLine();
			}
			// thumbwidth and thumbheight must be present and numeric. Otherwise a
			// NumberFormatException escapes this method, and parseURL returns null for the whole
			// listing.
			int width = Integer.parseInt((String) hashtable.get("thumbwidth"));
			int height = Integer.parseInt((String) hashtable.get("thumbheight"));
			// An image without "src" is skipped by parseURL.
			if (hashtable.get("src") == null)
				return null;
			ExtendedURL eu = new ExtendedURL(new URL((String) hashtable
					.get("src")));
			// save the hashtable information in the ExtendedURL
			Enumeration e = hashtable.keys();
			while (e.hasMoreElements()) {
				String k = (String) e.nextElement();
				eu.put(k, hashtable.get(k));
			}
			if (hashtable.get("name") != null)
				eu.setName((String) hashtable.get("name"));
			return eu;
		}
		catch (IOException e) {
			ErrorManager.println(e);
			throw new RuntimeException(Strings.Get("LibraryPanel.ImageRetrieveError"));
		}
	}
	public Object getObject() {
		return url;
	}

	/**
	 * Children made by parseURL store this node itself, which is returned as is. ExtendedURL or
	 * URL parents are wrapped in new objects.
	 */
	public ResourceObject getParentObject() {
		Object p = url.get("parent");
		if (p == null)
			return null;
		if (p instanceof ExtendedURL) {
			return new Pics4LearningLibraryObject(library, (ExtendedURL) p);
		}
		else if (p instanceof URL) {
			return new Pics4LearningLibraryObject(library, (URL) p);
		}
		else if (p instanceof ResourceObject) {
			return (ResourceObject) p;
		}
		else
			return null;
	}
	/**
	 * The parent is kept in the URL's key table, so it travels with the ExtendedURL.
	 */
	public void setParent(Object parent) {
		url.put("parent", parent);
	}
	public ResourceLabel getResourceLabel() {
		return new URLLibraryFileLabel(this);
	}

	class URLLibraryFileLabel extends LibraryFileLabel {
		public URLLibraryFileLabel(Pics4LearningLibraryObject lo) {
			super(lo, Pics4LearningLibraryObject.this.library);
			initialize(null, lo.getURL());
			if (!lo.isResourceContainer()) {
				ExtendedURL eu = lo.getURL();
				String n = ((String) eu.get("name"));
				String p = ((String) eu.get("photographer"));
				String w = ((String) eu.get("width"));
				String h = ((String) eu.get("height"));
				String s = ((String) eu.get("size"));
				try {
					// A size of "204800" bytes becomes "200k"; a non-numeric or missing size is
					// left unchanged.
					s = (Integer.parseInt(s) / 1024) + "k";
				}
				catch (Throwable e) {
				}
				tooltip = null;
				setToolTipText(n);
			}
		}
	}

	public ResourceObject[] searchChildren(String query, SortedListModel lm,
			boolean recursive, boolean exactMatchesOnly, Cancellable cancellable) {
		// Non-root nodes report the misuse and return an empty array.
		if (!isRoot) {
			System.err
					.println("Pics4LearningLibraryObject.searchChildren cannot be called on non-root objects.");
			return new ResourceObject[0];
		}

		Vector children = new Vector();
		try {
			// URLEncoder turns a space into "+", so "red fox" becomes "&query=red+fox".
			String s = getPicsQueryBase() + "&query=" + URLEncoder.encode(query, "UTF-8");
			Pics4LearningLibraryObject q = new Pics4LearningLibraryObject(
					library, new URL(s));
			// Passing a null model makes listChildren return an array, which is then filtered.
			// exactMatchesOnly keeps only weight 0, taken from each result's "levenshtein" key.
			ResourceObject[] results = q.listChildren(null, cancellable);

			if (results != null) {
				for (int i = 0; i < results.length; i++) {
					boolean add = (exactMatchesOnly && results[i].getWeight() == 0);
					add = add || !exactMatchesOnly;

					if (add) {
						if (lm != null) {
							library.addToList(lm, results[i], null, cancellable);
						}
						else {
							children.add(results[i]);
						}
					}
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return (ResourceObject[]) children
				.toArray(new ResourceObject[children.size()]);
	}

	public int getChildCount() {
		// Every node reports -1; children are only known once listChildren has run.
		return -1;
	}

	public boolean equals(Object obj) {
		if (obj == this)
			return true;
		if (!(obj instanceof Pics4LearningLibraryObject))
			return false;
		Pics4LearningLibraryObject p = (Pics4LearningLibraryObject) obj;
		// Equality compares full URL strings, locale parameter included.
		return p.url.toString().equals(url.toString());
	}

	Comparator defaultComparator;

	public Comparator getSortOrderForChildren() {
		if (defaultComparator == null)
			defaultComparator = new LibraryFileLabelComparator();
		return defaultComparator;
	}

	public boolean isMissing() {
		return false;
	}

	int weight = -1;

	public int getWeight() {
		return weight;
	}

	public void setWeight(int weight) {
		this.weight = weight;
	}

	public void updateLocale(Locale l) {
	}
}
