/*
 * Resolves the MIME type of a file or file name. The javax.activation FileTypeMap is tried first
 * through reflection and its answer is kept unless it is application/octet-stream. Otherwise the
 * suffix is looked up in a text table of lines of the form type followed by suffixes, with '#'
 * marking comment lines. That table comes from the roaming preference com.t4l.mimeMap, whose
 * default is the bundled resources/mimetypes.default, or the built-in string below if that
 * resource cannot be read.
 */
package com.t4l.io;

import com.t4l.error.ErrorManager;
import com.t4l.prefs.PreferenceManager;
import com.t4l.util.StringTokenizer;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.lang.reflect.Method;
import java.net.URL;

public class MimeTypes
{
	/**
	 * Public and reassigned by the static block; getMimeTypeForFileType reads it only as the
	 * fallback when the preference is unset.
	 */
	public static String	defaultMimeMap;
	static
	{
		defaultMimeMap = new StringBuffer().append(
				"text/xml xml\n").append(
				"text/html\thtm html shtml\n").append(
				"text/plain java c cc cpp h txt pm ph pl sh bat properties\n").append(
				"text/rtf rtf\n").append(
				"text/x-javahelp hs jhm\n").append(
				"video/avi avi\n").append(
				"video/quicktime mov\n").append(
				"video/mpeg mp4 m4v m4a\n").append(
				"application/x-shockwave-flash swf\n").append(
				"audio/mp3 mp3\n").toString();
		// The resource replaces the built-in table only after it has been read to the end. A
		// missing resource (a null URL) or a read error throws and is logged, and the built-in
		// table is kept.
		try
		{
			StringBuffer buffer = new StringBuffer();
			URL url = MimeTypes.class.getResource("resources/mimetypes.default");
			BufferedReader in = new BufferedReader(new InputStreamReader(url
					.openStream()));
			String inputLine;
			while ((inputLine = in.readLine()) != null)
			{
				buffer.append(inputLine);
				buffer.append("\n");
			}
			in.close();
			defaultMimeMap = buffer.toString();
		}
		catch (Exception e)
		{
			ErrorManager.println(e);
		}
	}

	/**
	 * Gets the primary type of the specified file based on its extension.
	 * @param file File
	 * @return String
	 */
	public static String getPrimaryType(File file)
	{
		// Example: "video/quicktime" gives "video", and a value without a slash is returned whole.
		// The "unknown/unknown" that getMimeType returns for an unresolved suffix gives "unknown".
		String s = MimeTypes.getMimeType(file);
		if (s == null || s.length() == 0)
		{
			return "unknown";
		}
		if (s.length() > 0 && s.indexOf("/") == -1)
		{
			return s;
		}
		return s.substring(0, s.indexOf("/"));
	}

	public static String getMimeType(File file)
	{
		// first we try to do it just the way Java wants to
		try
		{
			// Reflection lets this run when the activation classes are absent; any Throwable,
			// including a missing class, falls through to the table lookup.
			Class fileTypeMapClass = Class.forName("javax.activation.FileTypeMap");
			Method m = fileTypeMapClass.getMethod("getDefaultFileTypeMap", null);
			Object fileTypeMap = m.invoke(null, null);
			m = fileTypeMapClass.getMethod("getContentType", file.getClass());
			String mimeType = (String) m.invoke(fileTypeMap, file);
			// Octet-stream is that map's answer for types it does not know, so it is treated as no
			// answer.
			if (!"application/octet-stream".equals(mimeType))
			{
				return mimeType;
			}
		}
		catch (Throwable t)
		{
		}
		// then, if that didn't work, we try to do it our way
		String fileType = MiscIO.getFileType(file, true);
		return getMimeTypeForFileType(fileType);
	}

	public static String getMimeType(String fileName)
	{
		// first we try to do it just the way Java wants to
		try
		{
			Class fileTypeMapClass = Class.forName("javax.activation.FileTypeMap");
			Method m = fileTypeMapClass.getMethod("getDefaultFileTypeMap", null);
			Object fileTypeMap = m.invoke(null, null);
			m = fileTypeMapClass.getMethod("getContentType", fileName.getClass());
			String mimeType = (String) m.invoke(fileTypeMap, fileName);
			if (!"application/octet-stream".equals(mimeType))
			{
				return mimeType;
			}
		}
		catch (Throwable t)
		{
		}
		// then, if that didn't work, we try to do it our way
		String fileType = MiscIO.getSuffix(fileName, true, 10);
		return getMimeTypeForFileType(fileType);
	}

	/**
	 * Returns the type of the first line that lists the suffix, compared ignoring case, and
	 * "unknown/unknown" for a null or empty suffix or no match. Example with the built-in table:
	 * "MOV" matches the line "video/quicktime mov" and gives "video/quicktime". The table is read
	 * again from preferences on every call, so changes take effect at once.
	 */
	public static String getMimeTypeForFileType(String fileType)
	{
		if (fileType == null || fileType.length() == 0)
		{
			return "unknown/unknown";
		}
		String storedTypes = PreferenceManager.roaming.getString("com.t4l.mimeMap",
				defaultMimeMap);
		BufferedReader br = new BufferedReader(new StringReader(storedTypes));

		try
		{
			String s = br.readLine();
			while (s != null)
			{
				// Empty lines and lines starting with '#' are skipped.
				if (s.length() > 0 && s.charAt(0) != '#')
				{
					StringTokenizer st;
					st = new StringTokenizer(s);
					// The first token of a line is the type; a line with only a type has no
					// suffixes and matches nothing.
					String mimeType = st.nextToken();
					while (st.hasMoreTokens())
					{
						if (st.nextToken().equalsIgnoreCase(fileType))
						{
							return mimeType;
						}
					}
				}
				s = br.readLine();
			}
		}
		catch (IOException e)
		{
			ErrorManager.println(e);
		}
		return "unknown/unknown";
	}
}
