/*
 * Undoable action that changes one grid setting on one or more canvases: color, size, visibility,
 * print state (visible plus permanent) or snap-to-grid. The constructor used fixes the type. The
 * boolean constructors accept only the state, print-state and auto-align types, while the color
 * and size constructors set their own type. On the first doWork, each canvas's prior value is
 * saved in originals, keyed by canvas ID, and the new value is then applied. undoWork looks each
 * saved canvas up by ID and restores its value. Actions of the same type merge by adopting the
 * earlier action's originals.
 */
package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.awt.MeasuredDimension2D;
import com.t4l.doc.DocumentEditor;
import com.t4l.visual.VisualCanvas;

import java.awt.Color;
import java.util.Enumeration;
import java.util.Hashtable;

public class ChangeGridAction extends Action
{
    /**
     * Selects which setting the action changes; doWork and undoWork branch on it.
     */
    public final static int TYPE_CHANGE_STATE =         0;
    public final static int TYPE_CHANGE_COLOR =         1;
    public final static int TYPE_CHANGE_SIZE =          2;
	public final static int TYPE_CHANGE_PRINTSTATE =	3;
	public final static int TYPE_CHANGE_AUTOALIGN =		4;
	
    int type;
    /**
     * Maps a canvas ID (Long) to its prior value. Depending on type, that value is a Color, a
     * MeasuredDimension2D, an Integer bit mask or a Boolean snap flag. It stays null until the
     * first doWork or a merge.
     */
    Hashtable originals;
    Color newColor;
	boolean newBoolean;
    MeasuredDimension2D newGridSize;
    DocumentEditor docEditor;

	public ChangeGridAction(InitiatingActionContext context, VisualCanvas canvas, int type, boolean newState)
		throws LockedException
	{
		this(context, new VisualCanvas[] { canvas }, type, newState);
	}

	public ChangeGridAction(
        InitiatingActionContext context,
		VisualCanvas canvases[],
		int type,
		boolean newState)
        throws LockedException
    {
        super(context, canvases);
		
		// Only the three boolean-valued types are accepted here; color and size have their own
		// constructors.
		if (type != TYPE_CHANGE_PRINTSTATE && type != TYPE_CHANGE_STATE && type != TYPE_CHANGE_AUTOALIGN)
			throw new IllegalArgumentException("The type should be either TYPE_CHANGE_PRINTSTATE or TYPE_CHANGE_STATE");
		this.type = type;
		docEditor = context.getDocumentEditor();
		this.newBoolean = newState;
    }

	public ChangeGridAction(InitiatingActionContext context, VisualCanvas canvas, Color newColor, Object eventKey)
		throws LockedException
	{
		this(context, new VisualCanvas[] { canvas }, newColor, eventKey);
	}

	public ChangeGridAction(
        InitiatingActionContext context,
		VisualCanvas canvases[],
        Color newColor,
        Object eventKey)
        throws LockedException
    {
        super(context, canvases, eventKey);
        type = TYPE_CHANGE_COLOR;
        docEditor = context.getDocumentEditor();
        this.newColor = newColor;
    }

	public ChangeGridAction(InitiatingActionContext context, VisualCanvas canvas, MeasuredDimension2D newGridSize, Object eventKey)
		throws LockedException
	{
		this(context, new VisualCanvas[] { canvas }, newGridSize, eventKey);
	}

	public ChangeGridAction(
        InitiatingActionContext context,
		VisualCanvas canvases[],
        MeasuredDimension2D newGridSize,
        Object eventKey)
        throws LockedException
    {
        super(context, canvases, eventKey);
        type = TYPE_CHANGE_SIZE;
        docEditor = context.getDocumentEditor();
        // A clone is stored so the caller's object is not shared with this action.
        this.newGridSize = (MeasuredDimension2D) newGridSize.clone();
    }

    public boolean concatenateAfter(ActionContext context, Action a)
    {
        ChangeGridAction r = (ChangeGridAction) a;

        if (type != r.type)
            return false;

        // Takes the earlier action's saved values, so undo restores the state from before the
        // earlier action, while this action's new value is still the one applied.
        originals = r.originals;

        return true;
    }

