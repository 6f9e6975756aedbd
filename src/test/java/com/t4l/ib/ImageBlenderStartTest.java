/*
 * Starts the application through ImageBlender.main with a blank 40 x 30 PNG named on the command
 * line. It then polls Frame.getFrames for a showing ImageBlenderFrame and, on the event thread,
 * polls its menu bar and document count until the image has opened. It checks that there are more
 * than three menus and exactly one document.
 */
package com.t4l.ib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Frame;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;
import javax.swing.JMenuBar;
import javax.swing.SwingUtilities;

import org.junit.Test;

/** Starts ImageBlender as its main does, with an image named on the command line. */
public class ImageBlenderStartTest {

	@Test
	public void mainShowsFrameWithMenusAndTheGivenImage() throws Exception {
		File image = File.createTempFile("start", ".png");
		image.deleteOnExit();
		ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_ARGB), "png", image);

		ImageBlender.main(new String[] { image.getPath() });

		ImageBlenderFrame frame = null;
		// Up to 400 tries of 50 ms; if more than one ImageBlenderFrame is showing, the last one in
		// the list is kept.
		for (int i = 0; i < 400 && frame == null; i++) {
			for (Frame f : Frame.getFrames())
				if (f instanceof ImageBlenderFrame && f.isShowing())
					frame = (ImageBlenderFrame) f;
			if (frame == null)
				Thread.sleep(50);
		}
		assertNotNull("the main window opens", frame);
		// Copied to a final local so the lambda below can capture it.
		final ImageBlenderFrame shown = frame;
		final JMenuBar[] bar = new JMenuBar[1];
		final int[] documents = new int[1];
		// The file opens in the background; wait for its document.
		for (int i = 0; i < 400 && documents[0] == 0; i++) {
			// Both values are read together on the event thread, so they come from the same moment
			// of the UI.
			SwingUtilities.invokeAndWait(() -> {
				bar[0] = shown.getJMenuBar();
				documents[0] = shown.getDocumentManager().getDocumentEditorCount();
			});
			if (documents[0] == 0)
				Thread.sleep(50);
		}
		assertNotNull(bar[0]);
		assertTrue("menus: " + bar[0].getMenuCount(), bar[0].getMenuCount() > 3);
		// If the wait ran out with no document, the count is still 0 and this assertion fails.
		assertEquals("the image opens as a document", 1, documents[0]);
	}
}
