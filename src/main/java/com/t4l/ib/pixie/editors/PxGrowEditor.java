/*
 * Adds a size row to the inspector whose two buttons grow or shrink every selected visual member
 * about its own center, as one undoable transform action. A click runs increaseSelectionSize or
 * decreaseSelectionSize, which stop sounds on the frame and call scaleBounds. scaleBounds builds
 * one transform per member and performs a SetTransformAction whose hook calls updateComponents.
 * updateComponents enables each button only when canScale finds that every selected member stays
 * within the canvas size when grown, or at or above minSize when shrunk.
 */
package com.t4l.ib.pixie.editors;

import com.t4l.action.Action;
import com.t4l.action.ActionHook;
import com.t4l.action.LockedException;
import com.t4l.awt.AffineTransformUtils;
import com.t4l.awt.HasBounds;
import com.t4l.awt.InspectorLayout;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.Editor;
import com.t4l.i18n.LocalizedButton;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.i18n.LocalizedString;
import com.t4l.ib.pixie.Pixie;
import com.t4l.ib.pixie.PixieFrame;
import com.t4l.image.ImageUtilities;
import com.t4l.swing.ScrollablePreview;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualMemberUtils;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.action.SetTransformAction;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.border.EmptyBorder;

public class PxGrowEditor extends Editor {
	public static final ImageIcon shrinkIcon 
		= ImageUtilities.getIcon(Pixie.class.getResource("resources/panelObjectSmaller.png"));
	public static final ImageIcon growIcon 
		= ImageUtilities.getIcon(Pixie.class.getResource("resources/panelObjectLarger.png"));
	
	/**
	 * Label text comes from the PxFlipRotateEditor.Size key; this label and weeToolbar together
	 * form the single inspector row.
	 */
	LocalizedLabel sizeLabel = new LocalizedLabel(Strings.getDefaultStrings(),"PxFlipRotateEditor.Size");
	LocalizedButton growButton;
	LocalizedButton shrinkButton;
	JComponent weeToolbar;
	/**
	 * Factors applied to both width and height; canScale and scaleBounds treat any factor above 1
	 * as growing and anything else as shrinking.
	 */
	final double growScale = 1.1;
	final double shrinkScale = 0.9;
	/**
	 * Smallest width or height a shrink may produce, in the units of the member bounds: a 30-wide
	 * member shrinks to 27, but a 27-wide one would reach 24.3 and is refused.
	 */
	final double minSize = 25;
	
	public void increaseSelectionSize() {
		//sound
		((PixieFrame)appFrame).stopSounds();
		scaleBounds(growScale);
	}
	
	public void decreaseSelectionSize() {
		//sound
		((PixieFrame)appFrame).stopSounds();
		scaleBounds(shrinkScale);
	}
	