	public void doWork(ActionContext context)
	{
		Object[] objects = getChangedObjects(context);

		MeasuredDimension2D d;
		Color current;

		if (type == TYPE_CHANGE_COLOR)
		{
			// Originals are captured only once, so a redo or merged action keeps the first saved
			// values.
			if (originals == null)
			{
				originals = new Hashtable();
				for (int i = 0; i < objects.length; ++i)
				{
					VisualCanvas c = (VisualCanvas) objects[i];
					current = c.getGridColor();
	
					// Canvases with no grid color are not recorded, so undo leaves them at the new
					// color.
					if (current == null)
						continue;
	
					originals.put(new Long(c.getID()), current);
				}
			}
	
			for (int i = 0; i < objects.length; ++i)
			{
				VisualCanvas c = (VisualCanvas) objects[i];
				c.setGridColor(newColor);
			}
		}
		else if (type == TYPE_CHANGE_SIZE)
		{
			if (originals == null)
			{
				originals = new Hashtable();
				for (int i = 0; i < objects.length; ++i)
				{
					VisualCanvas c = (VisualCanvas) objects[i];
					d = c.getGridSize();

					// As with color, canvases with no grid size are left at the new size on undo.
					if (d == null)
						continue;

					originals.put(new Long(c.getID()), d);
				}
			}
			
			for (int i = 0; i < objects.length; ++i)
			{
				VisualCanvas c = (VisualCanvas) objects[i];
				c.setGridSize(newGridSize);
				// The guides' grid is updated too, using the canvas resolution, so snapping
				// follows the new size.
				c.getGuides().setGrid(newGridSize, c.getResolution());
			}
		}
		else if (type == TYPE_CHANGE_STATE)
		{
			if (originals == null)
			{
				originals = new Hashtable();
				for (int i = 0; i < objects.length; ++i)
				{
					VisualCanvas c = (VisualCanvas) objects[i];
					// bit 0: grid visible, bit 1: grid permanent
					boolean b1 = c.isGridVisible(), b2 = c.isGridPermanent();
					// E.g. visible and permanent gives k = 3, visible only gives 1, and neither
					// gives 0.
					int k = 0;
					if (b1) { k = 1; };
					if (b2) { k += 2; };
					originals.put(new Long(c.getID()), new Integer(k));
				}
			}
			
			for (int i = 0; i < objects.length; ++i)
			{
				VisualCanvas c = (VisualCanvas) objects[i];
				c.setGridVisible(newBoolean);
			}
		}
		else if (type == TYPE_CHANGE_AUTOALIGN)
		{
			if (originals == null)
			{
				originals = new Hashtable();
				for (int i = 0; i < objects.length; ++i)
				{
					VisualCanvas c = (VisualCanvas) objects[i];
					// Every canvas is recorded here, unlike color and size.
					if (c.getGuides().isGridSnapOn())
						originals.put(new Long(c.getID()), Boolean.TRUE);
					else
						originals.put(new Long(c.getID()), Boolean.FALSE);
				}
			}
			
			for (int i = 0; i < objects.length; ++i)
			{
				VisualCanvas c = (VisualCanvas) objects[i];
				// The guides' grid is refreshed from the current size before snapping is switched.
				c.getGuides().setGrid(c.getGridSize(), c.getResolution());
				c.getGuides().setGridSnapOn(newBoolean);
			}
		}
		else if (type == TYPE_CHANGE_PRINTSTATE)
		{
			if (originals == null)
			{
				originals = new Hashtable();
				for (int i = 0; i < objects.length; ++i)
				{
					VisualCanvas c = (VisualCanvas) objects[i];
					// bit 0: grid visible, bit 1: grid permanent
					boolean b1 = c.isGridVisible(), b2 = c.isGridPermanent();
					int k = 0;
					if (b1) { k = 1; };
					if (b2) { k += 2; };
					originals.put(new Long(c.getID()), new Integer(k));
				}
			}
			
			for (int i = 0; i < objects.length; ++i)
			{
				VisualCanvas c = (VisualCanvas) objects[i];
				// The print-state change always makes the grid visible; newBoolean controls only
				// permanence.
				c.setGridVisible(true);
				c.setGridPermanent(newBoolean);
			}
		}
	}

	public void undoWork(ActionContext context)
	{
		Object[] objects = getChangedObjects(context);
		// Requires originals to have been filled by doWork or a merge.
		Enumeration keys = originals.keys();
		
		if (type == TYPE_CHANGE_COLOR)
		{
			while (keys.hasMoreElements())
			{
				Long l = (Long) keys.nextElement();
				// Each canvas is found by ID through the first object's document; if none is found
				// and only one canvas was changed, that canvas is used.
				VisualCanvas c = (VisualCanvas) ((VisualCanvas) objects[0]).getDocument().getObjectByID(l.longValue());

				if (c == null && objects.length == 1)
					c = (VisualCanvas) objects[0];

				c.setGridColor((Color) originals.get(l));
			}
		}
		else if (type == TYPE_CHANGE_AUTOALIGN)
		{
			while (keys.hasMoreElements())
			{
				Long l = (Long) keys.nextElement();
				VisualCanvas c = (VisualCanvas) ((VisualCanvas) objects[0]).getDocument().getObjectByID(l.longValue());

				if (c == null && objects.length == 1)
					c = (VisualCanvas) objects[0];

				boolean b = ((Boolean) originals.get(l)).booleanValue();
				c.getGuides().setGrid(c.getGridSize(), c.getResolution());
				c.getGuides().setGridSnapOn(b);
			}
		}
		else if (type == TYPE_CHANGE_SIZE)
		{
			while (keys.hasMoreElements())
			{
				Long l = (Long) keys.nextElement();
				VisualCanvas c = (VisualCanvas) ((VisualCanvas) objects[0]).getDocument().getObjectByID(l.longValue());

				if (c == null && objects.length == 1)
					c = (VisualCanvas) objects[0];

				MeasuredDimension2D d = (MeasuredDimension2D) originals.get(l);
				c.setGridSize(d);
				c.getGuides().setGrid(d, c.getResolution());
			}
		}
		else if (type == TYPE_CHANGE_STATE || type == TYPE_CHANGE_PRINTSTATE)
		{
			while (keys.hasMoreElements())
			{
				Long l = (Long) keys.nextElement();
				VisualCanvas c = (VisualCanvas) ((VisualCanvas) objects[0]).getDocument().getObjectByID(l.longValue());

				if (c == null && objects.length == 1)
					c = (VisualCanvas) objects[0];

				int i = ((Integer) originals.get(l)).intValue();
				// Reverses the encoding from doWork; e.g. a mask of 2 restores a hidden but
				// permanent grid.
				c.setGridVisible((i & 1) > 0);
				c.setGridPermanent((i & 2) > 0);
			}
		}
	}
}
