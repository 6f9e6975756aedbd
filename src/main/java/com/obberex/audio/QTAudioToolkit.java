/*
 * Plays, schedules and trims audio entries through hidden QuickTime movie controllers.
 * getMovieController caches one controller per AudioEntry in the static controllers table, and an
 * entry whose movie fails to load goes into qtNonCompliantEntries and is not retried. play waits
 * until the scheduled time, on the caller's thread or a new one, then hands off to playClip.
 * playClip converts seconds to time-scale ticks, selects the interval and starts playback; it may
 * also start a watcher thread for progress and looping and, off the Mac, an idler thread. stop
 * records stopLastCalledAt, which these waiting and running threads compare with their own start
 * times to decide whether to go on.
 */
package com.obberex.audio;

import com.obberex.qt.MiscQT;
import com.t4l.error.ErrorManager;
import com.t4l.event.ProgressEvent;
import com.t4l.io.FileManager;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.event.ChangeListener;

import quicktime.QTException;
import quicktime.QTSession;
import quicktime.io.OpenMovieFile;
import quicktime.io.QTFile;
import quicktime.std.StdQTConstants;
import quicktime.std.clocks.TimeRecord;
import quicktime.std.movies.Movie;
import quicktime.std.movies.MovieController;
import quicktime.std.movies.Track;
import quicktime.std.movies.media.Media;
import quicktime.std.movies.media.MusicMedia;
import quicktime.std.movies.media.SoundMedia;

public class QTAudioToolkit implements AudioToolkit,StdQTConstants {
	
	/**
	 * Time of the latest stop call. play, the watcher and the idler each compare their own start
	 * time with it, so one stop halts every playback begun before it, whatever its entry.
	 */
	private long stopLastCalledAt = System.currentTimeMillis();
	
	/**
	 * Static and shared by all instances: maps each AudioEntry to its cached controller.
	 */
	static Hashtable controllers = new Hashtable();
	/**
	 * Entries whose controller could not be built; getMovieController returns null for these from
	 * then on.
	 */
	static Vector qtNonCompliantEntries = new Vector();
	
	public static boolean usingMac = System.getProperty("os.name").toLowerCase().indexOf("mac")!=-1;
	
	float defaultVolume = 1.0f;

	public QTAudioToolkit() throws QTException {
		open();
	}
	
	/**
	 * Loads a fresh movie from the entry's file, clears the selected span through an editable
	 * controller, and flattens the result into a new temporary .mov that becomes the entry's file.
	 * The cached playback controller for the entry is left as it was.
	 */
	public boolean deleteClip(AudioEntry audio,double startTime,double duration) throws Exception {
		Throwable error = null;
		File newFile = null;
		try {
			Movie movie = Movie.fromFile(OpenMovieFile.asRead(MiscQT.getQTFile(audio.getFile(),true)));
			MovieController controller = createMovieController(movie);
			if(!controller.isEditingEnabled()) controller.enableEditing(true);
			int timeScale = controller.getMovie().getTimeScale();
			// Seconds become ticks, rounded to the nearest tick: 1.2504 s at time scale 600 gives
			// 750.74, which becomes 750.
			long qtStartTime = (long)((startTime*timeScale)+0.5);
			long qtDuration = (long)((duration*timeScale)+0.5);
			controller.setSelectionBegin(new TimeRecord(timeScale,qtStartTime));
			// The selection is clamped to the movie's end: in a 6000-tick movie, starting at 5400
			// with 1200 requested gives 600.
			controller.setSelectionDuration(new TimeRecord(timeScale,Math.min(controller.getMovie().getDuration()-qtStartTime,qtDuration)));
			controller.clear();
			newFile = FileManager.createTempFile(-1,null,"audio","mov",true);
			QTFile qtFile = MiscQT.getQTFile(newFile,true);
			movie.flatten(0,qtFile,kMoviePlayer,-1,Integer.MIN_VALUE,-1,audio.getName());
			audio.setFile(newFile);
		} catch(Throwable e) { error = e; }
		// Only Exceptions are rethrown; any other Throwable is dropped, and the method returns
		// true.
		if(error!=null) {
			if(error instanceof Exception) throw (Exception)error;
		}
		
		return true;
	}

