/*
 * Implements the main editing surface for a Pixie document: a canvas preview that paints,
 * hit-tests, builds context menus, handles drops and runs animations on top of
 * ImageBlenderPreview. The constructor wires paint-mode listeners, a stamp painter,
 * page-navigation keys and a preference listener, and the overridden hooks protect the main and
 * background images from selection, moving, nudging and handle drawing. A shared transparency
 * listener fades stickers under the mouse while a paint mode is active, stepping opacity on a 50
 * ms timer. setCanvas and setMode keep the animation list in step with the current canvas and
 * mode, starting animations only in playback mode.
 */
package com.t4l.ib.pixie;

import com.t4l.Tech4Learning;
import com.t4l.UserCancelledException;
import com.t4l.action.BackgroundRunnableScheduler;
import com.t4l.audio.AudioEntry;
import com.t4l.audio.AudioUtilities;
import com.t4l.awt.PreviewMouseWheelListener;
import com.t4l.awt.Repaintable;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.SelectionModel;
import com.t4l.doc.VisualDocumentEditor;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.CompoundObjectEditor;
import com.t4l.editor.EditMenuEditor;
import com.t4l.editor.Editor;
import com.t4l.editor.SpellCheckEditor;
import com.t4l.error.ErrorManager;
import com.t4l.ib.ImageBlenderPreview;
import com.t4l.ib.pixie.importPages.PixiePage;
import com.t4l.ib.pixie.painttools.StampPainter;
import com.t4l.io.MiscIO;
import com.t4l.io.location.FileLocation;
import com.t4l.math.UnitConversion;
import com.t4l.net.ExtendedURL;
import com.t4l.prefs.PreferenceManager;
import com.t4l.slideshow.FullScreenWindow;
import com.t4l.swing.MessageDialog;
import com.t4l.swing.ScrollablePreview;
import com.t4l.swing.TaskDescription;
import com.t4l.tree.DocumentNode;
import com.t4l.util.BasicWeaklyReferencedPropertyChangeListener;
import com.t4l.util.Strings;
import com.t4l.visual.ImageSelection;
import com.t4l.visual.VisualAnimation;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.controls.MarqueeListener;
import com.t4l.visual.controls.VisualComponentControls;
import com.t4l.visual.controls.VisualPaintControls;
import com.t4l.visual.controls.VisualShapeControls;
import com.t4l.visual.controls.VisualTransformControls;
import com.t4l.visual.swing.DroppableVisualCanvasPanel;
import com.t4l.visual.swing.VisualCanvasPanel;
import com.t4l.visual.swing.listeners.EyedropperListener;
import com.t4l.window.WindowManager;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSlider;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.MouseInputAdapter;

import org.apache.commons.lang.ArrayUtils;

public class PixiePreview extends ImageBlenderPreview
{		
	private static final long serialVersionUID = 1L;
	public static final String HAS_BEEN_ADJUSTED_YET_KEY = "has been adjusted yet";
	
	  /**
	   * Adds a stamp-painting mode to the workspace modes of the base preview; STAMP_MODE below
	   * exposes it under the same name as the inherited mode constants.
	   */
	  public enum PixieWorkspaceMode implements ScrollablePreview.WorkspaceMode {
	    STAMP_MODE
	  }
	  public static final ScrollablePreview.WorkspaceMode STAMP_MODE = PixieWorkspaceMode.STAMP_MODE;	
	
	public boolean isSelectedCanvasOutlined() 
	{
		return false;
	}
	
	/**
	 * The base painting gets its own copy of the Graphics from create(), so transform or color
	 * changes it makes do not carry into the focus line drawn after it.
	 */
	public void paintContents(Graphics2D g, AffineTransform screenTransform, AffineTransform abstractTransform, Rectangle2D bounds)
	{
		super.paintContents((Graphics2D)g.create(), screenTransform, abstractTransform, bounds);
		
		// faint line along the top edge while the content panel has no focus
		if (!getContentPanel().hasFocus())
		{
			g.setTransform(screenTransform);
			int w = getContentPanel().getWidth();
			// Alpha 10 of 255 keeps the line barely visible; the 3-pixel stroke and the 1.5-pixel
			// stroke on top of it make a soft edge.
			g.setColor(new Color(0, 0, 0, 10));
			g.setStroke(new BasicStroke(3.0f));
			g.drawLine(0, 0, w, 0);
			g.setStroke(new BasicStroke(1.5f));
			g.drawLine(0, 0, w, 0);
		}
	}
	
