/*
 * Shows a modal dialog that previews a live video capture, scaled into a 320x240 panel. The
 * constructor refuses to build the dialog when QTMiddleMan reports QTJava not working, or when the
 * capture reports a setup error; it throws NonReportedException carrying the message. Previewing
 * starts and stops with setVisible and with the dialog's focus. The capture is disposed once the
 * dialog loses focus while hidden. The panel repaints on every change event from the capture.
 */
package com.t4l.doc.swing;

import com.t4l.animation.AbstractVideoCapture;
import com.t4l.error.NonReportedException;
import com.t4l.prefs.PreferenceManager;
import com.t4l.qt.QTMiddleMan;
import com.t4l.qt.QTVideoCapture;
import com.t4l.util.Strings;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.image.BufferedImage;

import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class VideoCaptureDialog {

  ApplicationFrame frame;
  AbstractVideoCapture capture;
  JDialog dialog;

  public VideoCaptureDialog (ApplicationFrame frame) throws Exception {
    this.frame = frame;
    
    
    if (!QTMiddleMan.isQTJavaWorking ()) {
      String msg = Strings.Get ("VideoCaptureDialog.QuicktimeNotFound");
      throw new NonReportedException (msg); 
    }
    
    // capture is still null here, so this creates a QTVideoCapture at the preferred dimension.
    capture = getVideoCapture ();
    
    // The setup check uses the same preferred dimension; a non-null result is the error text shown
    // to the user.
    String setupError = capture.getSetupError (getDefaultDimension ());
    if (setupError != null) {
      throw new NonReportedException (setupError);
    }
    
    PlaybackPanel ppanel = new PlaybackPanel (capture);
    ppanel.setPreferredSize (new Dimension (320, 240));

    dialog = new JDialog (frame);

    dialog.addFocusListener (new FocusListener () {
      public void focusGained (FocusEvent e) {
        try {
          capture.startPreviewing ();
        } catch (Exception ex) {} 
      }
      public void focusLost (FocusEvent e) {
        try {
          capture.stopPreviewing ();
        } catch (Exception ex) {}
        // Hiding the dialog also takes its focus, so this branch releases the capture after the
        // dialog closes.
        if (!dialog.isVisible ()) {
          capture.dispose ();
        }
      }
    });

    Container contents = dialog.getContentPane ();
    contents.add (ppanel);
  }

  /**
   * On a modal JDialog, setVisible(true) blocks until the dialog is closed. Previewing is
   * therefore started before showing.
   */
  public void setVisible (boolean visible) throws Exception {
    if (visible) {
      capture.startPreviewing ();
    }
    else {
      capture.stopPreviewing ();
    }
    
    dialog.pack ();
    // Modality is set on every call, before visibility changes.
    dialog.setModal (true);
    dialog.setVisible (visible);
  }
  
  
  /**
   * Returns null when QTJava is not working. Otherwise it creates the capture on first use and
   * returns the same instance afterwards.
   */
  public AbstractVideoCapture getVideoCapture () {
    
    if (!QTMiddleMan.isQTJavaWorking ()) return null;
    
    if (capture == null) {
      Dimension d = getDefaultDimension ();
      
      capture = new QTVideoCapture (frame, d);

    }
    return capture;
  }

  
  protected Dimension getDefaultDimension () {
    // Reads the roaming preference "video.capture.dimensions", falling back to 1024x768.
    return PreferenceManager.roaming.getDimension ("video.capture.dimensions", new Dimension (1024, 768));
  }
  

  /**
   * Stretches the capture's latest playthrough image over the whole panel, whatever the panel's
   * size.
   */
  class PlaybackPanel extends JPanel {
    AbstractVideoCapture capture;

    public PlaybackPanel (AbstractVideoCapture capture) {
      this.capture = capture;
      capture.addChangeListener (new ChangeListener () {
        public void stateChanged (ChangeEvent e) {
          repaint ();
        }
      });
    }

    protected void paintComponent (Graphics g) {
      super.paintComponent (g);

      // The image is read fresh on each paint, triggered by the capture's change events.
      if (capture == null) return;

      Graphics2D g2 = (Graphics2D)g;
      BufferedImage image = capture.getPlaythroughImage ();
      g2.drawImage (image, 0, 0, getWidth (), getHeight (), null);

      g2.dispose ();
    }
  }

}
