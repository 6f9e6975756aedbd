/*
 * Holds a replaceable global TextRules instance and global font-size and minimum-box limits, with
 * static helpers that size text boxes and speech bubbles by measuring StyledTextBox height at a
 * given width. The limits start at defaults, can be overridden from roaming preferences when the
 * class loads, and can be changed later through the setters. The helpers read these limits:
 * shrinkFontSize searches for a font scale that fits a height, and getMaxFontSize searches for the
 * largest size that fits the canvas. getMaxFontSize applies each trial size through the installed
 * rules' doTextSizeChange.
 */
package com.t4l.visual.text;

import com.t4l.Application;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.StyledTextBox;
import com.t4l.geom.RectangularTransform;
import com.t4l.prefs.PreferenceManager;
import com.t4l.text.Paragraph;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualBubble;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.VisualTextBubble;
import com.t4l.visual.bubble.BubbleBodyFactory;
import com.t4l.visual.bubble.BubbleBorder;

import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.util.EnumSet;

public abstract class TextRules
{
	/**
	 * Starts non-null and set() rejects null, so get() never returns null.
	 */
	private static TextRules globalRules = new BasicRules();
	private static float globalFontMin = 12f, globalFontDefault = 32f, globalFontMax = 300f;
	private static float globalWidthMin = 32f, globalHeightMin = 32f;
	static {
		if (PreferenceManager.roaming != null) {
			String prefix = Application.getApplicationName().toLowerCase();
			float value = PreferenceManager.roaming.getFloat(prefix + ".font.size.minimum", -1f);
			if (value > 0f) globalFontMin = value;
			else {
				value = PreferenceManager.roaming.getFloat("font.size.minimum", -1f);
				if (value > 0f) globalFontMin = value;
			}
			
			value = PreferenceManager.roaming.getFloat(prefix + ".font.size.maximum", -1f);
			if (value > 0f) globalFontMax = value;
			else {
				value = PreferenceManager.roaming.getFloat("font.size.maximum", -1f);
				if (value > 0f) globalFontMax = value;
			}
			
			value = PreferenceManager.roaming.getFloat(prefix + ".font.size.default", -1f);
			if (value > 0f) globalFontDefault = value;
			else {
				value = PreferenceManager.roaming.getFloat("font.size.default", -1f);
				if (value > 0f) globalFontDefault = value;
			}
			
			value = PreferenceManager.roaming.getFloat(prefix + ".text.width.minimum", -1f);
			if (value > 0f) globalWidthMin = value;
			else {
				value = PreferenceManager.roaming.getFloat("text.width.minimum", -1f);
				if (value > 0f) globalWidthMin = value;
			}
			
			value = PreferenceManager.roaming.getFloat(prefix + ".text.height.minimum", -1f);
			if (value > 0f) globalHeightMin = value;
			else {
				value = PreferenceManager.roaming.getFloat("text.height.minimum", -1f);
				if (value > 0f) globalHeightMin = value;
			}
		}
	}


	public static void set(TextRules rules)
	{
		if (rules == null) throw new NullPointerException();
		globalRules = rules;
	}


	public static TextRules get()
	{
		return globalRules;
	}


	/**
	 * The setters do no range checks, so callers must keep min at or below default and max
	 * themselves.
	 */
	public static void setFontMin(float min)
	{
		globalFontMin = min;
	}
	public static void setFontDefault(float d)
	{
		globalFontDefault = d;
	}
	public static void setFontMax(float max)
	{
		globalFontMax = max;
	}
	public static void setWidthMin(float min)
	{
		globalWidthMin = min;
	}
	public static void setHeightMin(float min)
	{
		globalHeightMin = min;
	}


	public static float getWidthMin()
	{
		return globalWidthMin;
	}


	public static float getHeightMin()
	{
		return globalHeightMin;
	}


	public static float getFontMin()
	{
		return globalFontMin;
	}


	public static float getFontDefault()
	{
		return globalFontDefault;
	}


