package com.t4l.ib.painttools;

import com.t4l.doc.DocumentEditor;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.ib.ImageBlenderPreview;
import com.t4l.ib.editors.IBShapesEditor;
import com.t4l.raster.paint.VisualBrushFactory;
import com.t4l.util.PaintObservable;

import java.awt.BasicStroke;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;

/**
 * The shapes tool: draws the shape chosen in the shapes editor in the current paint, over the box
 * the mouse is dragged across. The editor's settings decide whether the shape is filled or
 * outlined (dashed or not, at the editor's width), and whether it spins: a spinning shape is
 * centred where the mouse was pressed and turns to follow it. The plain lines and arrows are drawn
 * from where the mouse was pressed to where it is, with the editor's stroke.
 */
public class ShapesPainter extends DragPainter {

	private String loadedFile;
	private VisualBrushFactory loadedShape;

	public ShapesPainter(ApplicationFrame frame) {
		super(frame, ImageBlenderPreview.SHAPES_MODE);
	}

	private Object get(String key) {
		DocumentEditor docEditor = frame.getDocumentEditor();
		return docEditor == null ? null : docEditor.get(key, null);
	}

	private boolean getBoolean(String key) {
		return Boolean.TRUE.equals(get(key));
	}

	/** The shape file's outline, scaled to fill a box of the size given. */
	private Shape getOutline(String file, Dimension size) {
		// One outline is cached per file. A load that fails leaves loadedShape null, and it is not
		// tried again until a different file is chosen.
		if (!file.equals(loadedFile)) {
			loadedFile = file;
			loadedShape = null;
			try {
				// A ":/" after the second character is read as a URL. A drive path such as
				// "C:/..." has it at index 1, so it stays a file path.
				URL url = file.indexOf(":/") > 1 ? new URL(file) : new File(file).toURI().toURL();
				loadedShape = new VisualBrushFactory(url, new File(url.getPath()).getName(), false, false, -1) {};
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		try {
			return loadedShape == null ? null : loadedShape.getOutline(size);
		} catch (RuntimeException e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	protected Rectangle2D paintFigure(Graphics2D g, BufferedImage image, Point2D start, Point2D end) {
		String file = (String) get(Shapes.shape_file);
		double distance = start.distance(end);
		// Without a file, or for a drag shorter than one pixel, nothing is drawn.
		if (file == null || distance < 1)
			return null;
		double scale = getImageScale();
		Number widthSetting = (Number) get(Shapes.widthsetting);
		// The width is at least 1, 2 when unset, and is multiplied by the image scale. Example:
		// width 3 at scale 2 gives 6 image pixels.
		float width = (float) (Math.max(1, widthSetting == null ? 2 : widthSetting.floatValue()) * scale);
		// Files whose names contain "plain" are never filled and never angled.
		boolean plain = file.indexOf("plain") != -1;
		g.setPaint(PaintObservable.get(frame).getPaint());

		IBShapesEditor editor = (IBShapesEditor) get(IBShapesEditor.SHAPES_EDITOR_KEY);
		Stroke custom = plain && editor != null ? editor.createCustomStroke() : null;
		if (custom != null) {
			// the editor's strokes are measured on the canvas
			Shape line = custom.createStrokedShape(new Line2D.Double(start.getX() / scale, start.getY() / scale,
					end.getX() / scale, end.getY() / scale));
			line = AffineTransform.getScaleInstance(scale, scale).createTransformedShape(line);
			g.fill(line);
			return line.getBounds2D();
		}

		Rectangle2D box;
		AffineTransform t = new AffineTransform();
		if (getBoolean(Shapes.angledsetting) && !plain) {
			// When angled, the box is a square of side 2 × distance centred on the press point,
			// turned to face the mouse.
			box = new Rectangle2D.Double(start.getX() - distance, start.getY() - distance, 2 * distance, 2 * distance);
			t.rotate(Math.atan2(end.getY() - start.getY(), end.getX() - start.getX()), start.getX(), start.getY());
		} else {
			box = new Rectangle2D.Double(Math.min(start.getX(), end.getX()), Math.min(start.getY(), end.getY()),
					Math.max(1, Math.abs(end.getX() - start.getX())), Math.max(1, Math.abs(end.getY() - start.getY())));
		}
		Shape outline = getOutline(file, new Dimension((int) Math.ceil(box.getWidth()), (int) Math.ceil(box.getHeight())));
		if (outline == null)
			return null;
		t.translate(box.getX(), box.getY());
		// The outline is built at whole-pixel size, then shrunk to the exact box. Example: a width
		// of 10.4 builds it 11 wide and scales it by 10.4 / 11.
		t.scale(box.getWidth() / Math.ceil(box.getWidth()), box.getHeight() / Math.ceil(box.getHeight()));
		Shape shape = t.createTransformedShape(outline);
		if (getBoolean(Shapes.fillsetting) && !plain) {
			g.fill(shape);
			return shape.getBounds2D();
		}
		// With dashing on, the dashes and gaps are each as long as the line is wide.
		float[] dash = getBoolean(Shapes.dashedsetting) ? new float[] { width, width } : null;
		Shape stroked = new BasicStroke(width, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND, 10, dash, 0)
				.createStrokedShape(shape);
		g.fill(stroked);
		return stroked.getBounds2D();
	}
}
