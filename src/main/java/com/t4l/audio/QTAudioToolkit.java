/*
 * Implements AudioToolkit on top of QuickTime for Java. Each AudioEntry's file is opened as a
 * QuickTime Movie and cached in the static movies table under the entry's unique ID, and most
 * operations go through getMovie to fetch or rebuild that cached movie. Entries whose files fail
 * to open are recorded in qtNonCompliantEntries and from then on yield a null movie. Playback is
 * driven by an AudioUtilities.PlaybackThread subclass that converts seconds to movie time units,
 * and queueClip prerolls a movie that the next playClip can take from soundQueue. The QuickTime
 * session is opened lazily through open(), and cached movies are disposed in shutdown().
 */
package com.t4l.audio;

import com.t4l.UserCancelledException;
import com.t4l.error.ErrorManager;
import com.t4l.io.FileManager;
import com.t4l.qt.MiscQT;
import com.t4l.qt.QTMiddleMan;
import com.t4l.util.Strings;

import java.awt.geom.GeneralPath;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import quicktime.QTException;
import quicktime.QTSession;
import quicktime.io.OpenMovieFile;
import quicktime.io.QTFile;
import quicktime.std.StdQTConstants;
import quicktime.std.StdQTException;
import quicktime.std.clocks.TimeRecord;
import quicktime.std.movies.Movie;
import quicktime.std.movies.Track;
import quicktime.std.movies.media.Media;
import quicktime.std.movies.media.MediaSample;
import quicktime.std.movies.media.MusicMedia;
import quicktime.std.movies.media.SoundDescription;
import quicktime.std.movies.media.SoundMedia;

/**
 * This class provides some QuickTime-specific methods that can be used to manipulate
 * audio tracks in a QuickTime context.<br>
 * <b>IMPORTANT:</b> This class requires QuickTime for Java, and will not load if a
 * call to QTMiddleMan.isQTJavaWorking() returns false.
 */
public class QTAudioToolkit implements AudioToolkit, StdQTConstants{


	/**
	 * Manual test: plays a looping entry through AudioUtilities.playClip, then sleeps forever so
	 * the playback thread keeps running.
	 */
	public static void main(String[] args) throws Exception{
		com.t4l.prefs.PreferenceManager.initialize("blip","blip2");
		com.t4l.io.FileManager.initialize("blip");
		AudioEntry audio = new AudioEntry(0.0,new File("c:\\Program Files\\ExampleVendor\\Shared\\Sounds\\Music\\Cartoon.mp3"),"Cartoon");
		audio.setLooping(true);
		audio.setDuration(40);
		AudioUtilities.playClip(audio,25,0,35,1,true,new ChangeListener(){
				public void stateChanged(ChangeEvent e){
				}
		});
		while(true) Thread.sleep(10000);
	}

	//Maps entry unique IDs (Long) to FileMovieValue objects
	static Hashtable movies = new Hashtable();
	//Entries whose files QuickTime failed to open
	static Vector qtNonCompliantEntries = new Vector();
	
