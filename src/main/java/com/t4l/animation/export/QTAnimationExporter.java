/*
 * Exports animations through QTUtils, which handles type settings, descriptions and the movie
 * writing itself. The offered types depend on the OS and shrink to an empty list when QT is not
 * working, in which case utils stays null, so every method that uses utils needs QT to be working.
 * Before each call, the suffixes 3GP, MP4 and DV are mapped to 3GPP, MPG4 and DVC, matched
 * case-insensitively; other types pass through unchanged.
 */
package com.t4l.animation.export;

import com.obberex.swing.io.IOLocation;
import com.t4l.OSTricks;
import com.t4l.UserCancelledException;
import com.t4l.animation.Animation;
import com.t4l.io.MiscIO;
import com.t4l.prefs.PreferenceManager;
import com.t4l.qt.QTMiddleMan;
import com.t4l.qt.QTUtils;
import com.t4l.swing.TaskDescription;

import javax.swing.JComponent;
import javax.swing.JFrame;

public class QTAnimationExporter implements AnimationExporter {

  /**
   * Built by the field initializer before the constructor runs; the constructor replaces it with
   * an empty array when QT is not working.
   */
  String movieTypes[]= createMovieTypes();
  QTUtils utils;
  private String[] createMovieTypes(){
    if(OSTricks.usingMac){
      return new String[] {"mov","avi","dv","mp4","3gp","m4v"};
    }else{
      return new String[] {"m4v","mov","avi","dv"};
    }
  }

  private static final String SETTINGS_NAME = "user.choice";

  public QTAnimationExporter() {
    boolean success = QTMiddleMan.isQTJavaWorking();
    if (!success) {
      movieTypes=new String[0];
    }else{
      utils = new QTUtils();
    }
  }

  @Override
  public JComponent getAccessory() {
    return null;
  }

  public String getAtomData(String type, PreferenceManager prefs) {
    // Matching ignores case, so "mp4" or "Mp4" becomes "MPG4", while "mov" is passed on as given.
    if (type.toUpperCase().equals("3GP")) type = "3GPP";
    if (type.toUpperCase().equals("MP4")) type = "MPG4";
    if (type.toUpperCase().equals("DV")) type = "DVC";
    return utils.getAtomData(type, SETTINGS_NAME, prefs);
  }

  public boolean isMovieTypeEditable(String type) {
    // m4v is the only type without a settings editor; every other type is editable.
    if (type.equalsIgnoreCase("m4v")) return false;
    return true;
  }

  public boolean editMovieType(String type, JFrame host, Animation animation, PreferenceManager prefs) {
    if (type.toUpperCase().equals("3GP")) type = "3GPP";
    if (type.toUpperCase().equals("MP4")) type = "MPG4";
    if (type.toUpperCase().equals("DV")) type = "DVC";
    return utils.changeMovieSettings(type, SETTINGS_NAME, host, animation, prefs);
  }

  @Override
  public Object[] getMovieTypeDescription(String fileType, PreferenceManager prefs) {
    if (fileType.toUpperCase().equals("3GP")) fileType = "3GPP";
    if (fileType.toUpperCase().equals("MP4")) fileType = "MPG4";
    if (fileType.toUpperCase().equals("DV")) fileType = "DVC";
    return utils.getDescription(fileType, SETTINGS_NAME, prefs);
  }

  @Override
  public String[] getMovieTypes() {
    return movieTypes;
  }

  /**
   * @param dest the destination of this exporter; its suffix selects the QuickTime file type.
   */
  @Override
  public IOLocation exportMovie(Animation animation, String settings, TaskDescription taskDescription, IOLocation dest, final PreferenceManager prefs)
  {
    try {
      // The file type is taken from the destination's suffix, not from the settings.
      String suffix = MiscIO.getSuffix(dest.getName());
      if (suffix.toUpperCase().equals("3GP")) suffix = "3GPP";
      if (suffix.toUpperCase().equals("MP4")) suffix = "MPG4";
      if (suffix.toUpperCase().equals("DV")) suffix = "DVC";
      // A null settings name falls back to the shared "user.choice" settings that editMovieType
      // also writes.
      if (settings == null) settings = SETTINGS_NAME;
      return utils.exportMovie(animation, taskDescription, suffix, settings, false, dest, prefs);
    }
    catch(UserCancelledException e) {
      // Cancellation is passed on to the caller; any other Throwable is printed and reported as
      // null.
      throw e;
    }
    catch (Throwable t) {
      t.printStackTrace();
      return null;
    }
  }
}
