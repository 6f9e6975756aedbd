package com.t4l.awt;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;

/** The built-in pattern fills: small black-on-white tiles (stripes, checks, dots, grid). */
public class Patterns {
	private static CachingTexturePaint[] patterns;

	/** Builds the pattern tiles; called once at startup. */
	public static synchronized void initialize() {
		// Later calls return early, so the tiles are built only once.
		if (patterns != null)
			return;
		ArrayList<CachingTexturePaint> list = new ArrayList<CachingTexturePaint>();
		// The type number is also the index of that tile in the array.
		for (int type = 0; type < 6; type++) {
			BufferedImage bi = new BufferedImage(8, 8, BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = bi.createGraphics();
			g.setColor(Color.white);
			g.fillRect(0, 0, 8, 8);
			g.setColor(Color.black);
			switch (type) {
			case 0: // horizontal stripes
				// The tiles are 8 pixels, so the stripes and dots repeat seamlessly with a period
				// of 4, or 8 for the diagonal.
				g.fillRect(0, 0, 8, 2);
				g.fillRect(0, 4, 8, 2);
				break;
			case 1: // vertical stripes
				g.fillRect(0, 0, 2, 8);
				g.fillRect(4, 0, 2, 8);
				break;
			case 2: // checks
				g.fillRect(0, 0, 4, 4);
				g.fillRect(4, 4, 4, 4);
				break;
			case 3: // dots
				g.fillRect(1, 1, 2, 2);
				g.fillRect(5, 5, 2, 2);
				break;
			case 4: // grid
				g.fillRect(0, 0, 8, 1);
				g.fillRect(0, 0, 1, 8);
				break;
			default: // diagonal lines
				for (int a = 0; a < 8; a++)
					g.fillRect(a, a, 1, 1);
			}
			g.dispose();
			list.add(new CachingTexturePaint(bi, null));
		}
		patterns = list.toArray(new CachingTexturePaint[list.size()]);
	}

	/** The pattern fills (building them if initialize() was not called yet). */
	public static synchronized CachingTexturePaint[] getPatterns() {
		initialize();
		// Each caller gets a new array of clone() copies instead of the shared cached tiles.
		CachingTexturePaint[] p = new CachingTexturePaint[patterns.length];
		for (int a = 0; a < p.length; a++)
			p[a] = (CachingTexturePaint) patterns[a].clone();
		return p;
	}
}