	/**
	 * Does this only while a session is live. A failure to deactivate one controller is ignored so
	 * the others are still removed.
	 */
	public void shutdown() {
		if(QTSession.isInitialized()) {
			Enumeration e = controllers.keys();
			while(e.hasMoreElements()) {
				Object key = e.nextElement();
				MovieController mc = (MovieController)controllers.remove(key);
				try { mc.deactivate(); } catch(Exception e2) { }
			}
		}
		MiscQT.shutdown();
	}
	
	/**
	 * Milliseconds between polls in the watcher and idler threads.
	 */
	long delay = 50;
	
	/**
	 * Positions are in seconds of media time. Real looping happens only when no listener is given.
	 * A negative systemStartingTime means the clip starts now.
	 */
	public boolean playClip(final AudioEntry audio,long systemStartingTime,double startTime0,double intervalStart0,double intervalStop0,float rate,ChangeListener listener) throws Exception {
		Throwable error = null;
			try {
				final boolean actualLooping = listener==null && audio.isLooping();
				
				if(audio.isLooping()) {intervalStop0 = Math.min(audio.getNaturalDuration(),intervalStop0);}
				if(actualLooping) intervalStart0 = 0;
				final double intervalStart = intervalStart0;
				final double intervalStop = Math.min(intervalStop0, audio.getDuration()*audio.getRate());
				while(startTime0>intervalStop) startTime0 -= (intervalStop-intervalStart);
				final double startTime = startTime0;
				final long calledAtTime = System.currentTimeMillis();
				if(systemStartingTime<0) systemStartingTime = calledAtTime;
				final long startedSystemTime = systemStartingTime;
				// The estimated end is used only by the idler. A looping entry ends after its
				// duration; otherwise the end is the rest of the natural duration. For example, a
				// start at 1000 ms with a natural duration of 10 s and startTime 4 gives 7000.
				long t = (long)((systemStartingTime+1000*audio.getDuration())+0.5);
				if(!actualLooping) t = (long)((systemStartingTime + 1000*(audio.getNaturalDuration()-startTime))+0.5);
				final long estimatedFinishTime = t;
				
				final MovieController controller = getMovieController(audio);
				// An entry without a usable controller reports false and plays nothing.
				if(controller==null) return false;
				if(!controller.isEditingEnabled()) controller.enableEditing(true);
				controller.setPlaySelection(true);
				final int timeScale = controller.getMovie().getTimeScale();
				long qtIntervalStart = (long)((intervalStart*timeScale)+0.5);
				long qtIntervalStop = (long)((intervalStop*timeScale)+0.5);
				long qtStartTime = (long)((startTime*timeScale)+0.5);
				controller.setSelectionBegin(new TimeRecord(timeScale,qtIntervalStart));
				// The selection is clamped to the movie end, like the start time in deleteClip.
				long selectionDuration = Math.min(controller.getMovie().getDuration()-qtIntervalStart,qtIntervalStop-qtIntervalStart);

				controller.setSelectionDuration(new TimeRecord(timeScale,selectionDuration));
				controller.goToTime(new TimeRecord(timeScale,qtStartTime));
				controller.activate();
				// Polls the controller while it plays and reports progress, or completion, to the
				// listener. For looping entries it then seeks back to the interval start and plays
				// at rate 1. It repeats until wall-clock progress reaches 99% or a later stop is
				// called, then sets the rate to 0.
				final Thread watcher = new Thread() {
					public void run() {
						try {
							boolean finished = false;
							double realProgress;
							// Progress by wall clock is elapsed seconds over the loop length: 3 s
							// into a 4 s interval gives 0.75.
							if(actualLooping) realProgress = (((double)System.currentTimeMillis()-startedSystemTime)/1000)/audio.getDuration();
							else realProgress = (((double)System.currentTimeMillis()-startedSystemTime)/1000)/(intervalStop-intervalStart);
							while(realProgress<0.99 && calledAtTime>=stopLastCalledAt) {

								try {
									finished = false;
									System.out.println(realProgress+" ");
									
									while(controller.getPlayRate()>0 && !finished) {
										double current = (double)controller.getCurrentTime() / controller.getMovie().getTimeScale();
										double progress = (current-intervalStart)/(intervalStop-intervalStart);
										finished = Math.abs(progress)>0.99; //if progress is more than 99% done, we consider it complete
										try {
											if(listener!=null) {
												if(finished) listener.stateChanged(new ProgressEvent(controller));
												else listener.stateChanged(new ProgressEvent(controller,progress));
											}
											Thread.sleep(delay);
										} catch(Exception e) {
											Thread.yield();
										}
									}
									// If playback halted short of 99%, the listener still gets a
									// completion event.
									if(!finished && listener!=null) {
										listener.stateChanged(new ProgressEvent(controller));
									}
									if(audio.isLooping()) {
										if(actualLooping) realProgress = (((double)System.currentTimeMillis()-startedSystemTime)/1000)/audio.getDuration();
										else realProgress = (((double)System.currentTimeMillis()-startedSystemTime)/1000)/(intervalStop-intervalStart);
										if(realProgress<0.99f && calledAtTime>=stopLastCalledAt) {
											controller.goToTime(new TimeRecord(timeScale,qtIntervalStart));
											controller.play(1f);
										}
									}
								} catch(Exception e) { e.printStackTrace(); }
								if(actualLooping) realProgress = (((double)System.currentTimeMillis()-startedSystemTime)/1000)/audio.getDuration();
								else realProgress = (((double)System.currentTimeMillis()-startedSystemTime)/1000)/(intervalStop-intervalStart);
							}
							controller.play(0f);
						} catch(QTException e) { e.printStackTrace(); }
					}
				};
				// Playback starts before either thread is started, so their play-rate checks see
				// it running.
				controller.play(rate);
				
				if(!usingMac) { //outside the Mac, the controller is idled explicitly while it plays
					Thread idler = new Thread() {
						public void run() {
							try {
								// Since && binds tighter than ||, this runs while the controller
								// plays, or until the estimated end if no stop came after this
								// playback started.
								while(controller.getPlayRate()>0 || System.currentTimeMillis()<estimatedFinishTime && startedSystemTime>stopLastCalledAt) {
									try {
										controller.idle();
									} catch(QTException e) {
										ErrorManager.println(e);
									}
									try {
										Thread.sleep(delay);
									} catch(InterruptedException e) { Thread.yield(); }
								}
							} catch(QTException e) {
								ErrorManager.println(e);
							}
						}
					};
					idler.start();
				}
				// Without a listener or looping, nothing watches the playback; it simply runs to
				// the end of the selection.
				if(listener!=null || audio.isLooping()) watcher.start();
			} catch(Throwable e) {
				error = e;
				ErrorManager.println(e);
			}
			if(error!=null) {
				if(error instanceof Exception) throw (Exception)error;
			}
			return true;

	}

