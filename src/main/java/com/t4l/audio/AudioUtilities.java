package com.t4l.audio;

import com.t4l.OSTricks;
import com.t4l.UserCancelledException;
import com.t4l.ds.DSMiddleMan;
import com.t4l.error.ErrorManager;
import com.t4l.event.ProgressEvent;
import com.t4l.io.FileManager;
import com.t4l.io.MiscIO;
import com.t4l.io.SuffixFileFilter;
import com.t4l.qt.MiscQT;
import com.t4l.qt.QTMiddleMan;
import com.t4l.util.Strings;

import java.io.File;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.TreeSet;
import java.util.Vector;

import javax.swing.event.ChangeListener;

/**
 * AudioUtilities connects a set of AudioToolkit objects and lets them
 * save time in investigating how to play the audio by remembering which
 * AudioToolkit can play any particular AudioEntry.
 */
public class AudioUtilities {
	
	/**
	 * Maps an AudioEntry to the toolkit that last succeeded with it, so later calls try that
	 * toolkit first. Only play, stop, copy, cut, paste and queue record an entry here.
	 */
	private static Hashtable preferredToolkits = new Hashtable();
	
  /**
   * Toolkits are ordered by priority: the last element is the highest. Every dispatch loop walks
   * from the end toward index 0.
   */
  private static Vector toolkits = new Vector();
  private static boolean checked = false;
	
	public static String KEY_AUDIO = "audio";
	public static String KEY_QUALITY = "quality";
	public static String VALUE_QUALITY_BEST = "wav.best";
	public static String VALUE_QUALITY_HIGH = "wav.high";
	public static String VALUE_QUALITY_MED = "wav.med";
	public static String VALUE_QUALITY_LOW = "wav.low";
	
	public static String VALUE_M4A_DEFAULT = "m4a.default";
	public static String VALUE_M4V_DEFAULT = "m4v.default";

  /**
   * Registers every toolkit that can be loaded, each at the top of the stack, so registration
   * order sets priority. A toolkit whose class is missing or fails to construct is skipped without
   * a message. Later calls do nothing once checked is set.
   */
  public static void initialize() {

    if (checked) return;
    
    Class toolkitClass;
    
    try {
      toolkitClass = Class.forName("com.t4l.audio.JavaAudioToolkit");
      addAudioToolkit((AudioToolkit) toolkitClass.newInstance());
      System.out.println("JavaAudioToolkit added successfully.");
    } catch (Throwable err) {
    }

    try {
      toolkitClass = Class.forName("com.t4l.audio.JLayerAudioToolkit");
      addAudioToolkit((AudioToolkit) toolkitClass.newInstance());
      System.out.println("JLayerAudioToolkit added successfully.");
    } catch (Throwable err) {
    }

      
      
    if (DSMiddleMan.isDSJavaWorking()) {
      try {
        toolkitClass = Class.forName("com.t4l.ds.DSAudioToolkit");
        addAudioToolkit((AudioToolkit) toolkitClass.newInstance());
        System.out.println("DSAudioToolkit added successfully.");
      } catch (Throwable err) {
      }
    }




    // Note that the QTMiddleMan should be checked *last* so it is the highest priority option
    if (QTMiddleMan.isQTJavaWorking()) {
      try {
        toolkitClass = Class.forName("com.t4l.audio.QTAudioToolkit");
        addAudioToolkit((AudioToolkit) toolkitClass.newInstance());
        System.out.println("QTAudioToolkit added successfully.");
      } catch (Throwable err) {
      }      
    }

    
    // This is set only after all attempts, so a failed toolkit is not retried on later calls.
    checked = true;
  }

  
  public static void addAudioToolkit(AudioToolkit toolkit) {
    addAudioToolkit(toolkit, true); // default to adding it on the top of the stack
  }
  
  
  protected static TreeSet customReadableTypes = null;
  protected static TreeSet readableTypes = new TreeSet();

