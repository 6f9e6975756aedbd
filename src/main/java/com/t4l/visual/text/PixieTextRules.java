package com.t4l.visual.text;

import com.t4l.geom.RectangularTransform;
import com.t4l.ib.pixie.editors.PixieStudentNameEditor;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualBubble;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.VisualTextBubble;

import java.awt.Insets;
import java.awt.geom.Rectangle2D;
import java.util.Vector;

public class PixieTextRules extends BasicRules
{
	/* (non-Javadoc)
	 * @see com.t4l.visual.text.BasicRules#doFormatNewTextBox(com.t4l.visual.VisualTextBox, com.t4l.visual.VisualCanvas)
	 */
	public void doFormatNewTextBox(VisualTextBox textBox,
			VisualCanvas destinationCanvas)
	{
		// The base rules run first; the steps below adjust the bounds they produce.
		super.doFormatNewTextBox(textBox, destinationCanvas);

		// Only resize if it's a new text box
		float minWidth = destinationCanvas.getWidth() / 2;
		// minWidth is half the canvas width, for example 400 for an 800-wide canvas; only unused
		// boxes narrower than that are widened.
		if (textBox.isUnused() && textBox.getBoundsWithoutEffects().getWidth() < minWidth)
		{
			Rectangle2D r = textBox.getBoundsWithoutEffects();
			// Widening keeps the horizontal center: a box centered at x=300 becomes 400 wide
			// starting at x=100.
			r.setFrame(r.getCenterX() - minWidth / 2, r.getY(), minWidth, r.getHeight());
			textBox.setBounds(r);
		}
		TextRules.resizeHeight(textBox);
		// Characters are trimmed only after the height is recomputed, so trimming measures against
		// the final width.
		reduceCharacters(textBox, destinationCanvas, 0, textBox.getTextLength());

		// Centering comes last so it uses the final size.
		destinationCanvas.center(textBox);

	}

	/* (non-Javadoc)
	 * @see com.t4l.visual.text.TextRules#textAttributeChanged(com.t4l.visual.VisualTextBox, com.t4l.visual.VisualCanvas)
	 */
	public boolean textAttributeChanged(VisualTextBox textBox,
			VisualCanvas canvas)
	{
		// Resize the text box if necessary to display all of its info.
		if (resizeToShowText(textBox, canvas) || shrinkTextToCanvas(textBox, canvas)
				|| reduceCharacters(textBox, canvas, 0, textBox.getTextLength()))
			return true;
		else
			return false;
	}

	/* (non-Javadoc)
	 * @see com.t4l.visual.text.TextRules#textInserted(com.t4l.visual.VisualTextBox, com.t4l.visual.VisualCanvas, int, int)
	 */
	public boolean textInserted(VisualTextBox textBox, VisualCanvas canvas,
			int startIndex, int length)
	{
		
		// Name fields are repositioned by the name editor instead of being grown to show their
		// text.
		if (VisualTextBox.isNameTextBox(textBox))
		{
			// The checks short-circuit: a later step runs only when every earlier one returned
			// true, meaning it made no change.
			if (resizeStudentNameField(textBox, canvas) || shrinkTextToCanvas(textBox, canvas)
					|| reduceCharacters(textBox, canvas, startIndex, length))
				return true;
			else
				return false;
			
		}
		// Resize the text box if necessary to display all of its info.
		else
		{
			if (resizeToShowText(textBox, canvas) || shrinkTextToCanvas(textBox, canvas)
					|| reduceCharacters(textBox, canvas, startIndex, length))
				return true;
			else
				return false;
		}
	}
	

	/**
	 * Repositions the student name field on the canvas.
	 * 
	 * @param textBox			The name field.
	 * @param canvas			The canvas on which the field is displayed.
	 * @return 					False if the field was repositioned; true if the text box is not a name field.
	 */
	protected static boolean resizeStudentNameField(VisualTextBox textBox, VisualCanvas canvas)
	{
		// Returning true for any other box lets callers' || chains continue to the next check.
		if (!VisualTextBox.isNameTextBox(textBox))
			return true;
		
		int pos = PixieStudentNameEditor.getPosition(textBox);
		
		// The position is read and written back so the editor recomputes the field's placement for
		// the current canvas.
		PixieStudentNameEditor.setPosition(textBox, canvas, pos);
		
		return false;
	}

