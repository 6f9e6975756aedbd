/*
 * Starts the program through its main method, polls the frame list for a showing main window for
 * about 20 seconds, then reads the menu bar and the count of open document editors on the event
 * thread, expecting more than three menus and at least one document.
 */
package com.t4l.ib.pixie;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Frame;

import javax.swing.JMenuBar;
import javax.swing.SwingUtilities;

import org.junit.Test;

/** Starts Pixie as its main does: the window shows its menus and a blank first page. */
public class PixieStartTest {

	@Test
	public void mainShowsFrameWithMenusAndFirstPage() throws Exception {
		Pixie.main(new String[0]);

		PixieFrame frame = null;
		for (int i = 0; i < 400 && frame == null; i++) {
			for (Frame f : Frame.getFrames())
				if (f instanceof PixieFrame && f.isShowing())
					frame = (PixieFrame) f;
			if (frame == null)
				Thread.sleep(50);
		}
		assertNotNull("the main window opens", frame);
		final PixieFrame shown = frame;
		final JMenuBar[] bar = new JMenuBar[1];
		final int[] documents = new int[1];
		// One-element arrays carry the results out of the lambda, whose captured locals must be
		// effectively final; reading on the event thread keeps these reads in step with the
		// program's own UI updates.
		SwingUtilities.invokeAndWait(() -> {
			bar[0] = shown.getJMenuBar();
			documents[0] = shown.getDocumentManager().getDocumentEditorCount();
		});
		assertNotNull(bar[0]);
		assertTrue("menus: " + bar[0].getMenuCount(), bar[0].getMenuCount() > 3);
		assertTrue("a first page is open", documents[0] >= 1);
	}
}