  /**
   * Restricts the supported types to this list, which is compared against lowercased types. It
   * also drops the cached file filter so the next getFilenameFilter rebuilds it.
   */
  public static void setReadableTypes(String[] types) {
    customReadableTypes = new TreeSet(Arrays.asList(types));
    AudioUtilities.filenameFilter = null;
  }
  
  
  /**
   * If the second parameter is set to false, then a new toolkit will be put
   * on the *bottom* of the stack.  Normally it should be put on the top of
   * the stack, where it takes the highest priority.
   */
  public static void addAudioToolkit(AudioToolkit toolkit, boolean addToTopOfStack) {

    // Add toolkit
    if (addToTopOfStack) {
      // Appending puts the toolkit at the top, where the dispatch loops reach it first.
      AudioUtilities.toolkits.add(toolkit);
    } else {
      AudioUtilities.toolkits.insertElementAt(toolkit, 0);
    }

    // Register type
    String[] types = toolkit.getReadableFileTypes();

    for (int i=0; i<types.length; i++) {
      // Types are stored lowercased; supportsReadingFileType lowercases its argument to match.
      readableTypes.add(types[i].toLowerCase());
    }

  }

  
  /**
   * A type is supported only if some toolkit reads it and, when a custom list is set, the list
   * also contains it. A null type throws NullPointerException.
   */
  public static boolean supportsReadingFileType(String type) {
    initialize();

    type = type.toLowerCase();

    if (customReadableTypes!=null && !customReadableTypes.contains(type)) {
      return false;
    }

    if (readableTypes.contains(type)) {
      return true;
    }

    return false;
  }

  
  /**
   * start is the wall-clock millisecond at which playback of the sequence began. If more seconds
   * have passed than the entry's start time plus its duration, there is nothing left to play, and
   * the call returns true. For example, start 10 s ago against start time 2 and duration 5 gives
   * 10 > 7, so it returns true.
   */
  public static boolean play(AudioEntry audio, boolean block, long start, double duration) {
    
    initialize();
    
    if ( ((double) System.currentTimeMillis() - start) / 1000.0 >
	 audio.getStartTime() + audio.getDuration()) {
      return true;
    } 
    
    boolean success = false;
    
    
    /* If the audio has already been used by a toolkit, use that same one again */
    try {
    	// Failures of the preferred toolkit are swallowed, and the full search below still runs.
    	AudioToolkit toolkit = (AudioToolkit) preferredToolkits.get(audio);
    	if (toolkit != null) {
    		success = toolkit.play(audio,block,start,duration);
    		if (success) {
    			return true;
    		}
    	}
    } catch (Throwable err) {
    }
    
    
    
    for (int i = toolkits.size()-1; i >= 0; i--) {
      
      try {
        success = ((AudioToolkit) toolkits.elementAt(i)).play(audio,block,start,duration);
        
        if (success) {
        	
        	/* Record this toolkit for any future calls to play this audio */
        	preferredToolkits.put(audio, toolkits.elementAt(i));
        	
          return true;
        }
        
      } catch (UnsupportedOperationException err) {
        
      } catch (Throwable err) {
        System.err.println("The following error occurred when the toolkit \"" + 
                           toolkits.elementAt(i).getClass().getName() +
                           "\" tried to play the file \"" + audio.getFile().getName() +
                           "\":");
        ErrorManager.println(err);
      }
      
    }      
    // If it got this far, it couldn't play it.
    return false;
    
  }
  
  static SuffixFileFilter filenameFilter = null;