	/**
	 * Returns "music" if any track has MusicMedia, otherwise "sound" if any has SoundMedia,
	 * otherwise null. Any exception, including from a null controller, also yields null.
	 */
	public String getDataType(AudioEntry audio) {
		try {
			boolean soundMedia = false;
			MovieController mc = getMovieController(audio);
			Movie m = mc.getMovie();
			for(int a = 0; a<m.getTrackCount(); a++) {
				// Track indices start at 1, hence a+1.
				Track track = m.getIndTrack(a+1);
				Media media = track.getMedia();
				if(media instanceof SoundMedia) soundMedia = true;
				if(media instanceof MusicMedia) return "music";
			}
			if(soundMedia) return "sound";
			return null;
		} catch(Exception e) {
			return null;
		}
	}
	
	/**
	 * Stores the volume for controllers made later and applies it to each cached controller.
	 */
	public void setVolume(float volume) {
		this.defaultVolume = volume;
		for(Enumeration e = controllers.elements(); e.hasMoreElements(); ) {
			MovieController mc = (MovieController)e.nextElement();
			try {
				mc.setVolume(volume);
			} catch(Exception e2) { ErrorManager.println(e2); }
		}
	}
	
	/**
	 * startTime is a system time in milliseconds. Playback begins at startTime plus the entry's
	 * start offset, so an offset of 2.5 s waits until startTime+2500.
	 */
	public boolean play(final AudioEntry audio,boolean blocking,final long startTime,final double duration) throws Exception {
		final Exception[] error = new Exception[1];
		Runnable r = new Runnable() {
			public void run() {
				long startedWaitingTime = System.currentTimeMillis();
				final long shouldStartTime = (long)((audio.getStartTime()*1000)+startTime);
				while(System.currentTimeMillis()<shouldStartTime) {
					try {
						// Sleeps in a loop because a sleep can be interrupted early.
						Thread.sleep(shouldStartTime - System.currentTimeMillis());
					} catch(Exception e) {
						Thread.yield();
					}
				}
				
				if(startedWaitingTime<stopLastCalledAt) return; //a stop was called since we started waiting.
				long offset = System.currentTimeMillis()-shouldStartTime; //approximate delay past the scheduled start
				try {
					// Lateness becomes a media position scaled by the rate. With 200 ms late,
					// duration 3 and rate 2, the clip starts at 0.4 and stops at 6.4. This local
					// startTime hides the parameter.
					double startTime = offset/1000.0;
					float rate = audio.getRate();
					double intervalStart0 = startTime*rate;
					playClip(audio,shouldStartTime,intervalStart0,startTime*rate,(startTime+duration)*rate,rate,null);
				} catch(Exception e) {
					ErrorManager.println(e);
					error[0] = e;
				}
			}
		};
		// When blocking, this runs on the caller's thread and rethrows the failure. Otherwise it
		// returns true at once, and errors are only logged.
		if(blocking) {
			r.run();
			if(error[0]!=null) throw error[0];
		}
		else {
			Thread playThread = new Thread(r);
			playThread.start();
		}
		return true;
	}