	/**
	 * Refuses to construct when QTMiddleMan reports that QuickTime for Java is unusable; otherwise
	 * it opens the QuickTime session.
	 */
	public QTAudioToolkit() throws QTException{
		if(!QTMiddleMan.isQTJavaWorking()){
			throw new RuntimeException("QTAudioToolkit will not load because QTMiddleMan suggests that QTJ is not correctly set up on this computer.");
		}
		open();
	}
	
	
	/**
	 * Removes duration seconds starting at startTime from the entry's movie, writes the edited
	 * movie to a new temporary file and points the entry at it. The cached movie is dropped, so
	 * the next getMovie opens the new file.
	 */
	public boolean deleteClip(AudioEntry audio,double startTime, double duration) throws Exception{
		delayHalfSecond();
		Throwable error = null;
		File newFile = null;
		try{
			Movie movie = getMovie(audio,false);
			int timeScale = movie.getTimeScale();
			// Seconds are converted to movie time units and rounded to the nearest unit: at
			// timescale 600, startTime 1.25 gives 750.5, which truncates to 750.
			long qtStartTime = (long)(startTime * timeScale + 0.5);
			long qtDuration = (long)(duration * timeScale + 0.5);
			movie.setActive(false);

			//first of all, delete the segment from the movie.
			movie.deleteSegment((int)qtStartTime,(int)qtDuration);

			//now, write the file to disk.
			newFile = FileManager.createTempFile(-1, null, "audio", "mov", true);
			QTFile qtFile = MiscQT.getQTFile(newFile,true);
			// createMovieFileDeleteCurFile replaces anything already at the temp path, and
			// createMovieFileDontCreateResFile suppresses a resource fork.
			movie.convertToFile(qtFile,kQTFileTypeMovie,kMoviePlayer,smSystemScript,createMovieFileDeleteCurFile | createMovieFileDontCreateResFile);

			
			// Failures while stopping or disposing the old cached movie are swallowed, because the
			// edited movie has already been written.
			FileMovieValue fmv = (FileMovieValue)movies.remove(new Long(audio.getUniqueID()));
			if(fmv != null){
				try{
					fmv.getMovie().stop();
					fmv.getMovie().disposeQTObject();
					Movie.taskAll(500);
				}catch(Exception e){}
			}
			
			audio.setFile(newFile);
			
		}catch(Throwable e){
			error = e;
		}
		// Any Throwable is caught, but only Exceptions are rethrown; an Error is dropped and the
		// method still returns true.
		if(error != null && error instanceof Exception){
			throw (Exception)error;
		}
		// These two calls, following the one at entry, make the method return no sooner than about
		// a second after the edit began.
		delayHalfSecond();
		delayHalfSecond();
		return true;
	}
	
	
	/**
	 * Cached movies are stopped and disposed only while the QuickTime session is still
	 * initialized; MiscQT is shut down either way.
	 */
	public void shutdown(){
		if(QTSession.isInitialized()){
			Enumeration e = movies.keys();
			while(e.hasMoreElements()){
				Object key = e.nextElement();
				FileMovieValue fmv = (FileMovieValue)movies.remove(key);
				try{
					fmv.getMovie().stop();
					fmv.getMovie().disposeQTObject();
				}catch(Exception ex){}
			}
		}
		MiscQT.shutdown();
	}
	