	/**
	 * Both buttons share this listener; the source comparison picks the direction, and any other
	 * source is ignored.
	 */
	ActionListener actionListener = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			Object src = e.getSource();
			if(src == growButton) {
				increaseSelectionSize();
			} else if(src == shrinkButton) {
				decreaseSelectionSize();
			}
		}
	};
	
	public PxGrowEditor(ApplicationFrame frame) {
		super(frame);
		growButton = new LocalizedButton(growIcon);
		shrinkButton = new LocalizedButton(shrinkIcon);
		
		growButton.setOpaque(false);
		shrinkButton.setOpaque(false);
		growButton.setBorder(new EmptyBorder(0,0,0,0));
		shrinkButton.setBorder(new EmptyBorder(0,0,0,0));
		
		growButton.setToolTipText(new LocalizedString.Basic(Strings.getDefaultStrings(),
			"GrowEditor.growTip"));
		shrinkButton.setToolTipText(new LocalizedString.Basic(Strings.getDefaultStrings(),
			"GrowEditor.shrinkTip"));
		
		weeToolbar = createPanel(shrinkButton, growButton);
		
		growButton.addActionListener(actionListener);
		shrinkButton.addActionListener(actionListener);
		
		growButton.setBorderPainted(false);
		shrinkButton.setBorderPainted(false);
	}

	public boolean addToInspector(InspectorLayout layout) {
		layout.addRow(sizeLabel, weeToolbar, false);
		return true;
	}

	
	/**
	 * Unwraps a scroll pane to its first child, then rejects the main image, the background image,
	 * the canvas itself, text and text bubbles, and members in which findInstance locates a
	 * VisualTextBox; anything left is accepted only if it has bounds to scale.
	 */
	public boolean acceptsObject(DocumentNode obj) {
		if(obj instanceof VisualScrollPane) {
			obj = ((VisualScrollPane)obj).getChildAt(0);
		}
		
		if(Pixie.isMainImage(obj)) {
			return false;
		} else if(Pixie.isBackgroundImage(obj)) {
			return false;
		} else if(obj instanceof VisualCanvas) {
			return false;
		} else if(VisualMemberUtils.isTextOrTextBubble(obj)) {
			return false;
		} else if(null != VisualMember.findInstance(obj, VisualTextBox.class, false)) {
			return false;
		}
		return obj instanceof HasBounds;
	}

	public JComponent[][] getComponents() {
		return new JComponent[][] { 
			{ sizeLabel, weeToolbar } 
		};
	}

	/**
	 * The row is offered only in the canvas panel's default mode and only when
	 * acceptsAllInSelection(false) approves the selection; without a canvas panel it is never
	 * offered.
	 */
	public boolean acceptsSelection() {
		VisualCanvasPanel vcp = appFrame.getVisualCanvasPanel();
		if (vcp != null) {
			ScrollablePreview.WorkspaceMode mode = vcp.getMode();
			if (mode == ScrollablePreview.DEFAULT_MODE) {
				return acceptsAllInSelection(false);
			}
		}
		return false;
	}
	
	/**
	 * Leaves the buttons as they are when there is no canvas or selection model, since canScale
	 * needs both.
	 */
	public void updateComponents() {
		if(appFrame.getCanvas()==null) {
			return;
		} if(appFrame.getSelectionModel()==null) {
			return;
		}
		
		growButton.setEnabled(canScale(growScale));
		shrinkButton.setEnabled(canScale(shrinkScale));
	}
	
	/**
	 * An empty selection disables the button, and null entries are skipped. When growing, a
	 * 200-wide member at 1.1 gives 220, which is refused on a 210-wide canvas; when shrinking,
	 * each side times the scale must stay at or above minSize.
	 */
	protected boolean canScale(double scale) {
		VisualMember[] selection = getOriginals(appFrame.getSelectionModel().getSelection(),false);

		if(selection.length==0) {
			return false;
		}
		
		for (int i = 0; i < selection.length; i++) {
			VisualMember m = selection[i];
			if(m==null) {
				continue;
			}
			java.awt.geom.Rectangle2D oldBounds = m.getBounds();
			
			//never enable if canvas is null
			if(appFrame.getCanvas()==null) {
				return false;
			}
			if (scale > 1) {
				if (oldBounds.getWidth() * scale > appFrame.getCanvas().getWidth()) {
					//width too large to grow
					return false;
				} else if(oldBounds.getHeight() * scale > appFrame.getCanvas().getHeight()) {
					//height too large to grow
					return false;
				}
			} else {
				if(oldBounds.getWidth() * scale < minSize) {
					//width too small to shrink
					return false;
				} else if(oldBounds.getHeight() * scale < minSize) {
					//height too small to shrink
					return false;
				}
			}
		}
		return true;
	}
	
	/**
	 * Runs after the scale action so that the button states reflect the new sizes.
	 */
	ActionHook updateHook = new ActionHook() {
		public void run(Action.ActionContext context, Action action) {
			updateComponents();
		}
	};

	/**
	 * Each selected member keeps its old center. For example, 100x50 at (0,0) grown by 1.1 becomes
	 * 110x55 at (-5,-2.5), and createTransform maps the old bounds onto the new ones. A member
	 * that would reach the canvas size or minSize gets an identity transform instead.
	 */
	protected void scaleBounds(double scale) {
		VisualMember[] selection = getOriginals(appFrame.getSelectionModel().getSelection(),false);
		AffineTransform[] transforms = new AffineTransform[selection.length];
		int transformCount = 0;
		for (int i = 0; i < selection.length; i++) {
			VisualMember m = selection[i];
			java.awt.geom.Rectangle2D oldBounds = m.getBounds();

			if (scale > 1) {
				if (oldBounds.getWidth() * scale >= appFrame.getCanvas().getWidth()) {
					//width too large to grow
					scale = 1;
				}
				if(oldBounds.getHeight() * scale >= appFrame.getCanvas().getHeight()) {
					//height too large to grow
					scale = 1;
				}
			} else {
				if(oldBounds.getWidth() * scale <= minSize) {
					//width too small to shrink
					scale = 1;
				}
				if(oldBounds.getHeight() * scale <= minSize) {
					//height too small to shrink
					scale = 1;
				}
			}
			
			if(scale==1) {
				transforms[i] = new AffineTransform();
			} else {
				double nw = oldBounds.getWidth() * scale;
				double nh = oldBounds.getHeight() * scale;
				double cx = oldBounds.getCenterX();
				double cy = oldBounds.getCenterY();
				Rectangle2D newBounds = new Rectangle2D.Double(
					cx-0.5*nw,cy-0.5*nh,nw,nh);
				transforms[i] = AffineTransformUtils.createTransform(oldBounds,newBounds);
				transformCount++;
			}
		}
		
		if(transformCount==0) {
			// nothing to do -- don't put "no change" item on undo stack
			return;
		}
		
		try {
			DocumentEditor docEditor = appFrame.getDocumentEditor();
			
			SetTransformAction action = new SetTransformAction(
				docEditor.getActionManager().newActionContext(),
				selection,transforms,false,null,null);
			action.addActionHook(updateHook);
			docEditor.getActionManager().perform(action);
			docEditor.getActionManager().waitForAction(action.getActionID());
		} catch(LockedException e) {
			e.printStackTrace();
		}
	}

    /**
     * Keeps only the VisualMember entries of the selection, in order. With clone true, each is
     * replaced by a copy that requests its own ID; both callers here pass false and so act on the
     * live members.
     */
    private VisualMember[] getOriginals(Object[] obj, boolean clone) {
        List originals = new ArrayList();
        for (int i = 0; i < obj.length; i++) {
            if (obj[i] instanceof VisualMember) {
            	if(clone) {
            		VisualMember copy = (VisualMember)((VisualMember)obj[i]).cloneNode();
                    copy.requestID(copy.getID());
                    originals.add(copy);
            	} else {
                    originals.add(obj[i]);
            	}
            }
        }
        return (VisualMember[]) originals.toArray(new VisualMember[originals.size()]);
    }
}