  /**
   * The filter is built once from all toolkits and cached until setReadableTypes clears it.
   * TreeSet removes duplicate suffixes and sorts them. Suffixes keep their original case.
   */
  public static com.t4l.io.SuffixFileFilter getFilenameFilter() {
    
    initialize();
    
    if (filenameFilter == null) {
      
      TreeSet suffixes = new TreeSet();
      
      String toolkitTypes[];
      for (int i = 0; i < toolkits.size(); i++) {

        toolkitTypes = ((AudioToolkit) toolkits.get(i)).getReadableFileTypes();
        
        for (int j = 0; j < toolkitTypes.length; j++) {

          if (customReadableTypes!=null) {
            if (customReadableTypes.contains(toolkitTypes[j].toLowerCase())) {
              suffixes.add(toolkitTypes[j]);
            }
          } else {
            suffixes.add(toolkitTypes[j]);
          }

        }
      }
      
      filenameFilter = new com.t4l.io.SuffixFileFilter( 
        (String[]) suffixes.toArray(new String[suffixes.size()]),
        "Supported Audio Files");
      
    } 
    
    return filenameFilter; 
  }
  
  
  
  
  /**
   * Returns null when the user cancels, records nothing, or an error occurs.
   */
  public static AudioEntry record(javax.swing.JFrame host) {

    initialize();
    
    AudioEntry entry = null;
    
    try {
      // Let the user record using the audio capture dialog
      SimpleJavaAudioCaptureDialog cap = new SimpleJavaAudioCaptureDialog(host);
      cap.setVisible(true);
      java.io.File recordedFile = cap.getFile();
      if (recordedFile == null) {
        return null;
      }
      
      // Once the user has done that, create and return the audio
      entry = new AudioEntry(0, recordedFile,
                             Strings.Get("QTAudioToolkit.DefaultRecordedAudioName"));
      
    } catch (UserCancelledException err) {
      ErrorManager.println(err);
      return null;
      
    } catch (UnsupportedOperationException err) {
      
    } catch (Throwable  err) {
      System.err.println("The following error occurred when the audio recorder tried to record an audio entry.");
      ErrorManager.println(err);
    }
    
    return entry;
  }
  
	
  /**
   * The stop time and stack trace are recorded before any toolkit is asked, even if no toolkit
   * manages to stop. PlaybackThread relies on the recorded time to end its loop.
   */
  public static boolean stop(AudioEntry audio) {
    
    
    initialize();
    // For debugging purposes
    stopTimeTable.put(audio.getFile(),new Long(System.currentTimeMillis()));
    stopStackTraceTable.put(audio.getFile(), ErrorManager.getStackTrace());
		
    boolean success = false;
    
    
    /* If the audio has already been used by a toolkit, use that same one again */
    try {
    	AudioToolkit toolkit = (AudioToolkit) preferredToolkits.get(audio);
    	if (toolkit != null) {
    		success = toolkit.stop(audio);
    		if (success) {
    			return true;
    		}
    	}
    } catch (Throwable err) {
    }
    
		
    
    
    for (int i = toolkits.size()-1; i >= 0; i--) {
      
      try {
        success = ((AudioToolkit) toolkits.elementAt(i)).stop(audio);
        		
        if (success) {
        	
        	/* Record this toolkit for any future calls with this audio */
        	preferredToolkits.put(audio, toolkits.elementAt(i));
        	
          return true;
        }
        
      } catch (UnsupportedOperationException err) {
        
      } catch (Throwable err) {
      	try {
      		System.err.println("The following error occurred when the toolkit \"" + 
                           toolkits.elementAt(i).getClass().getName() +
                           "\" tried to stop playing the file \"" + audio.getFile().getName() +
                           "\":");
      		ErrorManager.println(err);
      	} catch (Throwable t) {
      	}
      }
      
    }      
        // If it got this far, it couldn't stop it.
    return false;   
		
  }
  

  

  public static boolean copyClip(AudioEntry audio, double startTime, double duration) {
    
    initialize();
    
    boolean success = false;

    
    /* If the audio has already been used by a toolkit, use that same one again */
    try {
    	AudioToolkit toolkit = (AudioToolkit) preferredToolkits.get(audio);
    	if (toolkit != null) {
    		success = toolkit.copyClip(audio, startTime, duration);
    		if (success) {
    			return true;
    		}
    	}
    } catch (Throwable err) {
    }
    
    
    for (int i = toolkits.size()-1; i >= 0; i--) {
      try {
        success = ((AudioToolkit) toolkits.elementAt(i)).copyClip(audio, startTime, duration);
        
        if (success) {
        	
        	/* Record this toolkit for any future calls with this audio */
        	preferredToolkits.put(audio, toolkits.elementAt(i));
        	
          return true;
        }
        
      } catch (UnsupportedOperationException err) {
        
      } catch (Throwable err) {
        System.err.println("The following error occurred when the toolkit \"" + 
                           toolkits.elementAt(i).getClass().getName() +
                           "\" tried to copy part of the file \"" + audio.getFile().getName() +
                           "\":");
        ErrorManager.println(err);
      }
    }
    
    // If it got this far, it couldn't copy it.
    return false;
  }

  
  
  public static boolean cutClip(AudioEntry audio, double startTime, double duration) {

    initialize();
    
    boolean success = false;

    
    /* If the audio has already been used by a toolkit, use that same one again */
    try {
    	AudioToolkit toolkit = (AudioToolkit) preferredToolkits.get(audio);
    	if (toolkit != null) {
    		success = toolkit.cutClip(audio, startTime, duration);
    		if (success) {
    			return true;
    		}
    	}
    } catch (Throwable err) {
    }
    
    
    for (int i = toolkits.size()-1; i >= 0; i--) {      
      try {
        success = ((AudioToolkit) toolkits.elementAt(i)).cutClip(audio, startTime, duration);
        
        if (success) {
        	
        	/* Record this toolkit for any future calls with this audio */
        	preferredToolkits.put(audio, toolkits.elementAt(i));
        	
          return true;
        }
        
      } catch (UnsupportedOperationException err) {
        
      } catch (Throwable err) {
        System.err.println("The following error occurred when the toolkit \"" + 
                           toolkits.elementAt(i).getClass().getName() +
                           "\" tried to cut part of the file \"" + audio.getFile().getName() +
                           "\":");
        ErrorManager.println(err);
      }
    }
    
    // If it got this far, it couldn't cut it.
    return false;

  }
  


