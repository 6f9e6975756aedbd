/*
 * Flattens a canvas's ordinary members into one background image while keeping the main painting
 * layer as a layer of its own. makeIntoBackground acquires locks on the canvas descendants under
 * one transaction id and sorts the children into nodes to paint and nodes to remove. It renders
 * the nodes to paint into one ARGB image the size of the canvas. It then joins the removal, the
 * background replace-or-add step from getSetBackgroundActions and a cleared paint layer into one
 * CombinedAction, whose hook releases the locks. groupIntoBackground takes another path: it clears
 * the role flags, groups every child and adds a new blank main image.
 */
package com.t4l.ib.pixie.editors;

import com.google.common.collect.Lists;
import com.t4l.action.Action;
import com.t4l.action.ActionHook;
import com.t4l.action.AddAction;
import com.t4l.action.CombinedAction;
import com.t4l.action.LockedException;
import com.t4l.action.NoChangeException;
import com.t4l.action.RemoveAction;
import com.t4l.awt.MiscAWT;
import com.t4l.collaboration.locking.DocumentNodeLock;
import com.t4l.collaboration.locking.Lock;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.Editor;
import com.t4l.i18n.LocalizedMenuItem;
import com.t4l.ib.ImageBlenderPreview;
import com.t4l.ib.pixie.Pixie;
import com.t4l.ib.pixie.PixiePreview;
import com.t4l.image.ImageUtilities;
import com.t4l.swing.ScrollablePreview;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.action.GroupAction;
import com.t4l.visual.action.ReplaceImageAction;
import com.t4l.visual.action.SetValueAction;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JMenu;

public class PxMakeBackgroundImage extends Editor 
{	
	/**
	 * Menu entry that runs makeIntoBackground; updateObjectMenu adds it to the object menu and
	 * updateEditorLocale relocalizes it.
	 */
	LocalizedMenuItem moveItem;
	ApplicationFrame f;
	
