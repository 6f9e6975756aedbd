/*
 * A mutable XML tree in which each tag keeps its attributes and an ordered children list that
 * mixes child XMLTag nodes with XMLValue text pieces. Two caches speed up reads: childTags holds
 * only the tag children and descendantCount holds the recursive child total. Mutators reset them,
 * and descendant counts are cleared up the whole parent chain. resolveFiles rewrites file tags so
 * that they point at existing files and returns the paths it could not find.
 */
package com.t4l.xml;

import com.t4l.OSTricks;
import com.t4l.debug.Debugger;
import com.t4l.io.BetterFile;
import com.t4l.io.MiscIO;

import java.io.File;
import java.util.Vector;

@Deprecated
public class XMLTag {


	/**
	 * Counts the nodes before t in depth-first order, not counting its ancestors: at each level,
	 * every earlier sibling adds 1 plus its descendants. For a root with children [A, B] where A
	 * has two children, B's offset is 1 + 2 = 3, and A's first child has offset 0.
	 */
	public static int getOffsetFromRoot(XMLTag t) {
		int sum = 0;
		for (XMLTag x = t; x.parent != null; x = x.parent) {
			int i = x.parent.children.indexOf(x);
			for (int j = 0; j < i; j++) {
				sum++;
				Object obj = x.parent.children.get(j);
				if (obj instanceof XMLTag) {
					XMLTag tag = (XMLTag) obj;
					sum += tag.getDescendantCount();
				}
			}
		}
		return sum;
	}
	private String name;
	private final Vector attributes = new Vector();

	private final Vector children = new Vector();
	private final XMLTag parent;

	public XMLTag(String newName, XMLTag newParent) {
		name = newName;
		parent = newParent;
	}

	/**
	 * Moves every tag child of tag, in order, to the end of this tag's children and leaves the
	 * values behind. The index advances only when a value stays, because each removal shifts later
	 * items down. Both childTags caches and the descendant counts up both ancestor chains are then
	 * reset.
	 */
	protected void stealChildren(XMLTag tag) {
		for (int i = 0; i < tag.children.size();) {
			Object obj = tag.children.get(i);
			if (obj instanceof XMLTag) {
				this.children.add(obj);
				tag.children.remove(i);
			} else
				i++;
		}
		tag.childTags = null;
		this.childTags = null;
		for (XMLTag t = tag; t != null; t = t.parent) {
			t.clearDescendantCount();
		}
		for (XMLTag t = this; t != null; t = t.parent) {
			t.clearDescendantCount();
		}
	}

	public String[] resolveFiles(File openedFile) {
		System.currentTimeMillis();
		return resolveFiles(openedFile, null);
	}

	@Override
	public String toString() {
		return toString("");
	}

	/**
	 * Puts each child on its own line and recurses into child tags; trim drops the leading
	 * newline.
	 */
	public String toString(String offset) {
		String s = "";
		for (int i = 0; i < getChildCount(); i++) {
			Object obj = getChild(i);
			if (obj instanceof XMLTag) {
				s += "\n" + ((XMLTag) obj).toString(offset + "\t");
			} else {
				s += "\n" + obj;
			}
		}
		return s.trim();
	}