  public static boolean pasteClip(AudioEntry audio, double insertionPoint) {
    
    initialize();
    
    boolean success = false;

    
    /* If the audio has already been used by a toolkit, use that same one again */
    try {
    	AudioToolkit toolkit = (AudioToolkit) preferredToolkits.get(audio);
    	if (toolkit != null) {
    		success = toolkit.pasteClip(audio, insertionPoint);
    		if (success) {
    			return true;
    		}
    	}
    } catch (Throwable err) {
    }
    
    
    for (int i = toolkits.size()-1; i >= 0; i--) {      
      try {
        success = ((AudioToolkit) toolkits.elementAt(i)).pasteClip(audio, insertionPoint);
        
        if (success) {
        	
        	/* Record this toolkit for any future calls with this audio */
        	preferredToolkits.put(audio, toolkits.elementAt(i));
        	
          return true;
        }
        
      } catch (UnsupportedOperationException err) {
        
      } catch (Throwable err) {
        System.err.println("The following error occurred when the toolkit \"" + 
                           toolkits.elementAt(i).getClass().getName() +
                           "\" tried to cut part of the file \"" + audio.getFile().getName() +
                           "\":");
        ErrorManager.println(err);
      }
    }
    
    // If it got this far, it couldn't paste it.
    return false;
        
    
  }
  
  
  
  public static void shutdown() {
    
    for (int i = toolkits.size()-1; i >= 0; i--) {      
      try {
        ((AudioToolkit) toolkits.elementAt(i)).shutdown();
        
      } catch (Throwable err) {
        System.err.println("The following error occurred when the toolkit \"" + 
                           toolkits.elementAt(i).getClass().getName() +
                           "\" tried to shutdown:");
        err.printStackTrace();
      }
    }

  }
  

  /**
   * A null shape counts as failure, and success does not update preferredToolkits.
   */
  public static java.awt.Shape getWaveform(AudioEntry audio) {
    
    initialize();
    
    java.awt.Shape shape = null;
    
    
    /* If the audio has already been used by a toolkit, use that same one again */
    try {
    	AudioToolkit toolkit = (AudioToolkit) preferredToolkits.get(audio);
    	if (toolkit != null) {
    		shape = toolkit.getWaveform(audio);
    		if (shape != null) {
    			return shape;
    		}
    	}
    } catch (Throwable err) {
    }
    
		
    
    
    for (int i = toolkits.size()-1; i >= 0; i--) {
      
      try {
        shape = ((AudioToolkit) toolkits.elementAt(i)).getWaveform(audio);
        
        if (shape != null) {
          return shape;
        }
        
      } catch (UnsupportedOperationException err) {
        
      } catch (Throwable err) {
        System.err.println("The following error occurred when the toolkit \"" + 
                           toolkits.elementAt(i).getClass().getName() +
                           "\" tried to play the file \"" + audio.getFile().getName() +
                           "\":");
        ErrorManager.println(err);
      }
      
    }      
    // If it got this far, no toolkit could make a waveform.
    return null;
  }

  
  
  /**
   * A duration of zero or less is treated as unknown, and -1 is returned when no toolkit gives a
   * positive value.
   */
  public static double getNaturalDuration(AudioEntry audio) {
    
    initialize();
    
    double d = -1;
    
    
    /* If the audio has already been used by a toolkit, use that same one again */
    try {
    	AudioToolkit toolkit = (AudioToolkit) preferredToolkits.get(audio);
    	if (toolkit != null) {
    		d = toolkit.getNaturalDuration(audio);
    		if (d > 0) {
    			return d;
    		}
    	}
    } catch (Throwable err) {
    }
    
		
    
    
    for (int i = toolkits.size()-1; i >= 0; i--) {
      
      try {
        d = ((AudioToolkit) toolkits.elementAt(i)).getNaturalDuration(audio);
        
        if (d > 0) {
          return d;
        }
        
      } catch (UnsupportedOperationException err) {
        
      } catch (Throwable err) {
        System.err.println("The following error occurred when the toolkit \"" + 
                           toolkits.elementAt(i).getClass().getName() +
                           "\" tried to play the file \"" + audio.getFile().getName() +
                           "\":");
        ErrorManager.println(err);
      }
      
    }      
    // If it got this far, no toolkit knew the duration.
    return -1;
  }
  

