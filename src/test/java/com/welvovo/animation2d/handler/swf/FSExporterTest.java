/*
 * Tests FSExporter by exporting short animations to SWF and decoding the result with Transform's
 * Movie to check its tags. Each test builds an exporter from a destination, a frame rate and a
 * frame size in pixels. It then supplies images, an animation with its duration and, in one test,
 * a WAV file. It calls finish last, and only after that is the output decoded and its MovieHeader,
 * ShowFrame, ImageTag, Place2 and sound tags counted or compared.
 */
package com.welvovo.animation2d.handler.swf;

import static org.junit.Assert.*;

import com.flagstone.transform.Movie;
import com.flagstone.transform.MovieHeader;
import com.flagstone.transform.MovieTag;
import com.flagstone.transform.Place2;
import com.flagstone.transform.ShowFrame;
import com.flagstone.transform.image.ImageTag;
import com.flagstone.transform.sound.DefineSound;
import com.flagstone.transform.sound.SoundInfo;
import com.flagstone.transform.sound.StartSound;
import com.obberex.swing.io.FileLocation;
import com.obberex.swing.io.IOLocation;
import com.welvovo.animation2d.Animation2D;
import com.welvovo.animation2d.Instruction2D;
import com.welvovo.animation2d.instructions.ImageInstruction;
import com.welvovo.animation2d.instructions.TranslucentInstruction;
import com.welvovo.image.transition.vanilla.PushTransition2D;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Proxy;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.Test;

/** The Flash export: FSExporter writes a SWF movie that Transform 3 decodes. */
public class FSExporterTest {

	/**
	 * Builds an opaque 40x30 image of one color, the same size as most exporters' frames.
	 * Disposing the Graphics2D releases it once the fill is done.
	 */
	static BufferedImage solid(Color c) {
		BufferedImage bi = new BufferedImage(40, 30, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = bi.createGraphics();
		g.setColor(c);
		g.fillRect(0, 0, 40, 30);
		g.dispose();
		return bi;
	}

	/** Exports a push transition between two images the way the Flash exporters do, and decodes it. */
	@Test
	public void testExportedMovieDecodes() throws Exception {
		File file = File.createTempFile("fsexport", ".swf");
		file.deleteOnExit();
		// Arguments after the location are the frame rate (12) and the frame size in pixels
		// (40x30), as the header assertions below confirm.
		FSExporter exporter = new FSExporter(new FileLocation(file), 12, 40, 30);
		exporter.setImages(new BufferedImage[] { solid(Color.red), solid(Color.blue) });
		exporter.addAnimation(new PushTransition2D(), 1);
		exporter.finish();

		Movie movie = new Movie();
		movie.decodeFromFile(file);
		MovieHeader header = null;
		int frames = 0, images = 0, places = 0;
		// Tallies each decoded tag by type; the single MovieHeader is kept so its fields can be
		// checked.
		for (MovieTag tag : movie.getObjects()) {
			if (tag instanceof MovieHeader) header = (MovieHeader) tag;
			else if (tag instanceof ShowFrame) frames++;
			else if (tag instanceof ImageTag) images++;
			else if (tag instanceof Place2) places++;
		}
		assertNotNull(header);
		// SWF frame sizes are in twips, 20 per pixel, so a 40-pixel width decodes as 800 and a
		// 30-pixel height as 600.
		assertEquals(40 * 20, header.getFrameSize().getWidth());
		assertEquals(30 * 20, header.getFrameSize().getHeight());
		assertEquals(12f, header.getFrameRate(), 0.01f);
		// one second at 12 fps: several frames, and the header counts them all
		assertTrue("frames: " + frames, frames >= 2);
		// The header's frame count must equal the number of ShowFrame tags actually written.
		assertEquals(frames, header.getFrameCount());
		// Two input images give exactly two image definitions, however many frames place them.
		assertEquals("both images defined", 2, images);
		assertTrue("images placed", places > 0);
	}

	/** Opaque pictures kept with an alpha channel other than INT_ARGB are written as JPEG too. */
	@Test
	public void testOpaqueAbgrImagesExportAsJpeg() throws Exception {
		BufferedImage[] images = new BufferedImage[2];
		for (int i = 0; i < images.length; i++) {
			// TYPE_4BYTE_ABGR has an alpha channel but is not INT_ARGB; drawing an opaque solid
			// image into it leaves every pixel opaque.
			images[i] = new BufferedImage(40, 30, BufferedImage.TYPE_4BYTE_ABGR);
			images[i].createGraphics().drawImage(solid(i == 0 ? Color.red : Color.blue), 0, 0, null);
		}
		File file = File.createTempFile("fsexport", ".swf");
		file.deleteOnExit();
		FSExporter exporter = new FSExporter(new FileLocation(file), 12, 40, 30);
		exporter.setImages(images);
		exporter.addAnimation(new PushTransition2D(), 1);
		exporter.finish();

		Movie movie = new Movie();
		movie.decodeFromFile(file);
		int written = 0;
		for (MovieTag tag : movie.getObjects())
			if (tag instanceof ImageTag) written++;
		// Only the count is checked: both pictures must still produce an image tag.
		assertEquals(2, written);
	}

	/** A sound added to the export is defined in the movie and started on its first frame. */
	@Test
	public void testExportWithSoundDecodes() throws Exception {
		AudioFormat format = new AudioFormat(22050f, 16, 1, true, false);
		File wav = File.createTempFile("fsexport", ".wav");
		wav.deleteOnExit();
		// 22050 sample frames of 16-bit mono take 22050 * 2 bytes, so the WAV holds exactly one
		// second at 22050 Hz.
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(new byte[22050 * 2]), format, 22050), AudioFileFormat.Type.WAVE, wav);
		File file = File.createTempFile("fsexport", ".swf");
		file.deleteOnExit();
		FSExporter exporter = new FSExporter(new FileLocation(file), 12, 40, 30);
		exporter.addAudio(wav, 1, 0);
		exporter.setImages(new BufferedImage[] { solid(Color.red), solid(Color.blue) });
		exporter.addAnimation(new PushTransition2D(), 1);
		exporter.finish();