	/**
	 * Walks the child tags in order. A key tag valued save_path makes the next tag's value the
	 * saved path unless one was passed in. File tags are repaired in place. Other tags recurse
	 * with the saved path known so far, so it reaches later siblings and their subtrees but not
	 * the parent. Returns the missing absolute paths without duplicates, or an empty array.
	 */
	private String[] resolveFiles(File openedFile, String saved_path) {
		Vector v = null;
		String lastKey = null;
		boolean debugging = Debugger.isDebugging();
		for (int tagIndex = 0; tagIndex < getTagCount();) {
			XMLTag t = null;
			t = getTag(tagIndex);
			if (t.getName().equals("key")) {
				if (debugging)
					lastKey = t.getValue();
				if (t.getValue().equals("save_path")) {
					if (saved_path == null) {
						if (tagIndex == getTagCount() - 1) {
							System.err.println("Warning: I saw \"<key>save_path</key\" in the XML data, but there was no key following it.");
						} else {
							t = getTag(tagIndex + 1);
							saved_path = t.getValue();
						}
					}
				}
			} else if (t.getName().equals("file")) {

				boolean strippedQuotes = false;
				String s = t.getValue();
				// continue skips the increment at the loop end, so the index must be advanced
				// here.
				if (s == null || s.length() == 0) {
					tagIndex++;
					continue;
				}
				// Quotes are stripped for the lookup but remembered, so a repaired value is
				// written back quoted.
				if (s.charAt(0) == '"' && s.charAt(s.length() - 1) == '"') {
					s = s.substring(1, s.length() - 1);
					strippedQuotes = true;
				}
				File f = new BetterFile(s);
				String output = null;
				if (!f.exists() && saved_path != null && openedFile != null) {
					// Guess wrong root: swap the directory the document was saved in
					// for the directory it was opened from.
					String oldPath = saved_path;
					if (oldPath.charAt(0) == '"' && oldPath.charAt(oldPath.length() - 1) == '"') {
						oldPath = oldPath.substring(1, oldPath.length() - 1);
					}
					// Both document paths are cut to their directories: saved path /old/docs/a.doc
					// and opened file /new/docs/a.doc give oldPath /old/docs and newPath
					// /new/docs. Together with s, these are passed to MiscIO.replaceFirstText to
					// build the candidate path.
					if (oldPath.indexOf(File.separator) != -1)
						oldPath = oldPath.substring(0, oldPath.lastIndexOf(File.separator));
					String newPath = openedFile.getAbsolutePath();
					if (newPath.indexOf(File.separator) != -1)
						newPath = newPath.substring(0, newPath.lastIndexOf(File.separator));
					String filePath = f.getAbsolutePath();
					if (filePath.indexOf(File.separator) != -1)
						filePath = filePath.substring(0, filePath.lastIndexOf(File.separator));

					// Gives oldPath a leading separator when newPath has one, so both are in the
					// same form.
					if (newPath.startsWith(File.separator) && !oldPath.startsWith(File.separator)) {
						oldPath = File.separator + oldPath;
					}

					filePath = com.t4l.io.MiscIO.replaceFirstText(s, oldPath, newPath);

					if (lastKey != null)
						output = "key=\"" + lastKey + "\"";
					else
						output = "";

					// This diagnostic is printed only if the file is still missing after every
					// fallback.
					output += "\n" + strippedQuotes + "," + s + "," + oldPath + "," + newPath;
					output += "\n" + ("Guessing path to be " + filePath);

					File newFile = new BetterFile(filePath);
					// Only an existing candidate replaces the tag's value; otherwise the original
					// file stays for the next fallback.
					if (newFile.exists()) {
						if (strippedQuotes) {
							filePath = "\"" + filePath + "\"";
						}
						t.clearValue();
						t.addValue(filePath);
						f = newFile;
					}
				}

				if (!f.exists()) {
					if (openedFile != null) {
						// Fall back to a file of the same name next to the opened document.
						String fileName = f.getName();
						// File.getName does not split on the other platform's separator. On a Mac,
						// a path with a drive letter, such as one with :\ at index 1, has its name
						// cut out after the last backslash; on Windows, an absolute /-path has its
						// name cut after the last slash.
						if (OSTricks.usingMac && s.indexOf(":\\") == 1) {
							//The path appears to be a windows path
							fileName = s.substring(s.lastIndexOf("\\") + 1);
						} else if (OSTricks.usingWindows && s.indexOf("/") == 0) {
							// This is a windows user on a linux/macosx document.
							fileName = s.substring(s.lastIndexOf("/") + 1);
						}
						File check = new File(openedFile.getParentFile(), fileName);
						if (check.exists()) {
							String filePath = check.getAbsolutePath();
							if (strippedQuotes) {
								filePath = "\"" + filePath + "\"";
							}
							t.clearValue();
							t.addValue(filePath);
							f = check;
						}
					}
				}

				// Missing paths are stored absolute and deduplicated, and v is created only when
				// the first one is found.
				if (!f.exists()) {
					if (v == null) {
						v = new Vector();
					}
					s = f.getAbsolutePath();
					if (!v.contains(s))
						v.add(s);
					if (output != null)
						System.out.println(output);
				}

			} else {
				// Recurse! (unless it's a value.)
				String[] s = t.resolveFiles(openedFile, saved_path);
				if (s.length > 0 && v == null) {
					v = new Vector();
				}
				for (int i = 0; i < s.length; i++) {
					if (!v.contains(s[i]))
						v.add(s[i]);
				}
			}
			tagIndex++;
		}
		if (v == null) {

			return new String[] { };
		} else {
			return (String[]) v.toArray(new String[v.size()]);
		}
	}

	public void addAttribute(XMLAttribute attr) {
		attributes.addElement(attr);
	}

	/**
	 * Clears descendantCount on this tag and every ancestor, because each of their totals includes
	 * the new tag.
	 */
	public void addTag(XMLTag tag) {
		childTags = null;
		children.addElement(tag);
		for (XMLTag t = this; t != null; t = t.parent) {
			t.clearDescendantCount();
		}
	}

	protected void clearDescendantCount() {
		descendantCount = -1;
	}

	/**
	 * -1 means the count is not yet computed; getDescendantCount fills it lazily.
	 */
	int descendantCount = -1;

	public int getDescendantCount() {
		if (descendantCount == -1) {
			descendantCount = countChildren(this);
		}
		return descendantCount;
	}