	public static float getFontMax()
	{
		return globalFontMax;
	}
	
	
	/**
	 * Subclasses supply the behaviour; getMaxFontSize calls doTextSizeChange on a cloned box with
	 * startSize 0 to try a candidate size.
	 */
	public abstract boolean doTextSizeChange(VisualTextBox textBox, VisualCanvas canvas, float startSize, float size);
	public abstract boolean textAttributeChanged(VisualTextBox textBox, VisualCanvas canvas);
	public abstract boolean textInserted(VisualTextBox textBox, VisualCanvas canvas, int offset, int length);
	public abstract void doResize(VisualTextBox textBox, VisualCanvas canvas, RectangularTransform transform, int handle);
	public abstract void doResize(VisualTextBubble textBubble, VisualCanvas canvas, RectangularTransform transform, int handle);
	public abstract void doFormatNewTextBox(VisualTextBox textBox, VisualCanvas canvas);


	/**
	 * Pairs the whole bubble body's bounds (outer) with the text rectangle inside it (inner).
	 */
	static class BubbleBounds
	{
		Rectangle2D outer, inner;
		
		
		BubbleBounds(Rectangle2D outer, Rectangle2D inner)
		{
			// Clones so that later changes to the caller's rectangles do not alter the stored
			// bounds.
			this.outer = (Rectangle2D)outer.clone();
			this.inner = (Rectangle2D)inner.clone();
		}
	}


	/**
	 * Keeps the current width and fits the height to the text.
	 */
	public static void resizeHeight(VisualTextBox textBox)
	{
		Rectangle2D r = textBox.getBoundsWithoutEffects();
		double width = r.getWidth();
		TextRules.resizeHeight(textBox, width);
	}


	public static void resizeHeight(VisualTextBox textBox, double width)
	{
		TextRules.resizeHeight(textBox, width, false, 0);
	}


	/**
	 * Delegates the measuring to getPreferredBounds and writes the result straight back into the
	 * box.
	 */
	public static void resizeHeight(VisualTextBox textBox, double width, boolean reduceWidthIfPossible, int extraHorizontalPadding)
	{
		Rectangle2D newBounds = TextRules.getPreferredBounds(textBox, width, reduceWidthIfPossible, extraHorizontalPadding);
		textBox.setBounds(newBounds);
	}


	public static BubbleBounds getPreferredBodyBounds(VisualTextBubble textBubble, double width)
	{
		if (width == 0 || Double.isInfinite(width) || Double.isNaN(width)) throw new IllegalArgumentException("width = " + width);
		// Child index 1 of a bubble is taken to be its text box, as in getMaxFontSize.
		VisualTextBox textBox = (VisualTextBox) textBubble.getChildAt(1);
		FontRenderContext frc = new FontRenderContext(new AffineTransform(), true, true);
		StyledTextBox styledTextBox = textBox.getTextBox();
		if (textBox.getTextLength() == 0) {
			 // make copy and set " " to string so we have font info :
			styledTextBox = (StyledTextBox)styledTextBox.clone();
			styledTextBox.setText(" ");
		}
		Rectangle2D bounds = textBox.getBoundsWithoutEffects();
		BubbleBorder bubble = textBubble.getBubbleBorder();
		float w = (float) width;
		// shrink the text width until the whole bubble body fits the requested width
		for (;;) {
			// Each pass measures the text height at width w, plots the body shapes around that
			// text rectangle and unions their bounds. For example, if a 200 request gives a
			// 212-wide body because of stroke and body shape, w steps down one unit at a time
			// until the body is no wider than 200.
			double newHeight = styledTextBox.getHeight(frc, w);
			Rectangle2D newBounds = new Rectangle2D.Double(bounds.getX(), bounds.getY(), w, newHeight);
			Shape[] bubbleBodyShapes = BubbleBodyFactory.plotBody(bubble.getBodyType(), newBounds, bubble.getStroke());
			Rectangle2D bubbleBody = null;
			for (int i = 0; i < bubbleBodyShapes.length; i++) {
				Rectangle2D r = MiscAWT.getBounds(bubbleBodyShapes[i], null, null);
				if (bubbleBody == null) bubbleBody = r;
				else bubbleBody.add(r);
			}
			if (bubbleBody.getWidth() <= width) return new BubbleBounds(bubbleBody, newBounds);
			--w;
		}
	}


