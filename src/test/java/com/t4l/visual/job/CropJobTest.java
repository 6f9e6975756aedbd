package com.t4l.visual.job;

import static org.junit.Assert.assertEquals;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Properties;

import javax.imageio.ImageIO;

import org.junit.Test;

import com.t4l.image.ImageUtilities;
import com.t4l.prefs.PreferenceManager;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualImage;

/** Trimming a turned picture's transparent edges, as ImageBlender does to selected pictures, leaves what shows where it was. */
public class CropJobTest {

	static BufferedImage paint(VisualCanvas canvas) throws Exception {
		File f = File.createTempFile("crop", ".png");
		f.deleteOnExit();
		ImageUtilities.writeImage(canvas, f, "png", null);
		return ImageIO.read(f);
	}

	@Test
	public void trimKeepsTurnedPictureInPlace() throws Exception {
		PreferenceManager.roaming = new PreferenceManager("test", new Properties());
		VisualCanvas canvas = new VisualCanvas(Color.white, 300, 200);
		BufferedImage bi = new BufferedImage(80, 50, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = bi.createGraphics();
		g.setColor(Color.magenta);
		g.fillRect(10, 5, 40, 15);
		g.setColor(Color.cyan);
		g.fillRect(10, 20, 40, 15);
		g.dispose();
		VisualImage picture = new VisualImage(bi);
		canvas.add(picture);
		picture.translate(100, 60);
		picture.transform(new AffineTransform(-1, 0, 0, 1, 300, 0));
		picture.transform(new AffineTransform(0, 1, -1, 0, 260, 0));
		BufferedImage before = paint(canvas);

		new CropJob(picture).run();
		assertEquals(40, picture.getBufferedImage().getWidth());
		BufferedImage after = paint(canvas);
		int differ = 0;
		for (int y = 0; y < 200; y++)
			for (int x = 0; x < 300; x++)
				if (before.getRGB(x, y) != after.getRGB(x, y)) differ++;
		assertEquals("pixels moved by the trim", 0, differ);
	}
}