	/**
	 * Each child, tag or value, counts 1, and tag children add their own totals: a tag with one
	 * value and one child tag holding two values gives 4.
	 */
	private static int countChildren(XMLTag t) {
		int sum = 0;
		for (int i = 0; i < t.children.size(); i++) {
			sum++;
			Object obj = t.children.get(i);
			if (obj instanceof XMLTag) {
				XMLTag tag = (XMLTag) obj;
				sum += countChildren(tag);
			}
		}
		return sum;
	}

	public void addValue(String newValue) {
		if (newValue == null)
			return;

		children.add(new XMLValue(newValue));
	}

	public String getName() {
		return name;
	}

	public XMLAttribute getAttribute(int index) {
		return (XMLAttribute) attributes.elementAt(index);
	}

	public XMLAttribute getAttribute(String attributeName) {
		for (int i = 0; i < attributes.size(); i++) {
			XMLAttribute attr = (XMLAttribute) attributes.elementAt(i);
			if (attributeName.equalsIgnoreCase(attr.getName())) {
				return attr;
			}
		}
		return null;
	}

	public int getAttributeCount() {
		return attributes.size();
	}

	public Object getChild(int index) {
		return children.get(index);
	}

	public XMLTag getTag(String tagName) {
		XMLTag[] c = getChildTags();
		for (int i = 0; i < c.length; i++) {
			XMLTag tag = c[i];
			if (tag.getName() != null && tag.getName().equalsIgnoreCase(tagName)) {
				return tag;
			}
		}
		return null;
	}

	public int getChildCount() {
		return children.size();
	}

	public XMLTag getParent() {
		return parent;
	}

	/**
	 * Resets only the childTags cache, not the descendant counts.
	 */
	protected Object removeChild(int index) {
		childTags = null;
		return children.remove(index);
	}

	public int getValueCount() {
		int sum = 0;
		for (int i = 0; i < children.size(); i++) {
			if (getChild(i) instanceof XMLValue)
				sum++;
		}
		return sum;
	}

	/**
	 * The index advances only past kept children, because removing a value shifts the rest down.
	 */
	public void clearValue() {
		int sum = 0;
		for (int i = 0; i < children.size();) {
			if (getChild(i) instanceof XMLValue)
				removeChild(i);
			else {
				sum++;
				i++;
			}
		}
	}

	public void setName(String n) {
		name = n;
	}

	/**
	 * i counts only value children and skips tags; returns null when there are fewer than i+1
	 * values.
	 */
	public XMLValue getValue(int i) {
		int count = 0;
		for (int j = 0; j < children.size(); j++) {
			Object t = getChild(j);
			if (t instanceof XMLValue) {
				if (count == i)
					return (XMLValue) t;
				else
					count++;
			}
		}
		return null;
	}
	private transient XMLTag[] childTags;

	/**
	 * Uses two passes: the first counts tag children to size the array, the second fills it in
	 * order.
	 */
	private XMLTag[] getChildTags() {
		if (childTags != null)
			return childTags;
		int ctr = 0;
		for (int i = 0; i < children.size(); i++) {
			if (children.get(i) instanceof XMLTag)
				ctr++;
		}
		childTags = new XMLTag[ctr];
		ctr = 0;
		for (int i = 0; i < children.size(); i++) {
			if (children.get(i) instanceof XMLTag)
				childTags[ctr++] = (XMLTag) children.get(i);
		}
		return childTags;
	}

	public XMLTag getTag(int i) {
		XMLTag[] c = getChildTags();
		if (i < c.length) {
			return c[i];
		}
		return null;
	}

	/**
	 * i counts only tag children; returns null when there are fewer than i+1 tags.
	 */
	public XMLTag removeTag(int i) {
		int tag = 0;
		for (int j = 0; j < children.size(); j++) {
			Object t = children.get(j);
			if (t instanceof XMLTag) {
				if (tag == i) {
					children.remove(j);
					childTags = null;
					return (XMLTag) t;
				} else {
					tag++;
				}
			}
		}
		return null;
	}

	public int getTagCount() {
		XMLTag[] c = getChildTags();
		return c.length;
	}

	public String getValue() {
		return getValue(true);
	}

	private static StringBuffer scratchSB = new StringBuffer();

	/**
	 * Returns null with no values and the single value unchanged when there is one. Otherwise all
	 * values are joined, with spaces between them when addSpaces is true: "a" and "b" give "a b",
	 * or "ab" without spaces. The shared static buffer is locked and emptied first, so concurrent
	 * callers do not mix their text.
	 */
	public String getValue(boolean addSpaces) {
		int i = getValueCount();
		if (i == 0)
			return null;
		else if (i == 1)
			return getValue(0).getValue();
		else {
			String s;
			synchronized (scratchSB) {
				scratchSB.delete(0, scratchSB.length());
				for (int a = 0; a < i; a++) {
					XMLValue t = getValue(a);
					if (addSpaces && a > 0)
						scratchSB.append(' ');
					scratchSB.append(t.getValue());
				}
				s = scratchSB.toString();
			}
			return s;
		}
	}
}
