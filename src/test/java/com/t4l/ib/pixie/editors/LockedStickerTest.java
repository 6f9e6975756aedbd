package com.t4l.ib.pixie.editors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.awt.Frame;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import org.junit.Test;

import com.t4l.editor.LockEditor;
import com.t4l.ib.pixie.Pixie;
import com.t4l.ib.pixie.PixieFrame;
import com.t4l.visual.VisualMember;
import com.t4l.visual.swing.VisualCanvasPanel;

/** A locked sticker stays where it is when dragged, and moves again once it is unlocked. */
public class LockedStickerTest {

	PixieFrame frame;

	/** Runs the edit on the event thread and waits for the actions it performs. */
	void edit(Runnable r) throws Exception {
		SwingUtilities.invokeAndWait(r);
		// A 300 ms pause before waiting on the action manager, then an empty task to run the
		// events those actions posted.
		Thread.sleep(300);
		frame.getDocumentEditor().getActionManager().waitForActionsToFinish();
		SwingUtilities.invokeAndWait(() -> {});
	}

	/** A mouse drag on the page from the middle of the rectangle, by (dx, dy). */
	void drag(Rectangle2D r, double dx, double dy) throws Exception {
		edit(() -> {
			VisualCanvasPanel vcp = frame.getVisualCanvasPanel();
			JComponent panel = vcp.getContentPanel();
			// Seven events: a press at the centre, five drags each a fifth further, the last at
			// the full offset, and a release there; for dx 60 the drags move 12, 24, 36, 48 and
			// 60.
			for (int i = 0; i <= 6; i++) {
				int step = Math.min(i, 5);
				Point2D p = vcp.transformToScreen(new Point2D.Double(r.getCenterX() + dx * step / 5, r.getCenterY() + dy * step / 5));
				int id = i == 0 ? MouseEvent.MOUSE_PRESSED : i == 6 ? MouseEvent.MOUSE_RELEASED : MouseEvent.MOUSE_DRAGGED;
				panel.dispatchEvent(new MouseEvent(panel, id, System.currentTimeMillis(), InputEvent.BUTTON1_DOWN_MASK,
						(int) Math.round(p.getX()), (int) Math.round(p.getY()), 1, false, MouseEvent.BUTTON1));
			}
		});
	}

	@Test
	public void lockedStickerStaysWhenDragged() throws Exception {
		Pixie.main(new String[0]);
		for (int i = 0; i < 400 && frame == null; i++) {
			for (Frame f : Frame.getFrames())
				if (f instanceof PixieFrame && f.isShowing())
					frame = (PixieFrame) f;
			Thread.sleep(50);
		}
		assertNotNull("the main window opens", frame);
		// The 120 by 80 image pasted onto the page becomes the sticker, read back as the leading
		// selection.
		final BufferedImage picture = new BufferedImage(120, 80, BufferedImage.TYPE_INT_RGB);
		edit(() -> frame.pasteObjects(new Object[] { picture }));
		VisualMember sticker = (VisualMember) frame.getSelectionModel().getLeadingSelection();
		Rectangle2D start = sticker.getBounds();

		edit(() -> LockEditor.setLocked(frame.getDocumentEditor(), true));
		drag(start, 60, 40);
		// Rectangle2D equality is exact, so any shift at all fails.
		assertEquals("a locked sticker stays", start, sticker.getBounds());

		edit(() -> LockEditor.setLocked(frame.getDocumentEditor(), false));
		// Starts from the same bounds, since the locked drag left the sticker in place.
		drag(start, 60, 40);
		// the move comes in the background; a move made while locked would show here too
		for (int i = 0; i < 100 && sticker.getBounds().getX() == start.getX(); i++)
			Thread.sleep(50);
		// A further 300 ms after the first move lets a late move from the locked drag land; that
		// would put x at start + 120.
		Thread.sleep(300);
		// A tolerance of 1 allows for rounding to whole screen pixels.
		assertEquals("unlocked, it moves", start.getX() + 60, sticker.getBounds().getX(), 1);
		assertEquals(start.getY() + 40, sticker.getBounds().getY(), 1);
	}
}