  public static boolean deleteClip(AudioEntry audio, double startTime, double duration) {
    
    initialize();
    
    /* If the audio has already been used by a toolkit, use that same one again */
    try {
    	AudioToolkit toolkit = (AudioToolkit) preferredToolkits.get(audio);
    	if (toolkit != null) {
    		if (toolkit.deleteClip(audio, startTime, duration)) {
          return true;
    		}
    	}
    } catch (Throwable err) {
    }
    
    
		
		
    for (int i = toolkits.size()-1; i >= 0; i--) {
      
      try {

      	if (((AudioToolkit) toolkits.elementAt(i)).deleteClip(audio, startTime, duration)) {
          return true;
        }
        
      } catch (UnsupportedOperationException err) {
        
      } catch (Throwable err) {
        System.err.println("The following error occurred when the toolkit \"" + 
                           toolkits.elementAt(i).getClass().getName() +
                           "\" tried to delete part of the audio clip \"" + audio.getFile().getName() +
                           "\":");
        ErrorManager.println(err);
      }
      
    }
    
    // If it got this far, it couldn't delete it.
    return false;
  }
  

  
  /**
   * Returns nothing; when no toolkit accepts the clip it is silently not played.
   */
  public static void playClip(
			AudioEntry audio, double startTime, 
			double intervalStart, double intervalStop, float rate,
			boolean doLooping, javax.swing.event.ChangeListener listener)
  {
    
    initialize();
    
    /* If the audio has already been used by a toolkit, use that same one again */
    try {
        AudioToolkit toolkit = (AudioToolkit) preferredToolkits.get(audio);
        if (toolkit != null) {
        	if (toolkit.playClip(
					audio, -1L, startTime, 
					intervalStart, intervalStop, rate, 
					doLooping, listener)) 
					{
            return;
        	}
        }
    } catch (Throwable err) {
    }
		
    for (int i = toolkits.size()-1; i >= 0; i--) {
      
      try {
      	if (((AudioToolkit) toolkits.elementAt(i)).playClip(audio, -1L, 
		    startTime, intervalStart, intervalStop, rate, doLooping, listener)) {
          return;
        }
        
      } catch (UnsupportedOperationException err) {
        
      } catch (Throwable err) {
        System.err.println("The following error occurred when the toolkit \"" + 
                           toolkits.elementAt(i).getClass().getName() +
                           "\" tried to delete part of the audio clip \"" + 
                           audio.getFile().getName() +
                           "\":");
        ErrorManager.println(err);
      }
      
    }
    
  }

  

  /**
   * Returns "unknown" rather than null when no toolkit knows the type.
   */
  public static String getDataType(AudioEntry audio) {
    
    initialize();
    
    /* If the audio has already been used by a toolkit, use that same one again */
    try {
    	AudioToolkit toolkit = (AudioToolkit) preferredToolkits.get(audio);
    	if (toolkit != null) {
    		String s = toolkit.getDataType(audio);
    		if (s != null) {
    			return s;
    		}
    	}
    } catch (Throwable err) {
    }
    
		 
    
    for (int i = toolkits.size()-1; i >= 0; i--) {
      
      try {
        String type = ((AudioToolkit) toolkits.elementAt(i)).getDataType(audio);
        
        if (type != null) {
        	
          return type;
        }
        
      } catch (UnsupportedOperationException err) {
        
      } catch (Throwable err) {
        System.err.println("The following error occurred when the toolkit \"" + 
                           toolkits.elementAt(i).getClass().getName() +
                           "\" tried to get the data type of \"" + audio.getFile().getName() +
                           "\":");
        ErrorManager.println(err);
      }
      
    }      
    // If it got this far, no toolkit knew the type.
    return "unknown";   	
  	
  }
  
  

  /**
   * Returns the first non-null entry, searching from the highest-priority toolkit, or null if none
   * can read the file.
   */
  public static AudioEntry createAudioEntry(File file, String title)  {

    initialize(); // just in case

    for (int i = toolkits.size()-1; i >= 0; i--) {
      try {
        AudioEntry audioEntry = ((AudioToolkit) toolkits.elementAt(i)).createAudioEntry(file, title);
        if (audioEntry == null) {
          continue; // failed, try another
        } else {
          return audioEntry;
        }

      } catch (UnsupportedOperationException err) {
          continue; // failed, try another

      } catch (Throwable err) {
        System.err.println("The following error occurred when the toolkit \"" +
                toolkits.elementAt(i).getClass().getName() +
                "\" tried to create an AudioEntry from \"" + file.getName() +
                "\":");
        ErrorManager.println(err);
      }
    }
    
    // If it got this far, it couldn't import it.
    System.err.println("No audioToolkits could read the file \"" + file.getName() + "\"");
    return null;
  }
  
