package com.t4l.editor;

import com.google.common.collect.Sets;
import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.awt.MeasuredDimension2D;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.math.UnitConversion;
import com.t4l.prefs.PreferenceManager;
import com.t4l.tree.Document;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.action.ResizeCanvasAction;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.util.Set;
import java.util.Vector;

/**
 * Provides some useful implementations for relevant
 * canvas dimension manipulation, including methods to
 * set the overall dimensions of the canvases, as well as the
 * individual width and height.
 */
public abstract class CanvasDimensionsEditor extends Editor {

  /**
   * Key for the name of the on-screen units.
   */
  public static final String KEY_UNITS_NAME = "onscreen units name";

  /**
   * Units that will be displayed by default.
   */
  UnitConversion.Unit units = UnitConversion.Unit.PIXELS;

  /**
   * Anchor at which to anchor the canvas when resizing it.
   */
  int anchor = -1;

  /**
   * The dimensions most recently set.
   */
  MeasuredDimension2D newDimensions;

  /**
   * True if we should scale after changing the canvas
   * dimensions.
   *
   * <p>The default is true.</p>
   */
  boolean scale = true;

  /**
   * This method ultimately sets the canvas dimensions.
   *
   * @param newDimensions New dimensions for the canvas to adopt.
   * @param scale True if contents should be scaled to fit new dimensions.
   * @param anchor Indicates the anchor to stay against when resizing
   * @param resolution The resolution of the canvas
   * @param eventKey The event key passed on to the action
   */
  public void setDimensions(
    MeasuredDimension2D newDimensions, boolean scale, int anchor, float resolution, Object eventKey) {
      this.newDimensions = newDimensions;
      this.scale = scale;
      this.anchor = anchor;

      // The size is clamped to at least 1 in each axis. The passed object is changed in place and
      // is also kept as newDimensions.
      if (newDimensions.getWidth() <= 0)
        newDimensions.setWidth(1);
      if (newDimensions.getHeight() <= 0)
        newDimensions.setHeight(1);


      DocumentEditor docEditor = getDocumentEditor();
      // Unlike the other setters, a missing document editor is an error here, not a silent return.
      if (docEditor == null)
        throw new NullPointerException("There doesn't appear to be a document editor open/selected.");

      try {
        VisualCanvas[] canvases = getVisualCanvases();
        Action.InitiatingActionContext actionContext = docEditor.getActionManager().newActionContext();
        ResizeCanvasAction action = new ResizeCanvasAction(
          actionContext,
          canvases,
          newDimensions,
          scale ? ResizeCanvasAction.TYPE_SCALE : ResizeCanvasAction.TYPE_ANCHOR,
          anchor,
          resolution,
          eventKey);
        // The selection captured before the action is restored afterwards, so resizing keeps the
        // user's selection.
        if(isPreservingSelection())
            action.setSelectionAfterAction(action.getSelectionBeforeAction(actionContext));
        docEditor.getActionManager().perform(action);
      } catch (com.t4l.action.LockedException e) {
        e.printStackTrace();
        // Cannot change the setting of specific items we happen to select
        // don't change anything
      }
    }

    /**
     * Override this to return true if the selection should stay as it was
     * before the resize or unit change.
  	 * @return boolean
  	 */
    public boolean isPreservingSelection() {
    	return false;
    }
    /**
     * Returns a copy of the dimensions of the current canvas.
     *
     * @return MeasuredDimension2D, or null if there is no canvas
     */
    public MeasuredDimension2D getDimensions() {
        VisualCanvas canvas = getVisualCanvas();
        if (canvas == null)
          return null;

    		// The canvas dimension is cloned so that callers can change it without touching the
    		// canvas until setDimensions runs.
    		return (MeasuredDimension2D) canvas.getDimension2D().clone();
    }


