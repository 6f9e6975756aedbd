/*
 * Pastes a four-coloured 120 by 80 image as a sticker, then applies the inspector's grow, rotate
 * and alignment editors in turn, checking each result on a PNG export of the page. `painted` finds
 * the bounding box of non-white pixels. `edit` runs a change on the event thread, then waits for a
 * new action and for its completion. `assertAt` compares rectangles within one pixel. Each
 * expected box is worked out from the first painted box and its centre.
 */
package com.t4l.ib.pixie.editors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.awt.Color;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;
import javax.swing.SwingUtilities;

import org.junit.Test;

import com.t4l.action.Action;
import com.t4l.action.ActionManager;
import com.t4l.image.ImageUtilities;
import com.t4l.ib.pixie.Pixie;
import com.t4l.ib.pixie.PixieFrame;

/**
 * A pasted sticker grows about its centre, turns about its centre and aligns to the page's left
 * edge, with the inspector's editors and the Object menu's alignment.
 */
public class StickerEditingTest {

	/**
	 * Set once the main window is found; `page` and `edit` both read it, so it must be set before
	 * either is called.
	 */
	PixieFrame frame;

	/** The page as the image export draws it. */
	BufferedImage page() throws Exception {
		// The export goes through a temporary file that is deleted when the JVM exits, and the
		// image is read back from it.
		File f = File.createTempFile("page", ".png");
		f.deleteOnExit();
		ImageUtilities.writeImage(frame.getCanvas(), f, "png", null);
		return ImageIO.read(f);
	}

	/** Where the page is not white. */
	static Rectangle painted(BufferedImage bi) {
		// Stays null for an all-white page; the callers then fail inside `assertAt` when they read
		// its fields.
		Rectangle r = null;
		for (int y = 0; y < bi.getHeight(); y++)
			for (int x = 0; x < bi.getWidth(); x++)
				if ((bi.getRGB(x, y) & 0xffffff) != 0xffffff) {
					if (r == null) r = new Rectangle(x, y, 1, 1);
					else r.add(new Rectangle(x, y, 1, 1));
				}
		return r;
	}

	/** Runs the edit and waits until the action it performs is done. */
	void edit(Runnable r) throws Exception {
		ActionManager manager = frame.getDocumentEditor().getActionManager();
		// The top action before the edit is remembered, so the loop can wait up to about 20
		// seconds for a different action to appear on top. If none appears, it ends up waiting on
		// the old action.
		Action before = manager.peek();
		SwingUtilities.invokeAndWait(r);
		for (int i = 0; i < 400 && manager.peek() == before; i++)
			Thread.sleep(50);
		manager.waitForAction(manager.peek().getActionID());
	}

	/**
	 * A one-pixel tolerance on each field absorbs the rounding in the expected boxes.
	 */
	static void assertAt(Rectangle expected, Rectangle r) {
		String s = "expected " + expected + " but was " + r;
		assertEquals(s, expected.x, r.x, 1);
		assertEquals(s, expected.y, r.y, 1);
		assertEquals(s, expected.width, r.width, 1);
		assertEquals(s, expected.height, r.height, 1);
	}

	@Test
	public void growTurnAndAlignLeft() throws Exception {
		Pixie.main(new String[0]);
		for (int i = 0; i < 400 && frame == null; i++) {
			for (Frame f : Frame.getFrames())
				if (f instanceof PixieFrame && f.isShowing())
					frame = (PixieFrame) f;
			Thread.sleep(50);
		}
		assertNotNull("the main window opens", frame);
		// red and green above, blue and yellow below
		final BufferedImage sticker = new BufferedImage(120, 80, BufferedImage.TYPE_INT_RGB);
		// Four 60 by 40 quadrants: red at top-left, green at top-right, blue at bottom-left and
		// yellow at bottom-right; distinct corners let the turn's direction be checked.
		Graphics2D g = sticker.createGraphics();
		g.setColor(Color.red);
		g.fillRect(0, 0, 60, 40);
		g.setColor(Color.green);
		g.fillRect(60, 0, 60, 40);
		g.setColor(Color.blue);
		g.fillRect(0, 40, 60, 40);
		g.setColor(Color.yellow);
		g.fillRect(60, 40, 60, 40);
		g.dispose();
		edit(() -> frame.pasteObjects(new Object[] { sticker }));
		Rectangle start = painted(page());
		// The centre is kept so that every later expected box is placed about the same point.
		double cx = start.getCenterX(), cy = start.getCenterY();

		final PxGrowEditor grow = (PxGrowEditor) frame.inspector.getEditorInspectorSheet().getEditors(PxGrowEditor.class)[0];
		edit(() -> grow.increaseSelectionSize());
		// Growth is expected to be 10%; for a 120 by 80 box this gives w 132 and h 88, with the
		// left edge at cx − 66 and the top at cy − 44.
		int w = (int) Math.round(start.width * 1.1), h = (int) Math.round(start.height * 1.1);
		assertAt(new Rectangle((int) Math.round(cx - w / 2.0), (int) Math.round(cy - h / 2.0), w, h), painted(page()));

		final PxRotatableEditor rotate = (PxRotatableEditor) frame.inspector.getEditorInspectorSheet().getEditors(PxRotatableEditor.class)[0];
		edit(() -> rotate.rotateClockwise());
		BufferedImage turned = page();
		Rectangle r = painted(turned);
		// A quarter turn swaps width and height about the same centre; 132 by 88 becomes 88 by
		// 132, with the left edge at cx − 44 and the top at cy − 66.
		assertAt(new Rectangle((int) Math.round(cx - h / 2.0), (int) Math.round(cy - w / 2.0), h, w), r);
		// Clockwise moves the red top-left corner to the top-right; the sample is taken 5 px
		// inside the corner, away from the edge.
		assertEquals("red turns to the top right", 0xff0000, turned.getRGB(r.x + r.width - 5, r.y + 5) & 0xffffff);

		final PxAlignmentEditor align = (PxAlignmentEditor) frame.inspector.getEditorInspectorSheet().getEditors(PxAlignmentEditor.class)[0];
		edit(() -> align.align(PxAlignmentEditor.LEFT));
		// Left alignment is expected to move x to 0 and keep y, width and height.
		assertAt(new Rectangle(0, r.y, r.width, r.height), painted(page()));
	}
}