	public PxMakeBackgroundImage(ApplicationFrame af, String menuItemNameKey) 
	{
		super(af, null, new ScrollablePreview.WorkspaceMode[] {
			ImageBlenderPreview.DEFAULT_MODE,
			ImageBlenderPreview.BRUSH_MODE,
			ImageBlenderPreview.SHAPES_MODE,
			PixiePreview.STAMP_MODE,
			ImageBlenderPreview.FLOOD_MODE }); 
			
		f = af;
		moveItem = new LocalizedMenuItem(menuItemNameKey);
		moveItem.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				
				// The canvas is read from the frame at click time, so the item acts on whichever
				// canvas is current then.
				makeIntoBackground(f.getCanvas());
				
			}
		});
	}
	
	public void makeIntoBackground(final VisualCanvas canvas)
	{
		DocumentEditor docEditor = f.getDocumentEditor();
		
		f.setTextBoxEditing(canvas.getChildArray(), false);
		
		// GET THE ENTIRE DOCUMENT LOCKED
		
		
		final long transactionID = Action.ActionIDGenerator.nextLong();
		
		// get locks
		final List<Lock> locks = Lists.newArrayList();
		locks.addAll(DocumentNodeLock.lockDescendants(canvas));
		
		boolean locked = docEditor.getActionManager().acquireLocks(transactionID, locks);
		
		// If the locks cannot all be acquired, the method returns without building or performing
		// any action.
		if (!locked) return;
		
		try
		{
		
		
			DocumentNode[] list = canvas.getChildArray();
			
			
			Vector<Action> actionsToPerform = new Vector<Action>();
			
			// PRESERVE THE BACKGROUND IMAGE
			boolean bgselected = false;		// is background selected
			VisualImage paintLayer = null;
			
			
			
			
			// REMOVE ALL REMOVEABLE OBJECTS
			List<DocumentNode> membersToRemove = Lists.newArrayList();
			List<DocumentNode> membersToPaint = Lists.newArrayList();
			
			// Example: children are main image, background image, name text box, a locked sticker
			// and an unlocked non-cloneable shape; all but the name box and sticker are painted,
			// and only the shape is removed.
			for (int a = 0; a < list.length; a++)
			{
				DocumentNode obj = list[a];
		
				// The main image is painted into the background but not removed; paintLayer is
				// kept so it can be blanked afterwards.
				if (Pixie.isMainImage(obj))
				{			
					membersToPaint.add(obj);
					
					// For Undos
					paintLayer = (VisualImage)obj;
				}
				// Background image?
				else if (Pixie.isBackgroundImage(obj))
				{
					membersToPaint.add(obj);
					bgselected = true;	// remember
					
				}									
				else if (!VisualTextBox.isNameTextBox(obj))	// don't mess with name textbox
				{
					// Nodes that are not VisualComponent keep ok true, so they are always
					// flattened and removed.
					boolean ok = true;
					if (obj instanceof VisualComponent)
					{
						VisualComponent vc = (VisualComponent)obj;
						ok = ok && !vc.isLocked();	// locked?
						ok = ok && !vc.isCloneable();
					}
					
					if (ok)
					{
						membersToPaint.add(obj);
						membersToRemove.add(obj);
					}
				}
			}
		
			
			DocumentNode[] listToRemove = membersToRemove.toArray(new DocumentNode[0]);
			if (listToRemove != null && listToRemove.length > 0)
			{
				actionsToPerform.add(new RemoveAction(docEditor.getActionManager().newActionContext(),listToRemove));
			}
			
			
			
			
			
			
			// IF THERE IS NO BACKGROUND IMAGE, THEN INCLUDE IT
			if (!bgselected) 
			{
				// No child is flagged as background, but the canvas may still return one; if so it
				// is included so its pixels survive the replacement.
				VisualComponent c = Pixie.getBackgroundImage(canvas);
				if (c != null) membersToPaint.add(c);
			}
			
			DocumentNode[] listToPaint = membersToPaint.toArray(new DocumentNode[0]);
			
			
			
			// PAINT ALL OBJECTS
			
			BufferedImage newc = MiscAWT.paint(listToPaint, null, false, false, true);
			
			// DRAW IT 
			BufferedImage newb = ImageUtilities.checkoutImage(canvas.getWidth(), canvas.getHeight(), BufferedImage.TYPE_INT_ARGB, true);
			// The painted image is drawn at the children bounds' corner, truncated to int: bounds
			// starting at (40.7, 25.2) put it at (40, 25). Null bounds fall back to the origin.
			Rectangle2D ccb = canvas.getChildrenBounds();
			Graphics2D g = newb.createGraphics();
			if (ccb != null)
			{
				g.drawImage(newc, (int)ccb.getX(), (int)ccb.getY(), null);
			}
			else
			{
				g.drawImage(newc, 0, 0, null);
			}
			
			g.dispose();
			
			// set background image
			
			getSetBackgroundActions(docEditor, canvas, newb, actionsToPerform);
			
			
							
			// The paint layer is only cleared when a main image was among the children; the blank
			// replacement matches its current image size.
			if (paintLayer != null)
			{
				VisualImage paintingLayer = Pixie.getMainImage(canvas);
				
				Dimension d = paintingLayer.getImageSize();
				
				BufferedImage blankImage = ImageUtilities.checkoutImage(d.width, d.height, BufferedImage.TYPE_INT_ARGB, true);
				try
				{
					ReplaceImageAction clearPaintLayer = new ReplaceImageAction(
							docEditor.getActionManager().newActionContext(), paintLayer, blankImage);
					actionsToPerform.add(clearPaintLayer);
				}
				catch (NoChangeException nce)
				{
				}
				
			}
		
			
			final CombinedAction action = new CombinedAction(docEditor.getActionManager().newActionContext(), actionsToPerform);
			// After the action runs, the main image becomes the selection.
			action.setSelectionAfterAction(new DocumentNode[] {Pixie.getMainImage(canvas)});
		
			// This hook is the only place the locks are released on the success path. On a
			// LockedException the catch below releases them.
			action.addActionHook(new ActionHook(){
				public void run(Action.ActionContext context, Action action)
				{
					// release the locks at the end of the action
					System.out.println("PMBI: releasing locks: " + transactionID);
					context.getDocumentEditor().getActionManager().releaseLocks(transactionID, locks);
				}
			});
			
			
			docEditor.getActionManager().perform(action);
			
		}
		catch (LockedException e)
		{
			e.printStackTrace();
			// On this failure path the hook never runs, so the locks must be released here.
			docEditor.getActionManager().releaseLocks(transactionID, locks);
		}
	
	}
	
	/**
	 * Appends, but does not perform, either an AddAction for a new background image or a
	 * ReplaceImageAction on the existing one. A new one takes the canvas bounds, carries the
	 * "background image" flag and is added at index 0.
	 */
	public static void getSetBackgroundActions(DocumentEditor docEditor, 
			final VisualCanvas canvas, BufferedImage image, Vector<Action> actionsToPerform) 
			throws LockedException
	{
		// REPLACE THE BACKGROUND IMAGE
		VisualImage backgroundImage = (VisualImage)Pixie.getBackgroundImage(canvas);
		if (backgroundImage == null) 
		{
			// Create the background image
			VisualImage bg = new VisualImage(image);
			bg.setBounds(canvas.getBounds());
			bg.setValue("background image", Boolean.TRUE);
			bg.resampleCachedPreview(true);
			AddAction abg = new AddAction(
					docEditor.getActionManager().newActionContext(), canvas, new DocumentNode[] { bg }, 0, false, 0);
			actionsToPerform.add(abg);
		} 
		else
		{
			// Replace the background image
			try{
			ReplaceImageAction replaceImageAction = new ReplaceImageAction(
					docEditor.getActionManager().newActionContext(), backgroundImage, image);
			actionsToPerform.add(replaceImageAction);
			} catch (NoChangeException nce) { }
		}
	}
	
	/**
	 * Turns all current children into one group and adds a blank main image sized to the canvas.
	 * No locks are acquired on this path.
	 */
	public void groupIntoBackground() {
		try {
		
		
	
		Vector<Action> vector = new Vector<Action>();
		
		// One key is shared by both SetValueActions built in the loop.
		Object eventKey = new Long(System.currentTimeMillis());
		
		VisualCanvas canvas = f.getCanvas();
		DocumentEditor docEditor = f.getDocumentEditor();
		
		
		Object[] list = new Object[canvas.getChildCount()];
		for (int a=0;a<canvas.getChildCount();a++) {
			// Each child is cast to VisualMember; a child of another type would throw
			// ClassCastException.
			VisualMember obj = (VisualMember)canvas.getChildAt(a);
			
			if (Pixie.isMainImage(obj))
			{
				SetValueAction sva = new SetValueAction(
						docEditor.getActionManager().newActionContext(), new VisualMember[]{obj}, "main image", (String)null, eventKey);
				vector.add(sva);	
			}
			else if (Pixie.isBackgroundImage(obj))
			{
				SetValueAction sva = new SetValueAction(
						docEditor.getActionManager().newActionContext(), new VisualMember[]{obj}, "background image", (String)null, eventKey);
				vector.add(sva);	
			}
			
			
			// Every child goes into the group, including the former main and background images.
			list[a] = obj;
		}
		GroupAction ga = new GroupAction(docEditor.getActionManager().newActionContext(),list);
		vector.add(ga);
		
		VisualImage vi = new VisualImage(ImageUtilities.checkoutImage(canvas.getWidth(), canvas.getHeight(), BufferedImage.TYPE_INT_ARGB, true));
		vi.setName("Painting Canvas");		
		vi.setValue("main image", Boolean.TRUE);
		vi.resampleCachedPreview(true);		
		AddAction aa = new AddAction(
				docEditor.getActionManager().newActionContext(), canvas, vi, true, 0);
		
		
		vector.add(aa);
		
		
		CombinedAction action = new CombinedAction(docEditor.getActionManager().newActionContext(),
				vector.toArray(new Action[vector.size()]));
		
		docEditor.getActionManager().perform(action);
		
		} catch (LockedException e) {
			e.printStackTrace();
		}
	
		

	}

	/**
	 * Delegates to the leading-selection test.
	 */
	public boolean acceptsSelection() {
		
		return acceptsLeadingSelection();
	}
	
	
	public boolean acceptsObject(DocumentNode obj) {
		// Any VisualMember is accepted; other nodes are rejected.
		if (obj instanceof VisualMember) return true;
		
		return false;
	}

	public JComponent[][] getComponents() {
		// One empty row: the editor shows no panel controls.
		return new JComponent[][] { new JComponent[0] };
	}

	public void updateComponents() {
	}

	public void updateObjectMenu(JMenu menu) {
		
		if (!shouldShow()) return;
		
		// A separator is added only when the menu already has items, so the entry never starts
		// with a separator.
		if (menu.getItemCount() > 0) menu.addSeparator();
		menu.add(moveItem);
	}
	
	public void updateEditorLocale(Locale l)
	{
		super.updateEditorLocale(l);
		moveItem.updateLocale(l);
		
	}
	
}