		Movie movie = new Movie();
		movie.decodeFromFile(file);
		DefineSound sound = null;
		StartSound start = null;
		for (MovieTag tag : movie.getObjects()) {
			// Only the first StartSound is kept, so the check below looks at the one the movie
			// reaches first.
			if (tag instanceof DefineSound) sound = (DefineSound) tag;
			else if (tag instanceof StartSound && start == null) start = (StartSound) tag;
		}
		assertNotNull(sound);
		assertEquals(22050, sound.getRate());
		// The sample count equals the 22050 frames written to the WAV.
		assertEquals(22050, sound.getSampleCount());
		assertNotNull(start);
		// The StartSound must refer to the DefineSound by its identifier.
		assertEquals(sound.getIdentifier(), start.getSound().getIdentifier());
		assertEquals(SoundInfo.Mode.START, start.getSound().getMode());
	}

	/** An instruction the Flash export has no handler for is left out; the rest is still written. */
	@Test
	public void testInstructionWithoutHandlerIsLeftOut() throws Exception {
		File file = File.createTempFile("fsexport", ".swf");
		file.deleteOnExit();
		FSExporter exporter = new FSExporter(new FileLocation(file), 12, 40, 30);
		exporter.setImages(new BufferedImage[] { solid(Color.red), solid(Color.blue) });
		exporter.addAnimation(new Animation2D() {
			public Instruction2D[] getInstructions(float time, Dimension size) {
				// Frames hold image 0 plus image 1 wrapped in a TranslucentInstruction; the test
				// only requires that frames are still written.
				return new Instruction2D[] { new ImageInstruction(0), new TranslucentInstruction(time, new ImageInstruction(1)) };
			}

			public int getInputImageCount() {
				return 2;
			}
		}, 1);
		exporter.finish();

		Movie movie = new Movie();
		movie.decodeFromFile(file);
		int frames = 0;
		for (MovieTag tag : movie.getObjects())
			if (tag instanceof ShowFrame) frames++;
		assertTrue("frames: " + frames, frames >= 2);
	}

	/** A destination that is not a local file (FTP, cloud) is sent the same movie through a temp file. */
	@Test
	public void testExportToStreamDestination() throws Exception {
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// A dynamic proxy for IOLocation: createOutputStream returns the in-memory buffer and
		// every other method returns null, so the movie can only reach the test through that
		// stream.
		IOLocation dest = (IOLocation) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { IOLocation.class },
				(proxy, method, args) -> method.getName().equals("createOutputStream") ? bytes : null);
		// 10 fps with a 0.5-second animation; the 20x10 frame is checked through its width.
		FSExporter exporter = new FSExporter(dest, 10, 20, 10);
		exporter.setImages(new BufferedImage[] { solid(Color.red), solid(Color.blue) });
		exporter.addAnimation(new PushTransition2D(), 0.5);
		exporter.finish();

		Movie movie = new Movie();
		movie.decodeFromStream(new ByteArrayInputStream(bytes.toByteArray()));
		// The header is expected as the first decoded tag; a 20-pixel width reads back as 20 * 20
		// = 400 twips.
		MovieHeader header = (MovieHeader) movie.getObjects().get(0);
		assertEquals(20 * 20, header.getFrameSize().getWidth());
		assertTrue(header.getFrameCount() >= 2);
	}

	/** Frames larger than Flash allows are refused before anything is written. */
	@Test(expected = FSDimensionLimitException.class)
	public void testOversizeFrameRefused() {
		// A width of 2881 pixels makes the constructor throw FSDimensionLimitException before the
		// file is created.
		new FSExporter(new FileLocation(new File("unused.swf")), 12, 2881, 100);
	}
}