	/**
	 * Grows the text box if its text needs more room; otherwise only adjusts its height.
	 * 
	 * @return false if the text box had to grow; otherwise true.
	 */
	private boolean resizeToShowText(VisualTextBox textBox, VisualCanvas canvas)
	{
		Rectangle2D originalRect = textBox.getBoundsWithoutEffects();
		Rectangle2D preferredSize = getPreferredBounds(textBox, originalRect.getWidth(), false, 0);
		// Grows when the text is taller than the box or the canvas at the current width.
		boolean needsToGrow = (preferredSize.getHeight() > canvas.getHeight()
				|| preferredSize.getHeight() > originalRect.getHeight());

		if (needsToGrow)
		{ // height adjustment
			// Right/down growth runs first; the up/left pass then reads the already widened bounds
			// and pulls the result back onto the canvas.
			growToTheRightAndDownToShowText(textBox, textBox.getBoundsWithoutEffects(), canvas);
			growUpAndToTheLeftToShowText(textBox, textBox.getBoundsWithoutEffects(), canvas);
			return false;
		}
		// else don't resize horizontally
		else
		{
			resizeHeight(textBox);
			return true;
		}
	}

	/**
	 * Reduce the number of characters in the given text box.
	 * 
	 * @param textBox
	 * @param canvas
	 * @return true if the text already fits on the canvas; false if text had to be deleted
	 */
	private boolean reduceCharacters(VisualTextBox textBox, VisualCanvas canvas, int insertionIndex, int insertionLength)
	{
		Rectangle2D originalRect = textBox.getBoundsWithoutEffects();
		Rectangle2D preferredSize = getPreferredBounds(textBox, originalRect.getWidth(), false, 0);
		// Text whose preferred height fits the canvas at the current width is left untouched.
		if (preferredSize.getHeight() <= canvas.getHeight())
			return true;
		// Else clone the text box and remove characters from end until it fits
		VisualTextBox copy = (VisualTextBox) textBox.cloneNode();
		boolean tooBig = true;
		// Inserts of 5 or more characters use a binary search over how many inserted characters to
		// keep; shorter ones are removed one at a time from their end.
		if (insertionLength >= 5)
		{
			int min = 1;
			int max = insertionLength;
			while (min != max)
			{
				// mid is the number of inserted characters kept; for an insert of 20, the first
				// try keeps 10.
				int mid = (min + max) / 2;
				// Deletes from the kept prefix to the end of the insert, so text after the insert
				// survives.
				copy.delete(insertionIndex + mid, insertionIndex + insertionLength);
				copy.setSelection(mid + insertionIndex, -1);
				preferredSize = getPreferredBounds(copy, originalRect.getWidth(), false, 0);
				if (preferredSize.getHeight() <= canvas.getHeight())
				{
					tooBig = false;
					min = mid;
				}
				else
				{
					tooBig = true;
					max = mid;
				}
				// The search stops once min and max are adjacent, so the copy already holds the
				// result of the last trial.
				if (min == max - 1)
					break;
				if (min != max)
					copy = (VisualTextBox) textBox.cloneNode();
			}
		}
		else
		{
			for (int k = insertionLength - 1; tooBig && k >= 0; k--)
			{
				copy.delete(k + insertionIndex, k + insertionIndex + 1);
				copy.setSelection(k + insertionIndex, -1);
				preferredSize = getPreferredBounds(copy, originalRect.getWidth(), false, 0);
				if (preferredSize.getHeight() <= canvas.getHeight())
					tooBig = false;
			}
		}
		// If removing inserted text was not enough, characters are cut from the end of the whole
		// text, leaving at least one.
		while (tooBig && copy.getTextLength() > 1)
		{
			int i = copy.getTextLength() - 1;
			copy.delete(i, i + 1);
			preferredSize = getPreferredBounds(copy, originalRect.getWidth(), false, 0);
			if (preferredSize.getHeight() <= canvas.getHeight())
				tooBig = false;
		}
		// preferredSize always holds the measurement of the last trimmed state, so the bounds
		// match the text kept.
		copy.setBounds(preferredSize);
		// The original box takes the trimmed copy's content, so it is changed only once.
		textBox.assign(copy);
		return false;
	}

	/**
	 * If a text box is embedded in a bubble, then return that bubble. Otherwise, return null.
	 * 
	 * @param text
	 * @return
	 */
	private static VisualTextBubble getBubble(VisualTextBox text)
	{
		if (text.getParent() instanceof VisualTextBubble)
			return (VisualTextBubble) text.getParent();
		else return null;
	}