	/**
	 * Rejects zero, infinite or NaN widths, because the result is computed from measuring the text
	 * at that width.
	 */
	public static Rectangle2D getPreferredBounds(VisualTextBox textBox, double width, boolean reduceWidthIfPossible, int extraHorizontalPadding)
	{
		if (width == 0 || Double.isInfinite(width) || Double.isNaN(width)) throw new IllegalArgumentException("width = " + width);
		FontRenderContext frc = new FontRenderContext(new AffineTransform(), true, true);
		StyledTextBox styledBox = textBox.getTextBox();
		double newHeight;
		// For an empty box the real StyledTextBox briefly gets a single space so the height
		// reflects one line of the current font, then it is set back to "".
		if (textBox.getTextLength() == 0) {
			styledBox.setText(" ");
			newHeight = styledBox.getHeight(frc, (float)width);
			// With reduceWidthIfPossible, the width shrinks to the measured text width plus
			// padding. For example, with width 300, text 120 wide and padding 4, the new width is
			// 124. Non-empty text adds at least 0.5.
			if (reduceWidthIfPossible) width = Math.min(width, styledBox.getWidth(frc, (float)width)+extraHorizontalPadding);
			styledBox.setText("");
		} else {
			newHeight = styledBox.getHeight(frc, (float)width);
			if (reduceWidthIfPossible) width = Math.min(width, styledBox.getWidth(frc, (float)width)+Math.max(.5, extraHorizontalPadding));
		}
		Rectangle2D bounds = textBox.getBoundsWithoutEffects();
		
			// No need shift bounds if height == 0.
		if (newHeight == 0) return bounds;
		
		Rectangle2D newBounds;
		// The edge that stays fixed follows the alignment: centered text keeps its centre X,
		// right-aligned text keeps its right edge, and anything else keeps its left X.
		if (reduceWidthIfPossible) {
			// 1 = centered, 2 = right aligned
			if (styledBox.getAlignment() == 1) {
				newBounds = new Rectangle2D.Double(bounds.getCenterX()-(width/2), bounds.getY(), width, newHeight);
			} else if (styledBox.getAlignment() == 2) {
				newBounds = new Rectangle2D.Double(bounds.getMaxX()-width, bounds.getY(), width, newHeight);
			} else {
				newBounds = new Rectangle2D.Double(bounds.getX(), bounds.getY(), width, newHeight);
			}
		} else newBounds = new Rectangle2D.Double(bounds.getX(), bounds.getY(), width, newHeight);
		return newBounds;
	}