	/**
	 * Builds a playback plan from the timing arguments, then takes a prerolled movie from
	 * soundQueue if queueClip left one, or the cached movie otherwise. It starts a watcher thread
	 * that drives the movie, and returns false only when no movie can be obtained.
	 */
	public boolean playClip(AudioEntry audio,long systemStartingTime,double startTime,double intervalStart,double intervalStop,float rate,boolean doLooping,ChangeListener listener) throws Exception{
		Throwable error = null;
		try{
			AudioUtilities.AudioPlaybackPlan plan = AudioUtilities.makeAudioPlaybackPlan(audio,systemStartingTime,startTime,intervalStart,intervalStop,rate,doLooping);
			System.currentTimeMillis();
			Movie movie;
			// Removing the entry consumes the queued movie, so each queueClip call serves a single
			// playClip call.
			Movie m = (Movie)soundQueue.remove(audio);
			if(m != null){
				movie = m;
			}else{
				movie = getMovie(audio,false);
			}
			if(movie == null){
				return false;
			}
			final int timeScale = movie.getTimeScale();
			
			
			File file = audio.getFile();
			Thread watcher = new AudioUtilities.PlaybackThread(plan,file,listener){
				int qtStartTime;
				int qtEndTime;
				public void startPlayback(double intervalStartTime,double intervalEndTime) throws Exception{
					// Interval seconds are converted to movie time units and rounded: at timescale
					// 600, 2.0 s becomes 1200.
					qtStartTime = (int)(0.5 + timeScale * intervalStartTime);
					qtEndTime = (int)(0.5 + timeScale * intervalEndTime);
					System.out.println("Playing "+audio.getName() +" from "+((double)qtStartTime/(double)timeScale)+" to "+((double)qtEndTime/(double)timeScale));
					// The movie is repositioned only if it is more than 5 time units away from the
					// interval start.
					if(Math.abs(movie.getTime()-qtStartTime) > 5){
						movie.setTimeValue(qtStartTime);
					}
					if(Math.abs(movie.getRate() - this.plan.rate) > 0.05 ){
						movie.setRate(this.plan.rate);
						movie.setPreferredRate(this.plan.rate);
					}
					movie.start();
					quicktime.app.time.TaskAllMovies.addMovieAndStart();
					System.out.println("started:"+System.currentTimeMillis());
					System.out.println("ts:"+timeScale);
					System.out.println("istart:"+qtStartTime);
					System.out.println("istop:"+qtEndTime);
					System.out.println("rate:"+plan.rate);
				}
				// Fraction of the interval played so far: with start 1200, end 2400 and current
				// time 1800, the result is 0.5.
				public double getProgress() throws Exception{
					double current = movie.getTime();
					return (current-(double)qtStartTime)/(double)(qtEndTime-qtStartTime);
				}
				public void stopPlayback() throws Exception{
					movie.stop();
				}
				public Object getProgressSource(){
					return movie;
				}
				// QTNullPointerException and StdQTException code -2010 are only logged, other
				// StdQTExceptions are only printed, and every other exception is printed and
				// rethrown.
				protected void handleException(Exception e) throws Exception{
					if(e instanceof quicktime.QTNullPointerException){
						ErrorManager.println(e);
					}else{
						if(e instanceof quicktime.std.StdQTException){
							if(((quicktime.std.StdQTException)e).errorCode() == -2010){
								ErrorManager.println(e);
							}else{
								e.printStackTrace();
							}
						}else{
							e.printStackTrace();
							throw e;
						}
					}
				}

				
			};
			watcher.start();
			
			
		}catch(Throwable e){
			error = e;
			ErrorManager.println(e);
		}
		if(error != null && error instanceof Exception){
			throw (Exception)error;
		}
		return true;
	}
	
	/**
	 * Returns "music" as soon as any track holds MusicMedia, "sound" if some track holds
	 * SoundMedia and none holds music, and null otherwise. Any exception also yields null,
	 * including the one caused by the null movie of a non-compliant entry.
	 */
	public String getDataType(AudioEntry audio){
		try{
			boolean soundMedia = false;
			Movie m = getMovie(audio,false);
			for(int i=0;i<m.getTrackCount();i++){
				// QuickTime track indices start at 1.
				Track track = m.getIndTrack(i+1);
				
				Media media = track.getMedia();
				if(media instanceof SoundMedia) soundMedia = true;
				if(media instanceof MusicMedia){
					return "music";
				}
				
			}
			if(soundMedia){
				return "sound";
			}
		}catch(Exception e){}
		return null;
	}
	

	/**
	 * Time of the last delayHalfSecond return; the initial -1 lets the first call pass
	 * immediately.
	 */
	long lastHalfSecondDelayTime = -1;
	/**
	 * Blocks until at least 500 ms have passed since the previous call returned, polling every 20
	 * ms. Synchronizing on this serializes concurrent callers, so each one gets its own 500 ms
	 * slot.
	 */
	private void delayHalfSecond(){
		synchronized(this){
			while(System.currentTimeMillis() - lastHalfSecondDelayTime < 500){
				try{
					Thread.sleep(20);
				}catch(Exception e){
					Thread.yield();
				}
			}
			lastHalfSecondDelayTime = System.currentTimeMillis();
		}
	}
	
