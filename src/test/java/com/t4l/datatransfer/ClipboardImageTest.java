package com.t4l.datatransfer;

import static org.junit.Assert.assertEquals;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.image.BufferedImage;

import org.junit.Test;

import com.t4l.util.PaintableVector;
import com.t4l.visual.VisualImage;

/** A copied picture reaches the clipboard as a picture too, for other programs to paste. */
public class ClipboardImageTest {

	@Test
	public void copiedPictureIsOfferedAsAnImage() throws Exception {
		BufferedImage bi = new BufferedImage(30, 20, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = bi.createGraphics();
		g.setColor(Color.red);
		g.fillRect(0, 0, 30, 20);
		g.dispose();
		VisualImage picture = new VisualImage(bi);
		// as Edit > Copy hands the selection to the clipboard
		Transferable t = ClipboardManager.encodeTransferable(new PaintableVector(new Object[] { picture }, picture));
		// The cast holds only if the clipboard hands back a BufferedImage for imageFlavor.
		BufferedImage copied = (BufferedImage) t.getTransferData(DataFlavor.imageFlavor);
		assertEquals(30, copied.getWidth());
		assertEquals(20, copied.getHeight());
		// Opaque red, in ARGB, from the middle of the picture, shows the pixels came through and
		// not only the size.
		assertEquals(0xffff0000, copied.getRGB(15, 10));
	}
}