	/**
	 * Scales every font by one common factor in [0,1], clamped to the global min and max, until
	 * the text fits below maxHeight at preferredWidth.
	 */
	public static void shrinkFontSize(VisualTextBox textBox, double preferredWidth, double maxHeight, boolean reduceWidth)
	{
		if (preferredWidth == 0 || Double.isInfinite(preferredWidth) || Double.isNaN(preferredWidth)) throw new IllegalArgumentException("preferredWidth = " + preferredWidth);
		if (maxHeight == 0 || Double.isInfinite(maxHeight) || Double.isNaN(maxHeight)) throw new IllegalArgumentException("maxHeight = " + maxHeight);
		FontRenderContext frc = new FontRenderContext(new AffineTransform(), true, true);
		double min = getFontMin(), max = getFontMax();
		StyledTextBox realText = textBox.getTextBox();
		// Trials run on a clone so the real text is scaled only once, by the final result.
		StyledTextBox copy = (StyledTextBox)realText.clone();
		double newHeight = copy.getHeight(frc, (float)preferredWidth);
		float minScale = 0f, maxScale = 1f, mid = .5f;
		// The search stops once the interval is narrower than 1e-5 or maxScale falls to 1e-6. The
		// first trial is 0.5; if it fits, the next is 0.75, otherwise 0.25.
		for (int ctr = 0; maxScale > 1e-06 && (maxScale-minScale) > 1e-05; ++ctr) {
				// Binary search for the largest scale that fits.
			mid = (minScale+maxScale)/2;
			// The clone already matches the real text on the first pass. Later passes reset it so
			// each trial scale applies to the original sizes instead of compounding.
			if (ctr != 0) copy.assign(realText);
			EnumSet<Paragraph.ScaleResponse> scaleResult = copy.scaleFonts(mid, (float)min, (float)max);
			// A result of only MINIMIZE means the scale was clamped to the minimum, so smaller
			// scales would change nothing and the search moves upward instead.
			if (scaleResult.contains(Paragraph.ScaleResponse.MINIMIZE) && !scaleResult.contains(Paragraph.ScaleResponse.MAXIMIZE)&&
					!scaleResult.contains(Paragraph.ScaleResponse.SCALE))
			{
				minScale = mid;
				continue;
			}
			newHeight = copy.getHeight(frc, (float)preferredWidth);
			if (newHeight < maxHeight) minScale = mid;
			else maxScale = mid;
		}
		// minScale is the largest scale whose trial height stayed below maxHeight, or 0 if none
		// did.
		realText.scaleFonts(minScale, (float)min, (float)max); 
		newHeight = realText.getHeight(frc, (float)preferredWidth);
		Rectangle2D bounds = textBox.getUntransformedBounds();
		double newWidth = preferredWidth;
		// The extra 1 unit gives the measured width slight room in the narrowed box.
		if (reduceWidth) newWidth = realText.getWidth(frc, (float)newWidth)+1f;
		Rectangle2D newBounds = new Rectangle2D.Double(bounds.getX(), bounds.getY(), newWidth, newHeight);
		textBox.setUntransformedBounds(newBounds);
	}


	/**
	 * Starts from the global maximum and lets each node lower it. Passing the running maximum as
	 * the upper bound keeps later searches no higher than earlier results. Bubbles are measured
	 * through their child 1 text box, and other node types throw.
	 */
	public static float getMaxFontSize(DocumentNode[] srcNodes, VisualCanvas canvas)
	{
		float max = TextRules.getFontMax();
		for (int i = 0; i < srcNodes.length; i++) {
			VisualTextBox vtb = null;
			if (srcNodes[i] instanceof VisualTextBox) vtb = (VisualTextBox)srcNodes[i];
			else if (srcNodes[i] instanceof VisualBubble) vtb = (VisualTextBox) srcNodes[i].getChildAt(1);
			else throw new IllegalArgumentException(srcNodes[i].getClass().getName());
			max = Math.min(max, TextRules.getMaxFontSize(vtb, canvas, max));
		}
		return max;
	}


	/**
	 * Bisects between the global minimum and max until they are within 0.1. For example, with 12
	 * and 300 the first trial is 156, and if the text is then taller than the canvas, max becomes
	 * 156.
	 */
	public static float getMaxFontSize(VisualTextBox textBox, VisualCanvas canvas, float max)
	{
		float min = TextRules.getFontMin();
		float mid;
		while (Math.abs(max-min) > .1) {
				 // Check whether the text still fits the canvas height.
			mid = (max+min)/2f;
			// Each trial works on a fresh clone, so the caller's box keeps its font sizes.
			VisualTextBox copy = (VisualTextBox)textBox.cloneNode();
			TextRules.get().doTextSizeChange(copy, canvas, 0, mid);
			Rectangle2D bigBounds = TextRules.getPreferredBounds(copy, (double)canvas.getWidth(), false, 0);
			if (bigBounds.getHeight() > (double)canvas.getHeight()) max = mid; 
			else min = mid;
		}
		// The smaller bound is returned so the result stays on the side that fit, or at the global
		// minimum if nothing did.
		return Math.min(min, max);
	}
}
