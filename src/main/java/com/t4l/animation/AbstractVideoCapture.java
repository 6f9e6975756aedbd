package com.t4l.animation;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * An AbstractVideoCapture is a class that allows an user to pick a video source or subsource, set preferences and connect to a video
 * source.  Particularly, this is useful for attaching video from a web cam.
 */
public abstract class AbstractVideoCapture {
	/**
	 * Indicates that a VideoCapture object has successfully connected to a
	 * video source and is actively esponding to requests to see a video
	 * playthough of what the video source sees
	 */
	public static final int MODE_ACTIVE = 1;
	/**
	 * Indicates that a VideoCapture object has not yet made a connection to a
	 * video source
	 */
	public static final int MODE_INACTIVE = 2;
	/**
	 * Indicates that a VideoCapture object has successfully connected to a
	 * video source and is actively recording video
	 */
	public static final int MODE_RECORD = 3;

	/**
	 * Use this key to store the dimensions of the video obtained in preferences.
	 */
	public static final String KEY_VIDEOCAPTURE_DIMENSIONS = "video.capture.dimensions";

	/**
	 * Opens any dialog boxes necessary to allow the user to select various settings for this
	 * capture device.  Note that by default, this method does nothing.
	 * 
	 * @param host the object to use as a host for any dialog boxes that need to be open
	 */
	public void changeSettings(JFrame host) {}
	
	/**
	 * Returns a JPanel of buttons/controls to manipulate the video stream.
	 * This is not necessary to be overridden.  By default, this
	 * method returns null
	 * @return a panel of controls for the video stream, or null
	 */
	public JPanel getControls() { return null; }

	/**
	 * Tells the video capture to update any controls it returned in getControls().  By default,
	 * this method does nothing.
	 */
	public void updateControls() {}

	Vector listeners;

	/**
	 * Adds a listener to be notified when this object changes in some significant manner.
	 *
	 * @param l the listener to be notified when this object changes
	 */
	public void addChangeListener(ChangeListener l) {
		// The listener list is created lazily, and adding a listener that is already registered
		// does nothing, so each listener is notified at most once per change.
		if (listeners == null) listeners = new Vector();
		if (listeners.contains(l)) return;
		listeners.add(l);
	}

	public void removeChangeListener(ChangeListener l) {
		if (listeners == null) return;
		listeners.remove(l);
	}

	/**
	 * Listeners are notified in order of registration; one listener throwing is printed and does
	 * not stop the rest from being notified.
	 */
	Runnable fire = new Runnable() {
		public void run() {
			if (listeners == null) return;
			for (int a = 0; a < listeners.size(); a++) {
				ChangeListener l =
					(ChangeListener) listeners.get(a);
				try {
					l.stateChanged(
						new ChangeEvent(AbstractVideoCapture.this));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	};

	/**
	 * Listeners always run on the Swing event thread; when called from another thread,
	 * notification is queued and happens after this method returns.
	 */
	protected void fireChangeListeners() {
		if (SwingUtilities.isEventDispatchThread())
			fire.run();
		else
			SwingUtilities.invokeLater(fire);
	}


	/**
	 * Attempts to establish a connection to the video source.  If anything
	 * goes wrong, this object should dispose everything and return an
	 * explanation of the error.<br>
	 * <br>
	 * @param targetSize the ideal dimensions to use for a playthrough
	 * @return an explanation of any errors that occurred during connection, or null 
	 * if nothing went wrong
	 */
	public abstract String getSetupError(Dimension targetSize);

	/**
	 * This method tells this object to clean up all of it's resources.
	 * It will be called when this object no longer is needed.
	 */
	public abstract void dispose();

	/**
	 * Returns an image that represents what the video source is "seeing".
	 *
	 * @return the image captured from the video source
	 */
	public abstract BufferedImage getPlaythroughImage();


	/**
	 * Starts previewing.
	 *
	 * @throws Exception if the preview failed to start for any reason.
	 */
	public abstract void startPreviewing() throws Exception;

	/**
	 * Stops previewing.
	 *
	 * @throws Exception
	 */
	public abstract void stopPreviewing() throws Exception;

	/**
	 * The snapshot is a fresh ARGB copy, so later frames written into the playthrough image do not
	 * alter it; this throws if the playthrough image is null.
	 */
	public BufferedImage getSnapshotImage() {
		BufferedImage i = getPlaythroughImage();
		BufferedImage b = new BufferedImage(i.getWidth(),i.getHeight(),BufferedImage.TYPE_INT_ARGB);
		Graphics g = b.getGraphics();
		g.drawImage(i,0,0,null);
		g.dispose();
		return b;
	}

}