	/**
	 * QuickTime is used on a Mac when it works. A .mov file without it still goes through MiscQT
	 * to extract WAV audio, and other types use the Java resampler.
	 */
	static public void resampleAudioEntry(AudioEntry audioEntry, String quality) {
		
		File originalFile = audioEntry.getFile();
		File f = audioEntry.getFile();
		
		String type = MiscIO.getSuffix(f.getName(),true);
		
		boolean useQT = QTMiddleMan.isQTJavaWorking() && OSTricks.usingMac;
		boolean needsQT = type.equals("mov");
		if (!useQT && !needsQT) {
			f = MiscJavaAudio.resampleAudioFile(f,quality);
		} else if (useQT) {	
			f = MiscQT.resampleAudioFile(f,quality);
		} else {
			f = MiscQT.extractAudioAsWAVFile(f, quality);
		}
		
		// A null result leaves the entry pointing at its original file.
		if (f == null) {
			
		} else {
			if (!f.equals(originalFile)) {
				audioEntry.setFile(f);
				
				// delete the replaced file if it was a temporary one
				if (FileManager.isTempFile(originalFile)) {
					originalFile.delete();
					audioEntry.setValue("original file", null);
				}
			}
		}
		
	}
  
	
	
  /**
   * When a preferred toolkit exists, its result is returned as is, even false, and no other
   * toolkit is tried.
   */
  public static boolean queueClip(AudioEntry audio) {
    
    initialize();
    
    boolean success = false;
    
    
    /* If the audio has already been used by a toolkit, use that same one again */
    try {
    	AudioToolkit toolkit = (AudioToolkit) preferredToolkits.get(audio);
    	if (toolkit != null) {
    		success = toolkit.queueClip(audio);
    		return success;
    	}
    } catch (Throwable err) {
    }
    
    
    for (int i = toolkits.size()-1; i >= 0; i--) {    
    	try {
        success = ((AudioToolkit) toolkits.elementAt(i)).queueClip(audio);
        
        if (success==true) {
          
          // Record this toolkit for any future calls to play this audio
          preferredToolkits.put(audio, toolkits.elementAt(i));
        	
          return true;
        }
        
      } catch (UnsupportedOperationException err) {
        
      } catch (Throwable err) {
      }
      
    }      
    // If it got this far, it couldn't queue it.
    return false;
  }
  
    
	
  /**
   * Unlike the other dispatchers, this does not call initialize or catch errors; an exception from
   * any toolkit stops the loop.
   */
  public static void clearQueues() {
    for (int i = toolkits.size()-1; i >= 0; i--) {    
      ( (AudioToolkit) toolkits.elementAt(i) ).clearQueue();
    }
    return;
  }
  
  static public class AudioPlaybackPlan {
  	public int timesToPlay;
  	public double firstStartTime;
  	public double normalStartTime;
  	public double normalEndTime;
  	public double lastEndTime;
  	public float rate;
  	public boolean isLooping;
  	public long systemShouldEndBy;
  }
  
