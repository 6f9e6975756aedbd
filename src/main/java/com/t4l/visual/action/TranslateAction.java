package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.AsynchronousAction;
import com.t4l.action.LockedException;
import com.t4l.awt.MiscAWT;
import com.t4l.collaboration.locking.DocumentNodeLock;
import com.t4l.collaboration.locking.Lock;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeUtils;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.netcast.VisualNetcastChannel;
import com.t4l.visual.netcast.VisualNetcastEpisode;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.geom.Rectangle2D;
import java.util.Collection;

/**
 * Moves a set of document nodes by a fixed offset; redo applies (dx, dy) and undo applies (-dx,
 * -dy) to the root nodes only.
 */
public class TranslateAction extends AsynchronousAction
{
	private static final long serialVersionUID = 1L;

	/** If <code>true</code>, image translations will be converted to integer
	pixel amounts.

	<p>
	This is turned off by default: when it is on, small movements of the
	image by the mouse sometimes cause no translations to be seen on the image.
	*/
	public static boolean ROUND_IMAGE_TRANSLATIONS = false;
	double dx;
	double dy;
	/** The offset of an earlier merged action, added to dx and dy once this action is done. */
	double carriedDX, carriedDY;
	
	/**
	 * Searches nested DocumentNode children recursively and returns on the first VisualImage it
	 * finds.
	 */
	protected static boolean containsVisualImage(Object[] o)
	{
		for (int i=0; i<o.length; i++)
		{
			if (o[i] instanceof VisualImage)
				return true;
			else if (o[i] instanceof DocumentNode)
			{
				DocumentNode n = (DocumentNode) o[i];
				boolean ret = containsVisualImage(n.getChildArray());
				if (ret)
					return ret;
			}
		}
		return false;
	}

	/** Translates the specified objects by the specified amount.
	*/
	public TranslateAction(InitiatingActionContext ctx, DocumentNode[] obj, double dx, double dy, Object eventKey)
		throws LockedException
	{
		super(ctx, obj, eventKey);
		// Rounding happens before clamping, so a clamped result can still be fractional.
		if (ROUND_IMAGE_TRANSLATIONS  &&  containsVisualImage(obj))
		{
			// Rounds half away from zero: 2.5 becomes 3 and -2.5 becomes -3. Casting to int on its
			// own would truncate toward zero.
			if (dx >= 0)
				dx = (int) (dx + .5);
			else
				dx = (int) (dx - .5);

			if (dy >= 0)
				dy = (int) (dy + .5);
			else
				dy = (int) (dy - .5);
		}
		// Both restrictions read the bounds of obj, so an empty array is only rejected after they
		// run.
		this.dx = restrictDX(ctx.getDocumentEditor(), obj, dx);
		this.dy = restrictDY(ctx.getDocumentEditor(), obj, dy);
		if (obj.length == 0)
			throw new IllegalArgumentException("Could not translate an empty set of objects.  obj.length = " + obj.length + ".");
	}
	
	public boolean abortIfLocked() { return false; }

	/** The horizontal offset this action moves by, once rounded and kept on the canvas. */
	public double getDX() { return dx; }

	/** The vertical offset this action moves by, once rounded and kept on the canvas. */
	public double getDY() { return dy; }

	// If translation will push the object beyond the screen's edge, this method will return
	// a different dx so that the object will not be pushed off the screen.
	private static double restrictDX(DocumentEditor docEditor, DocumentNode[] obj, double dx)
	{
		VisualCanvasPanel vcp = null;
		if (docEditor.getRootFrame() instanceof ApplicationFrame)
			vcp = ((ApplicationFrame) docEditor.getRootFrame()).getVisualCanvasPanel();

		if (vcp==null  ||  vcp.isDraggingOffscreenEnabled())
			return dx;
		else
		{
			Rectangle2D oldRect = MiscAWT.getBounds(obj);
			Rectangle2D newRect = new Rectangle2D.Double(oldRect.getX() + dx, oldRect.getY(), oldRect.getWidth(), oldRect.getHeight());
			Rectangle2D canvasRect = vcp.getCanvas().getBounds();

			// The object may sit at most 80% past the left or right edge, so 20% of its width
			// always stays on the canvas. For a canvas from 0 to 500 and a width of 100, the
			// allowed range runs from a right edge of 20 up to a left edge of 480.
			double leftMin = canvasRect.getX() + .2*newRect.getWidth();
			double rightMax = canvasRect.getX() + canvasRect.getWidth() - .2*newRect.getWidth();
			if (newRect.getX() + newRect.getWidth() < leftMin)
			{
				// Clamps so that the right edge lands exactly at leftMin. For example, an old
				// right edge of 60 with leftMin 20 gives -40, whatever dx was requested.
				double acceptableDX = leftMin - (oldRect.getX() + oldRect.getWidth());
				return acceptableDX;
			}
			else if (newRect.getX() > rightMax)
			{
				// Clamps so that the left edge lands exactly at rightMax, so the result may be
				// smaller than the requested dx.
				double acceptableDX = rightMax - oldRect.getX();
				return acceptableDX;
			}
			else
				return dx;
		}
	}

