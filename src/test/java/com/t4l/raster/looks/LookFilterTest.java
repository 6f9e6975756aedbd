package com.t4l.raster.looks;

import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

import org.junit.Test;

import com.sun.glf.goodies.GradientPaintExt;

/** Looks change an image's pixels as their image filter says, rendered the way LookEditor renders them. */
public class LookFilterTest {

	/**
	 * A 4 × 3 image filled with one ARGB colour, so any pixel can be probed.
	 */
	static BufferedImage image(int argb) {
		BufferedImage bi = new BufferedImage(4, 3, BufferedImage.TYPE_INT_ARGB);
		for (int y = 0; y < 3; y++)
			for (int x = 0; x < 4; x++)
				bi.setRGB(x, y, argb);
		return bi;
	}

	/** Applies a shipped premade look (as LookEditor loads them) and returns the rendered image. */
	static BufferedImage render(String resource, BufferedImage source) throws Exception {
		// Loaded from the resources folder beside Look, where the premade looks are kept.
		Look look = new Look(Look.class.getResource("resources/" + resource));
		LookRendering rendering = new LookRendering(source, false);
		look.apply(rendering);
		return rendering.getImage(false);
	}

	/** look_02 is sepia: a grey pixel turns warm (red > green > blue); the source image is left alone. */
	@Test
	public void testSepiaLook() throws Exception {
		BufferedImage source = image(0xff646464);
		BufferedImage out = render("look_02.xml", source);
		int p = out.getRGB(2, 1);
		int r = (p >> 16) & 0xff, g = (p >> 8) & 0xff, b = p & 0xff;
		assertEquals(0xff, p >>> 24);
		// Grey 100 (0x64) should come out as roughly 135, 120, 93, each within 1.
		assertEquals(135, r, 1);
		assertEquals(120, g, 1);
		assertEquals(93, b, 1);
		// The rendering works on its own image and leaves the source unchanged.
		assertEquals(0xff646464, source.getRGB(2, 1));
	}

	/** look_04 brightens by 0.2 (51 levels), clamping at white; fully transparent pixels are kept. */
	@Test
	public void testBrightnessLookClampsAndSkipsTransparent() throws Exception {
		BufferedImage source = image(0xff6464f0);
		source.setRGB(0, 0, 0x00000000);
		BufferedImage out = render("look_04.xml", source);
		// 0x64 + 51 = 151 = 0x97, while 0xf0 + 51 = 291, which clamps to 255.
		assertEquals(0xff9797ff, out.getRGB(1, 1));
		// The fully transparent pixel keeps an alpha of 0.
		assertEquals(0, out.getRGB(0, 0) >>> 24);
	}

	/** The plain look (look_01) changes nothing; half opacity (look_06) halves alpha only. */
	@Test
	public void testPlainAndOpacityLooks() throws Exception {
		assertEquals(0xff20a0c0, render("look_01.xml", image(0xff20a0c0)).getRGB(3, 2));
		int p = render("look_06.xml", image(0xff20a0c0)).getRGB(3, 2);
		// Half of 255 comes to about 128. Red and blue stay within 2 of their values, and green is
		// not checked.
		assertEquals(128, p >>> 24, 1);
		assertEquals(0x20, (p >> 16) & 0xff, 2);
		assertEquals(0xc0, p & 0xff, 2);
	}

	/** A look file laid out with indenting still reads its gradient border, stop by stop. */
	@Test
	public void testIndentedGradientBorderLoads() throws Exception {
		// The whitespace text between elements must not be read as extra gradient stops.
		Look look = new Look("<look>\n  <border border-active=\"true\">\n    <border-fill>\n"
				+ "      <attribute fill-type=\"linear-gradient\" fill-width=\"4.0\" point1=\"0.0,0.0\" point2=\"10.0,10.0\">\n"
				+ "        <attribute gradient-color=\"#ff0000\" gradient-position=\"0.0\"/>\n"
				+ "        <attribute gradient-color=\"#0000ff\" gradient-position=\"1.0\"/>\n"
				+ "      </attribute>\n    </border-fill>\n  </border>\n</look>");
		GradientPaintExt fill = (GradientPaintExt) look.getBorder().getFill(0).fill;
		assertArrayEquals(new Color[] { Color.red, Color.blue }, fill.getColors());
	}

	/** The room a slanted perspective shadow adds around a graphic comes off again to the graphic's own size. */
	@Test
	public void testPerspectiveShadowBoundsRoundTrip() {
		// A perspective shadow with amount 10, angle 45° and offset 20.
		LookEffect shadow = new Look().getEffect();
		shadow.setEffectType("shadow");
		shadow.setShadowType("perspective");
		shadow.setShadowAmount(10);
		shadow.setShadowAngle(Math.PI / 4);
		shadow.setShadowOffset(20);
		shadow.setActive(true);
		LookRenderingInfo info = new LookRenderingInfo(new Rectangle2D.Double(0, 0, 50, 40));
		shadow.applyBounds(info);
		// applyInverseBounds undoes applyBounds exactly, and 50 × 40 at the origin is compared
		// with no tolerance.
		shadow.applyInverseBounds(info);
		assertEquals(new Rectangle2D.Double(0, 0, 50, 40), info.getImageBounds());
	}
}
