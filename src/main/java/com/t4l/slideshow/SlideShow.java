package com.t4l.slideshow;

import com.t4l.audio.AudioUtilities;
import com.t4l.error.ErrorManager;
import com.t4l.io.MiscIO;
import com.t4l.swing.FileLabel;
import com.t4l.transition.DefaultTransitions;
import com.t4l.transition.Transition;
import com.t4l.transition.TransitionManager;
import com.t4l.transition.TransitionOption;
import com.t4l.visual.VisualCanvas;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.DisplayMode;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;
import java.util.Vector;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * Plays slides full screen, one after another with the transition of the settings between them.
 * A click or a key (other than Escape) moves on to the next slide; Escape ends the show.
 */
public class SlideShow {

	/** The show being played, or null. */
	private static volatile SlideShow playing;

	static final int FRAME_RATE = 24;

	final JFrame host;
	final Slide[] slides;
	final VisualCanvasSlideShowSettings settings;

	FullScreenWindow window;
	SlideShowAnimation animation;
	Timer timer;
	long startTime;
	/** Time (in seconds) skipped ahead by clicks and keys. */
	double offset = 0;

	public SlideShow(JFrame host, Slide[] slides, VisualCanvasSlideShowSettings settings) {
		this.host = host;
		// This is a copy of the array, so later changes to the caller's array don't reach the
		// show.
		this.slides = slides.clone();
		this.settings = settings;
	}

	public static boolean isPlaying() {
		return playing != null;
	}

	/** The screen's current mode, or a common mode where there is no screen. */
	public static DisplayMode getDefaultDisplayMode() {
		// Without a screen, a 1024x768, 32-bit mode is used.
		if (GraphicsEnvironment.isHeadless())
			return new DisplayMode(1024, 768, 32, DisplayMode.REFRESH_RATE_UNKNOWN);
		return GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDisplayMode();
	}

	/** Fills the box with the options of the transition and selects its default option. */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static void updateTransitionOptions(Transition transition, JComboBox optionBox) {
		optionBox.removeAllItems();
		TransitionOption[] options = transition == null ? null : transition.getOptions();
		// A missing transition or one with no options shows the single NoOption, disabled. The box
		// is enabled only when there is a choice.
		if (options == null || options.length == 0) {
			optionBox.addItem(DefaultTransitions.NoOption);
			optionBox.setEnabled(false);
		} else {
			for (TransitionOption o : options)
				optionBox.addItem(o);
			optionBox.setSelectedItem(transition.getDefaultOption());
			optionBox.setEnabled(options.length > 1);
		}
	}

	/** Opens the slide show dialog for the pages. */
	public static void showDialog(JFrame frame, VisualCanvas[] canvases) {
		showDialog(frame, null, canvases, true);
	}

	public static void showDialog(JFrame frame, String title, VisualCanvas[] canvases, boolean allowOpenDocs) {
		VCSSDialog dialog = new VCSSDialog(frame, title, canvases, allowOpenDocs);
		dialog.pack();
		dialog.setLocationRelativeTo(frame);
		dialog.setVisible(true);
	}

	/** Plays the pages at once with the default settings. */
	public static void startSlideShow(JFrame frame, VisualCanvas[] canvases) {
		try {
			new SlideShow(frame, canvases, new VisualCanvasSlideShowSettings("SlideShowSettings.")).start();
		} catch (Exception e) {
			ErrorManager.println(e);
		}
	}

