/*
 * Each test exports the same three-frame animation (solid red, green, then blue) through
 * GifAnimationExporter, with a PreferenceManager built over a Properties that the test fills
 * itself, then opens the file with an ImageIO reader. The first test checks the frame count, the
 * frame size, the centre pixel's colour within a small tolerance and each frame's delay. The
 * second test turns off the optimized preference and expects exact colours. The third points the
 * export at a folder that does not exist and expects a null result.
 */
package com.t4l.gif;

import static org.junit.Assert.*;

import com.obberex.swing.io.FileLocation;
import com.t4l.animation.AbstractAnimation;
import com.t4l.animation.export.GifAnimationExporter;
import com.t4l.prefs.PreferenceManager;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Iterator;
import java.util.Properties;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageInputStream;

import org.junit.Test;

/** GIF export: GifAnimationExporter writes each animation frame into a GIF that javax.imageio reads back. */
public class GifExportTest {

	static final Color[] COLORS = { Color.red, Color.green, Color.blue };

	/** Three solid frames, 20x10, each 0.25 s long. */
	static class SolidAnimation extends AbstractAnimation {
		public Rectangle[] paint(Graphics2D g, float frame) {
			// The frame number is cast to int before indexing, so a fractional frame rounds down
			// (1.7 paints green), and any frame outside 0 to 2 throws.
			g.setColor(COLORS[(int) frame]);
			g.fillRect(0, 0, getWidth(), getHeight());
			return new Rectangle[] { new Rectangle(0, 0, getWidth(), getHeight()) };
		}
		public int getWidth() { return 20; }
		public int getHeight() { return 10; }
		public int getFrameCount() { return COLORS.length; }
		/**
		 * Integer division: a denominator of 100 gives 25, which is the delayTime the read-back
		 * test expects; a denominator that is not a multiple of 4 is truncated.
		 */
		public int getFrameLength(int which, int denominator) { return denominator / 4; }
	}

	@Test
	public void testExportedGifReadsBack() throws Exception {
		File file = File.createTempFile("gifexport", ".gif");
		file.deleteOnExit();
		new GifAnimationExporter().exportMovie(new SolidAnimation(), null, null, new FileLocation(file),
				new PreferenceManager("test", new Properties()));

		ImageInputStream in = ImageIO.createImageInputStream(file);
		Iterator<ImageReader> readers = ImageIO.getImageReaders(in);
		assertTrue("not a readable image", readers.hasNext());
		ImageReader reader = readers.next();
		try {
			reader.setInput(in);
			// Passing true lets the reader scan the whole stream to count frames; with false it
			// may answer -1.
			assertEquals(COLORS.length, reader.getNumImages(true));
			for (int i = 0; i < COLORS.length; i++) {
				BufferedImage frame = reader.read(i);
				assertEquals(20, frame.getWidth());
				assertEquals(10, frame.getHeight());
				// The centre pixel is sampled, and each channel may differ by up to 16 to allow
				// for palette reduction.
				Color c = new Color(frame.getRGB(10, 5));
				assertEquals("frame " + i, COLORS[i].getRed(), c.getRed(), 16);
				assertEquals("frame " + i, COLORS[i].getGreen(), c.getGreen(), 16);
				assertEquals("frame " + i, COLORS[i].getBlue(), c.getBlue(), 16);
				// In the GIF image metadata tree, GraphicControlExtension holds the frame delay in
				// hundredths of a second.
				IIOMetadataNode root = (IIOMetadataNode) reader.getImageMetadata(i).getAsTree("javax_imageio_gif_image_1.0");
				IIOMetadataNode gce = (IIOMetadataNode) root.getElementsByTagName("GraphicControlExtension").item(0);
				assertEquals("delay in 1/100 s", "25", gce.getAttribute("delayTime"));
			}
		} finally {
			// The reader is disposed and the stream closed in finally, so a failed assertion still
			// releases the file.
			reader.dispose();
			in.close();
		}
	}

	@Test
	public void exportThatCannotWriteReturnsNoLocation() throws Exception {
		File missingFolder = new File(System.getProperty("java.io.tmpdir"), "gifexport-missing-folder");
		// If this folder existed the write could succeed, so the test checks that it is absent
		// first.
		assertFalse(missingFolder.exists());
		assertNull(new GifAnimationExporter().exportMovie(new SolidAnimation(), null, null,
				new FileLocation(new File(missingFolder, "out.gif")), new PreferenceManager("test", new Properties())));
	}

	@Test
	public void fixedPaletteKeepsTheFrameColours() throws Exception {
		File file = File.createTempFile("gifexport", ".gif");
		file.deleteOnExit();
		Properties p = new Properties();
		// With optimization off, the exact Color equality below must hold, with no tolerance.
		p.setProperty("default.gifAnimationExport.optimized", "false");
		new GifAnimationExporter().exportMovie(new SolidAnimation(), null, null, new FileLocation(file),
				new PreferenceManager("test", p));

		ImageInputStream in = ImageIO.createImageInputStream(file);
		ImageReader reader = ImageIO.getImageReaders(in).next();
		try {
			reader.setInput(in);
			for (int i = 0; i < COLORS.length; i++) {
				Color c = new Color(reader.read(i).getRGB(10, 5));
				assertEquals("frame " + i, COLORS[i], c);
			}
		} finally {
			reader.dispose();
			in.close();
		}
	}
}