	/**
	 * Only the primary preview registers itself as the editor's canvas panel; full-screen previews
	 * are built with primary set to false, so they share the editor without replacing it.
	 */
	public PixiePreview(PixieFrame frame, VisualDocumentEditor visualEditor, boolean primary)
	{
		super(frame, visualEditor, primary);
		
		setContentInsets(new Insets(15,15,15,15));
		
		if (primary)
		  visualEditor.setVisualCanvasPanel(this);
		
		documentEditor = visualEditor;
		this.frame = frame;
		contents = getContentPanel();
		
		removeVisualComponentControls(VisualPaintControls.class);
		removeVisualComponentControls(VisualShapeControls.class);
		
		setDragAlpha(1.0f);
		setRulerUnits(UnitConversion.Unit.PERCENTAGE);
    setZoom("ZOOM TO FIT");
    
    setBorder(BorderFactory.createLoweredBevelBorder());
    VisualShapeControls.setAddingPointsEnabled(false);
    
    // The stamp painter receives mouse, motion and key events only while the preview is in
    // STAMP_MODE.
    StampPainter stampPainter = new StampPainter(frame, this);
    addMouseListener(stampPainter, STAMP_MODE);
    addMouseMotionListener(stampPainter, STAMP_MODE);
    addKeyListener(stampPainter, STAMP_MODE);    
    
    MarqueeListener ml = VisualComponentControls.get(this, MarqueeListener.class);
    ml.setCropping(false);
    ml.setPasteInMarqueeMode(true);
    
    // One shared listener is added for every fading mode, so stickers fade under the mouse in any
    // paint mode, stamp mode included.
    for (int a=0; a<fadingModes.length; a++)
    {
    	addMouseListener(transparencyMouseListener, fadingModes[a]);
    	addMouseMotionListener(transparencyMouseListener, fadingModes[a]);
    }
    
    // so you can get out of the library selection mode simply by double clicking
    contents.addMouseListener(new MouseAdapter()
    {
    	public void mouseClicked(MouseEvent e)
    	{
    		if (e.getClickCount() == 2) 
    		{
    			PixieFrame pf = PixiePreview.this.frame;
    			if (PixieFrame.InspectorMode.LIBRARY.equals(pf.getInspectorMode())) pf.setInspectorMode(PixieFrame.InspectorMode.DEFAULT);
    		} 
    	}
    });
    
    setBorder(null);
    setIncludeLineBorders(false);
    
    controls.add(stampPainter.getVisualComponentControls());
		
		// Arrow keys move between pages: right and left step one page, up and down jump to the
		// first and last page.
		defineAction(this, KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, 0), frame.actions.nextPage);
		defineAction(this, KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, 0), frame.actions.prevPage);
		defineAction(this, KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0), frame.actions.firstPage);
		defineAction(this, KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0), frame.actions.lastPage);
		
		VisualTransformControls vtc = VisualComponentControls.get(this, VisualTransformControls.class);
		vtc.setDoubleClickCyclingHandles(false);
		
		// re-run by name whenever a roaming preference changes
		updateScalingHandles();
		PreferenceManager.roaming.addPropertyChangeListener(
				new BasicWeaklyReferencedPropertyChangeListener<>(this, "updateScalingHandles"));
		
		setAntialiasingImages(true);
	}
	
	/**
	 * Reads the "show.transform.controls" preference, defaulting to true, and shows or hides every
	 * transform control attached to the document editor, so all previews of that editor follow the
	 * same setting.
	 */
	private void updateScalingHandles()
	{
		boolean showControls = PreferenceManager.roaming.getBoolean("show.transform.controls", true);
	
		DocumentEditor docEditor = getDocumentEditor();
		VisualTransformControls[] vtc = VisualComponentControls.get(docEditor, VisualTransformControls.class);
		for (VisualTransformControls v : vtc) v.setVisible(showControls);
	}	
	
  /**
   * Lists the paint modes; the same array decides where the fading listener is installed, what
   * isPaintMode reports and when updateEverything fades stickers.
   */
  protected static final ScrollablePreview.WorkspaceMode[] fadingModes = { 
    MARQUEE_MODE, BRUSH_MODE, ERASER_MODE, LINE_MODE, FLOOD_MODE, AIRBRUSH_MODE, GRADIENT_MODE, CLONE_MODE, SMUDGE_MODE, BLENDER_MODE, EFFECTS_MODE, SHAPES_MODE, STAMP_MODE}; 	
  
  public static boolean isPaintMode(ScrollablePreview.WorkspaceMode vcpMode)
  {
  	return ArrayUtils.indexOf(fadingModes, vcpMode) != -1;
  }
	/**
	 * Fades fadeable members under the mouse toward half opacity and eases all others back to full
	 * opacity, in steps of 0.05 per update, with the level kept as the transient value
	 * "temp.opacity".
	 */
	MouseInputAdapter transparencyMouseListener = new MouseInputAdapter()
	{
		// Stands in for a missing "temp.opacity" value, so a member never faded is treated as
		// fully opaque.
		Number ONE = new Float(1.0f);
		Point2D mouseLoc;
		// Re-run by the 50 ms timer so fading goes on while the mouse is still; each run makes at
		// most one 0.05 step per member.
		Runnable fadeRunnable = new Runnable()
		{
			public void run()
			{
				updateEverything(false);
			}
		};
		// Updates opacities before storing the new location, so each update tests members against
		// the location from the previous event.
		private void mouseEvent(MouseEvent e, boolean clearAllFadedness)
		{
			updateEverything(clearAllFadedness);
			mouseLoc = transformToAbstract(e.getPoint());
		}
		public void mouseMoved(MouseEvent e)
		{
			mouseEvent(e, false);
		}
		// Leaving the panel passes clearAllFadedness, which sends every member down the restore
		// branch until all are back to full opacity.
		public void mouseExited(MouseEvent e)
		{
			mouseEvent(e, true);
		}
		public void mouseEntered(MouseEvent e)
		{
			mouseEvent(e, false);
		}	
		// Image selections, the main image and the background image never fade; only other members
		// such as stickers do.
		private boolean isFadeable(VisualMember m)
		{
			if (m instanceof ImageSelection)
				return false;
			
			return !Pixie.isMainImage(m) && !Pixie.isBackgroundImage(m);
		}	
		// Does nothing without a canvas, before the first mouse event or when the
		// "fadeStickersOut" preference is off. For example, a sticker at 1.0 under the mouse drops
		// to 0.95, 0.9 and so on across about ten timer runs until it is no longer above 0.5; once
		// the mouse leaves it, it climbs back by 0.05 per run.
		private void updateEverything(boolean clearAllFadedness)
		{
			final VisualCanvas vc = getCanvas();
			if (vc == null || mouseLoc == null || !PreferenceManager.roaming.getBoolean("fadeStickersOut", true))
				return;
			
			boolean anyChanges = false;
			boolean inFadingMode = false;
			
			WorkspaceMode mode = getMode();
			
			for (int a=0; a<fadingModes.length; a++)
			{
				if (mode == fadingModes[a])
					inFadingMode = true;
			}
			// The eyedropper flag on the canvas disables fading even inside a paint mode, so
			// sampled colors come from members at their real opacity.
			Boolean inEyeDropper = (Boolean)getCanvas().getValue("key.eyedropper.mode");
			if (inEyeDropper != null && inEyeDropper)
				inFadingMode = false;
			for (int a=0; a<vc.getChildCount(); a++)
			{
				boolean changed = false;
				VisualMember m = (VisualMember)vc.getChildAt(a);
				if (inFadingMode && !clearAllFadedness
						&& isFadeable(m)
						&& m.contains(mouseLoc))
				{
					Number opacity = (Number)m.getTransientValue("temp.opacity");
					if (opacity == null) opacity = ONE;
					// Opacity is only lowered while it is still above 0.5, which keeps a faded
					// member at least about half visible.
					if (opacity.floatValue() > .5f)	// fade to this much at minimum
					{
						opacity = new Float(opacity.floatValue() - .05f);
						m.setTransientValue("temp.opacity", opacity, true);
						changed = true;
					}
				}
				else
				{
					Number opacity = (Number)m.getTransientValue("temp.opacity");
					if (opacity == null) opacity = ONE;
					if (opacity.floatValue() < 1.0f)
					{
						opacity = new Float(opacity.floatValue() + .05f);
						m.setTransientValue("temp.opacity", opacity, true);
						changed = true;
					}
				}
				if (changed)
				{
					// Only members whose opacity changed are repainted.
					getRepaintable().repaint(new Object[]{m});
					anyChanges = true;
				}
			}	
			// The timer keeps rescheduling while any member changed and is stopped once every
			// opacity has settled, so an idle canvas does no timed work.
			if (anyChanges)
				BackgroundRunnableScheduler.scheduleTimedRunnable(fadeRunnable, 50);
			else 
				BackgroundRunnableScheduler.stopRunnable(fadeRunnable);
		}
		public void mouseDragged(MouseEvent e)
		{
			mouseMoved(e);
		}
	};

	/**
	 * Builds a separate non-primary preview on the same document editor for the full-screen window
	 * and floats the control bar over its content panel, at the anchor saved in the
	 * "pixie.fullscreen.controlbar.anchor" preference ("bottom" by default).
	 */
	protected VisualCanvasPanel createFullScreenPanel(FullScreenWindow w)
	{
		PixieFrame appFrame = (PixieFrame)getApplicationFrame();
		PixiePreview preview = new PixiePreview(appFrame, appFrame.getDocumentEditor(), false);
		
		// add the floating control bar with buttons etc.
		PixieFullScreenControlBar controlBar = new PixieFullScreenControlBar(appFrame, w, preview);
		// control bar's position is restored
		String anchor = PreferenceManager.roaming.getString("pixie.fullscreen.controlbar.anchor", "bottom");
		controlBar.installFloating(preview.getContentPanel(), anchor);		
		
		return preview;
	}	
	
	/**
	 * One popup is reused for every right-click; it is emptied and refilled each time it is built.
	 */
	JPopupMenu contextualMenu = new JPopupMenu();
	JPanel contents;
	Editor[] editors;
	/**
	 * -1 means the menu font size has not been read yet; the first call caches it.
	 */
	float menuItemFontSize = -1;
	/**
	 * Hit-tests again at the mouse point and does not use the component passed in, falling back to
	 * the frame's canvas. A click on the canvas or the main image is treated as a click on the
	 * main image. In marquee mode any member other than an image selection becomes the main image,
	 * and in any other non-default mode the target is always the main image. Returns true when a
	 * menu is open or about to open, false when no editor added an item.
	 */
	public boolean showContextualMenu(WorkspaceMode mode, VisualComponent c, MouseEvent e)
	{
		// Reads the MenuItem font from the look and feel, or uses 14 if it defines none.
		if (menuItemFontSize == -1)
		{
			menuItemFontSize = 14;
			Font f = UIManager.getFont("MenuItem.font");
			if (f != null)
				menuItemFontSize = f.getSize2D();
		}
				
		c = getComponentAtPoint(transformToAbstract(e.getPoint()), true, 0.0f, false, false, true, false);
		if (c == null)
		{
			c = frame.getCanvas();
		}

		boolean mainImage = false;
		if (c instanceof VisualImage && 
			c.getValue("main image") != null &&
			c.getValue("main image").equals(Boolean.TRUE))
		{
			mainImage = true;
		}
		if (c instanceof VisualCanvas)
		{
			mainImage = true;
			c = Pixie.getMainImage((VisualCanvas)c);
		}
		if (mode == MARQUEE_MODE)
		{
			if (c instanceof VisualMember && !(c instanceof ImageSelection))
				c = Pixie.getMainImage(getCanvas());
		}
		else if (mode != DEFAULT_MODE && mode != MARQUEE_MODE)
		{
			c = Pixie.getMainImage(getCanvas());
		}

		// Returns before rebuilding so the items of an open menu are not replaced under the user.
		if (isPopupVisible())	// do not recompose while the menu is open
			return true;
		
		// The editor list is fetched from the inspector once and cached for later menus.
		if (editors == null)
			editors = frame.inspector.getEditorInspectorSheet().getEditors();
		contextualMenu.removeAll();
		
		for (int a=0; a<editors.length; a++)
		{
			// Spell-check suggestions go in first and only for unlocked targets; when any are
			// added, the editors' normal items are skipped below.
			if (editors[a] instanceof SpellCheckEditor && !c.isLocked())
				((SpellCheckEditor)editors[a]).updateContextualMenuSuggestions(contextualMenu, c, transformToAbstract(e.getPoint()), e);
		}
		
		SelectionModel selectionModel = getSelectionModel();
		// The mode and selection stay as they are when the target is already selected, when the
		// main image is clicked while it is part of the selection, or in pointer or marquee mode;
		// otherwise the target becomes the single selection in pointer mode.
		if (selectionModel.contains(c) ||
				(mainImage && Pixie.containsMainImage(selectionModel.getSelection())) ||
			 getMode() == DEFAULT_MODE || getMode() == MARQUEE_MODE) // do not reset the mode if it's marquee or pointer
		{
		}
		else
		{
			setMode(DEFAULT_MODE);
			selectionModel.setSingleSelection(c);				
		}
		
		if (contextualMenu.getComponentCount() == 0)
		{
			// The main image only offers the edit menu's paste item, after that editor's selected
			// objects are cleared.
			if (mainImage)
			{
				for (int a=0; a<editors.length; a++)
				{
					if (editors[a] instanceof EditMenuEditor)
					{
						((EditMenuEditor)editors[a]).clearSelectedObjects();
						contextualMenu.add(((EditMenuEditor)editors[a]).pasteItem);
					}
				}
			}
			else
			{
				for (int a=0; a<editors.length; a++)
				{
					// Compound editors are opened up so each visible sub-editor adds its own
					// items.
					if (editors[a] instanceof CompoundObjectEditor)
					{
						Editor[] subEditors = ((CompoundObjectEditor)editors[a]).getEditors();
						for (int i=0; i<subEditors.length; i++)
						{
							if (subEditors[i].shouldShow())
								subEditors[i].updateContextualMenu(contextualMenu, c, transformToAbstract(e.getPoint()));
						}
					}
					else if (editors[a].shouldShow())
					{
						editors[a].updateContextualMenu(contextualMenu, c, transformToAbstract(e.getPoint()));
					}
				}
			}
		}
		if (contextualMenu.getComponentCount() > 0)
		{
			for (int a = 0; a < contextualMenu.getComponentCount(); a++)
			{
				if (contextualMenu.getComponent(a) instanceof JMenuItem)
				{
					JMenuItem i = (JMenuItem)contextualMenu.getComponent(a);
					// Items are shown two points larger than the menu font, for example 13 becomes
					// 15.
					i.setFont(i.getFont().deriveFont(menuItemFontSize + 2));
				}
			}
			contextualMenu.setSize(contextualMenu.getPreferredSize());
			// Showing is deferred to a later event on the Swing thread, after the current mouse
			// event has been handled.
			Runnable runnable = new ShowContextualMenuRunnable(e.getPoint());	
			SwingUtilities.invokeLater(runnable);
			
			return true;
		}
		else
		{
			return false;
		}
	}
	
	/**
	 * Opens the shared menu at the stored point relative to the content panel, but skips it if the
	 * panel is no longer on screen by the time this runs.
	 */
	class ShowContextualMenuRunnable implements Runnable
	{
		Point mouseLoc;
		public ShowContextualMenuRunnable(Point p)
		{
			mouseLoc = p;
		}
		public void run()
		{
			if (contents.isShowing())
			{
				contextualMenu.show(contents, mouseLoc.x, mouseLoc.y);
			}
		}
	}
	
	/**
	 * Uses 100 as a placeholder size while no canvas is set; the width below does the same.
	 */
	public int getContentsHeight() 
	{
		VisualCanvas canvas = getCanvas();
		if (canvas == null)
			return 100;
		else
			return canvas.getHeight();
	}

	public int getContentsWidth() 
	{
		VisualCanvas canvas = getCanvas();
		if (canvas == null)
			return 100;
		else
			return canvas.getWidth();
	}
	DocumentEditor documentEditor;
	/**
	 * Ignores a request for the current mode or any request while no canvas is set. For eyedropper
	 * mode the mode it will return to decides whether paint-mode setup applies; every non-pointer
	 * mode switches the inspector to paint and clears the selection, except marquee mode with a
	 * non-empty selection made only of image selections. Animations run only in playback mode.
	 */
	public void setMode(ScrollablePreview.WorkspaceMode mode)
	{
		VisualCanvas canvas = getCanvas();
		if (getMode() == mode || canvas == null)
			return;
	
		WorkspaceMode effectiveMode = mode;
		if (effectiveMode == EYEDROPPER_MODE)
		{
			effectiveMode = EyedropperListener.getModeToRevertTo(this);
		}
		if (effectiveMode != DEFAULT_MODE)
		{
			frame.setInspectorMode(PixieFrame.InspectorMode.PAINT);
			
			boolean resetSelection = true;
			if (mode == MARQUEE_MODE)
			{
				// a selection made only of image selections is kept
				Object [] nodes = (Object [])getSelectionModel().getSelection();
				resetSelection = nodes.length <= 0;
				for (int a=0; a<nodes.length; a++)
				{
					if (!(nodes[a] instanceof ImageSelection))
						resetSelection = true;
				}
			}
			
			if (resetSelection)
			{
				// A failure while clearing the selection is reported to ErrorManager and the mode
				// change still goes ahead.
				try {
					getSelectionModel().setSelection(null);
				} catch(Exception e) {
					ErrorManager.println(e);
				}
			}
		}
		super.setMode(mode);
		
		if (mode == PLAYBACK_MODE)
			startAnimations();
		else
			stopAnimations();
	}
	
	Vector<VisualAnimation> animations = new Vector<VisualAnimation>();
	JSlider magnificationSlider;
	AudioEntry audioEntryX = null;
	
	/**
	 * Returns at once when the canvas is unchanged. The mode is read before the base call so it
	 * can be reapplied after it; with no previous canvas it becomes pointer mode. The animation
	 * list is rebuilt from the new canvas, and the first canvas shown is zoomed to fit.
	 */
	public void setCanvas(VisualCanvas canvas, boolean appendToHistory)
	{
		boolean wasNull = getCanvas() == null;
		
		if (getCanvas() == canvas)
			return;
		
		WorkspaceMode currentMode = getMode();
		if (getCanvas() == null)
			currentMode = DEFAULT_MODE;
		
		if (canvas != null)
		{
			// The new canvas takes the preview's ruler units, which the constructor sets to
			// percentage.
			canvas.setUnits(getRulerUnits());
			
			Dimension size = new Dimension(canvas.getWidth(), canvas.getHeight());
			this.setMaximumSize(size);
		}
		
		super.setCanvas(canvas, appendToHistory);
		
		if (canvas != null)
		{
			frame.setSelectedCanvas(canvas);
		}
		
		// Animations of the old canvas are stopped and dropped before those of the new canvas are
		// collected.
		clearRepaintables();
		if (canvas != null)
		{
			setRepaintables(canvas, getRepaintable());
		}
		
		if (getMode() == PLAYBACK_MODE)
			startAnimations();
		else
			stopAnimations();	
		setMode(currentMode);

		if (wasNull)
			setZoom(getZoom("ZOOM TO FIT"));
	}
	
	public void clearRepaintables()
	{
		stopAnimations();
		animations.clear();
	}
	
	/**
	 * Walks the tree depth first; every VisualAnimation at any depth gets the repaintable and is
	 * appended to the list, and the children of animations are searched as well.
	 */
	public void setRepaintables(DocumentNode node, Repaintable repaintable)
	{
		int c = node.getChildCount();
		for (int i = 0; i < c; i++)
		{
			DocumentNode child = node.getChildAt(i);
			if (child instanceof VisualAnimation)
			{
				VisualAnimation va = (VisualAnimation)child;
				va.setRepaintable(repaintable);
				
				animations.add(va);
			}
			
			if (child.getChildCount() > 0)
				setRepaintables(child, repaintable);
		}
	}
	
	public void startAnimations()
	{
		// The list is rebuilt from the tree here, so each animation is listed and started once.
		animations.clear();
		setRepaintables(getCanvas(), getRepaintable());

		for(int i = 0; i < animations.size(); i++)
		{
			VisualAnimation s = animations.get(i);
			s.start();
		}
	}
	
	/**
	 * Acts on the current list only; clearRepaintables calls this before emptying the list so old
	 * animations are stopped first.
	 */
	public void stopAnimations()
	{
		for(int i = 0; i < animations.size(); i++)
		{
			VisualAnimation s = animations.get(i);
			s.stop();
		}
	}
	public void pauseAnimations()
	{
		for(int i = 0; i < animations.size(); i++)
		{
			VisualAnimation s = animations.get(i);
			s.pause();
		}
	}
	
	/**
	 * An image selection always gets handles; the main image, the background image and the canvas
	 * never do; all other members follow the base rule.
	 */
	public boolean isDrawingHandles(VisualComponent c)
	{
		if (c instanceof ImageSelection)
			return true;
		
		if (Pixie.isMainImage(c))
			return false;

		if (Pixie.isBackgroundImage(c))
			return false;
		
		if (c instanceof ImageSelection)
			return false;
		
		if (c instanceof VisualCanvas)
			return false;

		return super.isDrawingHandles(c);
	}	
	
	/**
	 * Outlines are hidden for the main image, the background image, image selections and the
	 * canvas; others follow the base rule.
	 */
	public boolean isDrawingOutline(VisualComponent c)
	{
		if (Pixie.isMainImage(c))
			return false;

		if (Pixie.isBackgroundImage(c))
			return false;
		
		if (c instanceof ImageSelection)
			return false;
		
		if (c instanceof VisualCanvas)
			return false;
		
		return super.isDrawingOutline(c);
	}
	
	/**
	 * Painting tools always paint into the main image of the frame's current canvas.
	 */
	public VisualMember getPainterMember()
	{
		return Pixie.getMainImage(frame.getCanvas());
	}
	
	/**
	 * In marquee mode only image selections can be picked, in any other non-pointer mode nothing
	 * can, and in pointer mode everything except the main image, the background image, the canvas
	 * and name text boxes.
	 */
	public boolean isVisualComponentSelectable(VisualComponent c)
	{
		if (mode == MARQUEE_MODE)
			return (c instanceof ImageSelection);
		else if (mode != DEFAULT_MODE)
			return false;
		
		boolean b = (Pixie.isMainImage(c) || 
									Pixie.isBackgroundImage(c) ||
									c instanceof VisualCanvas || VisualTextBox.isNameTextBox(c));
		return !b;
	}
	
	/**
	 * Folders and image files are added to the document; for a Pixie 2 or 3 file the user chooses
	 * between opening it as a new document (button 0) and adding its pages (button 1), and closing
	 * the dialog another way throws UserCancelledException. Audio is matched by the URL suffix;
	 * anything else goes to the base rule.
	 */
	protected DropResponse getDropResponse(ExtendedURL url, final VisualComponent dropObject)
	{
		File file = url.createFile();
		if (file != null && file.isDirectory())
		{
			return DropResponse.ADD_TO_DOCUMENT;
		}
		if (file != null)
		{
			File parent = file.getParentFile();
			if (Tech4Learning.getPixie3FileFilter().accept(parent, file.getName()) ||
					Tech4Learning.getPixie2FileFilter().accept(parent, file.getName()))
			{
				String dialogTitle = Strings.Get("Pixie.dropPixieDocDialog.title");
				String message = Strings.Get("Pixie.dropPixieDocDialog.message", file.getName());
				String [] buttons = new String[] { Strings.Get("Pixie.dropPixieDocDialog.open"), Strings.Get("Pixie.dropPixieDocDialog.add")};
				
				int i = MessageDialog.showDialog(WindowManager.getForemostWindow(), dialogTitle, MessageDialog.QUESTION_ICON, message, null, buttons, null, null, null, true, false);
				
				if (i == 0)
				{
					return DropResponse.OPEN_AS_NEW_DOCUMENT;
				}	
				if (i == 1)
				{
					return DropResponse.ADD_TO_DOCUMENT;
				}	
				throw new UserCancelledException();
			}
			else if (Tech4Learning.getGraphicImageFileFilter().accept(parent, file.getName()))
			{
				return DropResponse.ADD_TO_DOCUMENT;
			}
		}
		String suffix = MiscIO.getSuffix(url.toString());	// cannot use file here as we may have a web URL
		if (AudioUtilities.supportsReadingFileType(suffix))
		{
			return DropResponse.ADD_TO_DOCUMENT;
		}
		return super.getDropResponse(url, dropObject);
	}
	
	/**
	 * Reads the file's pages, turns them into canvases and adds all of them to the frame at once,
	 * with the task's progress set to indeterminate throughout.
	 */
	protected void importPages(File pixieFile, TaskDescription task)
	{
		task.setIndeterminate(true);
		task.setNote(Strings.Get("Pixie.dropImportDialog.message", pixieFile.getName()));

		Vector<PixiePage> pages = new Vector<PixiePage>();
		Vector<VisualCanvas> canvases = new Vector<VisualCanvas>();		
		PixiePage.getPages(new FileLocation(pixieFile), pages, task);
		PixiePage.getCanvases(pages.toArray(new PixiePage[pages.size()]), canvases, task);
		
		frame.addCanvas(canvases.toArray(new VisualCanvas[canvases.size()]), ApplicationFrame.CanvasAdditionMode.MODE_DEFAULT, true);	
	}
	
	/**
	 * Imports each Pixie file as pages and sets its entry in the passed array to null; only the
	 * remaining URLs go to the base class. For example, three URLs whose middle one is a Pixie
	 * file give ctr 2 and a new array of the first and third.
	 */
	protected void addFiles(ExtendedURL[] urls, Point p, int dropAction, final TaskDescription task, final VisualComponent dropObject) throws Exception
	{
		int ctr = 0;
		for (int a=0; a<urls.length; a++)
		{
			File file = urls[a].createFile();
			if (file != null)
			{
				File parent = file.getParentFile();
				if (Tech4Learning.getPixie3FileFilter().accept(parent, file.getName()) ||
						Tech4Learning.getPixie2FileFilter().accept(parent, file.getName()))
				{
					importPages(file, task);
					urls[a] = null;
				}
			}
			if (urls[a] != null)
				ctr++;
		}
		// drop the urls that were imported as pages
		if (ctr != urls.length)
		{
			ExtendedURL [] newArray = new ExtendedURL[ctr];
			ctr = 0;
			for (int a=0; a<urls.length; a++)
				if (urls[a] != null)
					newArray[ctr++] = urls[a];
			urls = newArray;
		}
		
		super.addFiles(urls, p, dropAction, task, dropObject);
	}
	
	/**
	 * If the main image or the background image is among the selected objects, nothing is nudged
	 * at all, not even the other selected members.
	 */
	public void nudge(int dir)
	{
		Object [] obj = (Object [])documentEditor.getSelectionModel().getSelection();
		for (int i=0; i<obj.length; i++)
		{
			if (Pixie.isMainImage(obj[i]) || Pixie.isBackgroundImage(obj[i]))
				return;
		}
		super.nudge(dir);
	}
	
	/**
	 * The main image, the background image and name text boxes can never be moved, whatever the
	 * base rule allows.
	 */
	public boolean isTranslatable(VisualMember visualMember)
	{
		return super.isTranslatable(visualMember) && 
					!Pixie.isMainImage(visualMember) && 
					!Pixie.isBackgroundImage(visualMember) &&
					!VisualTextBox.isNameTextBox(visualMember);
	}
	
	/**
	 * The mouse wheel scrolls the view by default.
	 */
	public PreviewMouseWheelListener.Behavior getDefaultMouseWheelBehavior()
	{
		return PreviewMouseWheelListener.Behavior.SCROLL;
	}
	
	PixieFrame frame;
}
