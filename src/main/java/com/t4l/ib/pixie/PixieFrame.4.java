package com.t4l.ib.pixie;
import com.t4l.action.ActionManager;
import com.t4l.awt.AffineTransformUtils;
import com.t4l.awt.Guides;
import com.t4l.awt.MiscAWT;
import com.t4l.collaboration.CollaborationGroup;
import com.t4l.collaboration.local.LocalCollaborationGroup;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.FileDocumentEditor;
import com.t4l.doc.SelectionModel;
import com.t4l.doc.swing.MultiFrameApplication;
import com.t4l.i18n.LocalizedCheckBoxMenuItem;
import com.t4l.i18n.LocalizedMenu;
import com.t4l.i18n.LocalizedMenuItem;
import com.t4l.ib.pixie.editors.PxGlueEditor;
import com.t4l.ib.pixie.editors.PxSoundEditor;
import com.t4l.math.UnitConversion;
import com.t4l.slideshow.FullScreenWindow;
import com.t4l.swing.ScrollablePreview;
import com.t4l.tree.DocumentNode;
import com.t4l.util.ActionList;
import com.t4l.util.Strings;
import com.t4l.visual.Pixie3Document;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.controls.MarqueeListener;
import com.t4l.visual.controls.VisualComponentControls;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.Color;
import java.awt.event.KeyEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Locale;
import java.util.Vector;
import javax.swing.JDialog;
import javax.swing.KeyStroke;

/**
 * Main window for the Pixie application.
 */
public class PixieFrame extends MultiFrameApplication
{
	
	/**
	 * Builds a document from a dropped or loaded object. Images and other visual members are
	 * wrapped in a new single-page canvas sized to their bounds. For an unsupported type it prints
	 * a message and returns null, and a null info throws a NullPointerException.
	 */
	private Pixie3Document createPixie3Document (Object info, String suggestedName)
	{
		Pixie3Document document = null;
		
		if (info instanceof Pixie3Document)
		{
			document = (Pixie3Document) info;
		}
		else if (info instanceof VisualCanvas)
		{
			VisualCanvas canvas = (VisualCanvas) info;
			document = new Pixie3Document (canvas);
			document.setName (canvas.getName ());
		}
		else if (info instanceof VisualCanvasGroup)
		{
			VisualCanvasGroup group = (VisualCanvasGroup) info;
			document = new Pixie3Document (group.getAllCanvases ());
			document.setName (group.getName ());
		}
		else if (info instanceof VisualImage)
		{
			// Create a document whose canvas bounds are defined by the image bounds
			
			VisualImage image = (VisualImage) info;
			Rectangle2D imageBounds = image.getBounds ();
			// The canvas size is truncated to int. An image 100.7 wide gives a canvas 100 pixels
			// wide, while the fit transform below still maps onto the full 100.7 wide rectangle.
			VisualCanvas canvas = new VisualCanvas (Color.white, (int) imageBounds.getWidth (), (int) imageBounds.getHeight ());
			// Fit the image to the canvas
			Rectangle2D canvasBounds = new Rectangle2D.Double (0, 0, imageBounds.getWidth (), imageBounds.getHeight ());
			AffineTransform transform = AffineTransformUtils.createTransform (imageBounds, canvasBounds);
			image.setTransform (transform);
			if (suggestedName != null)
			{
				canvas.setName (suggestedName);
			}
			else
			{
				canvas.setName (image.getName ());
			}
			// Mark the image as the page's main image.
			image.setValue ("main image", Boolean.TRUE);
			canvas.add (image, true);
			image.resampleCachedPreview (true);
			
			document = new Pixie3Document (canvas);
			document.setName (image.getName ());
		}
		else if (info instanceof VisualMember)
		{
			// Render this component into an image
			BufferedImage image = MiscAWT.paint (new Object[] { info }, null, false, false, true);

			// Create a document whose canvas bounds are defined by the image bounds
			
			VisualImage image2 = new VisualImage (image);
			Rectangle2D imageBounds = image2.getBounds ();
			VisualCanvas canvas = new VisualCanvas (Color.white, (int) imageBounds.getWidth (), (int) imageBounds.getHeight ());
			// Fit the image to the canvas
			Rectangle2D canvasBounds = new Rectangle2D.Double (0, 0, imageBounds.getWidth (), imageBounds.getHeight ());
			AffineTransform transform = AffineTransformUtils.createTransform (imageBounds, canvasBounds);
			image2.setTransform (transform);
			if (suggestedName != null)
			{
				canvas.setName (suggestedName);
			}
			else
			{
				// The shared static counter numbers the unnamed documents. The first is plain
				// "Untitled", and the ones after it get "Untitled 2", "Untitled 3" and so on.
				emptyCanvasCounter ++;
				if (emptyCanvasCounter < 2)
				{
					canvas.setName (Strings.Get ("PixieFrame.Untitled"));
				}
				else
				{
					canvas.setName (Strings.Get ("PixieFrame.Untitled") + " " + emptyCanvasCounter);
				}
			}
			// Mark the image as the page's main image.
			image2.setValue ("main image", Boolean.TRUE);
			canvas.add (image2, true);
			image2.resampleCachedPreview (true);
			
			document = new Pixie3Document (canvas);
			document.setName (getNewDocumentName ());
		}
		else
		{
			System.err.println ("Trying to load object of type " + info.getClass ());
		}
		return document;
	}

