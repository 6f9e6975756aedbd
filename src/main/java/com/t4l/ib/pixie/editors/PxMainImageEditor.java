/*
 * Rotates a quarter turn or flips the canvas that holds the main image, with its contents, as one
 * undoable combined action. transform finds the main image in the selection and hands its canvas
 * to transformCanvas, which builds an affine map from three canvas corners and applies it to
 * images and other members. transformCanvas also moves text without rotating it, remaps name box
 * positions with transformPosition, swaps the canvas width and height on rotation, and can remove
 * members left off the new canvas. An instance of this editor is kept under a fixed key in the
 * document manager, so transformCanvas can ask it which objects rotate and whether off-canvas
 * objects are deleted.
 */
package com.t4l.ib.pixie.editors;

import com.t4l.action.Action;
import com.t4l.action.CombinedAction;
import com.t4l.action.LockedException;
import com.t4l.action.RemoveAction;
import com.t4l.awt.AffineTransformUtils;
import com.t4l.awt.MeasuredDimension2D;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.Editor;
import com.t4l.ib.pixie.Pixie;
import com.t4l.math.UnitConversion;
import com.t4l.swing.ScrollablePreview;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeUtils;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualMemberUtils;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.VisualTextGroup;
import com.t4l.visual.action.ResizeCanvasAction;
import com.t4l.visual.action.SetIdentityTransformAction;
import com.t4l.visual.action.SetTransformAction;
import com.t4l.visual.action.TranslateAction;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JPanel;

public class PxMainImageEditor extends Editor {

	public static final String APPLY_ROTATE_OR_FLIP_TO_EVERYTHING = 
		"apply_rotate_or_flip_to_everything";
	/**
	 * Key under which an instance is stored in the document manager and looked up again by
	 * transformCanvas.
	 */
	private static final String PX_MAIN_IMAGE_EDITOR_KEY = "PxMainImageEditor key";
	/**
	 * Transform type codes; transformCanvas and transformPosition throw IllegalArgumentException
	 * on any other value.
	 */
	public static final int TRANSFORM_FLIP_HORIZONTAL = 0;
	public static final int TRANSFORM_FLIP_VERTICAL = 1;
	public static final int TRANSFORM_ROTATE_COUNTER_CLOCKWISE = 2;
	public static final int TRANSFORM_ROTATE_CLOCKWISE = 3;

	public PxMainImageEditor(ApplicationFrame frame) {
		super(frame);
		
		// prime the pump, so to speak. add ourselves once to the document
		// manager, then we will be found there.
		frame.getDocumentManager().set(PX_MAIN_IMAGE_EDITOR_KEY,this);
	}
	
	/**
	 * Text, text bubbles and text groups are kept out of the canvas transform so they stay
	 * upright; with includeChildren, transformCanvas instead translates them so their centers
	 * follow the transform.
	 */
	protected boolean isTransformed(Object obj) {
    	if(VisualMemberUtils.isTextOrTextBubble(obj) || obj instanceof VisualTextGroup) {
    	    return false;
    	}
    	return true;
	}

	

    
    /**
     * Determines whether or not we should delete objects that end up
     * off the canvas after the transform.
     * 
     * @return true if we should delete things, false if we want to leave them
     */
    public boolean deleteObjectsOffCanvas() {
    	return true;
    }
    
    /**
     * Returns false and does nothing when the selected leaves hold no main image; otherwise it
     * transforms that image's canvas with all its children and keeps the same selection
     * afterwards.
     */
    public static boolean transform(int type, ApplicationFrame frame) {
        DocumentNode[] selection = frame.getSelectionModel().getLeafObjects();
        VisualImage mainImage = Pixie.getMainImage(selection);
        if (mainImage == null)
            return false;

		VisualCanvas canvas = mainImage.getCanvas();
		DocumentEditor docEditor = frame.getDocumentEditor();
		boolean includeChildren = true;
		transformCanvas(type,new VisualCanvas[] { canvas },  frame,  docEditor, 
				includeChildren, 
				selection);
		return true;
    }
    

    
    