  /**
   * Builds the timing for one clip playback. A negative systemStartTime means "start now";
   * playClip always passes -1. Times are in seconds except systemStartTime and systemShouldEndBy,
   * which are in milliseconds.
   */
  static public AudioPlaybackPlan makeAudioPlaybackPlan(
  	AudioEntry audio, 
		long systemStartTime, double startTime, 
		double intervalStart, double intervalStop, float rate,
		boolean doLooping)
  {
  	
  	AudioPlaybackPlan plan = new AudioPlaybackPlan();
  	plan.rate = rate;
  	plan.isLooping = (doLooping && audio.isLooping());

  	// How far behind the requested system start time we are
  	double offset = 0;
  	if (systemStartTime < 0) {
  		systemStartTime = System.currentTimeMillis();
  	} else {
  		// offset is how late we are, in seconds. For example, with systemStartTime T, startTime 2
  		// and the clock at T+3000, wouldHaveStarted is T+2000 and offset is 1.0.
  		long wouldHaveStarted = systemStartTime + (long) (startTime*1000);
  		offset = (System.currentTimeMillis() - wouldHaveStarted) / 1000.0;
  		// If being late would push playback to within a second of intervalStop, or past it, the
  		// lateness is ignored.
  		if (startTime + offset + 1 >= intervalStop) {
  			// has already finished playing, so ignore offset
  			offset = 0;
  		}
  	}

  	
  	// Example: systemStartTime T and intervalStop 11 give systemShouldEndBy = T+11000.
  	plan.systemShouldEndBy = systemStartTime + (long) (1000*intervalStop);
  	
  	if (plan.isLooping) {

			// if start time > clip length
			plan.firstStartTime = modulo(startTime, audio.getNaturalDuration());
			
			plan.normalStartTime = modulo(intervalStart, audio.getNaturalDuration());
			plan.normalEndTime = Math.min(audio.getNaturalDuration(), intervalStop);
			plan.lastEndTime = modulo(intervalStop, audio.getNaturalDuration());

			// A negative first-pass length means startTime wraps past normalEndTime, which cannot
			// be planned, so it is rejected.
			double firstTimeDuration = plan.normalEndTime - plan.firstStartTime;
			if (firstTimeDuration < 0) {
				throw new IllegalArgumentException(); 
			}
			
			// The 0.05 s slack absorbs rounding so that a clip fitting in one pass is not given a
			// second, near-empty one.
			if (firstTimeDuration+0.05 >= audio.getDuration() - startTime) {
				// just need to play the first time
				plan.timesToPlay = 1;
				
				plan.lastEndTime = startTime + audio.getDuration() - offset;
			} else {
				// Example: natural duration 4, duration 10, startTime 1, intervalStop 11. That
				// gives firstStartTime 1, normalEndTime 4 and firstTimeDuration 3. Then 3.05 < 9,
				// so timesToPlay = 2 + (int)((10-1-3)/4) = 3.
				plan.timesToPlay = 2 +
					(int) ((audio.getDuration() - startTime - firstTimeDuration) / audio.getNaturalDuration());
			}
			
  	} else {
  		plan.firstStartTime = startTime;
  		plan.normalStartTime = plan.firstStartTime;
			plan.normalEndTime = Math.min(audio.getNaturalDuration(), intervalStop);
			plan.lastEndTime = plan.normalEndTime;
  		plan.timesToPlay = 1;
  	}
  	
	System.out.println("plan for: " + audio);
	System.out.println("actual time: " + System.currentTimeMillis());
	System.out.println("inputs:"+
		systemStartTime+" "+startTime+" "+intervalStart+" "+intervalStop+
		" "+rate+" "+audio.getNaturalDuration()+" "+audio.getDuration());				
	System.out.println("loop:" + plan.isLooping + " times:" + plan.timesToPlay
		+" rate:" + plan.rate);
	System.out.println("start:"+plan.firstStartTime+" "+plan.normalStartTime);
	System.out.println("end:"+plan.normalEndTime+" "+plan.lastEndTime);
	System.out.println("shouldend:"+plan.systemShouldEndBy);
  	
  	
  	return plan;
  }

  /**
   * Subtracts m until n <= m. An exact multiple maps to m rather than 0 (modulo(8,4) is 4), and a
   * negative n comes back unchanged. m must be positive or the loop never ends once n > m.
   */
  static double modulo(double n, double m) {
  	while (n > m) {
  		n -= m;
  	}
  	return n;
  }
  
  static public abstract class PlaybackThread extends Thread {
  	
  	AudioPlaybackPlan plan;
  	File file;
  	ChangeListener listener;
  	  	
  	public PlaybackThread(AudioPlaybackPlan plan, File file, ChangeListener listener) {
  		this.plan = plan;
  		// Each pass plays one segment of the plan and polls until it ends. The whole loop ends
  		// early when stop() is called on the same file after this thread started.
  		this.file = file;
  		this.listener = listener;
  	}
  	

  	public abstract void startPlayback(double startTime, double stopTime) throws Exception;
		public abstract double getProgress() throws Exception;
		public abstract void stopPlayback() throws Exception;
		public abstract Object getProgressSource() throws Exception;

		protected void handleException(Exception e) throws Exception {
			ErrorManager.println(e);
		}
  	
