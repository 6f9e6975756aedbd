package com.obberex.audio;

import com.t4l.error.ErrorManager;

import java.io.File;
import java.util.Hashtable;
import java.util.TreeSet;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.event.ChangeListener;

/**
 * A central repository for requesting AudioToolkits.
 */
public class AudioUtilities {
	
	/** 
	 * Keeps track of which AudioToolkit works best with a particular AudioEntry.
	 */
	private static Hashtable preferredToolkits = new Hashtable();
	
	/**
	 * It is important to maintain the ordering of the toolkits (instead of saving them in a hashtable
	 * for instance) in order to preserve the order in which the toolkits were added. 
	 * Toolkits that are added last are tried first.
	 */
	private static Vector toolkits = new Vector();
	
	/**
	 * This is set only after both loading attempts, so a toolkit that failed to load is never
	 * retried on a later call.
	 */
	private static boolean checked = false;
	
	/**
	 * Each toolkit is loaded by name through reflection, so a missing class or missing native
	 * library only skips that toolkit. The default Java toolkit is added after the QuickTime one,
	 * which means it is tried first.
	 */
	public static void initialize() {
		if (checked) return;
		try {
			// Throwable is caught rather than Exception so that linkage errors such as
			// NoClassDefFoundError are skipped as well.
			Class c = Class.forName("com.obberex.audio.QTAudioToolkit");
			AudioUtilities.addAudioToolkit((AudioToolkit)c.newInstance());
			System.out.println("QTAudioToolkit added successfully.");
		} catch (Throwable t) {
			//ignore
		}
		try {
			Class c = Class.forName("com.obberex.audio.Java141Toolkit");
			AudioUtilities.addAudioToolkit((AudioToolkit)c.newInstance());
			System.out.println("Default Java AudioToolkit added successfully.");
		} catch (Throwable t) {
			//ignore
		}
		checked = true;
	}

	/**
	 * This overload puts the toolkit at the top of the stack, so it is tried before every toolkit
	 * already present.
	 */
	public static void addAudioToolkit(AudioToolkit toolkit) {
		addAudioToolkit(toolkit,true);
	}

	/**
	 * A complete list of AudioToolkit-supported file types.
	 */
	protected static TreeSet readableTypes = new TreeSet();

	/**
	 * 
	 * @param addToTopOfStack
	 * If <code>addToTopOfStack==true</code>, this toolkit will be added to
	 * the top of the stack; it will be called FIRST by the AudioUtilities.
	 * If <code>addToTopOfStack==false</code>, this toolkit will placed on the
	 * bottom of the stack and will be called only as a last resort.
	 */
	public static void addAudioToolkit(AudioToolkit toolkit,boolean addToTopOfStack) {
		// Appending puts the toolkit at the end of the vector, which is the first position the
		// reverse loops visit. Inserting at index 0 makes it the last resort.
		if (addToTopOfStack) toolkits.add(toolkit);
		else toolkits.insertElementAt(toolkit,0);
		String[] s = toolkit.getReadableFileTypes();
		// Extensions are stored in lower case so that supportsReadingFileType matches them
		// regardless of case. Duplicates from different toolkits collapse into one entry in the
		// set.
		for (int i = 0; i < s.length; i++) readableTypes.add(s[i].toLowerCase());
	}
	
	public static boolean supportsReadingFileType(String extension) {
		initialize();
		// A null extension throws a NullPointerException here.
		extension = extension.toLowerCase();
		if (readableTypes.contains(extension)) return true;
		else return false;
	}


