/*
 * Keeps a static registry of MovieToolkit instances and routes reading, exporting, settings
 * changes and shutdown to them. initialize loads, once and by reflection, the QuickTime toolkit
 * (only when QTMiddleMan reports QuickTime for Java working) and the GIF toolkit. addMovieToolkit
 * also records each toolkit's readable types in lower case. Dispatch walks the list from the
 * last-added toolkit back to the first, so the GIF toolkit is tried before QuickTime, and a
 * toolkit that throws is generally logged and the next one tried. changeMovieSettings,
 * exportMovie, shutdown and supportsReadingFileType do not call initialize, so they see only
 * toolkits registered before they run.
 */
package com.t4l.animation;

import com.obberex.swing.io.IOLocation;
import com.t4l.UserCancelledException;
import com.t4l.error.ErrorManager;
import com.t4l.io.SuffixFileFilter;
import com.t4l.prefs.PreferenceManager;
import com.t4l.qt.QTMiddleMan;
import com.t4l.swing.TaskDescription;

import java.awt.Frame;
import java.io.File;
import java.util.TreeSet;
import java.util.Vector;

public class MovieUtilities {

	private static Vector<MovieToolkit> movieToolkits = new Vector<MovieToolkit>();
	private static boolean initialized = false;

	/** A list of all types that we can make animations from. */
	protected static TreeSet<String> readableTypes = new TreeSet<String>();


	public static SuffixFileFilter getFilenameFilter() {
		initialize();
		return new SuffixFileFilter(readableTypes.toArray(new String[readableTypes.size()]));
	}

	public static void initialize() {
		// Returns at once after the first call, even if no toolkit could be loaded.
		if (initialized) return;
		if (QTMiddleMan.isQTJavaWorking() ) {
			// Any failure to find or instantiate the class is swallowed, so that toolkit simply
			// stays unregistered.
			try {
				Class c = Class.forName("com.t4l.qt.QTUtils");
				addMovieToolkit ( (MovieToolkit)c.newInstance() );
			} catch (Throwable t) {
			}
		}
		try {
			Class c = Class.forName("com.t4l.gif.GifMovieToolkit");
			addMovieToolkit ( (MovieToolkit)c.newInstance() );
		} catch (Throwable t) {
		}
		initialized = true;
	}

	public static void addMovieToolkit(MovieToolkit mt) {
		movieToolkits.add ( mt );
		String[] t = mt.getReadableFileTypes();
		// Lower-casing here pairs with supportsReadingFileType, which lower-cases its argument
		// before the lookup.
		for (int a = 0; a < t.length; a++)
			readableTypes.add ( t[a].toLowerCase() );
	}

	public static boolean isAvailable(String fileType) {
		initialize();
		boolean read = false;
		boolean write = false;
		
		// A type counts as available only if some toolkit reads it and some toolkit, possibly a
		// different one, writes it; matching here is case-sensitive.
		for( int a = movieToolkits.size()-1; a >= 0; a-- ) {
			String[] t;
			
			t = movieToolkits.elementAt(a).getReadableFileTypes();
			for( int b = 0; b < t.length; b++ ) if( t[b].equals(fileType) ) read = true;
			
			t = movieToolkits.elementAt(a).getWriteableFileTypes();
			for( int b = 0; b < t.length; b++ ) if( t[b].equals(fileType) ) write = true;
		}

		return read && write;
	}
	public static void changeMovieSettings(
			final String type,final String settings, final Frame host,final Animation frameImporter,
			boolean wait) throws UnsupportedOperationException {
		Runnable r = new Runnable() {
			public void run() {
				String list = "";
				// Stops at the first toolkit returning true. An UnsupportedOperationException just
				// moves on, and other throwables are logged. The class names tried are collected
				// in list for the final message, which is printed only when no toolkit succeeded.
				for( int a = movieToolkits.size()-1; a >= 0; a-- ) {
					try {
						list = list + "\n" + movieToolkits.get(a).getClass().getName();
						if( movieToolkits.elementAt(a).changeMovieSettings(type,settings,host,frameImporter,PreferenceManager.roaming) )
							return;
					} catch( UnsupportedOperationException e ) {
					} catch( Throwable t ) {
						System.err.println("The following error occurred when the toolkit "+
										   "\""+movieToolkits.elementAt(a).getClass().getName()+"\""+
										   " tried "+
										   "to change the movie settings "+
										   "\""+settings+"\""+
										   " for the file type "+
										   "\""+type+"\""+
										   "."
						);
						ErrorManager.println(t);
					}
				}
				System.err.println("None of the available movie toolkits could"+
							   " change "+
							   "the movie settings "+
							   "\""+settings+"\""+
							   " for the file type "+
							   "\""+type+"\""+
							   ":"+list
				);
			}
		};
		// With wait false the toolkits run on a new thread and the caller learns nothing of the
		// outcome; with true they run on the caller's thread.
		if( wait ) r.run();
		else {
			Thread t = new Thread(r);
			t.start();
		}
	}