    /**
     * Sets the width for the canvases.
     * @param width New width.
     * @param units The units of measurement for this width
     * @param scaleHeightProportionally If true, then we scale the height
     * proportionally to the width.
     * @param scale whether or not we should scale the contents
     * @param eventKey
     */
    public void setWidth(double width, UnitConversion.Unit units, boolean scaleHeightProportionally, boolean scale, Object eventKey) {
        setWidth(width, units, scaleHeightProportionally, scale, anchor, eventKey);
    }
    /**
     * Sets the width for the canvases.
     * @param width New width.
     * @param units The units of measurement for this width
     * @param scaleHeightProportionally If true, then we scale the height
     * proportionally to the width.
     * @param scale Whether to scale or not
     * @param anchor The anchor to use
     */
    public void setWidth(double width, UnitConversion.Unit units, boolean scaleHeightProportionally, boolean scale, int anchor, Object eventKey) {
        MeasuredDimension2D dimensions = getDimensions();
        double resolution = getVisualCanvas().getResolution();
        // The size is converted to the requested units first, so the ratio below compares values
        // in the same units.
        dimensions.setUnits(units, resolution);

        if (scaleHeightProportionally) {
            double oldWidth = dimensions.getWidth();
            // Example: an old width of 400 set to 600 gives a ratio of 1.5, so a height of 300
            // becomes 450. An old width of 0 gives an infinite or NaN ratio.
            double ratio = width / oldWidth;
            dimensions.setHeight(dimensions.getHeight() * ratio);
        }

        dimensions.setWidth(width);

        setDimensions(dimensions, scale, anchor, (float)resolution, eventKey);
    }

    /**
     * Sets the height for the canvases.
     *
     * @param height This height
     * @param scaleWidthProportionally If true, then we scale the width
     * proportionally to the height.
     * @param scale Whether or not we should scale the contents
     * @param eventKey
     */
    public void setHeight(double height, UnitConversion.Unit units, boolean scaleWidthProportionally, boolean scale, Object eventKey) {
        setHeight(height, units, scaleWidthProportionally, scale, anchor, eventKey);
    }

    /**
     * Sets the height for the canvases.
     *
     * @param height This height
     * @param units The units of measurement for this height
     * @param scaleWidthProportionally If true, then we scale the width
     * proportionally to the height.
     * @param scale Whether or not we should scale the contents
     * @param anchor Anchor to use
     */
    public void setHeight(double height, UnitConversion.Unit units, boolean scaleWidthProportionally, boolean scale, int anchor, Object eventKey) {
        MeasuredDimension2D dimensions = getDimensions();
        double resolution = getVisualCanvas().getResolution();
        dimensions.setUnits(units, resolution);

        if (scaleWidthProportionally) {
            double oldHeight = dimensions.getHeight();
            // Example: an old height of 200 set to 100 gives a ratio of 0.5, so a width of 800
            // becomes 400.
            double ratio = height / oldHeight;
            dimensions.setWidth(dimensions.getWidth() * ratio);
        }

        dimensions.setHeight(height);

        setDimensions(dimensions, scale, anchor, (float)resolution, eventKey);
    }

    /**
     * Sets the anchor that will be used when a canvas undergoes resize.
     *
     * @param anchor The new anchor to use.
     * @param eventKey event key
     */
    public void setAnchor(int anchor, Object eventKey) {
        this.anchor = anchor;
        // Reuses the last requested size so that changing the anchor does not discard a size not
        // yet read back. Later calls reuse that object, which setDimensions may already have
        // clamped.
        if (newDimensions == null) {
          newDimensions = getDimensions();
        }
        double resolution = getVisualCanvas().getResolution();
        setDimensions(newDimensions, scale, anchor, (float)resolution, eventKey);
    }

    /**
     * Basic constructor.
     */
    public CanvasDimensionsEditor(ApplicationFrame frame) {
        super(frame);
    }



    /*!
     * This particular implementation looks for changes to the size of
     * visual canvases and to the units.
     *
     * @see com.t4l.editor.Editor#getActionsRequiringUpdate()
     */
    protected Set<? extends Class<? extends Action>> getActionsRequiringUpdate() {
      return Sets.newHashSet(ResizeCanvasAction.class,
    		  SetUnitsAction.class);
    }