	/**
	 * Plays the provided audio clip.
	 * @param audio
	 * @param block
	 * @param start 
	 * The time, in milliseconds, relative to which the start time of <code>audio</code> is measured.
	 * @param duration 
	 * @return whether a toolkit played the clip, or <code>true</code> if the clip is already past its time.
	 */
	public static boolean play(AudioEntry audio,boolean block,long start,double duration) {
		//make sure everything has been initialized
		initialize();
		
		//If this entry is already past its time, don't bother!
		if ((System.currentTimeMillis() - start) / 1000.0 > audio.startTime + audio.getDuration()) return true;
		
		// The remembered toolkit is tried first. Any exception it throws is swallowed and a false
		// result falls through to the full search, where the same toolkit is asked a second time.
		boolean success = false;
		try {
			// The cache is keyed by the entry itself. A null audio reaches get() here and throws
			// inside the try, and that exception is swallowed.
			AudioToolkit t = ((AudioToolkit)preferredToolkits.get(audio));
			if (t != null) {
				success = t.play(audio,block,start,duration);
				if (success) return true;
			}
		} catch (Throwable t) {
			//ignore
		}
		// Toolkits are walked from the end of the vector backwards, so the most recently added
		// one, or any added with addToTopOfStack true, is asked first.
		for (int i = toolkits.size()-1;i>=0;i--) {
			try {
				success = ((AudioToolkit)toolkits.elementAt(i)).play(audio,block,start,duration);
				if (!success) continue;
				// The toolkit that succeeds is remembered for this entry, so the next call for the
				// same entry goes to it first. AudioEntry's equals and hashCode decide what counts
				// as the same entry.
				preferredToolkits.put(audio,toolkits.elementAt(i));
				return true;
			} catch (UnsupportedOperationException t) {
				//do nothing; this toolkit failed
			} catch (Throwable t) {
				// An UnsupportedOperationException is treated as a normal refusal and is not
				// reported. Only other errors are logged, and the search then continues with the
				// next toolkit.
				System.err.println("The following error occurred when the toolkit \""+toolkits.elementAt(i).getClass().getName()+"\" tried to play the file \""+audio.getFile().getName()+"\":");
				ErrorManager.println(t);
			}
		}
		// Returns false when the stack is empty or when every toolkit declined or failed.
		return false;
	}
	
	/**
	 * Asks every AudioToolkit to set the volume to the requested amount.
	 * Errors are reported and otherwise ignored.
	 * @param f a number between 0 and 1 (inclusive) describing the relative volume.
	 */
	public static void setVolume(float f) {
		// Unlike the other operations, every toolkit receives the volume rather than only the
		// first one that succeeds. This happens in insertion order and without calling
		// initialize().
		for (int i = 0;i < toolkits.size();i++) {
			try {
				((AudioToolkit)toolkits.elementAt(i)).setVolume(f);
			} catch (UnsupportedOperationException t) {
				//ignore. The toolkit doesn't support volume modulation.
			} catch (Throwable t) {
				System.err.println("The following error occurred when the toolkit \""+toolkits.elementAt(i).getClass().getName()+"\" tried to set the volume to "+(f*100)+"%.");
				ErrorManager.println(t);
			}
		}
	}

	public static AudioEntry record(JFrame host) {
		initialize();
		// The first toolkit that returns a non-null entry ends the search. A null result means the
		// toolkit declined.
		for (int i = toolkits.size()-1;i>=0;i--) {
			try {
				AudioEntry entry = ((AudioToolkit)toolkits.elementAt(i)).record(host);
				if (entry==null) continue;
				return entry;
			} catch (UnsupportedOperationException t) {
				//do nothing; this toolkit failed
			} catch (Throwable t) {
				System.err.println("The following error occurred when the toolkit \""+toolkits.elementAt(i).getClass().getName()+"\" tried to record an audio entry.");
				ErrorManager.println(t);
			}
		}
		return null;
	}
	
	/**
	 * Stops the provided audio clip.
	 * @param audio
	 * @return whether a toolkit stopped the clip.
	 */
	public static boolean stop(AudioEntry audio) {
		//make sure everything has been initialized
		initialize();
		
		boolean success = false;
		try {
			AudioToolkit t = ((AudioToolkit)preferredToolkits.get(audio));
			if (t != null) {
				success = t.stop(audio);
				if (success) return true;
			}
		} catch (Throwable t) {
			//ignore
		}
		for (int i = toolkits.size()-1;i>=0;i--) {
			try {
				success = ((AudioToolkit)toolkits.elementAt(i)).stop(audio);
				if (!success) continue;
				preferredToolkits.put(audio,toolkits.elementAt(i));
				return true;
			} catch (UnsupportedOperationException t) {
				//do nothing; this toolkit failed
			} catch (Throwable t) {
				System.err.println("The following error occurred when the toolkit \""+toolkits.elementAt(i).getClass().getName()+"\" tried to stop playing the file \""+audio.getFile().getName()+"\":");
				ErrorManager.println(t);
			}
		}
		return false;
	}
	