	// If translation will push the object beyond the screen's edge, this method will return
	// a different dy so that the object will not be pushed off the screen.
	private static double restrictDY(DocumentEditor docEditor, DocumentNode[] obj, double dy)
	{
		VisualCanvasPanel vcp = null;
		if (docEditor.getRootFrame() instanceof ApplicationFrame)
			vcp = ((ApplicationFrame) docEditor.getRootFrame()).getVisualCanvasPanel();

		if (vcp==null  ||  vcp.isDraggingOffscreenEnabled())
			return dy;
		else
		{
			Rectangle2D oldRect = MiscAWT.getBounds(obj);
			Rectangle2D newRect = new Rectangle2D.Double(oldRect.getX(), oldRect.getY() + dy, oldRect.getWidth(), oldRect.getHeight());
			Rectangle2D canvasRect = vcp.getCanvas().getBounds();

			// Same 20% rule as restrictDX, applied to height on the vertical axis.
			double topMin = canvasRect.getY() + .2*newRect.getHeight();
			double bottomMax = canvasRect.getY() + canvasRect.getHeight() - .2*newRect.getHeight();
			if (newRect.getY() + newRect.getHeight() < topMin)
			{
				double acceptableDY = topMin - (oldRect.getY() + oldRect.getHeight());
				return acceptableDY;
			}
			else if (newRect.getY() > bottomMax)
			{
				double acceptableDY = bottomMax - oldRect.getY();
				return acceptableDY;
			}
			else
				return dy;
		}
	}

	protected boolean isConsideringTree()
	{
		return false;
	}

	public String toString()
	{
		return "TranslateAction" + "[" + "dx=" + dx + " " + "dy=" + dy + " " + "key=" + getEventKey() + "]";
	}

	protected boolean concatenateAfter(ActionContext ctx, Action earlierAction)
	{
		TranslateAction earlier = (TranslateAction) earlierAction;
		// This action takes over the earlier one's offset (the handler keeps this action and drops
		// the earlier), so consecutive drags undo as a single total offset. Before this action is
		// done, the offset is only carried, so doWork still moves by this step alone.
		if (getState() == ActionState.STATE_FINISHED) {
			dx += earlier.dx;
			dy += earlier.dy;
		} else {
			carriedDX = earlier.dx;
			carriedDY = earlier.dy;
		}
		return true;
	}
	
	public Collection<? extends Lock> getRequiredLocks(ActionContext ctx)
	{
		DocumentNode[] changedObjects = getChangedObjects(ctx, false);
		return DocumentNodeLock.lockDescendants(changedObjects);
	}

	public void doWork(ActionContext ctx)
	{
		// Only root objects are moved, because a child that is also selected moves with its parent
		// and would otherwise be translated twice.
		DocumentNode[] obj = DocumentNodeUtils.filterRootObjects(getChangedObjects(ctx));
		for (int i=0; i<obj.length; i++)
		{
			// Make sure we have permission to change the object.
			boolean wasLocked = obj[i].isLocked();
			// The original lock state is captured first and restored in finally, so it comes back
			// even if translate throws.
			obj[i].setLocked(false);	// We can set a locked object, but to
										// be safe we have to manually unlock that object.  So first unlock it.
			try
			{
				Object o = obj[i];
				if (o instanceof VisualMember)
				{
					VisualMember member = (VisualMember) o;
					if (	(member instanceof VisualScrollPane)
						&&	(((VisualScrollPane) member).getChildAt(0) instanceof VisualNetcastChannel) )
					{
						// A scroll pane wrapping a channel is resolved to the channel itself, and
						// the check below then skips it. Neither channels nor episodes are
						// translated here.
						member = (VisualMember) ((VisualScrollPane) member).getChildAt(0);
					}

					// Netcast episodes can only be moved through the channel.
					if (	(!(member instanceof VisualNetcastEpisode))
						&&	(!(member instanceof VisualNetcastChannel)) )
					{
						member.translate(dx, dy);
					}
				}
			}
			finally
			{
				if (wasLocked)
					obj[i].setLocked(true);	// Finally if the object was originally locked, lock it back to the way it was.
			}
		}
		dx += carriedDX;
		dy += carriedDY;
		carriedDX = carriedDY = 0;
	}

	public void undoWork(ActionContext ctx)
	{
		DocumentNode[] obj = DocumentNodeUtils.filterRootObjects(getChangedObjects(ctx));
		for (int i=0; i<obj.length; i++)
		{
			// Make sure we have permission to change the object.
			boolean wasLocked = obj[i].isLocked();
			obj[i].setLocked(false);	// We can set a locked object, but to
										// be safe we have to manually unlock that object.  So first unlock it.
			try
			{
				Object o = obj[i];
				if (o instanceof VisualMember)
				{
					VisualMember member = (VisualMember) o;
					if (	(member instanceof VisualScrollPane)
						&&	(((VisualScrollPane) member).getChildAt(0) instanceof VisualNetcastChannel) )
					{
						member = (VisualMember) ((VisualScrollPane) member).getChildAt(0);
					}

					//	Netcast episodes can only be moved through the channel.
					if (	(!(member instanceof VisualNetcastEpisode))
						&&	(!(member instanceof VisualNetcastChannel)) )
					{
						// Exact inverse of doWork, which holds only while dx and dy are unchanged
						// between the two calls.
						member.translate(-dx, -dy);
					}
				}
			}
			finally
			{
				if (wasLocked)
					obj[i].setLocked(true);	// Finally if the object was originally locked, lock it back to the way it was.
			}
		}
	}
}
