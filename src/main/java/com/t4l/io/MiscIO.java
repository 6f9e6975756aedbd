package com.t4l.io;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.text.Normalizer;
import java.util.Hashtable;
import java.util.Vector;
import java.util.zip.CRC32;

import com.obberex.swing.io.IOLocation;
import com.t4l.SystemConfiguration;
import com.t4l.net.AuthenticatingURL;
import com.t4l.swing.TaskDescription;
import com.t4l.util.Strings;

/** Static file, stream and string helpers. */
public class MiscIO {

	private static final Vector<File> specialFolders = new Vector<File>();
	/**
	 * Each folder's writability as it was before setSpecialFoldersWritable(), kept for
	 * resetSpecialFolderWritability().
	 */
	private static final Hashtable<File, Boolean> specialFolderWritability = new Hashtable<File, Boolean>();

	/** Prepares the temp file manager when it has not been initialized yet. */
	public static void initialize() {
		// Keeps a log name set by an earlier FileManager.initialize call.
		if (FileManager.getTempDirectory() == null)
			FileManager.initialize("tmp.log");
		String[] paths = { SystemConfiguration.desktop, SystemConfiguration.mydocuments,
				SystemConfiguration.mymusic, SystemConfiguration.mypictures, SystemConfiguration.myvideos };
		for (int i = 0; i < paths.length; i++) {
			// Folders the system configuration does not know are skipped.
			if (paths[i] != null)
				specialFolders.add(new File(paths[i]));
		}
	}

	// ---------------------------------------------------------------- names

	/** The suffix (without the dot) of a file's name, or "" when it has none. */
	public static String getSuffix(File file) {
		return getSuffix(file.getName());
	}

	public static String getSuffix(String name) {
		return getSuffix(name, false);
	}

	/** The suffix of a name or URL (query and anchor ignored), optionally lower case. */
	public static String getSuffix(String name, boolean lowerCase) {
		if (name == null)
			return "";
		int q = name.indexOf('?');
		if (q >= 0 && name.indexOf("://") > 0)
			name = name.substring(0, q);
		int slash = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
		int dot = name.lastIndexOf('.');
		// A dot before the last separator belongs to a folder, so "dir.v2/file" has no suffix.
		if (dot <= slash)
			return "";
		String s = name.substring(dot + 1);
		return lowerCase ? s.toLowerCase() : s;
	}

	/** As getSuffix(String,boolean), but null when the suffix is longer than maxLength. */
	public static String getSuffix(String name, boolean lowerCase, int maxLength) {
		String s = getSuffix(name, lowerCase);
		// Null, rather than "", marks a suffix too long to count.
		if (s.length() > maxLength)
			return null;
		return s;
	}

	public static String getFileNameWithoutSuffix(File file) {
		return getFileNameWithoutSuffix(file.getName());
	}

	public static String getFileNameWithoutSuffix(String name) {
		if (name == null)
			return null;
		int slash = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
		int dot = name.lastIndexOf('.');
		// A dot at the start of the name is not a suffix: ".profile" stays whole.
		if (dot <= slash + 1)
			return name;
		// Any folder part is kept: "a/b.txt" gives "a/b".
		return name.substring(0, dot);
	}

	/** The type of a file, taken from its suffix (lower case when asked); "" when there is no file. */
	public static String getFileType(File file, boolean lowerCase) {
		// Returns "" for no file, while the URL versions return null.
		if (file == null)
			return "";
		return getSuffix(file.getName(), lowerCase);
	}

	public static String getFileType(URL url, boolean lowerCase) {
		if (url == null)
			return null;
		return getSuffix(url.getPath(), lowerCase);
	}

	public static String getFileType(AuthenticatingURL url, boolean lowerCase) {
		if (url == null)
			return null;
		return getSuffix(url.getPath(), lowerCase);
	}

	/** The last part of a URL's path, decoded. */
	public static String getFileName(URL url) {
		String path = url.getPath();
		// A trailing slash is dropped, so "/docs/" gives "docs".
		if (path.endsWith("/"))
			path = path.substring(0, path.length() - 1);
		path = path.substring(path.lastIndexOf('/') + 1);
		try {
			// Decodes %xx escapes and '+' as a space. If decoding fails, the raw segment is
			// returned.
			return URLDecoder.decode(path, "UTF-8");
		} catch (Exception e) {
			return path;
		}
	}

	/** A file's name as shown to users: without its suffix. */
	public static String getHumanReadableFileName(File file) {
		if (file == null)
			return null;
		return getFileNameWithoutSuffix(file.getName());
	}

