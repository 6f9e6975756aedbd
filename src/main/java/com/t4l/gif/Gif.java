/*
 * Reads GIFs into a list of frames together with the logical screen size and the loop count, and
 * also builds GIFs frame by frame for writing. Reading goes through javax.imageio's reader and its
 * native metadata trees, and renderFrame then composites the stored frames one after another into
 * full-screen images. For encoding, the color-table constructor comes first, because addFrame
 * reduces every image to that table. encode then writes the frames in order, each with its own
 * control metadata.
 */
package com.t4l.gif;

import java.awt.AlphaComposite;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.awt.image.WritableRaster;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A GIF image, possibly animated: read from a stream, or built frame by frame with one color
 * table and encoded. Uses javax.imageio's GIF reader and writer.
 */
public class Gif {

	/**
	 * One frame: its image (as stored, possibly smaller than the logical screen), its position,
	 * its delay in hundredths of a second and what happens to it before the next frame.
	 */
	public static class Frame {
		BufferedImage image;
		int x, y;
		/**
		 * Hundredths of a second, as the GIF stores it; addFrame sets 10.
		 */
		int delay;
		/**
		 * Holds javax.imageio's GIF disposal names; renderFrame acts only on
		 * restoreToBackgroundColor.
		 */
		String disposal = "none";

		public int getDelay() {
			return delay;
		}

		public void setDelay(int delay) {
			this.delay = delay;
		}

		public BufferedImage getImage() {
			return image;
		}
	}

	final List<Frame> frames = new ArrayList<Frame>();
	Dimension size = new Dimension(0, 0);
	/**
	 * A count of 1 means play once, matching a read GIF that has no looping extension; 0 loops
	 * forever.
	 */
	int loopCount = 1;
	IndexColorModel colorTable;
	/**
	 * A value of -1 means no background index, and encode then writes no global color table.
	 */
	int backgroundIndex = -1;

	/**
	 * Reads a GIF. A loop count of 0 means forever; a GIF without the looping extension plays
	 * once (loop count 1).
	 */
	public Gif(InputStream in) throws IOException {
		ImageInputStream iis = ImageIO.createImageInputStream(in);
		Iterator<ImageReader> readers = ImageIO.getImageReadersByFormatName("gif");
		if (!readers.hasNext()) throw new IOException("No GIF reader.");
		ImageReader reader = readers.next();
		try {
			reader.setInput(iis, false);
			IIOMetadata stream = reader.getStreamMetadata();
			if (stream != null) {
				Node root = stream.getAsTree("javax_imageio_gif_stream_1.0");
				IIOMetadataNode lsd = child(root, "LogicalScreenDescriptor");
				if (lsd != null) {
					// The logical screen may be larger than any frame; frames are placed inside it
					// by their x and y.
					size = new Dimension(Integer.parseInt(lsd.getAttribute("logicalScreenWidth")), Integer.parseInt(lsd.getAttribute("logicalScreenHeight")));
				}
			}
			// Passing true lets the reader scan the whole stream to count the frames.
			int count = reader.getNumImages(true);
			for (int i = 0; i < count; i++) {
				Frame f = new Frame();
				f.image = reader.read(i);
				Node root = reader.getImageMetadata(i).getAsTree("javax_imageio_gif_image_1.0");
				IIOMetadataNode d = child(root, "ImageDescriptor");
				if (d != null) {
					f.x = Integer.parseInt(d.getAttribute("imageLeftPosition"));
					f.y = Integer.parseInt(d.getAttribute("imageTopPosition"));
				}
				IIOMetadataNode gce = child(root, "GraphicControlExtension");
				if (gce != null) {
					f.delay = Integer.parseInt(gce.getAttribute("delayTime"));
					f.disposal = gce.getAttribute("disposalMethod");
				}
				IIOMetadataNode apps = child(root, "ApplicationExtensions");
				if (apps != null) {
					NodeList nl = apps.getChildNodes();
					for (int j = 0; j < nl.getLength(); j++) {
						IIOMetadataNode a = (IIOMetadataNode) nl.item(j);
						byte[] data = (byte[]) a.getUserObject();
						if ("NETSCAPE".equals(a.getAttribute("applicationID")) && data != null && data.length >= 3) {
							// The count is stored low byte first after a leading byte: data bytes
							// 1, 44, 1 give 44 + 1 * 256 = 300.
							loopCount = (data[1] & 0xff) | ((data[2] & 0xff) << 8);
						}
					}
				}
				// When the stream gives no screen size, or a zero one, the first frame's size is
				// used.
				if (size.width == 0 || size.height == 0) size = new Dimension(f.image.getWidth(), f.image.getHeight());
				frames.add(f);
			}
		} finally {
			// The reader and the stream are released even when a frame fails to read.
			reader.dispose();
			iis.close();
		}
	}

