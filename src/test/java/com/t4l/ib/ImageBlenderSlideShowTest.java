package com.t4l.ib;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import org.junit.Test;

import com.t4l.slideshow.FullScreenWindow;

/** File > Show > Show default plays the open pictures full screen, one after another. */
public class ImageBlenderSlideShowTest {

	@Test
	public void showDefaultPlaysTheOpenPictures() throws Exception {
		Color[] colors = { Color.red, Color.green, Color.blue };
		String[] paths = new String[colors.length];
		for (int i = 0; i < colors.length; i++) {
			File f = File.createTempFile("slide" + (i + 1) + "-", ".png");
			f.deleteOnExit();
			BufferedImage bi = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = bi.createGraphics();
			g.setColor(colors[i]);
			g.fillRect(0, 0, 400, 300);
			g.dispose();
			ImageIO.write(bi, "png", f);
			paths[i] = f.getPath();
		}

		ImageBlender.main(paths);
		ImageBlenderFrame frame = null;
		for (int i = 0; i < 400 && frame == null; i++) {
			for (Frame f : Frame.getFrames())
				if (f instanceof ImageBlenderFrame && f.isShowing())
					frame = (ImageBlenderFrame) f;
			if (frame == null)
				Thread.sleep(50);
		}
		assertNotNull("the main window opens", frame);
		final ImageBlenderFrame shown = frame;
		final int[] documents = new int[1];
		for (int i = 0; i < 600 && documents[0] < colors.length; i++) {
			SwingUtilities.invokeAndWait(() -> documents[0] = shown.getDocumentManager().getDocumentEditorCount());
			if (documents[0] < colors.length)
				Thread.sleep(50);
		}

		final JMenuItem[] item = new JMenuItem[1];
		SwingUtilities.invokeAndWait(() -> item[0] = find(shown.getJMenuBar(), shown.actions.showDefault));
		assertNotNull("File > Show > Show default", item[0]);
		SwingUtilities.invokeLater(item[0]::doClick);

		// The show fades in to the first picture, holds it, then moves on to the next.
		assertTrue("the first picture is shown", waitForCentre(Color.red, 20000));
		assertTrue("the second picture follows", waitForCentre(Color.green, 30000));
	}

	static JMenuItem find(JMenuBar bar, Object action) {
		for (int i = 0; i < bar.getMenuCount(); i++) {
			JMenuItem m = find(bar.getMenu(i), action);
			if (m != null)
				return m;
		}
		return null;
	}

	static JMenuItem find(JMenu menu, Object action) {
		for (Component c : menu.getMenuComponents()) {
			if (c instanceof JMenu) {
				JMenuItem m = find((JMenu) c, action);
				if (m != null)
					return m;
			} else if (c instanceof JMenuItem && ((JMenuItem) c).getAction() == action)
				return (JMenuItem) c;
		}
		return null;
	}

	/** Paints the full-screen show until the centre of what it shows has the colour. */
	static boolean waitForCentre(Color expected, long timeout) throws Exception {
		long end = System.currentTimeMillis() + timeout;
		while (System.currentTimeMillis() < end) {
			final int[] rgb = { 0 };
			SwingUtilities.invokeAndWait(() -> {
				for (Window w : Window.getWindows()) {
					if (!(w instanceof FullScreenWindow) || !w.isShowing())
						continue;
					Container view = ((FullScreenWindow) w).getContentPane();
					if (view.getWidth() <= 0 || view.getHeight() <= 0)
						continue;
					BufferedImage bi = new BufferedImage(view.getWidth(), view.getHeight(), BufferedImage.TYPE_INT_RGB);
					Graphics2D g = bi.createGraphics();
					((JComponent) view).paint(g);
					g.dispose();
					rgb[0] = bi.getRGB(bi.getWidth() / 2, bi.getHeight() / 2) & 0xffffff;
				}
			});
			if (rgb[0] == (expected.getRGB() & 0xffffff))
				return true;
			Thread.sleep(100);
		}
		return false;
	}
}