	public static boolean copyClip(AudioEntry audio,double startTime,double length) {
		initialize();
		
		boolean success = false;
		try {
			AudioToolkit t = ((AudioToolkit)preferredToolkits.get(audio));
			if (t != null) {
				success = t.copyClip(audio,startTime,length);
				if (success) return true;
			}
		} catch (Throwable t) {
			//ignore
		}
		for (int i = toolkits.size()-1;i>=0;i--) {
			try {
				success = ((AudioToolkit)toolkits.elementAt(i)).copyClip(audio,startTime,length);
				if (!success) continue;
				preferredToolkits.put(audio,toolkits.elementAt(i));
				return true;
			} catch (UnsupportedOperationException t) {
				//do nothing; this toolkit failed
			} catch (Throwable t) {
				 System.err.println("The following error occurred when the toolkit \""+toolkits.elementAt(i).getClass().getName()+"\" tried to copy part of the file \""+audio.getFile().getName()+"\":");
				ErrorManager.println(t);
			}
		}
		return false;
	}

	public static boolean cutClip(AudioEntry audio, double startTime, double length) {
		initialize();
		
		boolean success = false;
		try {
			AudioToolkit t = ((AudioToolkit)preferredToolkits.get(audio));
			if (t != null) {
				success = t.cutClip(audio,startTime,length);
				if (success) return true;
			}
		} catch (Throwable t) {
			//ignore
		}
		for (int i = toolkits.size()-1;i>=0;i--) {
			try {
				success = ((AudioToolkit)toolkits.elementAt(i)).cutClip(audio,startTime,length);
				if (!success) continue;
				preferredToolkits.put(audio,toolkits.elementAt(i));
				return true;
			} catch (UnsupportedOperationException t) {
				//do nothing; this toolkit failed
			} catch (Throwable t) {
				System.err.println("The following error occurred when the toolkit \""+toolkits.elementAt(i).getClass().getName()+"\" tried to cut part of the file \""+audio.getFile().getName()+"\":");
				ErrorManager.println(t);
			}
		}
		return false;
	}
	
	public static boolean pasteClip(AudioEntry audio, double time) {
		initialize();

		boolean success = false;
		try {
			AudioToolkit t = ((AudioToolkit)preferredToolkits.get(audio));
			if (t != null) {
				success = t.pasteClip(audio,time);
				if (success) return true;
			}
		} catch (Throwable t) {
			//ignore
		}
		for (int i = toolkits.size()-1;i>=0;i--) {
			try {
				success = ((AudioToolkit)toolkits.elementAt(i)).pasteClip(audio,time);
				if (!success) continue;
				preferredToolkits.put(audio,toolkits.elementAt(i));
				return true;
			} catch (UnsupportedOperationException t) {
				//do nothing; this toolkit failed
			} catch (Throwable t) {
				System.err.println("The following error occurred when the toolkit \""+toolkits.elementAt(i).getClass().getName()+"\" tried to cut part of the file \""+audio.getFile().getName()+"\":");
				ErrorManager.println(t);
			}
		}
		return false;
	}

	public static void shutdown() {
		// Toolkits are shut down in reverse order of addition. A failure in one does not stop the
		// others.
		for (int i = toolkits.size()-1;i>=0;i--) {
			try {
				((AudioToolkit)toolkits.elementAt(i)).shutdown();
			} catch (Throwable t) {
				System.err.println("The following error occurred when the toolkit \""+toolkits.elementAt(i).getClass().getName()+"\" tried to shutdown:");
				t.printStackTrace();
			}
		}
	}

	public static double getNaturalDuration(AudioEntry audio) {
		initialize();
		
		// Any value that is not above zero, including NaN, is treated as "unknown", so -1 is both
		// the starting value and the result when nothing succeeds.
		double success = -1;
		try {
			AudioToolkit t = ((AudioToolkit)preferredToolkits.get(audio));
			if (t != null) {
				success = t.getNaturalDuration(audio);
				if (success > 0) return success;
			}
		} catch (Throwable t) {
			//ignore
		}
		for (int i = toolkits.size()-1;i>=0;i--) {
			try {
				success = ((AudioToolkit)toolkits.elementAt(i)).getNaturalDuration(audio);
				// Written as !(success > 0) so that a NaN result also moves on to the next
				// toolkit.
				if (!(success > 0)) continue;
				return success;
			} catch (UnsupportedOperationException t) {
				//do nothing; this toolkit failed
			} catch (Throwable t) {
				System.err.println("The following error occurred when the toolkit \""+toolkits.elementAt(i).getClass().getName()+"\" tried to play the file \""+audio.getFile().getName()+"\":");
				ErrorManager.println(t);
			}
		}
		return -1;
	}
	
