package com.t4l.animation.export;

import com.obberex.swing.io.IOLocation;
import com.t4l.animation.Animation;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.TaskDescription;

import javax.swing.JComponent;
import javax.swing.JFrame;

/**
 * This interface describes what it takes to 'export' an Animation
 * to a file format which supports motion.  Probably either to
 * video or to an animated gif or something like that.
 */
public interface AnimationExporter {

  /**
   * Lists the file suffixes this exporter can write, without the leading dot; an empty array means
   * it offers none.
   */
  public String[] getMovieTypes();

  /**
   * Extra component shown with the save dialog, or null when the exporter has none.
   */
  public JComponent getAccessory();

  /** returns an object array with three items, a description for the
   video in the first element; an audio description in
   the second element, and a key in the third.
   If the third element is 'null' it indicates that the first two elements are
   the localized descriptions themselves.
   <br> */
  public Object[] getMovieTypeDescription(String fileType, PreferenceManager prefs);

  /**
   * When this returns false, callers should not offer editMovieType for that suffix.
   */
  public boolean isMovieTypeEditable(String type);

  /**
   * Returns true when the settings dialog ended in a way the caller should treat as accepted.
   */
  public boolean editMovieType(String type, JFrame host, Animation animation, PreferenceManager prefs);

  /**
   * @param taskDescription the task to report progress to.
   * @param dest the destination of this exporter.
   */
  public IOLocation exportMovie(Animation animation, String settings, TaskDescription taskDescription, IOLocation dest, PreferenceManager prefs);
}