	public static boolean supportsReadingFileType(String type) {
		type = type.toLowerCase();
		if( readableTypes.contains(type) ) return true;
		return false;
	}

	public static FrameImporter getFrameImporter(File src) {
		initialize();
		// The first non-null importer wins; a throwing toolkit is logged and skipped, and null
		// means no toolkit could decode src.
		for( int a = movieToolkits.size()-1; a >= 0; a-- ) {
			try {
				FrameImporter i = movieToolkits.elementAt(a).getFrameImporter(src);
				if( i==null ) continue;
				return i;//done
			} catch( Throwable t ) {
				System.err.println("The following error occurred when the toolkit "+
								   "\""+movieToolkits.elementAt(a).getClass().getName()+"\""+
								   " tried to create a "+
								   "FrameImporter"+
								   ":"
				);
				ErrorManager.println(t);
			}
		}
		System.err.println("None of the available movie toolkits could generate a "+
						   "FrameImporter"+
						   "."
		);
		return null;
	}
	
	public static void shutdown() {
		//Shutdown toolkits...
		for( int a = movieToolkits.size()-1; a >= 0; a-- ) {
			try {
				movieToolkits.elementAt(a).shutdown();
			} catch( Throwable t ) {
				System.err.println("The following error occurred when the toolkit "+
								   "\""+movieToolkits.elementAt(a).getClass().getName()+"\""+
								   " tried to shutdown:"
				);
				ErrorManager.println(t);
			}
		}
	}
	public static void exportMovie(Animation frameImporter,TaskDescription taskDescription,String fileType,String options,boolean confirm,IOLocation dest) throws UnsupportedOperationException, com.t4l.UserCancelledException {
		// The first toolkit whose exportMovie returns without throwing ends the loop, and the
		// IOLocation it returns is discarded. A UserCancelledException is rethrown at once, so no
		// later toolkit is tried after a cancel. If every toolkit throws, an
		// UnsupportedOperationException is raised.
		for( int a = movieToolkits.size()-1; a >= 0; a-- ) {
			try {
				movieToolkits.elementAt(a).exportMovie(frameImporter,taskDescription,fileType,options,confirm,dest,PreferenceManager.roaming);
				return;//done
			} catch( UserCancelledException ie ) {
				throw ie;
			} catch( Throwable t ) {
				System.err.println("The following error occurred when the toolkit "+
								   "\""+movieToolkits.elementAt(a).getClass().getName()+"\""+
								   " tried to export the animation "+
								   "\""+frameImporter.getName()+"\""+
								   ":"
				);
				ErrorManager.println(t);
			}
		}
		throw new UnsupportedOperationException("None of the available movie toolkits could export the animation "+
												"\""+frameImporter.getName()+"\""
		);
	}

}
