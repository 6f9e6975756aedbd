/*
 * Lists the URLs of resources directly under a classpath path, either as the children of a
 * filesystem directory or as the jar entries whose names start with that path. If the class loader
 * cannot find the path, it falls back to the jar or class directory that holds ClasspathUtils
 * itself. A LinkedHashSet keeps the discovery order and drops duplicates.
 */
package com.t4l.util;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * This class <code>ClasspathUtils</code> is for listing resources on the
 * classpath. It handles files and jar files.
 */

public class ClasspathUtils {
	/**
	 * list all resources at a base classpath
	 * 
	 * @param path
	 *            The base classpath to search.
	 * @return an array of resources
	 * @throws IOException
	 */
	public static URL[] listResources(String path) throws IOException {
		LinkedHashSet result = new LinkedHashSet();
		URL resource = ClasspathUtils.class.getClassLoader().getResource(path);
		if (resource == null) {
			resource = new URL(getJarPath());
		}
		String name = resource.toString();
		// A resource URL containing .jar or .zip is read as an archive; anything else is treated
		// as a directory.
		if (name.indexOf(".jar") == -1 && name.indexOf(".zip") == -1) {
			listFile(result, resource);
		} else {
			listJar(result, resource, path);
		}

		return (URL[]) result.toArray(new URL[result.size()]);
	}

	private static void listFile(LinkedHashSet result, URL resource) throws MalformedURLException {
		// Only %20 is decoded. Just the directory's immediate children are listed, and anything
		// that is not an existing directory yields nothing.
		String filePath = resource.getFile().replaceAll("%20", " ");
		File f = new File(filePath);
		if (f.exists() && f.isDirectory()) {

			File[] list = f.listFiles();
			for (int i = 0; i < list.length; i++) {
				result.add(list[i].toURL());
			}
		}
	}

	private static void listJar(LinkedHashSet result, URL resource, String path) throws IOException {
		// This copy has %20 decoded so that JarFile can open the file.
		String fullPath = resource.getFile().replaceAll("%20", " ");
		int idx = fullPath.indexOf(".jar");
		String filePath = fullPath.substring(0, idx + 4);
		if (filePath.startsWith("file:")) {
			filePath = filePath.substring(5);
		}
		// This second copy keeps the URL encoding, so it can be placed into the jar: URLs built
		// below.
		fullPath = resource.getFile();
		fullPath = fullPath.substring(0, fullPath.indexOf(".jar") + 4);
		if (fullPath.startsWith("file:")) {
			fullPath = fullPath.substring(5);
		}
		JarFile jarFile = new JarFile(filePath);
		Enumeration entries = jarFile.entries();
		while (entries.hasMoreElements()) {
			JarEntry entry = (JarEntry) entries.nextElement();
			String entryPath = entry.getName();

			// This is a plain prefix test on entry names, so the path "img" also matches
			// "images/a.png".
			if (entryPath.startsWith(path)) {

				if (!entryPath.startsWith("/")) {
					entryPath = "/" + entryPath;
				}
				String protocol = "jar:file:";
				// Paths without a leading slash, such as "C:/x.jar", get one added, which gives
				// "jar:file:/C:/x.jar!/entry".
				if (!fullPath.startsWith("/")) {
					protocol = protocol + "/";

				}
				URL url = new URL(protocol + fullPath + "!" + entryPath);
				result.add(url);

			}

		}
	}

	private static String getJarPath() {
		ClasspathUtils cpu = new ClasspathUtils();
		Class cls = ClasspathUtils.class;
		String cn = cls.getName();
		String rn = cn.replace('.', '/') + ".class";
		String path = cpu.getClass().getClassLoader().getResource(rn).getPath();
		// Inside a jar the path looks like "file:/a/app.jar!/…", and the part before the bang is
		// returned. For a class directory, the class's own relative path is cut off the end,
		// turning "/a/classes/…/ClasspathUtils.class" into "file:/a/classes/".
		int ix = path.indexOf("!");
		if (ix >= 0) {
			return path.substring(0, ix);
		} else {
			return "file:" + path.substring(0, path.length() - rn.length());
		}

	}

}