	static int emptyCanvasCounter = 0;

	JDialog batchConverterDialog;

	PixieStatusBar statusBar;
	PixieMagnificationPanel magnificationPanel;
	PixieInspectorTabs inspectorTabs;
	public PixieActions actions;
	public PixieInspector inspector;
	protected PixiePaintToolsSheet paintToolsSheet;
	protected PxGlueEditor glueEditor;
	PixieLibraryPanel libraryPanel;
	
	LocalizedCheckBoxMenuItem viewPageItem;
	LocalizedCheckBoxMenuItem viewStoryboardItem;
	LocalizedCheckBoxMenuItem viewFullscreenItem;
	LocalizedCheckBoxMenuItem rulersItem;
	LocalizedCheckBoxMenuItem guidesItem;
	LocalizedCheckBoxMenuItem guidesLockItem;
	LocalizedCheckBoxMenuItem guidesSnapItem;
	PixieProjectMenu projectMenu;
	LocalizedMenuItem guidesClearItem;
	LocalizedMenu unitsMenu;
	LocalizedCheckBoxMenuItem percentsMenuItem;
	LocalizedCheckBoxMenuItem inchesMenuItem;
	LocalizedCheckBoxMenuItem pixelsMenuItem;
	LocalizedCheckBoxMenuItem centimetersMenuItem;
	LocalizedMenu fileMenu;
	
	@Override
	public void updateLocale (Locale locale)
	{
		super.updateLocale (locale);

		// Canvases get localized, too
		VisualCanvas[] canvases = getCanvases ();
		for (int i = 0; canvases != null && i < canvases.length; i ++)
		{
			canvases[i].updateLocale (locale);
		}
		
		// The batch converter dialog is dropped so that it will be rebuilt with strings in the new
		// locale.
		batchConverterDialog = null;
		
		projectMenu.updateLocale (locale);

		System.out.println ("updating Pixie locale to " + locale);
	}