	/**
	 * Waits until the entry's start time (in seconds) plus startTime (in ms), then calls playClip.
	 * With blocking, it runs on the calling thread and rethrows playClip's exception; otherwise a
	 * new thread runs it and errors go only to ErrorManager.
	 */
	public boolean play(final AudioEntry audio,boolean blocking,final long startTime,final double duration) throws Exception{
		// A single-slot array lets the runnable hand its exception back to a blocking caller.
		final Exception[] error = new Exception[1];
		Runnable runnable = new Runnable(){
			public void run(){
				long startedWaitingTime = System.currentTimeMillis();
				// Example: an entry start of 2.5 s and a startTime of 10000 give a target of 12500
				// ms.
				long shouldStartTime = (long)(audio.getStartTime()*1000.0 + startTime);
				while(System.currentTimeMillis() < shouldStartTime){
					try{
						Thread.sleep(shouldStartTime-System.currentTimeMillis());
					}catch(Exception e){
						Thread.yield();
					}
				}
				// A stop issued for this entry after waiting began cancels this play.
				if(startedWaitingTime < AudioUtilities.stopLastCalledAt(audio)){
					System.err.println(AudioUtilities.stopLastCalled(audio));
					return;
				}
				// Lateness is scaled by rate into a clip position: starting 200 ms late at rate
				// 2.0 begins 0.4 s into the clip. Duration is scaled by the same rate.
				long offset = System.currentTimeMillis() - shouldStartTime;
				try{
					double offsetSeconds = offset/1000.0;
					float rate = audio.getRate();
					playClip(audio,shouldStartTime,offsetSeconds*rate,0,duration*rate,rate,true,null);
				}catch(Exception e){
					ErrorManager.println(e);
					error[0] = e;
				}
			}
		};
		if(blocking){
			runnable.run();
			if(error[0] != null){
				throw error[0];
			}
		}else{
			Thread playThread = new Thread(runnable);
			playThread.start();
		}
		return true;
	}
	
	/**
	 * Returns false for a null entry, a non-compliant entry or a failure. It returns true without
	 * doing anything when the QuickTime session is not initialized.
	 */
	public boolean stop(AudioEntry entry){
		if(entry == null) return false;
		if(!QTSession.isInitialized()){
			return true;
		}
		try{
			Movie movie = getMovie(entry,false);
			if(movie == null) return false;
			movie.stop();
			return true;
		}catch(Throwable e){
			ErrorManager.println(e);
			return false;
		}
	}
	
	/**
	 * A setup failure closes the QuickTime session and surfaces as UnsupportedOperationException.
	 * No chosen file means the user cancelled, and a chosen file that does not exist is also
	 * reported as unsupported.
	 */
	public AudioEntry record(JFrame host) throws UnsupportedOperationException, UnsupportedEncodingException{
		QTAudioCaptureDialog dialog;
		try{
			open();
			dialog = new QTAudioCaptureDialog(host);
		}catch(Exception e){
			System.err.println("The following error occurred when I tried to initialize the sound recorder:");
			ErrorManager.println(e);
			QTSession.close();
			throw new UnsupportedOperationException(e.getLocalizedMessage());
		}
		dialog.setVisible(true);
		File file = dialog.getFile();
		dialog = null;
		if(file == null) throw new UserCancelledException();
		if(!file.exists()) throw new UnsupportedOperationException();
		return new AudioEntry(0.0,file,Strings.Get("QTAudioToolkit.DefaultRecordedAudioName"));
	}
	public AudioEntry createAudioEntry(File file,String name) throws IOException,QTException{
		open();
	    QTFile audioFile = new QTFile(file);
		return new AudioEntry(0.0,audioFile,name);
	}
	private static boolean opened = false;
	/**
	 * Opens the session on first use, and reopens it whenever it is no longer initialized, for
	 * example after record has closed it following a failure.
	 */
	private static void open() throws QTException{
		if(!opened){
			QTSession.open();
			opened = true;
		}
		if(!QTSession.isInitialized()){
			QTSession.open();
		}
	}
	/**
	 * Copy, cut and paste are not implemented here and always return false.
	 */
	public boolean copyClip(AudioEntry audio,double startTime, double duration){
		return false;
	}
	public boolean cutClip(AudioEntry audio,double startTime, double duration){
		return false;
	}
	public boolean pasteClip(AudioEntry audio,double insertionPoint){
		return false;
	}
	