	/**
	 * Widens the text box so that its text fits within the original height.
	 * 
	 * @return true if no change was needed; otherwise false.
	 */
	private boolean growToTheRightAndDownToShowText(VisualTextBox textBox, Rectangle2D originalBounds, VisualCanvas canvas)
	{
		Rectangle2D newBounds = getPreferredBounds(textBox, originalBounds.getWidth(), false, 0);
		// No change when the text already fits the original height at the original width.
		if (newBounds.getHeight() <= originalBounds.getHeight())
			return true;
		// else adjust the width of the textBox or bubble so that text fits within original height
		VisualTextBubble bubble = null;
		if (bubble != null)
			originalBounds = bubble.getBubbleBodyBounds();

			
		// Figure out the maximum allowable width (alignment 2 = right, 1 = center)
		double maxWidth;
		if (textBox.getAlignment() == 2)
			maxWidth = originalBounds.getMaxX();
		else if (textBox.getAlignment() == 1)
		{
			double t = originalBounds.getCenterX();
			// For center alignment the box may spread equally each way; a center at x=300 on an
			// 800 canvas gives at most 600.
			t = Math.min(t, canvas.getWidth() - t);
			maxWidth = 2.0 * t;
		}
		else
			maxWidth = canvas.getWidth() - originalBounds.getMinX();
		

		// Binary search for optimal width
		double minWidth = originalBounds.getWidth();
		if (bubble == null)
		{
			// A binary search down to a 0.25 precision finds the narrowest width that keeps the
			// original height.
			while (maxWidth - minWidth > .25)
			{
				double mid = (maxWidth + minWidth) / 2;
				Rectangle2D preferredSize = getPreferredBounds(textBox, mid, false, 0);
				if (preferredSize.getHeight() > originalBounds.getHeight())
					minWidth = mid;
				else
					maxWidth = mid;
			}
			Rectangle2D r = getPreferredBounds(textBox, maxWidth, true, 0);
			double newWidth = r.getWidth();
			// The box never becomes narrower than its preferred bounds at the original width.
			if (r.getWidth() < newBounds.getWidth())
				newWidth = newBounds.getWidth();
			if (textBox.getAlignment() == 2)
				r.setFrame(newBounds.getMaxX() - newWidth, r.getY(), newWidth, r.getHeight());
			else if (textBox.getAlignment() == 1)
				r.setFrame(newBounds.getCenterX() - newWidth / 2, r.getY(), newWidth, r.getHeight());
			else
				r.setFrame(r.getX(), r.getY(), newWidth, r.getHeight());
			textBox.setBounds(r);
		}
		else
		{
			while (maxWidth - minWidth > .25)
			{
				double mid = (maxWidth + minWidth) / 2;
				BubbleBounds preferredSize = getPreferredBodyBounds(bubble, mid);
				if (preferredSize.outer.getHeight() > originalBounds.getHeight())
					minWidth = mid;
				else
					maxWidth = mid;
			}
			BubbleBounds bounds = getPreferredBodyBounds(bubble, maxWidth);
			textBox.setBounds(bounds.inner);
			bubble.updateBubbleForContentArea();
		}
		return false;
	}

	/**
	 * Moves the text box up, and widens it if needed, so that it fits on the canvas.
	 * 
	 * @return true if no change was needed; otherwise false.
	 */
	private boolean growUpAndToTheLeftToShowText(VisualTextBox textBox, Rectangle2D originalBounds, VisualCanvas canvas)
	{
		Rectangle2D origBounds = getPreferredBounds(textBox, originalBounds.getWidth(), false, 0);
		// No change when the bottom edge is already within the canvas.
		if (origBounds.getMaxY() <= canvas.getHeight())
			return true;

		// First, try and move it up until it fits
		double y = canvas.getHeight() - origBounds.getHeight();
		// If shifting up alone makes it fit with y above 0, no widening is needed.
		if (y > 0)
		{
			origBounds.setFrame(origBounds.getX(), y, origBounds.getWidth(), origBounds.getHeight());
			textBox.setBounds(origBounds);
			return false;
		}
		// Else set up bounds that fits vertically on canvas
		Rectangle2D newBounds = new Rectangle2D.Double(origBounds.getX(), 0, origBounds.getWidth(), origBounds.getHeight());
		textBox.setBounds(newBounds);
		// Figure out the maximum allowable width
		double maxWidth = canvas.getWidth();

		// Binary search for optimal width
		double minWidth = newBounds.getWidth();
		while (maxWidth - minWidth > .25)
		{
			double mid = (maxWidth + minWidth) / 2;
			Rectangle2D preferredSize = getPreferredBounds(textBox, mid, false, 0);
			// The target is the canvas height, not the original box height as in the right/down
			// pass.
			if (preferredSize.getHeight() > canvas.getHeight())
				minWidth = mid;
			else
				maxWidth = mid;
		}
		newBounds = getPreferredBounds(textBox, maxWidth, true, 5);
		if (textBox.getAlignment() == 2)
			newBounds.setFrame(origBounds.getX(), 0, newBounds.getWidth(), newBounds.getHeight());
		else if (textBox.getAlignment() == 1)
			newBounds.setFrame(origBounds.getCenterX() - newBounds.getWidth() / 2, 0, newBounds.getWidth(), newBounds.getHeight());
		else
			newBounds.setFrame(origBounds.getMaxX() - newBounds.getWidth(), 0, newBounds.getWidth(), newBounds.getHeight());
		textBox.setBounds(newBounds);

		return false;
	}

