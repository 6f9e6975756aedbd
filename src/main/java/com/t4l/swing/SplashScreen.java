/*
 * Shows a borderless window centered on the screen that displays an image, with optional status
 * text drawn over it, while startup work runs. Each constructed instance becomes the static
 * runtimeInstance, so the static setDisplayText reaches the most recent one. The static factories
 * build and show the window inside a Runnable given to MiscAWT.runInEventDispatchThread. While the
 * window is visible, JobManager.background is disabled and runnables passed to invokeLater are
 * held in a static queue. Hiding the window re-enables that manager and forwards the held
 * runnables to the Swing event queue in the order they were submitted.
 */
package com.t4l.swing;

import com.t4l.OSTricks;
import com.t4l.Utilities;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.SimpleTextBox;
import com.t4l.awt.StyledTextBox;
import com.t4l.debug.Debugger;
import com.t4l.job.JobManager;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.net.URL;
import java.util.Stack;

import javax.swing.JFrame;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;

public class SplashScreen extends JWindow {
	/**
	 * Does nothing until some splash screen has been constructed.
	 */
	public static void setDisplayText(final String t) {
		if(runtimeInstance!=null) {
			runtimeInstance.setText(t);
		}
	}
	private static SplashScreen runtimeInstance = null;
	private SplashScreen(BufferedImage image) {
		// The owner is a new, never-shown JFrame, kept in frame and set to dispose on close.
		super(new JFrame());
		runtimeInstance = this;
		this.frame = (JFrame)super.getParent();
		this.frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		final Toolkit toolkit = Toolkit.getDefaultToolkit();
		imagePanel = new ImagePanel(image) {
			SimpleTextBox simpleTextBox;
			@Override
			public Cursor getCursor() {
				return Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);
			}
			// The text box is built lazily on a separate thread the first time text is present;
			// loadingTextBox keeps a second thread from starting, and until the box exists only
			// the image is painted. The thread's repaint makes the next paint draw the text.
			@Override
			public void paintComponent(Graphics g) {
				super.paintComponent(g);
				if(currentText!=null) {
					if(simpleTextBox!=null) {
						simpleTextBox.setText(currentText);
						simpleTextBox.draw((Graphics2D)g, false, false);
					} else if(!loadingTextBox) {
						loadingTextBox = true;
						final Runnable r = new Runnable() {
							public void run() {
								if(simpleTextBox==null) {
									simpleTextBox = new SimpleTextBox(currentText);
									simpleTextBox.foregroundPaint = Color.white;
									simpleTextBox.setAlignment(StyledTextBox.ALIGN_CENTER, StyledTextBox.VALIGN_MIDDLE);
									simpleTextBox.backgroundPaint = new Color(100,100,100,100);
									simpleTextBox.setScale(2);
								}
								// The box is 70 px high and spans the width less a 10 px margin on
								// each side, with its top 100 px above the middle; a 400x300 panel
								// gives bounds (10, 50, 380, 70).
								simpleTextBox.setBounds(10, imagePanel.getHeight()/2-100, imagePanel.getWidth()-20, 70);
								repaint();
							}
						};
						final Thread t = new Thread(r, "Splash Screen Text Box Creation");
						t.start();
					}
				}
			}
			
			boolean loadingTextBox = false;
		};

		this.setContentPane(imagePanel);
		
		// On Windows the panel gets a 1 px gray border before pack, so the border counts toward
		// the window size.
		if(OSTricks.usingWindows) {
			imagePanel.setBorderThickness(1);
			imagePanel.borderColor = Color.gray;
		}
		this.pack();

		final Dimension d = toolkit.getScreenSize();