	int adjustingControls = 0;

	
	@Override
	public void updateControls ()
	{
		// Counts nested calls, so a reentrant updateControls only brings the counter back to zero
		// in its outermost frame; the finally block keeps the count balanced even when an update
		// throws.
		adjustingControls ++;
		try
		{
			// Derive commonly needed variables
	
			FileDocumentEditor docEditor = getDocumentEditor ();
			SelectionModel selectionModel = docEditor == null ? null : docEditor.getSelectionModel ();
			ActionManager actionManager = docEditor == null ? null : docEditor.getActionManager ();
			VisualCanvasPanel vcp = getVisualCanvasPanel ();
			DocumentNode[] selection = selectionModel == null ? new DocumentNode[0] : selectionModel.getSelection ();
			CollaborationGroup collabGroup = getCollaborationGroup ();
			Pixie3Document doc = getPixieDocument ();
	
			boolean isLocal = docEditor != null && collabGroup instanceof LocalCollaborationGroup;
			// Networked and owned means this user is the group's owner. Anything networked and not
			// owned counts as shared, so the three flags are mutually exclusive and at most one is
			// true.
			boolean isNetworkedAndMine = docEditor != null && collabGroup != null && !isLocal && getCollaborationGroup ().getOwner ().equals (getCollaborationGroup ().getSelf ());
			boolean isNetworkedAndShared = docEditor != null && collabGroup != null && !isLocal && !isNetworkedAndMine;
			
			boolean isDirty = actionManager == null ? false : actionManager.isDirty ();
			boolean canUndo = actionManager == null ? false : actionManager.canUndo ();
			boolean canRedo = actionManager == null ? false : actionManager.canRedo ();

			boolean slideShow = isInSlideShow ();
			
			// ///// File menu
	
			boolean docOpen = docEditor != null;

			actions.saveImage.setEnabled (docOpen);
			actions.saveImageAs.setEnabled (docOpen);
			actions.saveCopyAs.setEnabled (docOpen);
			actions.saveImageAsTemplate.setEnabled (docOpen);

			actions.exportImage.setEnabled (docOpen);
			actions.exportDocument.setEnabled (docOpen);
	
			actions.print.setEnabled (docOpen);

			if (fileMenu != null)
			{
				boolean allowsCollab = isCollaborationEnabled ();
				
				actions.publishCollaborationGroup.setEnabled (allowsCollab && isLocal);
				actions.unpublishCollaborationGroup.setEnabled (allowsCollab && isNetworkedAndMine);
				actions.disconnectCollaborationGroup.setEnabled (allowsCollab && isNetworkedAndShared);
				actions.resyncCollaborationGroup.setEnabled (allowsCollab && isNetworkedAndShared);
				MiscAWT.setVisible (fileMenu, actions.publishCollaborationGroup, allowsCollab && isLocal);
				MiscAWT.setVisible (fileMenu, actions.unpublishCollaborationGroup, allowsCollab && isNetworkedAndMine);
				MiscAWT.setVisible (fileMenu, actions.disconnectCollaborationGroup, allowsCollab && isNetworkedAndShared);
				MiscAWT.setVisible (fileMenu, actions.chooseCollaborationGroup, allowsCollab);
				MiscAWT.setVisible (fileMenu, actions.showTeam, allowsCollab && isNetworkedAndMine);
				MiscAWT.setVisible (fileMenu, actions.resyncCollaborationGroup, allowsCollab && isNetworkedAndShared);
				
				// Once collaboration is enabled and the group is not local, "Save Copy As" takes
				// the place of "Save As" in the menu, and exactly one of the two is ever visible.
				boolean showSaveCopyAs = allowsCollab && ! isLocal;
				MiscAWT.setVisible (fileMenu, actions.saveImageAs, ! showSaveCopyAs);
				MiscAWT.setVisible (fileMenu, actions.saveCopyAs, showSaveCopyAs);
			}
			
			
			actions.showTeam.setEnabled (isNetworkedAndMine);

			boolean allowCloseAndDuplicate = docEditor != null;

			actions.closeImage.setEnabled (allowCloseAndDuplicate);
			actions.duplicateCanvas.setEnabled (allowCloseAndDuplicate);

			// /////Edit menu
	
			boolean isOnlyPageSelected = selection.length == 1 && selection[0] instanceof VisualCanvas && doc != null && doc.getPixiePageGroup ().getCanvasCount () == 1;
			
			boolean isLocked = false;
			
			boolean canDelete = docEditor != null && ! isOnlyPageSelected;
			boolean canCopy = docEditor != null;
			boolean canSelectAll = docEditor != null;
			boolean canDuplicate = false;
			boolean canUnselect = false;
			boolean canStartOver = false;
			boolean canPaste = false;
			boolean canUseLibrary = docEditor != null;
			boolean canGlue = false;

			canStartOver = isDirty && isLocal;
			canPaste = docEditor != null;
			canGlue = glueEditor == null ? false : glueEditor.shouldShow ();
				
			// In the default mode, one main image, background image, name text box, locked member
			// or protected member in the selection is enough to block delete. Unselect and
			// duplicate become possible as soon as any other member is selected.
			if (vcp != null && vcp.getMode () != PixiePreview.MARQUEE_MODE)
			{
				for (int i = 0; i < selection.length; i ++)
				{
					if (Pixie.isMainImage (selection[i]) || Pixie.isBackgroundImage (selection[i]) || VisualTextBox.isNameTextBox (selection[i]))
					{
						canDelete = false;
					}
					else
					{
						canUnselect = true;
						canDuplicate = true;
					}

					// Once a locked member has been found, the lock and protection checks are
					// skipped for the rest of the loop, because canDelete is already false.
					if (! isLocked && selection[i] instanceof VisualMember)
					{
						if (((VisualMember) selection[i]).isLocked ())
						{
							isLocked = true;
							canDelete = false;
						}
						if (((VisualMember) selection[i]).isProtected ())
						{
							canDelete = false;
						}
					}
				}
			}
			else if (vcp != null && vcp.getMode () == VisualCanvasPanel.MARQUEE_MODE)
			{
				// In marquee mode the edit actions follow the marquee region, not the selection
				// model, so copy is disabled while the marquee is empty.
				MarqueeListener marquee = VisualComponentControls.get (vcp, MarqueeListener.class);
				boolean hasSelection = marquee.hasSelection ();
				canDelete = hasSelection;
				canDuplicate = hasSelection;
				canCopy = hasSelection;
				canUnselect = hasSelection;
				canSelectAll = true;
			}
	
			// These root pane client properties drive the modified marker and the document proxy
			// icon in the window title.
			getRootPane ().putClientProperty ("windowModified", new Boolean (isDirty));
			File file = docEditor == null ? null : docEditor.getSavedFile ();
			getRootPane ().putClientProperty ("Window.documentFile", file);
	
			actions.copy.setEnabled (canCopy);
			actions.cut.setEnabled (canDelete);
			actions.delete.setEnabled (canDelete);
			actions.duplicateSelection.setEnabled (canDuplicate);
	
			actions.glue.setEnabled (canGlue);
			actions.selectAll.setEnabled (canSelectAll);
			actions.unselect.setEnabled (canUnselect);
	
			actions.undo.setEnabled (canUndo);
			actions.redo.setEnabled (canRedo);

			actions.paste.setEnabled (canPaste);
			actions.startOver.setEnabled (canStartOver);
			if (libraryPanel != null)
			{
				libraryPanel.setEnabled (canUseLibrary);
			}
			
			// //// View menu
			
			VisualCanvas vc = getCanvas ();
			
			boolean showDocumentViewItems = true;
			if (slideShow || vc == null)
			{
				showDocumentViewItems = false;
			}
	
			boolean isPageMode = "DEFAULT_APPLICATION_FRAME_MODE".equals (getMode ());
			boolean isStoryboardMode = "APPLICATION_FRAME_SLIDE_MODE".equals (getMode ());
	
			viewPageItem.setSelected (isPageMode);
			// Page and storyboard share the same shortcut key. Only the item that is not currently
			// active carries it, so the key always switches to the other view.
			if (isPageMode)
			{
				viewPageItem.setAccelerator (null);
			}
			else
			{
				viewPageItem.setAccelerator (KeyStroke.getKeyStroke (KeyEvent.VK_J, ActionList.shortcutKeyMask));
			}
	
			viewStoryboardItem.setSelected (isStoryboardMode);
			if (isStoryboardMode)
			{
				viewStoryboardItem.setAccelerator (null);
			}
			else
			{
				viewStoryboardItem.setAccelerator (KeyStroke.getKeyStroke (KeyEvent.VK_J, ActionList.shortcutKeyMask));
			}
	
			viewFullscreenItem.setEnabled (doc != null);
			viewFullscreenItem.setSelected (FullScreenWindow.isFullScreen ());
			
			// ///// Ruler menu
	
			rulersItem.setEnabled (showDocumentViewItems && docEditor != null);
			rulersItem.setSelected (areRulersVisible ());
			
			UnitConversion.Unit units = vc == null ? UnitConversion.Unit.PIXELS : vc.getUnits ();
			pixelsMenuItem.setSelected (units == UnitConversion.Unit.PIXELS);
			percentsMenuItem.setSelected (units == UnitConversion.Unit.PERCENTAGE);
			inchesMenuItem.setSelected (units == UnitConversion.Unit.INCHES);
			centimetersMenuItem.setSelected (units == UnitConversion.Unit.CENTIMETERS);
			
			Guides guides = vc == null ? null : vc.getGuides ();
			// The guide items are enabled from the menu items' current checked state, which is
			// read before they are resynced to the canvas guides further down.
			boolean guidesActive = guidesItem.isSelected ();
			boolean guidesLocked = guidesLockItem.isSelected ();
			boolean guidesExist = guides != null && guides.getGuidesCount () > 0;
			
			guidesClearItem.setEnabled (showDocumentViewItems && guidesActive && ! guidesLocked && guidesExist);
			guidesLockItem.setEnabled (showDocumentViewItems && guidesActive && guidesExist);
			guidesSnapItem.setEnabled (showDocumentViewItems && guidesActive && guidesExist);
			guidesItem.setEnabled (showDocumentViewItems && guidesExist);
			unitsMenu.setEnabled (showDocumentViewItems && areRulersVisible ());

			if (guides != null)
			{
				guidesItem.setSelected (guides.areVisible ());
				guidesLockItem.setSelected (guides.areLocked ());
				guidesSnapItem.setSelected (guides.isGuideSnapOn ());
			}
	
			// //// Document editors
			
			boolean isEditView = "DEFAULT_APPLICATION_FRAME_MODE".equals (getMode ());
	
			actions.importPages.setEnabled (docEditor != null);

			actions.addPage.setEnabled (docEditor != null);
			actions.addText.setEnabled (docEditor != null && isEditView);
			
			if (paintToolsSheet != null)
			{
				paintToolsSheet.updateControls ();
			}
			
			if (statusBar != null)
			{
				statusBar.updateControls ();
			}

			if (magnificationPanel != null)
			{
				magnificationPanel.updateControls ();
			}
				
			if (inspectorTabs != null)
			{
				inspectorTabs.updateControls ();
			}
			
			if (projectMenu != null)
			{
				projectMenu.updateControls ();
			}
			
			updateFrameTitle ();
		}
		finally
		{
			adjustingControls --;
		}
	}
	
	
	@Override
	public boolean usesMagnificationSlider ()
	{
		return false;
	}
	
	
	public void stopSounds ()
	{
		// Stop all sounds
		PxSoundEditor soundEditor = inspector.getSoundEditor ();
		if (soundEditor != null)
		{
			soundEditor.stopAll ();
		}
	}
	
	
	/**
	 * Stops all sounds, clears the canvas selection and ends any text editing in progress. It does
	 * nothing if there is no canvas panel.
	 */
	public void unselectControls ()
	{
		stopSounds ();
		
		// Unselect children
		VisualCanvasPanel vcp = getVisualCanvasPanel ();
		if (vcp == null)
			return;
		vcp.unselect ();
		Object obj = getSelectionModel ().getLeadingSelection ();
		if (obj instanceof VisualScrollPane)
		{
			// A scroll pane wraps its text box as child 0, so the text box is unwrapped before its
			// editing state is checked.
			obj = ((VisualScrollPane) obj).getChildAt (0);
		}
		if (obj instanceof VisualTextBox && ((VisualTextBox) obj).isEditing ())
		{
			VisualTextBox textBox = (VisualTextBox) obj;
			if (textBox.isEditing ())
			{
				setTextBoxEditing (textBox, false);
			}
		}
		vcp.repaint ();
	}
	