    /**
     * Returns all VisualCanvas objects in the current document.
     */
    public VisualCanvas[] getVisualCanvases() {
        DocumentEditor docEditor = appFrame.getDocumentEditor();
        Document doc = docEditor.getDocument();
        DocumentNode rootNode = doc.getRoot();
        // The list is empty, not null, when the document holds no canvas.
        java.util.Vector list = new java.util.Vector();
        getCanvases(rootNode, list);
        return (VisualCanvas[]) list.toArray(new VisualCanvas[list.size()]);
    }

    /*!
     * Subsidiary method for finding the canvases that descend
     * from the specified node in the document.
     *
     * @param node DocumentNode
     * @param list Vector
     */
    private void getCanvases(DocumentNode node, java.util.Vector list) {
      // The check for an existing entry stops a canvas reached by two paths from being added or
      // searched twice.
      if (node instanceof VisualCanvas && !list.contains(node))
        list.add(node);
      else if (node instanceof VisualCanvas) {
        // this canvas was already visited
        return;
      }

      // Only canvases not seen before have their children searched; other node types are always
      // searched.
      for (int i=0; i<node.getChildCount(); i++)
        getCanvases(node.getChildAt(i), list);
    }

    /*!
     * @return true if all objects in the selection are accepted.
     */
    public boolean acceptsSelection() {
        return acceptsAllInSelection(true);
    }


    /*!
     * Returns true if the specified object is a VisualCanvas.
     *
     * @param obj DocumentNode
     *
     * @return True if obj is a VisualCanvas
     */
    public boolean acceptsObject(DocumentNode obj) {
        return (obj instanceof VisualCanvas);
    }

    /*!
     * Changes the units of measure so that it displays to the user
     * in the desired measurement units, i.e. pixels to inches.
     *
     * @param units Units to display to user
     * @param dpi Dots (pixels) per inch
     * @param undoable Whether or not to allow the user to undo this action.
     */
    public void setUnits(
    	UnitConversion.Unit units,
    	double dpi,
    	boolean undoable) {
      DocumentEditor docEditor = getDocumentEditor();
      if (docEditor == null)
        return;

      //
      // Make adjustments on the panel since it affects display features only,
      // not document content.
      //
      CanvasGridEditor cge = CanvasGridEditor.get(docEditor);
      // The grid editor is refreshed before the units change, so it may still show the old units.
      if (cge != null)
          cge.updateComponents();

      VisualCanvasPanel vcp = getVisualCanvasPanel();
      if (vcp != null) {
          vcp.setRulerUnits(units);
          vcp.setResolution(dpi);
      }

      //
      // Make adjustments to the document (this affects the document content).
      //
      VisualCanvas[] canvases = getVisualCanvases();
      // getVisualCanvases never returns null, so this check never stops the method.
      if (canvases == null)
        return;

      if (undoable) {
          try {
              Action.InitiatingActionContext actionContext = docEditor.getActionManager().newActionContext();
              // Searches the document tree again instead of reusing the canvases found above.
              SetUnitsAction action = new SetUnitsAction(actionContext, getVisualCanvases(), units);
              if(isPreservingSelection())
                  action.setSelectionAfterAction(action.getSelectionBeforeAction(actionContext));
              docEditor.getActionManager().perform(action);
          } catch (com.t4l.action.LockedException e) {
              e.printStackTrace();
              // Cannot change the setting of specific items we happen to select
              // don't change anything
          }
      } else {
          // The non-undoable path changes the canvases directly and bypasses the action manager,
          // so no undo entry is created.
          for (int i=0;i<canvases.length;i++) {
              canvases[i].setUnits(units);
          }
      }
    }

    protected int getMaxSize() {
      // The limits come from roaming preferences, with 2500 and 32 as the defaults.
      return PreferenceManager.roaming.getInt("dimension.editor.max", 2500);
    }

    protected int getMinSize() {
      return PreferenceManager.roaming.getInt("dimension.editor.min", 32);
    }

    /**
     * Returns the units in which the VisualCanvas is shown
     * to the user.
     *
     * @return The units in which the visual canvas is shown
     */
    public UnitConversion.Unit getUnits() {
      VisualCanvas canvas = getVisualCanvas();
      // Pixels are returned when there is no canvas, matching the field's default units.
      if (canvas == null)
        return UnitConversion.Unit.PIXELS;
      return canvas.getUnits();
    }
}