		// A 1920x1080 screen and a 400x300 window give location (760, 390).
		this.setLocation((int)((d.getWidth()/2)-(getWidth()/2)), (int)((d.getHeight()/2)-(getHeight()/2)));
	}
	String currentText = null;
	ImagePanel imagePanel;
	JIdler idler;
	public static SplashScreen createAndShowSplashScreen(final BufferedImage image) {
		if(Debugger.isDebugging()) {
			if(Thread.currentThread().getName().indexOf("main")==-1 && !EventQueue.isDispatchThread()) {
				System.out.println("Calling createAndShowSplashScreen from other than the main or EDT thread");
				Thread.dumpStack();
			}
		}
		// The one-element array carries the new instance out of the anonymous Runnable; the value
		// returned is whatever the Runnable has stored by then.
		final SplashScreen[] returnValue = new SplashScreen[1];
		MiscAWT.runInEventDispatchThread(true, new Runnable() {
			public void run() {
				returnValue[0] = new SplashScreen(image);
				returnValue[0].show();	
			}
		});
		return returnValue[0];
	}
	Color background = Color.white;
	public static SplashScreen createAndShowSplashScreen(final URL imageSource, int width, int height, final Color backgroundColor) {
		if(Debugger.isDebugging()) {
			if(Thread.currentThread().getName().indexOf("main")==-1 && !EventQueue.isDispatchThread()) {
				System.out.println("Calling createAndShowSplashScreen from other than the main or EDT thread");
				Thread.dumpStack();
			}
		}
		final SplashScreen[] returnValue = new SplashScreen[1];
		MiscAWT.runInEventDispatchThread(true, new Runnable() {
			public void run() {
				returnValue[0] = new SplashScreen(imageSource, width, height, backgroundColor);
				returnValue[0].show();
			}
		});
		return returnValue[0];
	}
	
	/**
	 * Starts from a blank transparent image of the requested size, then loads and paints the
	 * picture into it within the constructor.
	 */
	private SplashScreen(URL imagesrc, int width, int height, final Color background) {
		this(new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB));
		this.imagesrc = imagesrc;
		this.background = background;
		loadImageRunnable.run();
	}
	URL imagesrc;
	boolean imageloaded = true;
	
	Runnable loadImageRunnable = new Runnable() {
		public void run() {
			imageloaded = false;
			BufferedImage image = null;
			// With no URL the method returns early, leaving imageloaded false and the blank image
			// in place.
			if(imagesrc == null || imagesrc.getFile()==null) return;
			// Paths containing ".png" go through Utilities.loadImage; anything else is read from
			// the URL's stream, and a failure is printed, not thrown.
			if(imagesrc.getFile().indexOf(".png")!=-1) {
				image  = Utilities.loadImage(imagesrc);
			} else {
				try {
					InputStream in = imagesrc.openStream();
					image = MiscAWT.uncache(null, in, null);
				} catch (Exception e) { e.printStackTrace(); }


			}
			
			// Draws into the panel's own image: the background fill comes first so transparent
			// areas of the picture show that colour, then the picture is scaled to the full target
			// size.
			BufferedImage target = imagePanel.getImage();
			Graphics2D g2 = target.createGraphics();
			g2.setPaint(background);
			g2.fillRect(0,0, target.getWidth(), target.getHeight());
			g2.drawImage(image, 0, 0, target.getWidth(), target.getHeight(), null);
			g2.dispose();
			imagePanel.repaint();
			imageloaded = true;
		}
	};
	
	/**
	 * The actual frame for this splash screen
	 */
    JFrame frame;

	/**
	 * This is a stack, but runnables held back while the splash is visible are taken from the bottom,
	 * so they reach the EDT in order of submission.
	 */
	private static Stack runnables = new Stack();
	/**
	 * Queues the runnable and tries to flush at once, so with no visible splash screen it goes to
	 * the event queue right away.
	 */
	public synchronized static void invokeLater(Runnable r) {
		runnables.add(r);
		processRunnables();
	}

	long shownTime;
	long startTime = System.currentTimeMillis();
	public synchronized void show() {
		JobManager.background.setEnabled(false);
		// Recorded so hide can report how long the window was shown.
		shownTime = System.currentTimeMillis();
		super.show();
	}
	private static void processRunnables() {
		if(runnables.size()>0) {
			// While the splash is visible everything stays queued.
			if(runtimeInstance!=null && runtimeInstance.isVisible()) return;
			while(runnables.size()>0) {
				// Removing index 0 each time sends runnables out first in, first out.
				Runnable r = (Runnable)runnables.remove(0);
				SwingUtilities.invokeLater(r);
			}
		}
	}

	public void setText(final String s) {
		// A null or empty string becomes a single space, so currentText is non-null and the text
		// box is still painted.
		currentText = (s==null || s.length()==0)?" ":s;
		imagePanel.repaint();
	}
	public synchronized void hide() {
		// The window is hidden first so isVisible is false and processRunnables below does not
		// return early.
		super.hide();
		float s = (float)(System.currentTimeMillis()-shownTime)/1000f;
		System.out.println("Splash Screen displayed for "+s+" seconds");
		JobManager.background.setEnabled(true);
		processRunnables();
	}
	/**
	 * Routing through show and hide keeps the job toggling and the queue flush in effect for
	 * setVisible callers.
	 */
	public void setVisible(boolean b) {
		if(b) show();
		else hide();
	}
}