	/** Builds the show and plays it full screen; called on or off the event thread. */
	public void start() throws Exception {
		// An empty show fails before anything is put on screen.
		if (slides.length == 0)
			throw new IllegalArgumentException("There are no slides to show.");
		DisplayMode dm = settings.getDisplayMode() != null ? settings.getDisplayMode() : getDefaultDisplayMode();
		Dimension d = new Dimension(dm.getWidth(), dm.getHeight());
		Slide[] order = slides.clone();
		// Arrays.asList writes through to order, so shuffling the list shuffles the array. The
		// slides field keeps its order.
		if (settings.isOrderRandom())
			java.util.Collections.shuffle(Arrays.asList(order));
		// The animation is built on the calling thread. Only the window work goes to the event
		// thread.
		animation = new SlideShowAnimation(d, order, settings, Color.black, settings.isLooping());
		// invokeAndWait throws when called on the event thread itself, so show runs directly
		// there.
		if (SwingUtilities.isEventDispatchThread()) {
			show();
			return;
		}
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				show();
			}
		});
	}

	private void show() {
		playing = this;
		window = new FullScreenWindow(host);
		final JComponent view = new JComponent() {
			private static final long serialVersionUID = 1L;

			protected void paintComponent(Graphics g) {
				g.setColor(Color.black);
				g.fillRect(0, 0, getWidth(), getHeight());
				float frame = getCurrentFrame();
				Graphics2D g2 = (Graphics2D) g.create();
				// The view uses the same fit as CenteredPaintable, with the black fill showing in
				// the margins.
				double scale = Math.min((double) getWidth() / animation.getWidth(), (double) getHeight() / animation.getHeight());
				g2.translate((getWidth() - animation.getWidth() * scale) / 2, (getHeight() - animation.getHeight() * scale) / 2);
				g2.scale(scale, scale);
				animation.paint(g2, frame);
				g2.dispose();
			}
		};
		// The view must be focusable for the key listener to receive Escape and the other keys.
		view.setFocusable(true);
		view.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				advance();
			}
		});
		view.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				if (e.getKeyCode() == KeyEvent.VK_ESCAPE)
					stop();
				else
					advance();
			}
		});
		window.getContentPane().add(view);
		window.activate(settings.getDisplayMode());
		view.requestFocusInWindow();
		// The clock starts only once the window is up, so the first slide isn't cut short.
		startTime = System.currentTimeMillis();
		// 1000 / 24 is 41 ms per tick, slightly faster than 24 frames a second.
		timer = new Timer(1000 / FRAME_RATE, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (getElapsed() >= animation.getLength()) {
					if (settings.isLooping()) {
						// The offset is reset along with the start, because it counts from
						// startTime.
						startTime = System.currentTimeMillis();
						offset = 0;
					} else {
						stop();
						return;
					}
				}
				view.repaint();
			}
		});
		timer.start();
	}

	private double getElapsed() {
		return (System.currentTimeMillis() - startTime) / 1000.0 + offset;
	}

	/** The index of the frame shown at the elapsed time. */
	private float getCurrentFrame() {
		double elapsed = getElapsed();
		double t = 0;
		int count = animation.getFrameCount();
		for (int i = 0; i < count; i++) {
			// Frame lengths are in frames at FRAME_RATE. For example, frames of 48 and 24 last 2 s
			// and 1 s, and an elapsed 2.5 s shows frame 1.
			t += animation.getFrameLength(i, FRAME_RATE) / (double) FRAME_RATE;
			if (t > elapsed)
				return i;
		}
		// Past the end, the last frame stays. An empty animation gives 0.
		return Math.max(0, count - 1);
	}

	/** Skips to the end of the frame showing now: a still slide gives way to the next transition. */
	void advance() {
		double elapsed = getElapsed();
		double t = 0;
		int count = animation.getFrameCount();
		for (int i = 0; i < count; i++) {
			t += animation.getFrameLength(i, FRAME_RATE) / (double) FRAME_RATE;
			// A frame that ends within a millisecond of now is passed over, so a click always
			// moves on noticeably.
			if (t > elapsed + 0.001) {
				offset += t - elapsed;
				return;
			}
		}
		// A click after the last frame ends the show.
		stop();
	}

	/** Ends the show and leaves full screen. */
	public void stop() {
		// Stop may run before show has built the timer and window, and more than once (Escape,
		// then the timer).
		if (timer != null)
			timer.stop();
		FullScreenWindow.dismissFullScreen();
		if (window != null)
			window.dispose();
		// A stopped show clears the playing show only if it is still this one.
		if (playing == this)
			playing = null;
	}

	// ------------------------------------------------------------------
	// dialog helpers
	// ------------------------------------------------------------------

	/** A small panel that keeps playing the transition chosen in the boxes between two samples. */
	public static class TransitionPreviewPanel extends JPanel {
		private static final long serialVersionUID = 1L;

		@SuppressWarnings("rawtypes")
		final JComboBox nameBox, optionBox;

		float progress = 0;

		final Timer timer;

		@SuppressWarnings("rawtypes")
		public TransitionPreviewPanel(JComboBox nameBox, JComboBox optionBox) {
			this.nameBox = nameBox;
			this.optionBox = optionBox;
			setOpaque(true);
			setPreferredSize(new Dimension(90, 90));
			timer = new Timer(1000 / FRAME_RATE, new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// The timer keeps ticking, but it does nothing while the panel is off screen.
					if (!isShowing())
						return;
					// a second per transition, then half a second at rest
					progress += 1f / FRAME_RATE;
					// At 1/24 a tick, a cycle lasts 36 ticks. Progress over 1 is capped when
					// painting, which holds the end for half a second.
					if (progress > 1.5f)
						progress = 0;
					repaint();
				}
			});
			timer.start();
		}

		private static BufferedImage sample(int w, int h, Color c1, Color c2) {
			BufferedImage bi = new BufferedImage(Math.max(1, w), Math.max(1, h), BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = bi.createGraphics();
			g.setPaint(new GradientPaint(0, 0, c1, w, h, c2));
			g.fillRect(0, 0, w, h);
			g.dispose();
			return bi;
		}

		protected void paintComponent(Graphics g) {
			super.paintComponent(g);
			int w = getWidth(), h = getHeight();
			BufferedImage a = sample(w, h, new Color(60, 120, 220), new Color(180, 220, 255));
			BufferedImage b = sample(w, h, new Color(250, 180, 40), new Color(200, 60, 40));
			Object t = nameBox.getSelectedItem();
			Object o = optionBox.getSelectedItem();
			if (!(t instanceof Transition)) {
				g.drawImage(a, 0, 0, null);
				return;
			}
			// Anything in the option box that isn't a TransitionOption falls back to the
			// transition's default.
			TransitionOption option = o instanceof TransitionOption ? (TransitionOption) o
					: ((Transition) t).getDefaultOption();
			Graphics2D g2 = (Graphics2D) g.create();
			try {
				TransitionManager.paintTransition(g2, a, b, (Transition) t, option, Math.min(1f, progress), true);
			} catch (RuntimeException e) {
				ErrorManager.println(e);
			} finally {
				g2.dispose();
			}
		}
	}

	/** The music files in the media folder's music directory, offered for background sound. */
	public static class MusicList {
		final File directory = MiscIO.getMediaDirectory("Music");

		public File getDirectory() {
			return directory;
		}

		public Vector<FileLabel> getMusicFiles() {
			Vector<FileLabel> files = new Vector<FileLabel>();
			// listFiles returns null when the folder is missing or can't be read, and that gives
			// an empty list.
			File[] list = directory.listFiles();
			if (list == null)
				return files;
			// Sorting by path gives the same order each time.
			Arrays.sort(list);
			for (File f : list) {
				if (f.isFile() && AudioUtilities.supportsReadingFileType(MiscIO.getSuffix(f)))
					files.add(new FileLabel(f));
			}
			return files;
		}
	}
}