	public static boolean deleteClip(AudioEntry audio, double startTime, double length) {
		initialize();
		
		boolean success = false;
		try {
			AudioToolkit t = ((AudioToolkit)preferredToolkits.get(audio));
			if (t != null) {
				success = t.deleteClip(audio,startTime,length);
				if (success) return true;
			}
		} catch (Throwable t) {
			//ignore
		}
		for (int i = toolkits.size()-1;i>=0;i--) {
			try {
				success = ((AudioToolkit)toolkits.elementAt(i)).deleteClip(audio,startTime,length);
				// Unlike the other editing operations, success here does not update the preferred
				// toolkit.
				if (!success) continue;
				return true;
			} catch (UnsupportedOperationException t) {
				//do nothing; this toolkit failed
			} catch (Throwable t) {
				System.err.println("The following error occurred when the toolkit \""+toolkits.elementAt(i).getClass().getName()+"\" tried to delete part of the audio clip \""+audio.getFile().getName()+"\":");
				ErrorManager.println(t);
			}
		}
		return false;
	}
	
	public static void playClip(AudioEntry audio,double initialStartTime,double clipStartTime,double clipStopTime,float rate,ChangeListener changeListener) {
		initialize();
		
		try {
			AudioToolkit t = ((AudioToolkit)preferredToolkits.get(audio));
			if (t != null) {
				// The -1 argument is passed unchanged to the toolkit. A false result falls through
				// to the full search.
				if (t.playClip(audio,-1,initialStartTime,clipStartTime,clipStopTime,rate,changeListener)) return;
			}
		} catch (Throwable t) {
			//ignore
		}
		for (int i = toolkits.size()-1;i>=0;i--) {
			try {
				if (!((AudioToolkit)toolkits.elementAt(i)).playClip(audio,-1,initialStartTime,clipStartTime,clipStopTime,rate,changeListener)) continue;
				return;
			} catch (UnsupportedOperationException t) {
				//do nothing; this toolkit failed
			} catch (Throwable t) {
				System.err.println("The following error occurred when the toolkit \""+toolkits.elementAt(i).getClass().getName()+"\" tried to delete part of the audio clip \""+audio.getFile().getName()+"\":");
				ErrorManager.println(t);
			}
		}
	}
	
	public static String getDataType(AudioEntry audio) {
		initialize();
		
		try {
			AudioToolkit t = ((AudioToolkit)preferredToolkits.get(audio));
			if (t != null) {
				String s = t.getDataType(audio);
				if (s != null) return s;
			}
		} catch (Throwable t) {
			//ignore
		}
		for (int i = toolkits.size()-1;i>=0;i--) {
			try {
				String o = ((AudioToolkit)toolkits.elementAt(i)).getDataType(audio);
				if (o == null) continue;
				return o;
			} catch (UnsupportedOperationException t) {
				//do nothing; this toolkit failed
			} catch (Throwable t) {
				System.err.println("The following error occurred when the toolkit \""+toolkits.elementAt(i).getClass().getName()+"\" tried to get the data type of \""+audio.getFile().getName()+"\":");
				ErrorManager.println(t);
			}
		}
		// "unknown" is returned, never null, when no toolkit reports a type.
		return "unknown";
	}
	
	public static AudioEntry createAudioEntry(File file,String name) {
		initialize();
		// A newly created entry has no preferred toolkit yet, so every toolkit is asked in stack
		// order. A null result means that toolkit cannot read the file.
		for (int i = toolkits.size()-1;i>=0;i--) {
			try {
				 AudioEntry entry = ((AudioToolkit)toolkits.elementAt(i)).createAudioEntry(file,name);
				 if (entry==null) continue;
				 return entry;
			} catch (UnsupportedOperationException t) {
				//do nothing; this toolkit failed
			} catch (Throwable t) {
				System.err.println("The following error occurred when the toolkit \""+toolkits.elementAt(i).getClass().getName()+"\" tried to create an AudioEntry from \""+file.getName()+"\":");
				ErrorManager.println(t);
			}
		}
		// Reached when the stack is empty or every toolkit declined. Callers must handle the null
		// result.
		System.err.println("No audioToolkits could read the file \""+file.getName()+"\"");
		return null;
	}
}
