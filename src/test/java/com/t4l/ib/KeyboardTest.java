/*
 * Starts one ImageBlenderSession for the class, then has each test make a new image and send
 * synthetic key events straight to the canvas content panel. Each press is followed by settle, and
 * layers polls the canvas child count up to an expected value, so assertions read the state after
 * the key's action has finished. The first test adds a 30 x 20 red clip art picture, which gives
 * two layers, then checks that copy, paste, Delete and undo move the count 2, 3, 2, 3. The second
 * test checks that Delete leaves the single layer of a fresh image alone.
 */
package com.t4l.ib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

/** Keys pressed on ImageBlender's canvas do what the Edit menu's items do. */
public class KeyboardTest {

	static ImageBlenderSession ib;

	@BeforeClass
	public static void start() throws Exception {
		ib = new ImageBlenderSession();
	}

	@Test
	public void shortcutsAndDeleteOnTheCanvas() throws Exception {
		ib.newImage();
		File clip = File.createTempFile("clip", ".png");
		BufferedImage red = new BufferedImage(30, 20, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = red.createGraphics();
		g.setColor(Color.red);
		g.fillRect(0, 0, 30, 20);
		g.dispose();
		ImageIO.write(red, "png", clip);
		SwingUtilities.invokeAndWait(() -> ib.frame.addClipart(clip, new Point(20, 20)));
		// Two layers: the new image's own layer plus the clip art just added.
		layers(ib, 2);

		// The platform's menu shortcut mask, Ctrl on most systems and Command on macOS, so the
		// shortcuts match the menus on any system.
		int menuKey = Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx();
		press(ib, KeyEvent.VK_C, menuKey);
		press(ib, KeyEvent.VK_V, menuKey);
		// Copy then paste adds one layer, giving 3.
		assertEquals("the copy pasted", 3, layers(ib, 3));
		press(ib, KeyEvent.VK_DELETE, 0);
		assertEquals("Delete removes the selected layer", 2, layers(ib, 2));
		press(ib, KeyEvent.VK_Z, menuKey);
		assertEquals("the removal undone", 3, layers(ib, 3));
	}

	@Test
	public void deleteKeyLeavesTheOnlyLayer() throws Exception {
		ib.newImage();
		assertFalse("Edit > Delete is off with one layer", ib.frame.actions.delete.isEnabled());
		press(ib, KeyEvent.VK_DELETE, 0);
		assertEquals("the Delete key removes nothing", 1, ib.frame.getCanvas().getChildCount());
	}

	/** A key pressed and released on the canvas. */
	private static void press(ImageBlenderSession ib, int key, int modifiers) throws Exception {
		JComponent panel = ib.frame.getVisualCanvasPanel().getContentPanel();
		// Press and release are each dispatched in their own event-thread task; no KEY_TYPED is
		// sent.
		for (int id : new int[] { KeyEvent.KEY_PRESSED, KeyEvent.KEY_RELEASED })
			SwingUtilities.invokeAndWait(() -> panel.dispatchEvent(new KeyEvent(panel, id, System.currentTimeMillis(),
					modifiers, key, KeyEvent.CHAR_UNDEFINED)));
		ib.settle();
	}

	/** The number of layers, waiting up to 5 s for it to become the expected one. */
	private static int layers(ImageBlenderSession ib, int expected) throws Exception {
		// 50 tries of 100 ms; the actual count is returned even on timeout, so the caller's
		// assertEquals reports it.
		for (int i = 0; i < 50 && ib.frame.getCanvas().getChildCount() != expected; i++)
			Thread.sleep(100);
		ib.settle();
		return ib.frame.getCanvas().getChildCount();
	}
}