	@Override
	public void selectAll ()
	{
		// In a slide show, select-all selects every page of the document rather than the members
		// on the current page.
		if (isInSlideShow ())
		{
			// Select all slides
			Pixie3Document doc = getPixieDocument ();
			VisualCanvas[] canvases = doc.getPixiePageGroup ().getAllCanvases ();
			getSelectionModel ().setSelection (canvases);
		}
		else
		{
			VisualCanvasPanel vcp = getVisualCanvasPanel ();
			if (vcp != null)
			{
				// Any mode other than the default is switched to marquee mode. If the marquee then
				// selects something, that counts as the whole select-all.
				if (vcp.getMode () != ScrollablePreview.DEFAULT_MODE)
				{
					vcp.setMode (VisualCanvasPanel.MARQUEE_MODE);
				}
				if (vcp.selectAll ())
				{
					return;
				}
			}
	
			// Performed if there was no marquee
			VisualCanvas vc = getCanvas ();
			if (vc != null)
			{
				Vector<Object> children = new Vector<Object> ();
				for (int i = 0; i < vc.getChildCount (); i ++)
				{
					Object child = vc.getChildAt (i);
					// The main image, the background image and the name text box are left out of
					// the selection, which matches the rule that these can never be deleted.
					if (! Pixie.isMainImage (child) && ! Pixie.isBackgroundImage (child) && ! VisualTextBox.isNameTextBox (child))
					{
						children.add (child);
					}
				}
				DocumentEditor docEditor = getDocumentEditor ();
				docEditor.getSelectionModel ().setSelection (children.toArray (new DocumentNode[children.size ()]));
				vcp.getContentPanel ().requestFocus ();
				// After selecting the members, the panel goes back to the default mode so that the
				// selection stays in effect.
				vcp.setMode (ScrollablePreview.DEFAULT_MODE);
			}
		}
	}
}
