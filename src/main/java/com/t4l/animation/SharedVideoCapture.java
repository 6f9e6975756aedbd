/*
 * Wraps one platform video capture so several users can share it, passing calls through to the
 * wrapped capture and doing nothing, or returning null, before a connection exists. getSetupError
 * creates the capture lazily: the Linux capture on Linux, the Windows capture on Windows, and
 * QuickTime when the Windows setup failed or on other platforms, provided QuickTime for Java
 * works. A share count, raised by share and lowered by dispose, decides when the wrapped capture
 * is really disposed.
 */
package com.t4l.animation;

import com.t4l.OSTricks;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.qt.QTMiddleMan;
import com.t4l.qt.QTVideoCapture;

import java.awt.Dimension;
import java.awt.image.BufferedImage;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.event.ChangeListener;

public class SharedVideoCapture extends AbstractVideoCapture {

	AbstractVideoCapture capture;
	ApplicationFrame dialogHost;

	public SharedVideoCapture(ApplicationFrame dialogHost) {
		this.dialogHost = dialogHost;
	}

	/**
	 * The capture is disposed only when dispose brings this count to exactly 0; e.g. after two
	 * share() calls, the second dispose releases it.
	 */
	int share = 0;
	/** Increments the number of "shares".  When you create a copy of this video capture, you should increment the
	 * count with a call to this method.  When you delete this copy, call dispose().
	 */
	public void share() {
		share++;
	}

	public void dispose() {
		// Without a capture, the count is left unchanged.
		if( capture==null) return;
		share--;
		if( share==0 ) {
			capture.dispose();
			capture = null;
		}
	}

	public BufferedImage getPlaythroughImage() {
		if( capture==null ) return null;
		return capture.getPlaythroughImage();
	}

	String lastError = null;
	public String getSetupError(Dimension d) {
		if( capture==null ) {
			// success means lastError already holds the outcome of setting up the current capture;
			// when it is false, setup runs once after the platform choice.
			boolean success = false;
			if( OSTricks.usingLinux ) {
				capture = new LinuxVideoCapture();
			} else {
				if( OSTricks.usingWindows ) {
					capture = new WindowsVideoCapture();
					lastError = capture.getSetupError(d);
					success = true;
				}

				if( capture==null || lastError!=null ) {
					if( QTMiddleMan.isQTJavaWorking() ) {//try QuickTime
						capture = new QTVideoCapture(dialogHost,d,10);
						success = false;
					}
				}
			}
			if( capture==null ) lastError = "No video capture is available.";
			else if( !success ) lastError = capture.getSetupError(d);
			// A failed setup drops the capture so the next call retries from scratch; once a
			// capture exists, later calls return the stored lastError without running setup again.
			if( lastError!=null ) capture = null;
		}
		return lastError;
	}

	public synchronized void startPreviewing() throws Exception {
		if( capture==null ) return;
		capture.startPreviewing();
	}

	public void stopPreviewing() throws Exception {
		if( capture==null ) return;
		// The preview is stopped only when at most one share holds the capture, so one user
		// stopping does not halt the preview for the others.
		if( share <= 1 ) capture.stopPreviewing();
	}

	/**
	 * Listeners go straight to the wrapped capture, so any added before a successful setup are
	 * dropped.
	 */
	public void addChangeListener(ChangeListener l) {
		if( capture==null ) return;
		capture.addChangeListener(l);
	}

	public boolean equals(Object obj) {return capture.equals(obj);}
	public JPanel getControls() {
		if( capture==null ) return null;
		return capture.getControls();
	}
	public BufferedImage getSnapshotImage() {
		if( capture==null ) return null;
		return capture.getSnapshotImage();
	}
	public int hashCode() {return capture.hashCode();}
	public void removeChangeListener(ChangeListener l) {
		if( capture==null ) return;
		capture.removeChangeListener(l);
	}
	public String toString() {return capture.toString();}
	public void updateControls() {
		if( capture==null ) return;
		capture.updateControls();
	}
	public void changeSettings(JFrame dialogHost) {
		if( capture==null ) return;
		capture.changeSettings(dialogHost);
	}
}
