/*
 * Wraps a Graphics2D and forwards each call to it, so the transform, clip, paint and other state
 * live only in the wrapped graphics. Setting state through the wrapper therefore changes the
 * wrapped graphics. Only fill(Shape) and draw(Shape) are filtered: isVisible compares the shape's
 * bounds, grown by a margin, with the clip bounds, and the call is dropped when they do not meet.
 * The other drawing methods are passed on untested, fillRect and drawLine among them. create wraps
 * a copy of the wrapped graphics, so child graphics are filtered too.
 */
package com.obberex.graphics;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.Rectangle2D;

/**
 * A Graphics2D that passes every call on to another one, but skips filling or drawing shapes
 * that lie entirely outside the clip.
 */
public class OptimizedGraphics2D extends Graphics2D {
	/**
	 * Subclasses read state from this directly, as the debugger does for its log lines.
	 */
	protected final Graphics2D g;

	public OptimizedGraphics2D(Graphics2D g) {
		this.g = g;
	}

	/** The graphics this one draws through. */
	public Graphics2D getGraphics() {
		return g;
	}

	/** Whether the shape, grown by margin on every side, can touch the clip. */
	protected boolean isVisible(Shape s, float margin) {
		// getClipBounds is in the current user space, the same space as the shape's bounds, so no
		// transform is needed. Null means there is no clip, and then every shape counts as
		// visible.
		Rectangle clip = g.getClipBounds();
		if (clip == null)
			return true;
		Rectangle2D r = s.getBounds2D();
		// Grows the bounds by margin on every side: a 10x10 square at 0,0 with a margin of 1
		// becomes 12x12 at -1,-1. This keeps edge pixels that fall just outside the bounds.
		r.setFrame(r.getX() - margin, r.getY() - margin, r.getWidth() + 2 * margin, r.getHeight() + 2 * margin);
		// Rectangle2D.intersects is false when the clip has zero width or height, so with an empty
		// clip nothing is filled or drawn. A shape with empty bounds still gets a width of
		// 2*margin here.
		return r.intersects(clip);
	}

	/**
	 * None of the image methods are filtered; they are passed on as they stand.
	 */
	public boolean drawImage(java.awt.Image img, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2, int sy2, java.awt.Color bgcolor, java.awt.image.ImageObserver observer) {
		return g.drawImage(img, dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2, bgcolor, observer);
	}

	public boolean drawImage(java.awt.Image img, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2, int sy2, java.awt.image.ImageObserver observer) {
		return g.drawImage(img, dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2, observer);
	}

	public boolean drawImage(java.awt.Image img, int x, int y, int width, int height, java.awt.Color bgcolor, java.awt.image.ImageObserver observer) {
		return g.drawImage(img, x, y, width, height, bgcolor, observer);
	}

	public boolean drawImage(java.awt.Image img, int x, int y, int width, int height, java.awt.image.ImageObserver observer) {
		return g.drawImage(img, x, y, width, height, observer);
	}

	public boolean drawImage(java.awt.Image img, int x, int y, java.awt.Color bgcolor, java.awt.image.ImageObserver observer) {
		return g.drawImage(img, x, y, bgcolor, observer);
	}

	public boolean drawImage(java.awt.Image img, int x, int y, java.awt.image.ImageObserver observer) {
		return g.drawImage(img, x, y, observer);
	}

	public boolean drawImage(java.awt.Image img, java.awt.geom.AffineTransform xform, java.awt.image.ImageObserver obs) {
		return g.drawImage(img, xform, obs);
	}

	public boolean hit(java.awt.Rectangle rect, java.awt.Shape s, boolean onStroke) {
		return g.hit(rect, s, onStroke);
	}

	public java.awt.Color getBackground() {
		return g.getBackground();
	}

	public java.awt.Color getColor() {
		return g.getColor();
	}

	public java.awt.Composite getComposite() {
		return g.getComposite();
	}

	public java.awt.Font getFont() {
		return g.getFont();
	}

	public java.awt.FontMetrics getFontMetrics(java.awt.Font f) {
		return g.getFontMetrics(f);
	}

	/**
	 * Subclasses that keep their own behavior in child graphics must override this, as the
	 * debugger does; otherwise the children are plain OptimizedGraphics2D.
	 */
	public java.awt.Graphics create() {
		return new OptimizedGraphics2D((Graphics2D) g.create());
	}

	public java.awt.GraphicsConfiguration getDeviceConfiguration() {
		return g.getDeviceConfiguration();
	}

	public java.awt.Paint getPaint() {
		return g.getPaint();
	}

	public java.awt.Rectangle getClipBounds() {
		return g.getClipBounds();
	}

	public java.awt.RenderingHints getRenderingHints() {
		return g.getRenderingHints();
	}

	public java.awt.Shape getClip() {
		return g.getClip();
	}

	public java.awt.Stroke getStroke() {
		return g.getStroke();
	}

	public java.awt.font.FontRenderContext getFontRenderContext() {
		return g.getFontRenderContext();
	}

	public java.awt.geom.AffineTransform getTransform() {
		return g.getTransform();
	}

	public Object getRenderingHint(java.awt.RenderingHints.Key hintKey) {
		return g.getRenderingHint(hintKey);
	}

	public void addRenderingHints(java.util.Map<?, ?> hints) {
		g.addRenderingHints(hints);
	}

	public void clearRect(int x, int y, int width, int height) {
		g.clearRect(x, y, width, height);
	}

	public void clip(java.awt.Shape s) {
		g.clip(s);
	}

	public void clipRect(int x, int y, int width, int height) {
		g.clipRect(x, y, width, height);
	}