  	public void run() {
  		
    	long clockAtStart = System.currentTimeMillis();

	  	try {
	  			

	  		boolean stopped = false;
	      // The first pass runs from firstStartTime; later passes run from normalStartTime. Every
	      // pass but the last ends at normalEndTime, and the last ends at lastEndTime.
	      for (int i=0; 
	      		!stopped && (i < plan.timesToPlay); i++) 
	      {
	      		
	      		// The first pass is skipped only when we are more than one second past
	      		// systemShouldEndBy. Later passes are skipped as soon as the deadline passes, so a
	      		// slightly late start still plays once.
	      		if (
		      		System.currentTimeMillis() > plan.systemShouldEndBy + 1000
		      		||
		      		(i > 0 && System.currentTimeMillis() > plan.systemShouldEndBy) )
		      	{
	      			// skip playing if it should have ended by now
	      			System.out.println("skipping for should end by" + 
	      				System.currentTimeMillis()
	      				+ " // " +
	      				plan.systemShouldEndBy);
	      			break;
		      	}
		      	
	      		startPlayback(
		      		(i == 0 ? plan.firstStartTime : plan.normalStartTime),
		      		(i < plan.timesToPlay-1 ? plan.normalEndTime : plan.lastEndTime)
		      	);
		      	
	        boolean finishedIteration = false;
	        
	        
	        /* While the sound is playing */
	        while (!finishedIteration) {
	        	
	        	// make sure it wasn't stopped
		        boolean wasStopped = (clockAtStart < AudioUtilities.stopLastCalledAt(this.file));
		        // stopLastCalledAt returns 0 for a file that was never stopped, so only a stop()
		        // recorded after clockAtStart ends playback.
		        if (wasStopped) {
		        	finishedIteration = true;
							stopped = true;
		        	continue;
		        } 

		        /* Calculate the progress */
      			double progressThisTime = getProgress();
		        // NaN or infinite progress counts as complete, so the poll loop cannot spin
		        // forever on a clip that never reported progress.
		        if (Double.isNaN(progressThisTime) || 
		        	  Double.isInfinite(progressThisTime)) 
		        {
		        	// was done before it could even start
		          progressThisTime = 1;
		        }
	          
		        // The 0.99 threshold ends the pass slightly before the exact end, because progress
		        // may never report exactly 1.
		        finishedIteration = Math.abs(progressThisTime) > 0.99;
 	        
		        /* Now update the progress listener */
		        try {
		          if (listener != null) {
		            listener.stateChanged(
		              new ProgressEvent(getProgressSource(), progressThisTime));
		          }
		        } catch (Exception e) {
		        	e.printStackTrace();
		        }
		        
		        
		        /* Now take a quick rest before checking again */
		        try {
		          // Progress is polled about every 50 ms; the listener receives one event per
		          // poll.
		          Thread.sleep(50); // 50 milleseconds seems reasonable
		        } catch (Exception e) {
		          Thread.yield(); // in absence of sleep, still shift processing to another thread
		        }
		        
		      }   
	      }
	      
	      

		    try {
		    	this.stopPlayback();
		    } catch (Exception e) {
		    	this.handleException(e);
		    }

	      // Mark the stop at the end (unless it was interrupted)
	      if (listener != null && !stopped) {
	        // The final completion event is sent only when playback ran to the end. A stop()
	        // interruption sends none.
	        listener.stateChanged(new ProgressEvent(getProgressSource()));
	      }
	      
	    } catch (Exception e) {    
		    // Any failure in startPlayback, getProgress or the deadline logic goes to
		    // handleException. An exception thrown from there ends the thread silently.
		    try {
		    	this.handleException(e);
		    } catch (Exception ee) {
		    	// just let the thread die
		    }
	    }
	  	
  	}
  	
  	
  	
  	
  }
    
  
  
  // for debugging
  private static Hashtable<File, Long> stopTimeTable = new Hashtable<File, Long>();  
  public static long stopLastCalledAt(AudioEntry e) { 
  	return AudioUtilities.stopLastCalledAt(e.getFile()); 
  }
  /**
   * Returns 0 when stop() was never called for this file.
   */
  public static long stopLastCalledAt(File f) { 
  	Long time = stopTimeTable.get(f);
  	if (time == null) {
  		return 0;
  	} else {
  		return time.longValue();
  	}
  }
  
  // more audio debugging
  private static Hashtable<File, String> stopStackTraceTable = new Hashtable<File, String>();  
  public static String stopLastCalled(AudioEntry e) { 
  	return AudioUtilities.stopLastCalled(e.getFile());
  }
  /**
   * Returns null when stop() was never called for this file.
   */
  public static String stopLastCalled (File f) { 
  	return stopStackTraceTable.get(f);
  }
  
  
}
