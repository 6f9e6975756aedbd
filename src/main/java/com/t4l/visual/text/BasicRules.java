package com.t4l.visual.text;

import com.t4l.geom.RectangularTransform;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.VisualTextBubble;

import java.awt.geom.Rectangle2D;

public class BasicRules extends TextRules
{
	/* (non-Javadoc)
	 * @see com.t4l.visual.text.TextRules#textAttributeChanged(com.t4l.visual.VisualTextBox, com.t4l.visual.VisualCanvas)
	 */
	public boolean textAttributeChanged(VisualTextBox textBox,
			VisualCanvas canvas)
	{
		return true;
	}

	/* (non-Javadoc)
	 * @see com.t4l.visual.text.TextRules#textInserted(com.t4l.visual.VisualTextBox, com.t4l.visual.VisualCanvas, int, int)
	 */
	public boolean textInserted(VisualTextBox textBox, VisualCanvas canvas,
			int startIndex, int length)
	{
		return true;
	}

	/* (non-Javadoc)
	 * @see com.t4l.visual.text.TextRules#doTextSizeChange(com.t4l.visual.VisualTextBox, com.t4l.visual.VisualCanvas, float, float)
	 */
	public boolean doTextSizeChange(VisualTextBox textBox, VisualCanvas canvas,
			float oldSize, float newSize)
	{
		// Only the font size changes; the box bounds are left for other code to adjust.
		textBox.setFontSize(newSize);
		return true;
	}

	/* (non-Javadoc)
	 * @see com.t4l.visual.text.TextRules#doResize(com.t4l.visual.VisualTextBox, com.t4l.visual.VisualCanvas, com.t4l.geom.RectangularTransform, int)
	 */
	public void doResize(VisualTextBox textBox, VisualCanvas canvas,
			RectangularTransform transform, int selectedHandle)
	{
        // The transform is applied to the untransformed bounds, so the result is in the box's own
        // coordinate space.
        Rectangle2D r = textBox.getUntransformedBounds();
        r = transform.transform(r);

        // Don't allow the new bounds to go smaller than the minimum width and height
        r.setFrame(
        		r.getX(), 
        		r.getY(), 
        		Math.max(r.getWidth(), getWidthMin()), 
        		Math.max(r.getHeight(), getHeightMin())
        		); 

        // Only the size is clamped; the origin from the transform is kept, so a shrink from the
        // left or top edge can leave the box anchored at the transformed corner.
        textBox.setUntransformedBounds(r);
	}

	/* (non-Javadoc)
	 * @see com.t4l.visual.text.TextRules#doResize(com.t4l.visual.VisualTextBubble, com.t4l.visual.VisualCanvas, com.t4l.geom.RectangularTransform, int)
	 */
	public void doResize(VisualTextBubble textBubble, VisualCanvas canvas,
			RectangularTransform transform, int selectedHandle)
	{
		// Bubbles are transformed as a whole with no minimum size applied here.
		textBubble.transform(transform);
	}

	/* (non-Javadoc)
	 * @see com.t4l.visual.text.TextRules#doFormatNewTextBox(com.t4l.visual.VisualTextBox, com.t4l.visual.VisualCanvas)
	 */
	public void doFormatNewTextBox(VisualTextBox textBox,
			VisualCanvas destinationCanvas)
	{
		// Get all of the bounding rectangles for the new text box
		int insets = 0;
		int canvasWidth = destinationCanvas.getWidth();
		int canvasHeight = destinationCanvas.getHeight();
		Rectangle2D originalBounds = textBox.getBoundsWithoutEffects();
		// With insets at 0, the usable area is the full canvas.
		int adjustedWidth = canvasWidth - 2 * insets;
		int adjustedHeight = canvasHeight - 2 * insets;

		// Use full image width
		// Grow vertically
		Rectangle2D bigBounds = getPreferredBounds(textBox, adjustedWidth, false, 0);
		// The preferred bounds use the full usable width, so the height is the least that width
		// allows.
		if (bigBounds.getHeight() > adjustedHeight)
		{ // Doesn't fit on image
			// The text cannot fit even at full width, so the font is reduced instead of growing
			// the box.
			shrinkFontSize(textBox, adjustedWidth, adjustedHeight, true);
		}
		else if (bigBounds.getHeight() > originalBounds.getHeight())
		{ // Change size
			// The box only ever grows here; a preferred height below the current one leaves the
			// box unchanged.
			textBox.setUntransformedBounds(bigBounds);
		} // otherwise leave it alone.

	}

}
