package com.t4l.swf;

import com.flagstone.transform.FSColor;
import com.flagstone.transform.FSCoordTransform;
import com.flagstone.transform.FSCurve;
import com.flagstone.transform.FSDefineShape3;
import com.flagstone.transform.FSLine;
import com.flagstone.transform.FSPlaceObject;
import com.flagstone.transform.FSPlaceObject2;
import com.flagstone.transform.FSRemoveObject2;
import com.flagstone.transform.FSShapeStyle;
import com.flagstone.transform.FSSolidFill;
import com.flagstone.transform.FSSolidLine;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Draws the state of a Flash movie's display list: the shapes (DefineShape3, solid fills and
 * lines) placed on the layers when the list ends, lowest layer first. Other fills and other
 * kinds of characters are left out.
 */
public class SWFRenderer {

	/**
	 * @param displayList the movie's objects, in order, up to the frame to draw
	 * @param size the size, in pixels, of the area drawn on; it is filled white first
	 */
	public static void render(List displayList, Dimension size, Graphics2D g) {
		// Shapes are kept by identifier; a later shape with the same identifier replaces the
		// earlier one.
		Map<Integer, FSDefineShape3> shapes = new HashMap<Integer, FSDefineShape3>();
		// layer -> { identifier, transform }
		TreeMap<Integer, Object[]> layers = new TreeMap<Integer, Object[]>();
		for (int i = 0; i < displayList.size(); i++) {
			Object obj = displayList.get(i);
			if (obj instanceof FSDefineShape3) {
				FSDefineShape3 s = (FSDefineShape3) obj;
				shapes.put(Integer.valueOf(s.getIdentifier()), s);
			} else if (obj instanceof FSPlaceObject2) {
				FSPlaceObject2 p = (FSPlaceObject2) obj;
				// The earlier entry on the layer is needed so that a PlaceObject2 with identifier
				// 0 keeps that layer's character. With no earlier entry, the id stays 0, which
				// finds no shape and is never drawn.
				Object[] old = layers.get(Integer.valueOf(p.getLayer()));
				// a PlaceObject2 without a character moves the one on the layer
				int id = p.getIdentifier() != 0 || old == null ? p.getIdentifier() : ((Integer) old[0]).intValue();
				layers.put(Integer.valueOf(p.getLayer()), new Object[] { Integer.valueOf(id), p.getTransform() });
			} else if (obj instanceof FSPlaceObject) {
				FSPlaceObject p = (FSPlaceObject) obj;
				layers.put(Integer.valueOf(p.getLayer()), new Object[] { Integer.valueOf(p.getIdentifier()), p.getTransform() });
			} else if (obj instanceof FSRemoveObject2) {
				// Removing from a layer that holds nothing does nothing.
				layers.remove(Integer.valueOf(((FSRemoveObject2) obj).getLayer()));
			}
		}

		// This works on a copy, so g's color and transform are unchanged. With the identity
		// transform, the white fill covers device pixels from 0,0 whatever transform g has.
		Graphics2D bg = (Graphics2D) g.create();
		bg.setTransform(new AffineTransform());
		bg.setColor(Color.white);
		bg.fillRect(0, 0, size.width, size.height);
		bg.dispose();

		// The TreeMap gives layers in ascending order, so higher layers are painted over lower
		// ones.
		for (Object[] placed : layers.values()) {
			FSDefineShape3 shape = shapes.get(placed[0]);
			// Characters that are not DefineShape3, or were never defined, are skipped.
			if (shape == null) continue;
			Graphics2D g2 = (Graphics2D) g.create();
			FSCoordTransform t = (FSCoordTransform) placed[1];
			if (t != null) {
				float[][] m = t.getMatrix();
				// The translation is in twips. It is divided by 20 here because the scale below
				// only applies to the shape's own points. For example, 400 twips moves the shape
				// 20 pixels.
				g2.transform(new AffineTransform(m[0][0], m[1][0], m[0][1], m[1][1], m[0][2] / 20f, m[1][2] / 20f));
			}
			// shape coordinates are twips
			g2.scale(1 / 20.0, 1 / 20.0);
			// Each shape gets its own copy of g, so one shape's transform never adds to the next.
			draw(shape, g2);
			g2.dispose();
		}
	}