	/** The string table's entry for a name, or null. */
	public static String getLocalizedName(String name) {
		if (name == null)
			return null;
		try {
			return Strings.Get(name);
		} catch (Exception e) {
			return null;
		}
	}

	public static String getLocalizedFilename(File file) {
		return Strings.GetLocalizedFilename(file);
	}

	/** Replaces accented letters by plain ones; with strict, also every other character not safe in a file name by '_'. */
	public static String normalize(String s, boolean strict) {
		if (s == null)
			return null;
		// NFD splits "é" into "e" and a combining accent, and the regex removes the accent.
		String n = Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
		if (!strict)
			return n;
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < n.length(); i++) {
			char c = n.charAt(i);
			// Strict mode keeps only ASCII letters, digits, '.', '-' and '_': "a b/c" gives
			// "a_b_c".
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '.' || c == '-' || c == '_')
				sb.append(c);
			else
				sb.append('_');
		}
		return sb.toString();
	}

	/**
	 * Characters Windows forbids in file names; control characters below 32 are refused
	 * separately.
	 */
	private static final String INVALID_CHARS = "\\/:*?\"<>|";

	public static boolean isValidFileName(File file) {
		String name = file.getName();
		// Empty or blank names are invalid.
		if (name.length() == 0 || name.trim().length() == 0)
			return false;
		for (int i = 0; i < name.length(); i++) {
			char c = name.charAt(i);
			if (c < 32 || INVALID_CHARS.indexOf(c) >= 0)
				return false;
		}
		return true;
	}

	public static String makeValidFileName(String name) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < name.length(); i++) {
			char c = name.charAt(i);
			// Each bad character becomes one '_', so the length is kept. A blank name stays blank.
			sb.append((c < 32 || INVALID_CHARS.indexOf(c) >= 0) ? '_' : c);
		}
		return sb.toString();
	}

	// ---------------------------------------------------------------- strings

	public static String replaceText(String s, String oldText, String newText) {
		// An empty oldText would match everywhere, so the string is returned unchanged.
		if (s == null || oldText == null || oldText.length() == 0)
			return s;
		StringBuffer sb = new StringBuffer();
		int start = 0;
		int i;
		while ((i = s.indexOf(oldText, start)) >= 0) {
			sb.append(s, start, i).append(newText);
			// The search resumes in s after the match, so an oldText inside newText is not
			// replaced again.
			start = i + oldText.length();
		}
		sb.append(s.substring(start));
		return sb.toString();
	}

	/** Replaces every occurrence, or only the first one when all is false. */
	public static String replaceText(String s, String oldText, String newText, boolean all) {
		return all ? replaceText(s, oldText, newText) : replaceFirstText(s, oldText, newText);
	}

	public static String replaceFirstText(String s, String oldText, String newText) {
		if (s == null || oldText == null || oldText.length() == 0)
			return s;
		int i = s.indexOf(oldText);
		if (i < 0)
			return s;
		return s.substring(0, i) + newText + s.substring(i + oldText.length());
	}

	public static String[] separateLines(String s) {
		// Handles "\r\n", "\r" and "\n". String.split drops trailing empty lines.
		return s.split("\r\n|\r|\n");
	}

	/** Reads pairs written as key="value" or key=value, separated by white space. */
	public static Hashtable<String, String> readTable(String s) {
		Hashtable<String, String> table = new Hashtable<String, String>();
		if (s == null)
			return table;
		int i = 0;
		int n = s.length();
		while (i < n) {
			// Example: a="x y" b=2 gives a -> "x y" and b -> "2". A key is whatever precedes '=',
			// and text without '=' ends the parse.
			while (i < n && Character.isWhitespace(s.charAt(i)))
				i++;
			int eq = s.indexOf('=', i);
			if (eq < 0)
				break;
			String key = s.substring(i, eq).trim();
			i = eq + 1;
			String value;
			if (i < n && s.charAt(i) == '"') {
				int end = s.indexOf('"', i + 1);
				// An unclosed quote takes the rest of the string.
				if (end < 0)
					end = n;
				value = s.substring(i + 1, end);
				i = end + 1;
			} else {
				int end = i;
				while (end < n && !Character.isWhitespace(s.charAt(end)))
					end++;
				value = s.substring(i, end);
				i = end;
			}
			table.put(key, value);
		}
		return table;
	}

	// ---------------------------------------------------------------- files

	public static String getCurrentDirectory() {
		String dir = System.getProperty("user.dir");
		if (!dir.endsWith(File.separator))
			dir = dir + File.separator;
		return dir;
	}

	public static File getMediaDirectory(String name) {
		return new File(SystemConfiguration.mediaDirectory, name);
	}

	/** Whether the file is a directory; with resolveLinks, shortcuts are followed first. */
	public static boolean isDirectory(File file, boolean resolveLinks) {
		if (file == null)
			return false;
		if (resolveLinks) {
			try {
				// The canonical file follows symbolic links; if it cannot be resolved, the file
				// itself is tested.
				return file.getCanonicalFile().isDirectory();
			} catch (IOException e) {
				return file.isDirectory();
			}
		}
		return file.isDirectory();
	}

	/** Whether new files can be written in this directory (or the parent of this file). */
	public static boolean canWrite(File file) {
		File dir = file.isDirectory() ? file : file.getParentFile();
		if (dir == null)
			return false;
		Boolean b = specialFolderWritability.get(dir);
		// A folder recorded as read-only still counts as unwritable while it is temporarily made
		// writable.
		if (b != null && !b.booleanValue())
			return false;
		return dir.canWrite();
	}

	/** Marks the special folders (desktop, documents ...) writable for a save dialog. */
	public static void setSpecialFoldersWritable() {
		for (int i = 0; i < specialFolders.size(); i++) {
			File f = specialFolders.get(i);
			if (!specialFolderWritability.containsKey(f))
				specialFolderWritability.put(f, Boolean.valueOf(f.canWrite()));
			f.setWritable(true);
		}
	}

	public static void resetSpecialFolderWritability() {
		for (File f : specialFolderWritability.keySet()) {
			f.setWritable(specialFolderWritability.get(f).booleanValue());
		}
		specialFolderWritability.clear();
	}

	/** Whether another process holds a lock on the file. */
	public static boolean isFileLocked(File file, boolean forWriting) {
		if (file == null || !file.exists() || file.isDirectory())
			return false;
		// A file without write permission counts as locked for writing.
		if (forWriting && !file.canWrite())
			return true;
		if (!forWriting)
			return !file.canRead();
		try (RandomAccessFile raf = new RandomAccessFile(file, "rw"); FileChannel ch = raf.getChannel()) {
			// tryLock returns null while another program holds a lock. The lock taken here is only
			// a probe and is released at once.
			FileLock lock = ch.tryLock();
			if (lock == null)
				return true;
			lock.release();
			return false;
		} catch (Exception e) {
			// Any failure to open or lock the file counts as locked.
			return true;
		}
	}

	/** A file that does not exist yet: the given one, or one with " 2", " 3" ... before the suffix. */
	public static File getUniqueFile(File file) {
		if (!file.exists())
			return file;
		String base = getFileNameWithoutSuffix(file.getName());
		String suffix = getSuffix(file.getName());
		int i = 2;
		File f;
		do {
			// For example, when "a.txt" is taken this gives "a 2.txt", then "a 3.txt".
			f = new File(file.getParentFile(), base + " " + i + (suffix.length() > 0 ? "." + suffix : ""));
			i++;
		} while (f.exists());
		return f;
	}

	/** A location that does not exist yet: the given one, or a sibling with " 2", " 3" ... before the suffix. */
	public static IOLocation getUniqueFile(IOLocation loc) throws IOException {
		if (!loc.exists())
			return loc;
		IOLocation parent = loc.getParent();
		// A location without a parent is returned as it is, even though it exists.
		if (parent == null)
			return loc;
		String base = getFileNameWithoutSuffix(loc.getName());
		String suffix = getSuffix(loc.getName());
		int i = 2;
		IOLocation l;
		do {
			l = parent.getChild(base + " " + i + (suffix.length() > 0 ? "." + suffix : ""));
			i++;
		} while (l.exists());
		return l;
	}

	/** Looks for a file by name in the current directory, then along the class path. */
	public static File findFile(String fileName, PrintStream log) {
		File f = new File(fileName);
		if (f.exists())
			return f;
		String[] paths = System.getProperty("java.class.path", "").split(File.pathSeparator);
		for (int i = 0; i < paths.length; i++) {
			File p = new File(paths[i]);
			// A jar on the class path is replaced by the folder it lies in.
			if (!p.isDirectory())
				p = p.getParentFile();
			if (p == null)
				continue;
			f = new File(p, fileName);
			if (f.exists())
				return f;
		}
		if (log != null)
			log.println("The file \"" + fileName + "\" was not found.");
		return null;
	}

	public static boolean deleteFile(File file) {
		if (file == null)
			return false;
		// The contents go first, because only an empty folder can be deleted.
		if (file.isDirectory()) {
			File[] list = file.listFiles();
			if (list != null)
				for (int i = 0; i < list.length; i++)
					deleteFile(list[i]);
		}
		return file.delete();
	}

	public static boolean copyFile(File src, File dest) throws IOException {
		return copyFile(src, dest, null, null);
	}

	/** Copies src to dest, reporting progress to the task description. Returns true when done. */
	public static boolean copyFile(File src, File dest, TaskDescription td, String note) throws IOException {
		if (src == null || dest == null || !src.exists())
			return false;
		// Copying a file onto itself would truncate it before reading, so nothing is done.
		if (src.getCanonicalFile().equals(dest.getCanonicalFile()))
			return true;
		if (td != null && note != null)
			td.setNote(note);
		try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dest)) {
			readInputStream(out, in, td, src.length());
		}
		// The copy keeps the source's modification time.
		dest.setLastModified(src.lastModified());
		return true;
	}

	public static void writeFileToOutputStream(File file, OutputStream out) throws IOException {
		try (InputStream in = new FileInputStream(file)) {
			readInputStream(out, in, null, file.length());
		}
	}

	public static void writeBytesToFile(File file, byte[] bytes) throws IOException {
		try (OutputStream out = new FileOutputStream(file)) {
			out.write(bytes);
		}
	}

	public static void writeFile(File file, String text) throws IOException {
		writeBytesToFile(file, text.getBytes("UTF-8"));
	}

	public static byte[] getBytesFromFile(File file) throws IOException {
		try (InputStream in = new FileInputStream(file)) {
			return readInputStream(in, null, file.length());
		}
	}

	public static StringBuffer readFile(File file) throws IOException {
		return new StringBuffer(new String(getBytesFromFile(file), "UTF-8"));
	}

	public static StringBuffer readFile(URL url) throws IOException {
		try (InputStream in = url.openStream()) {
			return new StringBuffer(new String(readInputStream(in, null, -1), "UTF-8"));
		}
	}

	public static StringBuffer readFile(AuthenticatingURL url) throws IOException {
		try (InputStream in = url.openStream()) {
			return new StringBuffer(new String(readInputStream(in, null, -1), "UTF-8"));
		}
	}

	public static File writeObjectToTempFile(Serializable obj) throws IOException {
		File f = FileManager.createTempFile();
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(f))) {
			out.writeObject(obj);
		}
		return f;
	}

	public static Object readObjectFromFile(File file) throws IOException, ClassNotFoundException {
		try (ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(new FileInputStream(file)))) {
			return in.readObject();
		}
	}

	/**
	 * Writes the stream to a file: the given one, or a new temp file with the given suffix when file is null.
	 * Reads at most maxLength bytes when it is not negative.
	 */
	public static File readFileFromInputStream(File file, InputStream in, long maxLength, String suffix) throws IOException {
		if (file == null)
			file = FileManager.createTempFile(-1, null, "file", suffix, true);
		try (OutputStream out = new FileOutputStream(file)) {
			// A negative maxLength copies to the end of the stream.
			if (maxLength < 0) {
				readInputStream(out, in, null, -1);
			} else {
				byte[] b = new byte[8192];
				long left = maxLength;
				while (left > 0) {
					// Never asks for more than is left, so no byte past maxLength is read.
					int k = in.read(b, 0, (int) Math.min(b.length, left));
					if (k < 0)
						break;
					out.write(b, 0, k);
					left -= k;
				}
			}
		}
		return file;
	}

	/** Reads as many bytes as the array holds unless the stream ends; returns the count read. */
	public static int readFully(InputStream in, byte[] b) throws IOException {
		int total = 0;
		while (total < b.length) {
			// read may return fewer bytes than asked, so the loop goes on until the array is full
			// or the stream ends.
			int k = in.read(b, total, b.length - total);
			if (k < 0)
				break;
			total += k;
		}
		return total;
	}

	public static byte[] readInputStream(InputStream in, TaskDescription td, long length) throws IOException {
		// Presized from the known length; 8192 when the length is unknown or too large for an
		// array.
		ByteArrayOutputStream out = new ByteArrayOutputStream(length > 0 && length < Integer.MAX_VALUE ? (int) length : 8192);
		readInputStream(out, in, td, length);
		return out.toByteArray();
	}

	/** Copies the stream into out; length (or -1 when unknown) drives the task's progress. Checks for cancellation. */
	public static void readInputStream(OutputStream out, InputStream in, TaskDescription td, long length) throws IOException {
		byte[] b = new byte[8192];
		long read = 0;
		if (td != null) {
			// Progress is counted in thousandths: 3000 of 6000 bytes gives 500 of 1000.
			if (length > 0)
				td.setProgress(0, 1000);
			else
				td.setIndeterminate(true);
		}
		int k;
		while ((k = in.read(b)) != -1) {
			out.write(b, 0, k);
			read += k;
			if (td != null) {
				td.checkCancellation();
				if (length > 0)
					td.setProgress((int) Math.min(1000, read * 1000 / length), 1000);
			}
		}
		// out is flushed but not closed; the caller owns both streams.
		out.flush();
	}

	/** The CRC32 of a file's bytes, or -1 when it cannot be read. */
	public static long getCRC(File file) {
		try (InputStream in = new FileInputStream(file)) {
			return getCRC(in);
		} catch (IOException e) {
			// -1 is never a CRC32 value, which lies in 0 to 2^32-1.
			return -1;
		}
	}

	/** The CRC32 of the bytes of the stream (up to a read error). */
	public static long getCRC(InputStream in) {
		CRC32 crc = new CRC32();
		byte[] b = new byte[8192];
		int k;
		try {
			while ((k = in.read(b)) != -1)
				crc.update(b, 0, k);
		} catch (IOException e) {
			// A read error ends the sum early, and the CRC of the bytes read so far is returned.
			e.printStackTrace();
		}
		return crc.getValue();
	}

	/** Whether two files hold the same bytes, comparing at most maxBytes of them. */
	public static boolean equals(File a, File b, long maxBytes) {
		// Two nulls are equal; a single null is not.
		if (a == null || b == null)
			return a == b;
		if (a.equals(b))
			return true;
		// Files of different lengths differ without being read.
		if (a.length() != b.length())
			return false;
		try (InputStream in1 = new BufferedInputStream(new FileInputStream(a)); InputStream in2 = new BufferedInputStream(new FileInputStream(b))) {
			for (long i = 0; i < maxBytes; i++) {
				int x = in1.read();
				if (x != in2.read())
					return false;
				// Both streams ended at the same point.
				if (x == -1)
					return true;
			}
			// Files equal in their first maxBytes bytes count as equal.
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	// ---------------------------------------------------------------- downloads

	/** The bytes the URL points to, or null when they cannot be read. */
	public static byte[] download(URL url, TaskDescription td) {
		try {
			URLConnection c = url.openConnection();
			try (InputStream in = c.getInputStream()) {
				// getContentLengthLong is -1 when the server sends no length, which makes progress
				// indeterminate.
				return readInputStream(in, td, c.getContentLengthLong());
			}
		} catch (IOException e) {
			System.err.println("MiscIO.download: " + url + ": " + e);
			return null;
		}
	}

	/** The bytes the URL points to, or null when they cannot be read. */
	public static byte[] download(AuthenticatingURL url, TaskDescription td) {
		try (InputStream in = url.openStream()) {
			return readInputStream(in, td, -1);
		} catch (IOException e) {
			System.err.println("MiscIO.download: " + url + ": " + e);
			return null;
		}
	}

	/** Downloads a URL into file, or into a new temp file when file is null. Returns the file. */
	public static File downloadURL(URL url, File file, TaskDescription td) throws IOException {
		if (file == null)
			file = FileManager.createTempFile(-1, null, getFileNameWithoutSuffix(getFileName(url)), getSuffix(url.getPath()), true);
		URLConnection c = url.openConnection();
		try (InputStream in = c.getInputStream(); OutputStream out = new FileOutputStream(file)) {
			readInputStream(out, in, td, c.getContentLengthLong());
		}
		return file;
	}

	public static File downloadURL(AuthenticatingURL url, File file, TaskDescription td) throws IOException {
		if (file == null)
			file = FileManager.createTempFile(-1, null, "download", getSuffix(url.getPath()), true);
		try (InputStream in = url.openStream(); OutputStream out = new FileOutputStream(file)) {
			readInputStream(out, in, td, -1);
		}
		return file;
	}

	public static File downloadURLToTempFile(URL url, TaskDescription td) throws IOException {
		return downloadURL(url, null, td);
	}
}