	/**
	 * A null entry returns false before the timestamp is set. Otherwise the stop time is recorded
	 * first, which cancels scheduled playback of every entry even when this one has no controller.
	 */
	public boolean stop(AudioEntry entry) {
		if(entry==null) return false;
		stopLastCalledAt = System.currentTimeMillis();
		if(!QTSession.isInitialized()) return true;
		try {
			MovieController controller = (MovieController)controllers.get(entry);
			if(controller==null) return false;
			controller.play(0);
			return true;
		} catch(Throwable e) {
			ErrorManager.println(e);
			return false;
		}
	}
	/**
	 * Opens the session and shows the capture dialog. On setup failure it closes the session and
	 * throws UnsupportedOperationException. Afterwards it returns an entry only if the dialog's
	 * file exists.
	 */
	public AudioEntry record(JFrame host) throws UnsupportedOperationException, UnsupportedEncodingException {
		QTAudioCaptureDialog dialog;
		try {
			open();
			dialog = new QTAudioCaptureDialog(host);
			
		} catch(Exception e) {
			System.err.println("The following error occurred when I tried to initialize the sound recorder:");
			ErrorManager.println(e);
			QTSession.close();
			throw new UnsupportedOperationException(e.getLocalizedMessage());
		}
		dialog.show();
		File file = dialog.getFile();
		dialog = null;
		if(file!=null && file.exists()) {
			return new AudioEntry(0,file,"Recorded Audio");
		}
		return null;
	}
	