	public void copyArea(int x, int y, int width, int height, int dx, int dy) {
		g.copyArea(x, y, width, height, dx, dy);
	}

	/**
	 * Disposes the wrapped graphics too, so neither can be used after this.
	 */
	public void dispose() {
		g.dispose();
	}

	public void draw(java.awt.Shape s) {
		// The margin is the line width that StyledStroke.getLineWidth reports for the current
		// stroke, plus 2, because a stroked outline reaches past the shape's bounds. For a
		// reported width of 4, the bounds grow by 6 on every side.
		if (!isVisible(s, com.t4l.awt.StyledStroke.getLineWidth(g.getStroke()) + 2))
			return;
		g.draw(s);
	}

	public void drawArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
		g.drawArc(x, y, width, height, startAngle, arcAngle);
	}

	public void drawGlyphVector(java.awt.font.GlyphVector glyphVector, float x, float y) {
		g.drawGlyphVector(glyphVector, x, y);
	}

	public void drawImage(java.awt.image.BufferedImage img, java.awt.image.BufferedImageOp op, int x, int y) {
		g.drawImage(img, op, x, y);
	}

	public void drawLine(int x1, int y1, int x2, int y2) {
		g.drawLine(x1, y1, x2, y2);
	}

	public void drawOval(int x, int y, int width, int height) {
		g.drawOval(x, y, width, height);
	}

	public void drawPolygon(int[] xPoints, int[] yPoints, int nPoints) {
		g.drawPolygon(xPoints, yPoints, nPoints);
	}

	public void drawPolyline(int[] xPoints, int[] yPoints, int nPoints) {
		g.drawPolyline(xPoints, yPoints, nPoints);
	}

	public void drawRenderableImage(java.awt.image.renderable.RenderableImage img, java.awt.geom.AffineTransform xform) {
		g.drawRenderableImage(img, xform);
	}

	public void drawRenderedImage(java.awt.image.RenderedImage img, java.awt.geom.AffineTransform xform) {
		g.drawRenderedImage(img, xform);
	}

	public void drawRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
		g.drawRoundRect(x, y, width, height, arcWidth, arcHeight);
	}

	public void drawString(String str, float x, float y) {
		g.drawString(str, x, y);
	}

	public void drawString(String str, int x, int y) {
		g.drawString(str, x, y);
	}

	public void drawString(java.text.AttributedCharacterIterator iterator, float x, float y) {
		g.drawString(iterator, x, y);
	}

	public void drawString(java.text.AttributedCharacterIterator iterator, int x, int y) {
		g.drawString(iterator, x, y);
	}

	public void fill(java.awt.Shape s) {
		// A fill covers only the shape's interior, so it uses a fixed margin of 1 and not the
		// stroke width.
		if (!isVisible(s, 1))
			return;
		g.fill(s);
	}

	public void fillArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
		g.fillArc(x, y, width, height, startAngle, arcAngle);
	}

	public void fillOval(int x, int y, int width, int height) {
		g.fillOval(x, y, width, height);
	}

	public void fillPolygon(int[] xPoints, int[] yPoints, int nPoints) {
		g.fillPolygon(xPoints, yPoints, nPoints);
	}

	/**
	 * Shapes given as plain ints, here and in the draw and fill methods like it, are passed on
	 * untested; only the Shape overloads are filtered.
	 */
	public void fillRect(int x, int y, int width, int height) {
		g.fillRect(x, y, width, height);
	}

	public void fillRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
		g.fillRoundRect(x, y, width, height, arcWidth, arcHeight);
	}

	/**
	 * Transform changes go to the wrapped graphics. getClipBounds then reports the clip in the new
	 * user space, so later visibility tests follow the change.
	 */
	public void rotate(double theta) {
		g.rotate(theta);
	}

	public void rotate(double theta, double x, double y) {
		g.rotate(theta, x, y);
	}

	public void scale(double sx, double sy) {
		g.scale(sx, sy);
	}

	public void setBackground(java.awt.Color color) {
		g.setBackground(color);
	}

	public void setClip(int x, int y, int width, int height) {
		g.setClip(x, y, width, height);
	}

	/**
	 * isVisible reads the clip on each call and keeps no copy of it, so a new clip applies to the
	 * very next fill or draw.
	 */
	public void setClip(java.awt.Shape clip) {
		g.setClip(clip);
	}

	public void setColor(java.awt.Color c) {
		g.setColor(c);
	}

	public void setComposite(java.awt.Composite comp) {
		g.setComposite(comp);
	}

	public void setFont(java.awt.Font font) {
		g.setFont(font);
	}

	public void setPaint(java.awt.Paint paint) {
		g.setPaint(paint);
	}

	public void setPaintMode() {
		g.setPaintMode();
	}

	public void setRenderingHint(java.awt.RenderingHints.Key hintKey, Object hintValue) {
		g.setRenderingHint(hintKey, hintValue);
	}

	public void setRenderingHints(java.util.Map<?, ?> hints) {
		g.setRenderingHints(hints);
	}

	public void setStroke(java.awt.Stroke s) {
		g.setStroke(s);
	}

	public void setTransform(java.awt.geom.AffineTransform tx) {
		g.setTransform(tx);
	}

	public void setXORMode(java.awt.Color color) {
		g.setXORMode(color);
	}

	public void shear(double shx, double shy) {
		g.shear(shx, shy);
	}

	public void transform(java.awt.geom.AffineTransform tx) {
		g.transform(tx);
	}

	public void translate(double tx, double ty) {
		g.translate(tx, ty);
	}

	public void translate(int x, int y) {
		g.translate(x, y);
	}

}