	/**
	 * Builds a path per fill style and per line style from the shape's edges, fills the
	 * paths (even-odd) and strokes the lines over them.
	 */
	static void draw(FSDefineShape3 shape, Graphics2D g) {
		List fills = shape.getFillStyles();
		List lines = shape.getLineStyles();
		// Style numbers in the records start at 1, and 0 means none. Arrays are sized to the style
		// lists, and out-of-range numbers are ignored.
		GeneralPath[] fillPaths = new GeneralPath[fills == null ? 0 : fills.size()];
		GeneralPath[] linePaths = new GeneralPath[lines == null ? 0 : lines.size()];
		// A shape without records draws nothing.
		List records = shape.getShape() == null ? new ArrayList() : shape.getShape().getObjects();
		int x = 0, y = 0;
		int fill0 = 0, fill1 = 0, line = 0;
		for (int i = 0; i < records.size(); i++) {
			Object r = records.get(i);
			if (r instanceof FSShapeStyle) {
				FSShapeStyle s = (FSShapeStyle) r;
				// A style record sets the pen position and replaces all three current styles.
				x = s.getMoveX();
				y = s.getMoveY();
				fill0 = s.getFillStyle();
				fill1 = s.getAltFillStyle();
				line = s.getLineStyle();
				continue;
			}
			// For a straight edge, the control point stays at the start and is unused.
			int cx = x, cy = y, nx, ny;
			boolean curve = r instanceof FSCurve;
			if (curve) {
				FSCurve c = (FSCurve) r;
				// The control point is relative to the start, and the anchor is relative to the
				// control point. Start (0,0), control (10,0) and anchor (0,10) end at (10,10).
				cx = x + c.getControlX();
				cy = y + c.getControlY();
				nx = cx + c.getAnchorX();
				ny = cy + c.getAnchorY();
			} else if (r instanceof FSLine) {
				nx = x + ((FSLine) r).getX();
				ny = y + ((FSLine) r).getY();
			} else {
				// Other records neither draw nor move the pen.
				continue;
			}
			int[] styles = { fill0, fill1 };
			for (int k = 0; k < 2; k++) {
				// An edge with the same fill on both sides goes into that path only once.
				if (styles[k] > 0 && styles[k] <= fillPaths.length && (k == 0 || styles[1] != styles[0])) {
					fillPaths[styles[k] - 1] = edge(fillPaths[styles[k] - 1], x, y, cx, cy, nx, ny, curve);
				}
			}
			if (line > 0 && line <= linePaths.length) linePaths[line - 1] = edge(linePaths[line - 1], x, y, cx, cy, nx, ny, curve);
			// The pen moves even when the edge has no style.
			x = nx;
			y = ny;
		}
		for (int i = 0; i < fillPaths.length; i++) {
			// Only solid fills are painted; paths for other fills are dropped.
			if (fillPaths[i] == null || !(fills.get(i) instanceof FSSolidFill)) continue;
			fillPaths[i].setWindingRule(GeneralPath.WIND_EVEN_ODD);
			g.setColor(color(((FSSolidFill) fills.get(i)).getColor()));
			g.fill(fillPaths[i]);
		}
		for (int i = 0; i < linePaths.length; i++) {
			if (linePaths[i] == null || !(lines.get(i) instanceof FSSolidLine)) continue;
			FSSolidLine l = (FSSolidLine) lines.get(i);
			g.setColor(color(l.getColor()));
			// The width is in twips. The minimum of 20 is one pixel at unit scale.
			g.setStroke(new BasicStroke(Math.max(20, l.getWidth()), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
			g.draw(linePaths[i]);
		}
	}

	/**
	 * Adds an edge to a path, starting a new subpath when the edge doesn't continue the last one.
	 */
	static GeneralPath edge(GeneralPath p, int x, int y, int cx, int cy, int nx, int ny, boolean curve) {
		if (p == null) p = new GeneralPath();
		java.awt.geom.Point2D last = p.getCurrentPoint();
		// The start point is compared exactly. Joined edges therefore stay one subpath, and any
		// gap begins a new one.
		if (last == null || last.getX() != x || last.getY() != y) p.moveTo(x, y);
		if (curve) p.quadTo(cx, cy, nx, ny);
		else p.lineTo(nx, ny);
		return p;
	}

	static Color color(FSColor c) {
		return new Color(c.getRed(), c.getGreen(), c.getBlue(), c.getAlpha());
	}
}