	public AudioEntry createAudioEntry(File file,String name) throws IOException, QTException {
		open();
		QTFile qtFile = new QTFile(file);
		return new AudioEntry(0,qtFile,name);
	}
	
	private static boolean opened = false;
	/**
	 * Opens the session the first time, and reopens it whenever it is no longer initialized, as
	 * after record closes it.
	 */
	private static void open() throws QTException {
		if(!opened) {
			QTSession.open();
			opened = true;
		}
		if(!QTSession.isInitialized()) {
			QTSession.open();
		}
	}
	
	/**
	 * Copy, cut and paste are not supported here and each return false.
	 */
	public boolean copyClip(AudioEntry audio, double startTime, double duration) {
		return false;
	}
	public boolean cutClip(AudioEntry audio, double startTime, double duration) {
		return false;
	}
	public boolean pasteClip(AudioEntry audio, double insertionPoint) {
		return false;
	}
	
	String[] readableTypes = new String[] {"wav","aif","aiff","mov","moov","au","mp3","mpg3","wave","aifc","midi","mid"};
	public String[] getReadableFileTypes() {
		return readableTypes;
	}
	
	/**
	 * Reuses the cached controller if activate succeeds and otherwise builds a new one. A
	 * controller is prerolled, detached, hidden, free of keys, drag and cursor handling, suspended
	 * and cached. Any failure puts the entry in qtNonCompliantEntries for good and returns null.
	 */
	private MovieController getMovieController(AudioEntry entry) {
			if(qtNonCompliantEntries.contains(entry)) return null;
			try {
				open();
	
				MovieController controller = (MovieController)controllers.get(entry);
				boolean createController = false;
				if(controller==null) createController = true;
				try {
					// A missing controller makes this call throw too, which leads to the same
					// rebuild path.
					controller.activate(); //if it works ok, then keep this controller
				} catch(Throwable t) {
					createController = true;
				}
				if(createController) {
					Movie movie = Movie.fromFile(OpenMovieFile.asRead(MiscQT.getQTFile(entry.getFile(),true)));
					movie.preroll(0,1);
					movie.setActive(true);
					controller = createMovieController(movie);
					controllers.put(entry,controller);
					controller.setAttached(false);
					controller.setControllerKeysEnabled(false);
					controller.setCursorSettingEnabled(false);
					controller.setDragEnabled(false);
					controller.setKeysEnabled(false);
					controller.setPlayEveryFrame(false);
					controller.setUseBadge(false);
					controller.setVisible(false);
					controller.removeActionFilter();
					controller.suspend();
				}
				// Idles the controller once, whether it is new or cached, before handing it back.
				controller.idle();
				return controller;
			} catch(Throwable t) {
				ErrorManager.println(t);
				qtNonCompliantEntries.add(entry);
				return null;
			}
	}
	
	/**
	 * Applies the current defaultVolume, so new controllers match the last setVolume.
	 */
	private MovieController createMovieController(Movie movie) throws QTException {
		MovieController controller = new MovieController(movie);
		controller.setVolume(defaultVolume);
		return controller;
	}
	/**
	 * Divides movie ticks by the time scale: 18000 ticks at 600 gives 30.0 s. Returns -1 when the
	 * entry has no usable controller.
	 */
	public double getNaturalDuration(AudioEntry audio) throws Exception {
		Exception error = null;
		double duration = -1; 
		try {
			MovieController controller = this.getMovieController(audio);
			if(controller==null) return -1;
			Movie movie = controller.getMovie();
			int ticks = movie.getDuration();
			int ticksPerSecond = movie.getTimeScale();
			duration = (double)ticks/(double)ticksPerSecond;
		} catch(Exception e) {
			error = e;
		}
		
		if(error!=null) throw error;
		return duration;
	}
}