	/**
	 * Starts a GIF to encode: every frame will use the color table.
	 */
	public Gif(IndexColorModel colorTable, int expectedFrameCount) {
		// Added frames get transparent pixels only when this table has a transparent index.
		this.colorTable = colorTable;
	}

	/**
	 * Searches only the direct children of n, by node name, and returns null when none matches.
	 */
	private static IIOMetadataNode child(Node n, String name) {
		for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling()) {
			if (c.getNodeName().equals(name)) return (IIOMetadataNode) c;
		}
		return null;
	}

	/**
	 * Whether the file is a GIF with more than one frame.
	 */
	public static boolean isAnimatedGif(File f) {
		if (f == null || !f.isFile()) return false;
		try {
			InputStream in = new FileInputStream(f);
			try {
				ImageInputStream iis = ImageIO.createImageInputStream(in);
				// The reader is chosen from the file's content, not its name, and must report the
				// GIF format.
				Iterator<ImageReader> readers = ImageIO.getImageReaders(iis);
				if (!readers.hasNext()) return false;
				ImageReader reader = readers.next();
				try {
					if (!"gif".equalsIgnoreCase(reader.getFormatName())) return false;
					reader.setInput(iis, false);
					return reader.getNumImages(true) > 1;
				} finally {
					reader.dispose();
					iis.close();
				}
			} finally {
				in.close();
			}
		} catch (IOException e) {
			// A file that cannot be read counts as not animated.
			return false;
		}
	}

	/**
	 * The color table of the first frame (null when it has none).
	 */
	public IndexColorModel getGifColorTable() {
		// A read GIF takes the first frame's table once and keeps it; a GIF started with a table
		// returns that table.
		if (colorTable == null && !frames.isEmpty() && frames.get(0).image.getColorModel() instanceof IndexColorModel) {
			colorTable = (IndexColorModel) frames.get(0).image.getColorModel();
		}
		return colorTable;
	}

	public int getLoopCount() {
		return loopCount;
	}

	/**
	 * 0 loops forever.
	 */
	public void setLoopCount(int loopCount) {
		this.loopCount = loopCount;
	}

	public Dimension getSize() {
		// Returns a copy, so callers cannot change the stored size.
		return new Dimension(size);
	}

	/**
	 * Sets the logical screen size and the background color's index (-1 for none).
	 */
	public void setLogicalDisplay(Dimension size, int backgroundIndex) {
		this.size = new Dimension(size);
		this.backgroundIndex = backgroundIndex;
	}

	public int getFrameCount() {
		return frames.size();
	}

	public Frame getFrameAt(int i) {
		return frames.get(i);
	}

	/**
	 * Returns a new image of the logical screen size showing frame i: the previous frame's
	 * result (after its disposal) with frame i drawn over it. Pass null for the first frame.
	 * The previous image is only read, never changed, whatever copyPrevious says.
	 */
	public BufferedImage renderFrame(int i, BufferedImage previous, boolean copyPrevious) {
		// The result is always a new image of the logical screen size, even when frame i is
		// smaller.
		BufferedImage result = new BufferedImage(size.width, size.height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = result.createGraphics();
		if (previous != null && i > 0) {
			g.drawImage(previous, 0, 0, null);
			Frame p = frames.get(i - 1);
			// Restoring to background clears the previous frame's rectangle to transparent rather
			// than painting a color; any other disposal leaves the previous picture as it was.
			if ("restoreToBackgroundColor".equals(p.disposal)) {
				g.setComposite(AlphaComposite.Clear);
				g.fillRect(p.x, p.y, p.image.getWidth(), p.image.getHeight());
				g.setComposite(AlphaComposite.SrcOver);
			}
		}
		Frame f = frames.get(i);
		// Frames are drawn at their offset; to render frame 3, pass the result for frame 2.
		g.drawImage(f.image, f.x, f.y, null);
		g.dispose();
		return result;
	}

	/**
	 * Adds a frame: the image is reduced to the color table (with error diffusion when dither
	 * is true); pixels with alpha below half become transparent.
	 */
	public void addFrame(BufferedImage image, boolean dither) {
		Frame f = new Frame();
		f.image = reduce(image, dither);
		f.delay = 10;
		// New frames default to a tenth of a second and clear their area before the next frame.
		f.disposal = "restoreToBackgroundColor";
		frames.add(f);
		// The first frame added sets the logical screen size unless setLogicalDisplay already gave
		// one.
		if (size.width == 0 || size.height == 0) size = new Dimension(image.getWidth(), image.getHeight());
	}

	BufferedImage reduce(BufferedImage image, boolean dither) {
		int w = image.getWidth(), h = image.getHeight();
		int n = colorTable.getMapSize();
		int[] table = new int[n];
		colorTable.getRGBs(table);
		int transparent = colorTable.getTransparentPixel();
		BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_INDEXED, colorTable);
		WritableRaster raster = out.getRaster();
		int[] px = image.getRGB(0, 0, w, h, null, 0, w);
		// Two rows of error, the current row and then the next, with 3 floats per pixel. Each row
		// has one padding pixel at both ends, so errors sent left of x 0 or right of the last x
		// need no bounds checks.
		float[] err = dither ? new float[(w + 2) * 3 * 2] : null;
		for (int y = 0; y < h; y++) {
			if (dither) {
				// move the next row's errors up and clear the next row
				System.arraycopy(err, (w + 2) * 3, err, 0, (w + 2) * 3);
				java.util.Arrays.fill(err, (w + 2) * 3, err.length, 0);
			}
			for (int x = 0; x < w; x++) {
				int p = px[y * w + x];
				// Alpha below 128 becomes the table's transparent index; without one, the pixel is
				// matched by its color like any other.
				if ((p >>> 24) < 128 && transparent >= 0) {
					raster.setSample(x, y, 0, transparent);
					continue;
				}
				float r = (p >> 16) & 0xff, g = (p >> 8) & 0xff, b = p & 0xff;
				if (dither) {
					// Pixel x sits at slot x + 1 because of the left padding.
					int e = (x + 1) * 3;
					r += err[e];
					g += err[e + 1];
					b += err[e + 2];
				}
				int best = 0;
				float bestD = Float.MAX_VALUE;
				// Finds the nearest color by squared RGB distance, never choosing the transparent
				// entry.
				for (int i = 0; i < n; i++) {
					if (i == transparent) continue;
					float dr = r - ((table[i] >> 16) & 0xff), dg = g - ((table[i] >> 8) & 0xff), db = b - (table[i] & 0xff);
					float d = dr * dr + dg * dg + db * db;
					if (d < bestD) {
						bestD = d;
						best = i;
					}
				}
				raster.setSample(x, y, 0, best);
				if (dither) {
					// Floyd-Steinberg
					float er = r - ((table[best] >> 16) & 0xff), eg = g - ((table[best] >> 8) & 0xff), eb = b - (table[best] & 0xff);
					// The error left after matching is spread over the pixels not yet processed:
					// 7/16 to the right, and 3/16, 5/16 and 1/16 below-left, below and
					// below-right. A red of 200 matched to 192 leaves 8, so 3.5 goes to the pixel
					// on the right.
					int c = (x + 1) * 3, next = (w + 2) * 3;
					spread(err, c + 3, er, eg, eb, 7 / 16f);
					spread(err, next + c - 3, er, eg, eb, 3 / 16f);
					spread(err, next + c, er, eg, eb, 5 / 16f);
					spread(err, next + c + 3, er, eg, eb, 1 / 16f);
				}
			}
		}
		return out;
	}

	private static void spread(float[] err, int i, float r, float g, float b, float f) {
		err[i] += r * f;
		err[i + 1] += g * f;
		err[i + 2] += b * f;
	}

	/**
	 * Writes the frames as a GIF.
	 */
	public void encode(OutputStream out) throws IOException {
		Iterator<ImageWriter> writers = ImageIO.getImageWritersByFormatName("gif");
		if (!writers.hasNext()) throw new IOException("No GIF writer.");
		ImageWriter writer = writers.next();
		ImageOutputStream ios = ImageIO.createImageOutputStream(out);
		try {
			writer.setOutput(ios);
			// Stream metadata starts from the writer's defaults and is only added to, through
			// mergeTree.
			IIOMetadata streamMeta = writer.getDefaultStreamMetadata(null);
			String streamFormat = streamMeta.getNativeMetadataFormatName();
			IIOMetadataNode streamRoot = new IIOMetadataNode(streamFormat);
			// A screen size is written only when both sides are positive.
			if (size.width > 0 && size.height > 0) {
				IIOMetadataNode lsd = new IIOMetadataNode("LogicalScreenDescriptor");
				lsd.setAttribute("logicalScreenWidth", String.valueOf(size.width));
				lsd.setAttribute("logicalScreenHeight", String.valueOf(size.height));
				lsd.setAttribute("colorResolution", "8");
				lsd.setAttribute("pixelAspectRatio", "0");
				streamRoot.appendChild(lsd);
			}
			// The background index is kept only with a global color table: the first frame's
			// table, which the writer would make global anyway.
			if (backgroundIndex >= 0 && !frames.isEmpty()) {
				// Built from the writer's default metadata for the first frame's image type, whose
				// local color table lists that image's colors.
				IIOMetadata first = writer.getDefaultImageMetadata(new ImageTypeSpecifier(frames.get(0).image), null);
				IIOMetadataNode lct = child(first.getAsTree(first.getNativeMetadataFormatName()), "LocalColorTable");
				if (lct != null) {
					IIOMetadataNode gct = new IIOMetadataNode("GlobalColorTable");
					gct.setAttribute("sizeOfGlobalColorTable", lct.getAttribute("sizeOfLocalColorTable"));
					gct.setAttribute("backgroundColorIndex", String.valueOf(backgroundIndex));
					gct.setAttribute("sortFlag", lct.getAttribute("sortFlag"));
					// Copies every palette entry of the local table into the global one.
					for (Node e = lct.getFirstChild(); e != null; e = e.getNextSibling()) {
						IIOMetadataNode entry = new IIOMetadataNode("ColorTableEntry");
						for (String a : new String[] { "index", "red", "green", "blue" })
							entry.setAttribute(a, ((IIOMetadataNode) e).getAttribute(a));
						gct.appendChild(entry);
					}
					streamRoot.appendChild(gct);
				}
			}
			streamMeta.mergeTree(streamFormat, streamRoot);
			writer.prepareWriteSequence(streamMeta);
			for (int i = 0; i < frames.size(); i++) {
				Frame f = frames.get(i);
				ImageTypeSpecifier type = new ImageTypeSpecifier(f.image);
				IIOMetadata meta = writer.getDefaultImageMetadata(type, null);
				String format = meta.getNativeMetadataFormatName();
				IIOMetadataNode root = (IIOMetadataNode) meta.getAsTree(format);
				IIOMetadataNode gce = child(root, "GraphicControlExtension");
				if (gce == null) {
					gce = new IIOMetadataNode("GraphicControlExtension");
					root.appendChild(gce);
				}
				// A frame is transparent only when its indexed color model names a transparent
				// pixel.
				int transparent = f.image.getColorModel() instanceof IndexColorModel ? ((IndexColorModel) f.image.getColorModel()).getTransparentPixel() : -1;
				gce.setAttribute("disposalMethod", f.disposal);
				gce.setAttribute("userInputFlag", "FALSE");
				gce.setAttribute("transparentColorFlag", transparent >= 0 ? "TRUE" : "FALSE");
				// Delay and transparent index are kept non-negative; the index is ignored while
				// transparentColorFlag is FALSE.
				gce.setAttribute("delayTime", String.valueOf(Math.max(0, f.delay)));
				gce.setAttribute("transparentColorIndex", String.valueOf(Math.max(0, transparent)));
				IIOMetadataNode desc = child(root, "ImageDescriptor");
				if (desc != null) {
					desc.setAttribute("imageLeftPosition", String.valueOf(f.x));
					desc.setAttribute("imageTopPosition", String.valueOf(f.y));
				}
				// The looping extension goes on the first frame only, and only when the count is
				// not 1, since a GIF without it plays once; 300 is written as the bytes 1, 44, 1.
				if (i == 0 && loopCount != 1) {
					IIOMetadataNode apps = child(root, "ApplicationExtensions");
					if (apps == null) {
						apps = new IIOMetadataNode("ApplicationExtensions");
						root.appendChild(apps);
					}
					IIOMetadataNode app = new IIOMetadataNode("ApplicationExtension");
					app.setAttribute("applicationID", "NETSCAPE");
					app.setAttribute("authenticationCode", "2.0");
					app.setUserObject(new byte[] { 1, (byte) (loopCount & 0xff), (byte) ((loopCount >> 8) & 0xff) });
					apps.appendChild(app);
				}
				// The edited tree replaces the frame's metadata before the frame is written.
				meta.setFromTree(format, root);
				writer.writeToSequence(new IIOImage(f.image, null, meta), null);
			}
			// Closes the sequence after the last frame; the writer and the stream are released in
			// finally even when a frame fails.
			writer.endWriteSequence();
		} finally {
			writer.dispose();
			ios.close();
		}
	}
}