	/* (non-Javadoc)
	 * @see com.t4l.visual.text.TextRules#doResize(com.t4l.visual.VisualTextBox, com.t4l.visual.VisualCanvas, com.t4l.geom.RectangularTransform, int)
	 */
	public void doResize(VisualTextBox textBox, VisualCanvas canvas,
			RectangularTransform transform, int selectedHandle)
	{
		super.doResize(textBox, canvas, transform, selectedHandle);
		// The base class clamps the bounds first; the text is then adjusted to the new rectangle.
		resizeTextBox(textBox, transform);
	}

	/* (non-Javadoc)
	 * @see com.t4l.visual.text.TextRules#doResize(com.t4l.visual.VisualTextBubble, com.t4l.visual.VisualCanvas, com.t4l.geom.RectangularTransform, int)
	 */
	public void doResize(VisualTextBubble textBubble, VisualCanvas canvas,
			RectangularTransform transform, int selectedHandle)
	{
		super.doResize(textBubble, canvas, transform, selectedHandle);
		// Resize all children
		VisualTextBox[] innerText = getDescendantTextBoxes(textBubble);
		for (int i = 0; i < innerText.length; i++)
		{
			resizeTextBox(innerText[i], transform);
		}
		// The bubble is refit once, after every child text box has been resized.
		textBubble.updateBubbleForContentArea();
	}

	/* (non-Javadoc)
	 * @see com.t4l.visual.text.TextRules#doTextSizeChange(com.t4l.visual.VisualTextBox, com.t4l.visual.VisualCanvas, float, float)
	 */
	public boolean doTextSizeChange(VisualTextBox textBox, VisualCanvas canvas,
			float oldSize, float newSize)
	{
		// Select all text if there is no selection.
		int[] selection = null;
		boolean editing = textBox.isEditing();
		if (!textBox.hasSelection())
		{
			// The selection is saved before selecting all, so the font change hits the whole text
			// and the caret is restored afterwards.
			selection = (int[]) textBox.getSelectionState();
			textBox.selectAll();
		}

		textBox.setFontSize(newSize);
		if (selection != null)
			textBox.setSelectionState(selection);
		// Re-applies the editing flag captured before the font change.
		if (textBox.isEditing() == editing)
			textBox.setEditing(editing, true);

		
		Rectangle2D oldBounds = textBox.getBoundsWithoutEffects();
		// If entire text box is selected or no selection, scale the text box size.
		if (textBox.isAllSelected() || !textBox.hasSelection())
		{
			// Use virtually original width
			// Grow vertically
			float scaleFactor = newSize / oldSize;
			float newWidth = (float) oldBounds.getWidth() * scaleFactor;
			if (newWidth > canvas.getWidth())
				newWidth = canvas.getWidth();
			// The preferred bounds for that width supply both the final width and the height.
			Rectangle2D prefBounds = getPreferredBounds(textBox, newWidth, true, 5);
			float newHeight = (float) prefBounds.getHeight();
			newWidth = (float) prefBounds.getWidth();
			oldBounds.setFrame(oldBounds.getMinX(), oldBounds.getMinY(), newWidth, newHeight);
			textBox.setBounds(oldBounds);
		}
		// Partial selection. Just change attributes of selection
		else
		{ // Resize required
			textAttributeChanged(textBox, canvas);

			Rectangle2D newBounds = getPreferredBounds(textBox, oldBounds.getWidth(), false, 0);
			textBox.setBounds(newBounds);
		}
		// Keeps the resized box inside the canvas before the bubble is refit around it.
		translateToFitOnScreen(textBox, canvas);

		// Update the enclosing bubble, if any.
		if (textBox.getParent() instanceof VisualBubble)
		{
			VisualBubble bubble = (VisualBubble) textBox.getParent();
			bubble.updateBubbleForContentArea();
			bubble.setDirty(true);
		}
		
		// Name fields are repositioned last, after every size change.
		resizeStudentNameField(textBox, canvas);

	return true;
	}

