package com.t4l.dshields;

/**
 * Text helpers for messages in the log.
 */
public class StringUtils {
	/**
	 * Names where a message comes from, like "OnlineApp.post(OnlineApp.java:328): ".
	 * @param obj the object reporting; its class is named if the stack element lacks one.
	 * @param e the stack element of the reporting method.
	 */
	public static String getClassMethodLine(Object obj, StackTraceElement e) {
		// Without a stack element the class of obj names the source, or "?" when obj is null too.
		String className = e != null ? e.getClassName() : obj == null ? "?" : obj.getClass().getName();
		// Drops the package. A name with no dot is kept whole, because lastIndexOf then gives -1.
		String simple = className.substring(className.lastIndexOf('.') + 1);
		if (e == null)
			return simple + ": ";
		return simple + "." + e.getMethodName() + "(" + e.getFileName() + ":" + e.getLineNumber() + "): ";
	}
}