	//File extensions this toolkit accepts
	String readableTypes[] = {"wav","aif","aiff","au","mp3","mpg3","wave","aifc","midi","mid","mp4","m4a","m4b","m4p"};
	public String[] getReadableFileTypes(){
		return readableTypes;
	}
	
	/**
	 * Pairs a cached movie with the file it was opened from, so getMovie can detect when the
	 * entry's file has changed.
	 */
	class FileMovieValue{
		Movie movie;
		File file;
		public FileMovieValue(Movie movie,File file){
			this.movie = movie;
			this.file = file;
		}
		public File getFile(){
			return file;
		}
		public Movie getMovie(){
			return movie;
		}
		
	}
	
	/**
	 * Returns the cached movie if it was opened from the entry's current file; otherwise it
	 * disposes the stale movie and opens a fresh one. Any failure marks the entry non-compliant,
	 * so later calls return null without retrying.
	 */
	private Movie getMovie(AudioEntry entry,boolean updateMovie){
		if(qtNonCompliantEntries.contains(entry)){
			return null;
		}
		try{
			open();
			FileMovieValue fmv = (FileMovieValue)movies.get(new Long(entry.getUniqueID()));
			Movie movie = null;
			boolean createController = false;
			if(fmv != null && fmv.getFile().equals(entry.getFile())){
				try{
					movie = fmv.getMovie();
					if(updateMovie){
						movie.update();
					}
					// Setting the volume to its own value probes the movie; if that throws, the
					// movie is rebuilt.
					movie.setVolume(movie.getVolume());
				}catch(Throwable t){
					System.out.println("Rebuilding invalid movie:"+t);
					createController = true;
				}
			}else{
				if(fmv != null){
					synchronized(this){
						if(fmv.movie != null){
							fmv.movie.stop();
							fmv.movie.disposeQTObject();
							fmv.movie = null;
						}
						fmv.file = null;
						fmv = null;
						movies.remove(new Long(entry.getUniqueID()));
					}
				}
				createController = true;
			}
			if(createController){
				// A fresh movie is prerolled at rate 1, activated and given the entry's volume,
				// and volumeListener is attached so later volume changes reach it.
				movie = Movie.fromFile(OpenMovieFile.asRead(MiscQT.getQTFile(entry.getFile(),true)));
				movie.preroll(0,1.0f);
				movie.setActive(true);
				movie.setVolume(entry.getVolume());
				entry.addPropertyChangeListener(volumeListener);
				movies.put(new Long(entry.getUniqueID()),new FileMovieValue(movie,entry.getFile()));
			}
			return movie;
		}catch(Throwable t){
			System.err.println("File: "+entry.getFile());
			ErrorManager.println(t);
			qtNonCompliantEntries.add(entry);
			return null;
		}
	}
	/**
	 * Pushes an entry's new "volume" value to its movie. A missing movie or value raises
	 * NullPointerException, which is not caught here and reaches whoever fired the event.
	 */
	PropertyChangeListener volumeListener = new PropertyChangeListener(){
		public void propertyChange(PropertyChangeEvent e){
			AudioEntry src = (AudioEntry)e.getSource();
			if(e.getPropertyName().equals("volume")){
				try{
					Movie m = getMovie(src,false);
					if(m == null) throw new NullPointerException();
					Number n = (Number)e.getNewValue();
					if(n == null) throw new NullPointerException();
					m.setVolume(n.floatValue());
				}catch(StdQTException e2){
					e2.printStackTrace();
				}
			}
		}
	};
	/**
	 *	Convenience method; given an AudioEntry, the time delta after the AudioEntry's
	 *	startTime, and the desired timescale, this is a QT TimeRecord of the
	 *	time in the AudioEntry.
	 */
	private TimeRecord getTimeRecord(AudioEntry audioEntry,long startTime,int timeScale) throws QTException{
		// Milliseconds elapsed since the entry's scheduled start are scaled to the timescale: 1500
		// ms at timescale 600 gives 900.
		long t = (long)(  (System.currentTimeMillis() - (audioEntry.getStartTime()*1000.0 + startTime))  );
		t = (t*timeScale)/1000;
		return new TimeRecord(timeScale,t);
	}


