/*
 * Decides whether a thrown error can be ignored. It checks the error's stack trace and description
 * against a fixed list of phrases, plus extra phrases read from preferences. It also treats as
 * ignorable errors raised during Swing painting when no frame from this program's own packages
 * appears from the outermost paint call outward. handleThrowable simply forwards to the static
 * isIgnorable, which rebuilds the shared phrase list until the preferences have been read, and
 * logs each match to standard error.
 */
package com.t4l.error;

import com.t4l.DebuggerException;
import com.t4l.action.NoChangeException;
import com.t4l.debug.Debugger;
import com.t4l.prefs.PreferenceManager;

import java.util.Vector;

public class IgnorableErrorHandler implements ErrorHandler {
	/**
	 * Built when the class loads, when preferences may not exist yet, so isIgnorable rebuilds it
	 * while consultedPrefs is still false.
	 */
	private static String[] list = createList();
	/**
	 * Set only once an ignoreErrors preference is found; if that preference is absent, the list is
	 * rebuilt on every check.
	 */
	private static boolean consultedPrefs = false;
	/**
	 * Each entry is matched as a plain substring, so a package prefix, a method name or a partial
	 * frame with a line number all work.
	 */
	private static String[] createList() {
		Vector v = new Vector();
		
		v.add("java.lang.Thread.dumpStack");
		
		v.add("VFramePeer.installMenusNow");
		v.add("com.apple.mrj.internal.awt.frames.VFramePeer.removeMenusNow");
		
		v.add("BufferedInputStream.ensureOpen");
		
		v.add("PNGImageDecoder.produceImage");
		
		v.add("nl.kluivers.joris.plist.XMLPlistSerializer.plistFromData(XMLPlistSerializer.java");
		
		v.add("JPEGImageDecoder.readImage");
		
		v.add("javax.swing.plaf.basic.BasicListUI.updateLayoutState(BasicListUI.java:1154)");
		
		v.add("javax.swing.plaf.basic.BasicListUI.getHeight(BasicListUI.java:883)");
		v.add("apple.awt.CDropTargetContextPeer.flushEvents(CDropTargetCo"); //the message was truncated
		v.add("javax.swing.MenuSelectionManager.processMouseEvent");
		v.add("com.apple.mrj.swing.CarbonMDEF.safeEventHandler(CarbonMDEF.java:511)");
		v.add("com.apple.mrj.swing.ScreenMenu.updateItems(ScreenMenu.java:125)");
		v.add("CarbonMDEF.MenuDef");
		
		v.add("javax.swing.plaf.basic.BasicListUI.updateLayoutState");
		v.add("apple.laf.AquaBasicTabbedPaneUI");
		v.add("java.awt.Component.updateCursorImmediately");
		v.add("apple.laf.AquaFileView.resolveAlias");
		v.add("javax.swing.plaf.basic.BasicTableUI.paintCell");
		v.add("javax.swing.plaf.basic.BasicListUI.getHeight");
		v.add("javax.swing.plaf.basic.BasicProgressBarUI.updateSizes");
		v.add("com.t4l.swing.ScrollablePreview.calculateTransform");
		v.add("javax.swing.plaf.basic.BasicListUI.convertLocationToRow");
		v.add("javax.swing.plaf.basic.BasicListUI.paintCell");
		
		v.add("Non-Java exception raised");
		
		//errors from the Substance L&F
		v.add("SubstanceComboBoxUI$ComboBoxPropertyChangeHandler$2.run");
		v.add("org.jvnet.substance");
		
		//errors from Batik's SVG library
		v.add("org.apache.batik");
		
		v.add("sun.swing.FilePane$2.repaintListSelection(");
		
		v.add("apple.awt.CWindow.disableFlushing");
		
		//errors from the quaqua code that displays the file sidebar list
		v.add("ch.randelshofer.quaqua.panther.filechooser.SidebarListModel.access$1800");
		
		//errors from the Apache library that sends messages to queues
		v.add("org.apache.activemq.openwire.BooleanStream.writeBoolean");
		
		v.add("UIDefaults.getUIError");
		
		v.add("com.apple.eawt.Application.getDockIconImage");
		
		v.add("com.sun.speech.freetts");
		
		v.add("apple.awt.CRenderer.copyImage");
		
		v.add("apple.awt.CAccessibility");
		v.add("at apple.awt.CWindow.displayChanged(CWindow.java:");

		v.add("Win32ShellFolder2.pidlsEqual(Win32ShellFolder2.java:");
		
		v.add("rootPaneChanged(LocationPaneUI");
		
		v.add("sun.awt.shell.ShellFolder.isFileSystemRoot");
		
		v.add("sun.awt.image.ImageFetcher.fetchloop");
		
		//extra phrases can be listed in the preferences, separated by spaces
		if(!consultedPrefs && PreferenceManager.roaming!=null){
			String ignoreErrors=PreferenceManager.roaming.getString("ignoreErrors",null);
			if(ignoreErrors!=null){
				Vector extraV=new Vector();
				// Splits on single spaces, trims each piece and drops empty ones: "a  b " yields
				// [a, b].
				int index=ignoreErrors.indexOf(' ');
				while(index!=-1){
					String text=ignoreErrors.substring(0,index).trim();
					if(text.length()>0)extraV.add(text);
					ignoreErrors=ignoreErrors.substring(index+1);
					index=ignoreErrors.indexOf(' ');
				}
				// Whatever follows the last space is the final phrase, or the whole string when it
				// has no space.
				String text=ignoreErrors.trim();
				if(text.length()>0)extraV.add(text);
				System.out.println("These phrases were added to the list of ignorable errors: "+extraV);
				consultedPrefs=true;
				v.addAll(extraV);
			}
		}

		return (String[])v.toArray(new String[v.size()]);
	}
	public boolean handleThrowable(Object src, Throwable t) {
		if(isIgnorable(t))return true;
		return false;
	}
	/**Returns true if the given exception is thought to be non-fatal.
	 */
	public static boolean isIgnorable(Throwable t){
		if(!consultedPrefs)list=createList(); //need to consult prefs again, so
		//  we have to regenerate list
		String stackTrace=ErrorManager.getStackTrace(t);
		// Both exception types are accepted before the phrase list is consulted; the debugger case
		// is logged only while debugging.
		if(t instanceof NoChangeException)return true;
		if(t instanceof DebuggerException){
			if(Debugger.isDebugging())System.err.println("IgnorableErrorHandler: Ignoring the following "+t.getClass().getName()+" that occurred:\n"+stackTrace);
			return true;
		}
		String description=t.toString();
		// The first phrase found in either the full stack trace or toString() decides the result.
		for(int i=0;i<list.length;i++){
			if(stackTrace.indexOf(list[i])!=-1 || description.indexOf(list[i])!=-1){
				System.err.println("IgnorableErrorHandler: Ignoring the following "+t.getClass().getName()+" that occurred:\n"+stackTrace);
				return true;
			}
		}
		if(isPaintingError(t)){
			System.err.println("IgnorableErrorHandler: Ignoring the following painting exception that occurred:\n"+stackTrace);
			return true;
		}
		return false;
	}
	/**Returns true if the stack passes through JComponent.paint and no
	 * com.t4l frame appears from the outermost such call outward.
	 */
	private static boolean isPaintingError(Throwable t){
		StackTraceElement[] el=t.getStackTrace();
		int highestPaintIndex=-1;
		// Walks from the outermost frame inward and stops at the first JComponent.paint, which is
		// therefore the outermost paint call.
		for(int i=el.length-1;i>=0 && highestPaintIndex==-1;i--){
			if("javax.swing.JComponent".equals(el[i].getClassName())){
				if("paint".equals(el[i].getMethodName())){
					highestPaintIndex=i;
				}
			}
		}
		// Scans from that frame outward; with no paint frame the index is -1 and the loop never
		// runs. Example: with paint at index 6 of 10 frames, frames 6 to 9 are checked.
		for(int i=highestPaintIndex;i>=0 && i<el.length;i++){
			if(el[i].getClassName().startsWith("com.t4l"))return false;
		}
		return highestPaintIndex!=-1;
	}
}
