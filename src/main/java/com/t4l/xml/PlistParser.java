package com.t4l.xml;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * Turns a parsed property list ("plist" XML) into Java objects: dict as Hashtable, array as ArrayList,
 * string as String, integer as Long, real as Double, true/false as Boolean, date as Date and data
 * as byte[].
 */
public class PlistParser {
	/** The object the plist holds (usually a Map). */
	public Map plistFromData(XMLParser parser) {
		// Works with or without the plist wrapper; without it the first top-level element is the
		// value.
		XMLTag root = parser.getTags().getTag("plist");
		if (root == null)
			root = parser.getTags();
		// Only the first child is read. An empty plist gives an empty map.
		XMLTag t = root.getTagCount() > 0 ? root.getTag(0) : null;
		Object obj = t == null ? null : parseObject(t);
		if (obj instanceof Map)
			return (Map) obj;
		// A top value that is not a dict comes back under the key "root".
		Map m = new Hashtable();
		if (obj != null)
			m.put("root", obj);
		return m;
	}

	/** Converts one value tag; subclasses may keep only the values they need. */
	protected Object parseObject(XMLTag t) {
		String name = t.getName();
		String value = t.getValue(false);
		if (name.equals("dict")) {
			Map<String, Object> map = new Hashtable<String, Object>();
			int n = t.getTagCount();
			// A dict's children alternate key, value. A trailing key with no value is dropped.
			for (int i = 0; i + 1 < n; i += 2) {
				XMLTag key = t.getTag(i);
				XMLTag v = t.getTag(i + 1);
				String k = key.getValue(false);
				Object o = parseObject(v);
				// Values that fail to parse (null) are left out, since Hashtable takes no null
				// values.
				if (o != null)
					map.put(k == null ? "" : k, o);
			}
			return map;
		} else if (name.equals("array")) {
			List<Object> list = new ArrayList<Object>();
			// Array elements that fail to parse stay as null, so the indices still match the
			// plist.
			for (int i = 0; i < t.getTagCount(); i++)
				list.add(parseObject(t.getTag(i)));
			return list;
		} else if (name.equals("string") || name.equals("key")) {
			return value == null ? "" : value;
		} else if (name.equals("integer")) {
			// A missing or malformed number gives null; a missing value throws
			// NullPointerException, which is caught too.
			try {
				return Long.valueOf(value.trim());
			} catch (Exception e) {
				return null;
			}
		} else if (name.equals("real")) {
			try {
				return Double.valueOf(value.trim());
			} catch (Exception e) {
				return null;
			}
		} else if (name.equals("true")) {
			return Boolean.TRUE;
		} else if (name.equals("false")) {
			return Boolean.FALSE;
		} else if (name.equals("date")) {
			// A new formatter each time, because SimpleDateFormat is not thread-safe. Dates are
			// read as UTC.
			SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
			f.setTimeZone(TimeZone.getTimeZone("UTC"));
			try {
				return f.parse(value.trim());
			} catch (ParseException e) {
				return null;
			}
		} else if (name.equals("data")) {
			try {
				// The MIME decoder skips the line breaks and indentation that data blocks usually
				// hold.
				return Base64.getMimeDecoder().decode(value == null ? "" : value);
			} catch (IllegalArgumentException e) {
				return null;
			}
		}
		// An unknown tag gives its text.
		return value;
	}
}