	/**
	 * Draws a closed path of sample amplitudes from the single sound track, at about 1000 points.
	 * Returns null for more than one sound track, a sample size other than 8 or 16 bits, or any
	 * exception, including the one raised when there is no sound track.
	 */
	public java.awt.Shape getWaveform(AudioEntry audio){
		try{
			int soundMediaCtr = 0;
			SoundMedia sound = null;
			Movie movie = getMovie(audio,false);
			for(int i=0;i<movie.getTrackCount();i++){
				Track track = movie.getTrack(i+1);
				Media media = track.getMedia();
				if(media instanceof SoundMedia){
					sound = (SoundMedia)media;
					soundMediaCtr++;	                    
				}
			}
			if(soundMediaCtr > 1){
				return null;
			}
			
			int sampleSize = ((SoundDescription)sound.getSampleDescription(1)).getSampleSize();
			int channels = ((SoundDescription)sound.getSampleDescription(1)).getNumChannels();
			
			byte[] array = new byte[4];
			GeneralPath shape = new GeneralPath();
			shape.moveTo(0,0);
			
			int sampleCount = sound.getSampleCount();
			//roughly 1000 points across the clip, at least one sample per step
			int incr = Math.max(1,sampleCount/1000);
			
			for(int i=0;i<sampleCount;i+=incr){
				MediaSample sample = sound.getSample(1024,i,1);
				sample.data.copyToArray(0,array,0,Math.min(array.length,sample.data.getSize()));
				if(sampleSize == 16 ){
					// Combines the first two bytes into a 16-bit amplitude; y is negated because
					// screen y grows downward.
					int k=(array[0]+128)*256+(array[1]+128)-32767;
					shape.lineTo(i,-k);
				}else if(sampleSize == 8){
					int k = array[0];
					shape.lineTo(i,-k);
				}else{
					System.err.println("unsupported sample: sampleSize = "+sampleSize+", channels = "+channels);
					return null;
				}
			}
			// Returning to the baseline at the last sample index lets closePath close the outline
			// along zero.
			shape.lineTo(sound.getSampleCount(),0);
			shape.closePath();
			return shape;
		}catch(Exception e){
			e.printStackTrace();
			return null;
		}
	}	
	
	
	/**
	 * Duration in seconds is ticks divided by the timescale: 36000 ticks at 600 per second give
	 * 60.0. Returns -1.0 when no movie can be opened.
	 */
	public double getNaturalDuration(AudioEntry audio) throws Exception{
		Exception error = null;
		double duration = -1.0;
		try{
			Movie movie = getMovie(audio,false);
			if(movie == null){
				return -1.0;
			}
			final int ticks = movie.getDuration();
			final int ticksPerSecond = movie.getTimeScale();
			duration = (double)ticks/(double)ticksPerSecond;
		}catch(Exception e){
			error = e;
		}
		if(error != null){
			throw error;
		}
		return duration;
	}
	/**
	 * Movies prerolled by queueClip, keyed by entry, waiting to be taken by playClip.
	 */
	private final Hashtable soundQueue = new Hashtable();
	public void clearQueue(){
		soundQueue.clear();
	}
	/**
	 * Prerolls the entry's movie from time 0 at rate 1, and queues it even if prerolling throws.
	 * Returns false only when no movie can be obtained.
	 */
	public boolean queueClip(AudioEntry audio){
		Movie movie = getMovie(audio,false);
		if(movie != null){
			try{
				movie.prePreroll(0,1.0f);
				movie.preroll(0,1.0f);
			}catch(Exception e){
				ErrorManager.println(e);
			}
			
			soundQueue.put(audio,movie);
			return true;
		}
		return false;
	}
	
}