    /**
     * 
     * @param type
     * @param canvases
     * @param frame
     * @param docEditor
     * @param includeChildren if true, perform rotation/flip on all objects
     * 								as well as the main image.
     * 						  if false, handle children specially
     * @param selectionBeforeAndAfter selection to use before and after
     * 						the action
     */
    public static void transformCanvas(int type, VisualCanvas[] canvases, 
										ApplicationFrame frame, 
										DocumentEditor docEditor,
										boolean includeChildren,
										DocumentNode[] selectionBeforeAndAfter) {
        // Every action from every canvas is collected here and performed at the end as a single
        // CombinedAction, so one undo reverts the whole transform.
        Vector<Action> actions = new Vector<Action>();
        try {
        	for (VisualCanvas canvas : canvases) {
              	Rectangle2D r = canvas.getBounds();
                // The top-left, top-right and bottom-left corners fix the affine map. For a
                // 400x300 canvas rotated clockwise, they go to (300,0), (300,400) and (0,0), so
                // (x,y) becomes (300-y, x) and the result is 300x400. A horizontal flip sends them
                // to (400,0), (0,0) and (400,300).
                Point2D oldP1 = new Point2D.Double(r.getX(),r.getY());
                Point2D oldP2 = new Point2D.Double(r.getX()+r.getWidth(),r.getY());
                Point2D oldP3 = new Point2D.Double(r.getX(),r.getY()+r.getHeight());
                Point2D newP1,newP2,newP3;
                if (type == TRANSFORM_ROTATE_CLOCKWISE) {
                    newP1 = new Point2D.Double(r.getHeight(), 0);
                    newP2 = new Point2D.Double(r.getHeight(), r.getWidth());
                    newP3 = new Point2D.Double(0, 0);
                } else if(type == TRANSFORM_ROTATE_COUNTER_CLOCKWISE) {
                    newP1 = new Point2D.Double(0, r.getWidth());
                    newP2 = new Point2D.Double(0, 0);
                    newP3 = new Point2D.Double(r.getHeight(), r.getWidth());
                } else if(type == TRANSFORM_FLIP_HORIZONTAL) {
                    newP1 = new Point2D.Double(r.getWidth(),0);
                    newP2 = new Point2D.Double(0,0);
                    newP3 = new Point2D.Double(r.getWidth(),r.getHeight());
                } else if (type == TRANSFORM_FLIP_VERTICAL) {
                    newP1 = new Point2D.Double(0,r.getHeight());
                    newP2 = new Point2D.Double(r.getWidth(),r.getHeight());
                    newP3 = new Point2D.Double(0,0);
                } else {
					throw new IllegalArgumentException("Unrecognized transform type: " + type
							+ ".  Use one of the constants in PxMainImageEditor.");
                }
				AffineTransform transform = AffineTransformUtils.createTransform(oldP1,
					oldP2,oldP3,newP1,newP2,newP3);
                DocumentNode[] obj = canvas.getChildArray();
                
                //check with the document editor for a transform context
				PxMainImageEditor editor = 
					(PxMainImageEditor)docEditor.get(PX_MAIN_IMAGE_EDITOR_KEY,null);
				// When none is stored, a fresh editor is created and registered so that later
				// canvases reuse it.
				if(editor==null) {
					//if we don't have one, get one
					editor = new PxMainImageEditor(frame);
					//and prime docEditor with ourselves
					docEditor.getDocumentManager().set(PX_MAIN_IMAGE_EDITOR_KEY,editor);
				}
				
				// Stays null when deleteObjectsOffCanvas returns false, which turns off the
				// removal step below.
				Vector<DocumentNode> garbage = null;
				
				// if editor says it's okay, create a Vector to store some stuff...
				if(editor.deleteObjectsOffCanvas()) {
					garbage = new Vector<DocumentNode>();
				}
                Vector<VisualComponent> nonRotateList = new Vector<VisualComponent>();
                Vector<VisualComponent> identityList = new Vector<VisualComponent>();
                // With includeChildren, image children go to identityList and the other non-text
                // children go to nonRotateList, each handled by its own action below; text is
                // handled in the later loop.
                if(includeChildren) {
                	for (int i = 0; i < obj.length; i++) {
                		if(editor.isTransformed(obj[i])) {
                			VisualMember m = (VisualMember)obj[i];
                			if(m instanceof VisualImage) {
                    	    	identityList.add(m);
                    	    } else {
                    	    	nonRotateList.add(m);
                    	    }
                	    }
                	}
                } else {
                    // Without includeChildren, only the main image and the background image, if
                    // there is one, are transformed; other children stay in place and are only
                    // checked against the new canvas area.
                    VisualImage mainImage = Pixie.getMainImage(canvas);
                    VisualComponent backgroundImage = Pixie.getBackgroundImage(canvas);
                    if (backgroundImage != null) {
                    	identityList.add(mainImage);
                    	identityList.add(backgroundImage);
                    } else {
                    	identityList.add(mainImage);
                    }

                    // Bounding box of the three mapped corners, which is the canvas area after the
                    // transform; a child whose getOutline(true) shape does not intersect it is
                    // queued for removal.
                    Rectangle2D newCanvasSize = new Rectangle2D.Double(newP1.getX(),newP1.getY(),0,0);
                    newCanvasSize.add(newP2);
                    newCanvasSize.add(newP3);
                    
					for (int i = 0; i < obj.length; i++) {
						// should we delete something off the canvas?
						if (garbage != null && obj[i] instanceof VisualMember) {
							Shape shape = ((VisualMember) obj[i]).getOutline(true);
							if (!shape.intersects(newCanvasSize)) {
								garbage.add(obj[i]);
							}
						}
					}
                }
                //add the transform to the collected objects
                actions.add(new SetIdentityTransformAction.IgnoreLock(
                        docEditor.getActionManager().newActionContext(), 
						DocumentNodeUtils.toDocumentNodeArray(identityList),
						transform));
				if (nonRotateList.size() > 0) {
                    actions.add(new SetTransformAction.IgnoreLock(
						docEditor, 
						DocumentNodeUtils.toDocumentNodeArray(nonRotateList),
						transform,false,null));
                }

                //change the dimensions of the canvas if necessary
                if(type == TRANSFORM_ROTATE_CLOCKWISE || 
                   type == TRANSFORM_ROTATE_COUNTER_CLOCKWISE) {
                	
                    MeasuredDimension2D dimension = new MeasuredDimension2D(
						r.getHeight(),r.getWidth(),
						UnitConversion.Unit.PIXELS);
                    
                    // Only rotation swaps the dimensions, and a square canvas needs no resize:
                    // 400x300 becomes 300x400, while 300x300 is skipped.
                    if(dimension.getWidth()!=dimension.getHeight()) {
                    	actions.add(new ResizeCanvasAction(
							docEditor.getActionManager().newActionContext(), 
							canvas,dimension,2,null));
                    }
                }

                // name text boxes get a new position; other untransformed objects are moved
                for (int i = 0; i < obj.length; i++) {
					VisualMember[] members = { (VisualMember) obj[i] };
					// Name text boxes are not translated; they get a new position code from
					// transformPosition, so their placement follows the rotation or flip.
					if(includeChildren && VisualTextBox.isNameTextBox(obj[i])) {
						VisualTextBox nameBox = (VisualTextBox)obj[i];
						int oldPos = PixieStudentNameEditor.getPosition(nameBox);
	                    int newPos = transformPosition(oldPos, type);
	                    PixieStudentNameEditor.SetTextPositionAction action = new PixieStudentNameEditor.SetTextPositionAction(
	                        docEditor.getActionManager().newActionContext(), 
							nameBox,newPos);
	                    actions.add(action);
					} else {
						
						
						// see if we should not transform the object...
						if (includeChildren && !editor.isTransformed(obj[i])) {
							// This reuses r, so the canvas bounds are no longer available later in
							// this iteration. The member's center is taken into canvas coordinates
							// with its own transform, then through the canvas transform, and only
							// the difference is applied. For example, a center at (100,50) under
							// the clockwise 400x300 rotation goes to (250,100), a move of
							// (150,50).
							r = ((VisualMember) obj[i]).getBoundsWithoutEffects();
							Point2D oldCenter = new Point2D.Double(r.getCenterX(), r.getCenterY());
							Point2D newCenter = new Point2D.Double();
							AffineTransform objTransform = ((VisualMember) obj[i]).getTransform();
							objTransform.transform(oldCenter, oldCenter);
							transform.transform(oldCenter, newCenter);
							double dx = newCenter.getX() - oldCenter.getX();
							double dy = newCenter.getY() - oldCenter.getY();
							actions.add(new TranslateAction(
								docEditor.getActionManager().newActionContext(), 
								members, dx, dy, null));
						}
					}
                }
				// Off-canvas members are removed by the last action queued for this canvas.
				if (garbage != null && garbage.size() > 0) {
					DocumentNode[] array = garbage
							.toArray(new DocumentNode[garbage.size()]);
					actions.add(new RemoveAction(docEditor.getActionManager().newActionContext(),
							array));
				}

            } 
            CombinedAction action = new CombinedAction(docEditor.getActionManager().newActionContext(),actions);
			// The same selection is set as both the before and the after selection of the combined
			// action.
			action.setSelectionAfterAction(selectionBeforeAndAfter);
			action.setSelectionBeforeAction(selectionBeforeAndAfter);
            docEditor.getActionManager().perform(action);
            // Waits for the combined action before returning; a LockedException is only printed.
            docEditor.getActionManager().waitForAction(action.getActionID());
        } catch(LockedException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Maps a position code under each transform: clockwise cycles 2 to 4 to 6 to 8 and back to 2,
     * counterclockwise runs that cycle backwards, a horizontal flip swaps 2 with 8 and 4 with 6,
     * and a vertical flip swaps 2 with 4 and 6 with 8. The outer cases have no break, so any other
     * position falls through every inner switch and reaches the exception, as does an unknown
     * type.
     */
    protected static int transformPosition(int oldPos,int type) {
        switch (type) {
            case TRANSFORM_ROTATE_CLOCKWISE: 
	            switch (oldPos) {
                    case 2:
                        return 4;
                    case 4:
                        return 6;
                    case 6:
                        return 8;
                    case 8:
                        return 2;
                }
            case TRANSFORM_ROTATE_COUNTER_CLOCKWISE: 
	            switch (oldPos) {
	                case 2:
	                    return 8;
	                case 4:
	                    return 2;
	                case 6:
	                    return 4;
	                case 8:
	                    return 6;
	            }
            case TRANSFORM_FLIP_HORIZONTAL:
	            switch (oldPos) {
	                case 2:
	                    return 8;
	                case 4:
	                    return 6;
	                case 6:
	                    return 4;
	                case 8:
	                    return 2;
	            }
            case TRANSFORM_FLIP_VERTICAL:
	            switch (oldPos) {
	                case 2:
	                    return 4;
	                case 4:
	                    return 2;
	                case 6:
	                    return 8;
	                case 8:
	                    return 6;
	            }
        }
        throw new IllegalArgumentException("oldPosition = " + oldPos + ", type = " + type);
    }

	/* (non-Javadoc)
	 * @see com.t4l.editor.Editor#acceptsSelection()
	 */
	public boolean acceptsSelection() {
		VisualCanvasPanel vcp = appFrame.getVisualCanvasPanel();
		if(vcp!=null && vcp.getMode()==ScrollablePreview.DEFAULT_MODE) {
			Object[] selection=getSelectionModel().getSelection();
			if(selection.length==2) {
	            if (Pixie.getMainImage(selection)!=null && Pixie.getBackgroundImage(selection)!=null) {
	                return true;
	            }
	        } else if(selection.length==1) {
				if(Pixie.getMainImage(selection)!=null) {
					return true;
				}
			}
		}
		
        return false;
	}

	/* (non-Javadoc)
	 * @see com.t4l.editor.Editor#acceptsObject(com.t4l.tree.DocumentNode)
	 */
	public boolean acceptsObject(DocumentNode obj) {
		return Pixie.isMainImage(obj);
	}

	/**
	 * Empty panel returned as this editor's only component; updateComponents has nothing to
	 * refresh.
	 */
	JPanel panel = new JPanel();
	
	/* (non-Javadoc)
	 * @see com.t4l.editor.Editor#getComponents()
	 */
	public JComponent[][] getComponents() {
		return new JComponent[][] { { panel } };
	}

	/* (non-Javadoc)
	 * @see com.t4l.editor.Editor#updateComponents()
	 */
	public void updateComponents() {
	}

}