	/**
	 * Moves the text box so that it lies within the canvas.
	 */
	private void translateToFitOnScreen(VisualTextBox textBox, VisualCanvas canvas)
	{
		int canvasWidth = canvas.getWidth();
		int canvasHeight = canvas.getHeight();
		Rectangle2D r = textBox.getBoundsWithoutEffects();
		if (r.getMaxX() > canvasWidth)
			r.setFrame(canvasWidth - r.getWidth(), r.getY(), r.getWidth(), r.getHeight());
		if (r.getMinX() < 0)
			r.setFrame(0, r.getY(), r.getWidth(), r.getHeight());
		if (r.getMaxY() > canvasHeight)
			r.setFrame(r.getX(), canvasHeight - r.getHeight(), r.getWidth(), r.getHeight());
		if (r.getMinY() < 0)
			r.setFrame(r.getX(), 0, r.getWidth(), r.getHeight());
		textBox.setBounds(r);
	}

	/**
	 * Return the array of all descendants of type VisualTextBox.
	 * 
	 * @param node
	 * @return
	 */
	private static VisualTextBox[] getDescendantTextBoxes(DocumentNode node)
	{
		Vector<VisualTextBox> list = new Vector<VisualTextBox>();
		for (int i = 0; i < node.getChildCount(); i++)
		{
			getTextBoxes(node.getChildAt(i), list);
		}
		return list.toArray(new VisualTextBox[list.size()]);
	}

	/**
	 * Adds nodes of type VisualTextBox in the order in which they are encountered in a DFS.
	 * 
	 * @param node
	 * @param list
	 */
	private static void getTextBoxes(DocumentNode node,
			Vector<VisualTextBox> list)
	{
		if (node instanceof VisualTextBox)
			list.add((VisualTextBox) node);
		for (int i = 0; i < node.getChildCount(); i++)
		{
			getTextBoxes(node.getChildAt(i), list);
		}
	}

	/**
	 * Adjusts the text of a text box after the given transform was applied to it.
	 * 
	 * @param vtb
	 * @param tx
	 */
	private void resizeTextBox(VisualTextBox vtb, RectangularTransform tx)
	{
		double minFontSize = TextRules.getFontMin();
		double maxFontSize = TextRules.getFontMax();

		Rectangle2D r = vtb.getBoundsWithoutEffects();
		// compute the scale factor for the new rectangle.
		double sx = tx.getScaleX();
		double sy = tx.getScaleY();

		// Unused boxes are not reflowed horizontally; only their vertical scale is applied.
		boolean resizeHoriz = sx != 1 && !vtb.isUnused();
		boolean resizeVert = sy != 1;

		// Vertical height
		if (resizeVert)
			scaleText(vtb, r, minFontSize, maxFontSize);

		// Horizontal width
		if (resizeHoriz && vtb.getTextLength() > 0)
		{
			resizeHeight(vtb, r.getWidth());
			VisualCanvas canvas = vtb.getCanvas();
			if (canvas != null)
			{
				Insets insets = vtb.getInsets();
				// The limit is the room left between the box's top and the canvas bottom, less the
				// box insets.
				float maxHeight = (float) (canvas.getHeight() - insets.top - insets.bottom - r.getY());
				shrinkFontSize(vtb, r.getWidth(), maxHeight, false);
			}
		}
	}

	public void scaleText(VisualTextBox textBox, Rectangle2D newBounds, double minFontSize, double maxFontSize)
	{
		textBox.getTextBox().scaleText(newBounds, minFontSize, maxFontSize);
		textBox.setBounds(newBounds);
	}

	/**
	 * Shrink the given text box until it fits on the canvas.
	 * 
	 * @param t
	 * @param canvas
	 * @return true if no shrinking required, otherwise false.
	 */
	protected boolean shrinkTextToCanvas(VisualTextBox t, VisualCanvas canvas)
	{
		// Text inside a scroll pane can scroll, so it is never shrunk to the canvas.
		if (!(t.getParent() instanceof VisualScrollPane))
		{
			Rectangle2D canvasBounds = canvas.getBounds();
			Rectangle2D textBounds = t.getUntransformedBounds();
			if (textBounds.getMaxY() > canvasBounds.getMaxY())
			{
				double maxHeight = canvasBounds.getMaxY() - textBounds.getMinY();
				// A box whose top is already below the canvas bottom has no room, and it is left
				// alone.
				if (maxHeight > 0)
				{
					shrinkFontSize(t, (float) textBounds.getWidth(), maxHeight, false);
					return false;
				}
			}
		}
		return true;
	}



}
