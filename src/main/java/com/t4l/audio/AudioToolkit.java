package com.t4l.audio;

import java.awt.Shape;
import java.io.File;
import java.io.UnsupportedEncodingException;

import javax.swing.JFrame;
import javax.swing.event.ChangeListener;

/** Represents a toolkit that is designed to abstract an audio library, so that
 *  audio entries may be manipulated.  Audio toolkits should provide the 
 *  following two elements:
 *  <li>a List of the supported audio types</li>
 *  <li>the ability to process audio features on an AudioEntry</li>
 * 
 */
public interface AudioToolkit {
    /** Plays this audio entry.
     * @param blocking should this call block while playing?
     * @throws UnsupportedOperationException if the method is unsupported
     * @return true if and only if the clip is successfully played. */
    public boolean play(
        AudioEntry entry, boolean blocking, long startTime, double targetDuration
    ) throws Exception;

    /** @return the natural duration of the audio entry.  This is the duration
     *   of the audio entry in seconds, if it was played at normal speed.
     * @throws UnsupportedOperationException if the method is unsupported. */
    public double getNaturalDuration(AudioEntry entry) throws Exception;

    /** Stops this audio entry.
     * @throws UnsupportedOperationException if the method is unsupported
     * @throws Exception if the clip cannot be stopped
     * @return true if and only if the clip is successfully stopped or the
     *  given clip is not playing.
     */
    public boolean stop(AudioEntry entry) throws Exception;

    /** Deletes a clip from the audio entry.
     * @throws UnsupportedOperationException if the method is unsupported
     * @throws Exception if the clip cannot be deleted
     * @return true if and only if the clip is successfully deleted. */
    public boolean deleteClip(AudioEntry entry, double offset, double duration) throws Exception;

    /** Plays a clip from this audio entry.
     * @param playStart the time at which this should start
     * @param clipStart the time within the clip to start at
     * @param clipEnd the time within the clip
     * @param clipRate the rate at which the clip should move.  If the clip
     *  is currently looping, then this value is ignored.  
     * @param listener the change listener that should be notified about any
     *  playback-related events associated the requested clip.  For example,
     *  the listener should be notified if playback starts, stops, or fails.
     *  May be null if no listener should be notified.
     * @throws UnsupportedOperationException if the method is unsupported
     * @throws Exception if the clip cannot be played
     * @return true if and only if the clip is successfully played. */
    public boolean playClip(AudioEntry entry, long playStart, 
        double clipStart, double clipEnd, double targetDuration,
        float clipRate, boolean doLooping, ChangeListener listener
    ) throws Exception;

    /** Gets the audio types that this library is capable of reading.
     * @return an array of Strings representing the file extensions of the 
     *  different audio types that it can read, or null if this library could
     *  not determine what file types it can read. */
    public String[] getReadableFileTypes();

    /** Copies a clip from the current audio file and places it in the 
     *  underlying clipboard.  Any previous clip of audio is thrown away from 
     *  the clipboard.
     * @param startTime the start time
     * @param duration the duration
     * @return true if and only if the file was successfully copied.
     */
    public boolean copyClip(AudioEntry entry, double startTime, double duration);

    /** Cuts a clip from the current audio file and places it in the underlying
     *  clipboard.  Any previous clip of audio is thrown away from the 
     *  clipboard.
     * @param startTime the start time
     * @param duration the duration
     * @return true if and only if the file was successfully cut.
     */
    public boolean cutClip(AudioEntry entry, double startTime, double duration);

    /** Pastes a clip stored in the clipboard into this file.  The clip is not
     *  removed when it is pasted from the clipboard.  
     * @param insertionPoint the point at which the clip should be placed
     * @return true if and only if the clip was successfully pasted.
     */
    public boolean pasteClip(AudioEntry entry, double insertionPoint);

    /** gets the waveform for the current audio file.
     * @return a path representing the audio file's waveform, or null if
     * the waveform is impossible to generate. */
    public Shape getWaveform(AudioEntry entry);

    /** Creates an audio entry with the given file and name.
     * @param file the file to be the basis for this entry
     * @param name the initial name of this entry
     * @return the newly create audio entry.
     */
    public AudioEntry createAudioEntry(File file, String name) throws Exception;

    /** Gets the data type associated with this audio file.
     * @return a string representing the data type of the audio file 
     *  being used, or null if the data type can't be ascertained. */
    public String getDataType(AudioEntry entry);

    /** Shuts down the audio manager */
    public void shutdown();

    /** Creates a new recording and places it in this audio entry.
     * @param parentFrame the frame that this audio entry belongs to.
     * @return the audio entry that is recording live audio.
     * @throws UnsupportedOperationException if this method is not supported.
     * @throws UnsupportedEncodingException if the audio file cannot be 
     *  recorded.
     */
    public AudioEntry record(final JFrame parentFrame) 
    throws UnsupportedOperationException, UnsupportedEncodingException;

    /** Loads this audio clip into the queue.  
     * @param clip the clip to queue.
     * @return true if and only if the clip was successfully queued */
    public boolean queueClip(AudioEntry clip);

    /** Clears the clip queue. */
    public void clearQueue();
}
