/*
 * Registers the single handler that opens documents for this runtime. A class is wrapped in a
 * ClassDocumentOpener, and a second registration is refused with the stack trace of the first. On
 * a Mac the opener is handed to the newer Mac document handler, or to the older one if that fails.
 * On any other platform the opener is only counted toward the one-per-runtime limit.
 */
package com.t4l.doc;

import com.t4l.OSTricks;
import com.t4l.error.ErrorManager;
import com.t4l.registrar.Registrar;

import java.util.Vector;

public class OpenDocumentManager {
	
	public static boolean debugging = false;
	
	private static Vector pendingFiles;
	
	public static void addDocumentOpener(Class<?> objectType) {
		addDocumentOpener(null, objectType);
	}

	public static void addDocumentOpener(Registrar registrar, Class<?> openerClass) {
		try {
			ClassDocumentOpener opener = new ClassDocumentOpener(registrar, openerClass);
			addDocumentOpener(opener);
		} catch(NoSuchMethodException e) {
			// A missing constructor becomes an unchecked exception, so callers need not declare
			// it.
			ErrorManager.println(e);
			throw new RuntimeException(
					"To use this method, the class you provide must have a constructor that takes an array of files."
			);
		}
	}
	
	private static String stackTraceOfFirstOpener = null;
	
	public static void addDocumentOpener(DocumentOpener opener) {
		if(stackTraceOfFirstOpener != null) {
			System.err.println("Here is a stack trace of when the first DocumentOpener was added:\n"+stackTraceOfFirstOpener);
			throw new IllegalStateException("Only one DocumentOpener can be added per runtime; a DocumentOpener was already added.");
		}
		// The trace is recorded before the Mac handlers are tried, so even if both fail, any later
		// call is still rejected.
		stackTraceOfFirstOpener = ErrorManager.getStackTrace();
		if(OSTricks.usingMac) {
			
			try {
				new Mac141DocumentHandler(opener);
			} catch(Throwable t) {
				try {
					new Mac131DocumentHandler(opener);
				} catch(Throwable t1) { }
			}
			
		}
	}
	
}
