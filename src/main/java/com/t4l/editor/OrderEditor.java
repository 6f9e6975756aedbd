/*
 * Supplies the commands that change the stacking order of selected document nodes: bring forward,
 * send backward, bring to front and send to back. Each command builds a ChangeOrderAction of the
 * matching type and performs it through the current document editor's action manager. The menu-bar
 * items are built in the constructor and routed through a listener that compares event sources.
 * The popup items are built on the first contextual request. Enabled states come from canMoveUp
 * and canMoveDown and are recomputed in updateComponents and after each ChangeOrderAction the
 * document manager reports.
 */
package com.t4l.editor;

import com.t4l.action.ActionManagerEvent;
import com.t4l.action.ActionManagerListener;
import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.i18n.LocalizedMenuItem;
import com.t4l.swing.ScrollablePreview;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeUtils;
import com.t4l.tree.action.ChangeOrderAction;
import com.t4l.util.Strings;
import com.t4l.util.WeaklyReferencedActionListener;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualMember;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Point2D;
import java.util.Locale;

import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JPopupMenu;

public class OrderEditor extends Editor {
	LocalizedMenuItem moveUp ;
	LocalizedMenuItem moveDown;
	LocalizedMenuItem toFront ;
	LocalizedMenuItem toBack  ;
	
	/**
	 * Builds an action from a fresh action context, the frame and the order type, then performs
	 * it. A LockedException is swallowed, so a locked document stays unchanged and nothing is
	 * reported. The other three move methods differ only in the type constant.
	 */
	public void moveUp() {
    	DocumentEditor docEditor = getDocumentEditor();
    	try {
    		ChangeOrderAction action = new ChangeOrderAction(docEditor.getActionManager().newActionContext(), appFrame, ChangeOrderAction.TYPE_MOVE_UP);
			docEditor.getActionManager().perform(action);
		} catch (LockedException e) {}
	}

	public void moveDown() {
    	DocumentEditor docEditor = getDocumentEditor();
    	try {
    		ChangeOrderAction action = new ChangeOrderAction(docEditor.getActionManager().newActionContext(), appFrame, ChangeOrderAction.TYPE_MOVE_DOWN);
			docEditor.getActionManager().perform(action);
		} catch (LockedException e) {}
	}

	public void moveToFront() {
    	DocumentEditor docEditor = getDocumentEditor();
    	try {
    		ChangeOrderAction action = new ChangeOrderAction(docEditor.getActionManager().newActionContext(), appFrame, ChangeOrderAction.TYPE_TO_FRONT);
			docEditor.getActionManager().perform(action);
		} catch (LockedException e) {}
	}

	public void moveToBack() {
    	DocumentEditor docEditor = getDocumentEditor();
    	try {
    		ChangeOrderAction action = new ChangeOrderAction(docEditor.getActionManager().newActionContext(), appFrame, ChangeOrderAction.TYPE_TO_BACK);
			docEditor.getActionManager().perform(action);
		} catch (LockedException e) {}
	}
    
    /**
     * Dispatches menu-bar clicks by comparing the event source with the editor's four item fields.
     * The owner given to the constructor is handed back by the superclass as the editor argument.
     */
    static class OrderActionListener extends WeaklyReferencedActionListener<OrderEditor> {
        public OrderActionListener(OrderEditor owner) {
            super(owner);
        }

        @Override
        public void actionPerformed(OrderEditor editor, ActionEvent e) {
            Object src = e.getSource();	
            if (src == editor.moveUp) {
            	editor.moveUp();
            } else if (src == editor.moveDown) {
            	editor.moveDown();
            } else if (src == editor.toFront) {
            	editor.moveToFront();
            } else if (src == editor.toBack) {
            	editor.moveToBack();
            }
        }
    }
    
    /**
     * Instance initializers run before the constructor body, so this listener already exists when
     * the constructor attaches it to the items.
     */
    ActionListener actionListener = new OrderActionListener(this);
	
    /**
     * These are separate instances from the menu-bar items, because a Swing component can sit in
     * only one container at a time. They stay null until the first popup is built.
     */
    LocalizedMenuItem contextualToFront;
	LocalizedMenuItem contextualMoveUp;
	LocalizedMenuItem contextualToBack;
	LocalizedMenuItem contextualMoveDown;
	
	
	/**
	 * updateContextualMenu runs for every popup, so this flag keeps the popup listener from being
	 * attached more than once.
	 */
	boolean contextListenerAdded;

	/**
	 * Rejects the selection in marquee mode, when the panel shows no canvas, when the leading node
	 * is a canvas, or when the leading member belongs to a canvas other than the one shown. The
	 * root-level nodes must then share one parent, and any VisualMember parents must share a
	 * canvas. For example, two shapes in one group pass, while shapes from two different groups
	 * fail at the parent check.
	 */
	@Override
	public boolean acceptsSelection() {
   		VisualCanvas currentCanvas = null;
    	VisualCanvasPanel vcp = appFrame.getVisualCanvasPanel();
    	if (vcp != null) {
    		ScrollablePreview.WorkspaceMode mode = vcp.getMode();
    		if (mode == VisualCanvasPanel.MARQUEE_MODE) {
    			return false;
    		}
    		currentCanvas = vcp.getCanvas();
    	}
		// When the panel is null, currentCanvas stays null, so a leading member that has a canvas
		// is rejected at the comparison below.
		if (vcp != null && vcp.getCanvas() == null) return false;
		VisualCanvas leadingCanvas = null;
		DocumentNode leading = getSelectionModel().getLeadingSelection();
		if (leading instanceof VisualCanvas) return false;
		if (leading instanceof VisualMember) {
			leadingCanvas = ((VisualMember)leading).getCanvas();		
		}
		if (leadingCanvas != null && leadingCanvas != currentCanvas) {
			return false;
		}
		
		DocumentNode[] selection = getSelectionModel().getSelection();
		selection = DocumentNodeUtils.filterRootObjects(selection);
		
		DocumentNode parent = null;
		for (int i = 0; i < selection.length; i++) {
			// instanceof is false for null, so null entries in the selection are skipped rather
			// than dereferenced.
			if (selection[i] instanceof DocumentNode) {
				DocumentNode n = selection[i].getParent();
				if (selection[i] instanceof VisualCanvas) {
					return false;
				}
				if (n instanceof VisualMember) {
					if (leadingCanvas == null) {
						leadingCanvas = ((VisualMember)n).getCanvas();
					} else if (((VisualMember)n).getCanvas() != leadingCanvas) {
						return false;
					}
				}
				if (parent != null && parent != n) {
					return false;
				}
				parent = n;
			}
		}
		return true;
	}

	@Override
	public boolean acceptsObject(DocumentNode node) {
		if (node instanceof VisualCanvas) return false;
		return node instanceof DocumentNode;
	}


	@Override
	public JComponent[][] getComponents() {
		return new JComponent[][] {
				new JComponent[] {}
		};
	}
	
	/**
	 * Returns true only if at least one parent of the nodes reports it can move them up and none
	 * of the nodes is a locked VisualComponent. An empty parent array leaves the result false. For
	 * example, three movable shapes plus one locked shape give false.
	 */
	public boolean canMoveUp(DocumentNode[] nodes) {
		boolean canMoveUp = false;
		DocumentNode[] parents = DocumentNodeUtils.getParents(nodes);
		if (parents.length != 0) {
			for(int i =0; i < parents.length; i++) {
				if(parents[i].canMoveUp(nodes)) {
					canMoveUp = true;
				}
			}
		}
		
		for (int i = 0; i < nodes.length; i++) {
			if (nodes[i] instanceof VisualComponent) {
				if(((VisualComponent)nodes[i]).isLocked()) {
					return false;
				}
			}
		}
		
		return canMoveUp;
	}
	
	/**
	 * Same rule as canMoveUp in the other direction: some parent must allow it, and a single
	 * locked VisualComponent vetoes it.
	 */
	public boolean canMoveDown(DocumentNode[] nodes) {
		boolean canMoveDown = false;
		DocumentNode[] parents = DocumentNodeUtils.getParents(nodes);
		if (parents.length != 0) {
			for(int i =0; i < parents.length; i++) {
				if(parents[i].canMoveDown(nodes)) {
					canMoveDown = true;
				}
			}
		}	
		
		for (int i = 0; i < nodes.length; i++) {
			if (nodes[i] instanceof VisualComponent) {
				if(((VisualComponent)nodes[i]).isLocked()) {
					return false;
				}
			}
		}
		return canMoveDown;
	}
	

	/**
	 * The forward and front items share one flag, and the backward and back items share the other.
	 */
	@Override
	public void updateComponents() {
		DocumentNode[] selection = selectionModel.getSelection();
		setMoveUpEnabled(canMoveUp(selection));
		setMoveDownEnabled(canMoveDown(selection));
	}
	
	public void setMoveUpEnabled(boolean enabled) {
		moveUp.setEnabled(enabled);
		toFront.setEnabled(enabled);
	}
	
	public void setMoveDownEnabled(boolean enabled) {
		moveDown.setEnabled(enabled);
		toBack.setEnabled(enabled);
	}


	public OrderEditor(ApplicationFrame appFrame) {
		super(appFrame);
		moveUp = makeMenuItem(Strings.Get("OrderEditor.BringForwardMenu"), Strings.Get("OrderEditor.BringForwardShortcut"), "OrderEditor.BringForwardMenu");

		moveDown = makeMenuItem(Strings.Get("OrderEditor.SendBackwardMenu"), Strings.Get("OrderEditor.SendBackwardShortcut"),  "OrderEditor.SendBackwardMenu");
		
		toFront = makeMenuItem(Strings.Get("OrderEditor.BringToFrontMenu"), Strings.Get("OrderEditor.BringToFrontShortcut"), "OrderEditor.BringToFrontMenu");

		toBack = makeMenuItem(Strings.Get("OrderEditor.SendToBackMenu"), Strings.Get("OrderEditor.SendToBackShortcut"), "OrderEditor.SendToBackMenu");

		moveUp.addActionListener(actionListener);
		moveDown.addActionListener(actionListener);
		toFront.addActionListener(actionListener);
		toBack.addActionListener(actionListener);
		
		// Refreshes the enabled states after any ChangeOrderAction is performed, so the items
		// match the nodes' new positions.
		getDocumentManager().addActionListener(new ActionManagerListener() {
			@Override
			public void actionPerformed(ActionManagerEvent e) {
				if (e.getSourceAction() instanceof ChangeOrderAction) {
					updateComponents();
				}
			}
			
		});

	}

	/**
	 * Adds a separator only when other editors have already filled the menu, so the menu never
	 * begins with one.
	 */
	@Override
	public void updateObjectMenu(JMenu objectMenu) {
		if (!shouldShow()) {
			return;
		}
		if (objectMenu.getItemCount() > 0) {
			objectMenu.addSeparator();
		}	
		objectMenu.add(toFront);
		objectMenu.add(moveUp);
		objectMenu.add(toBack);
		objectMenu.add(moveDown);
	}

	/**
	 * The four contextual items are always created together, so one null check covers all of them.
	 */
	@Override
	public void updateEditorLocale(Locale locale) {
		moveUp.updateLocale(locale);
    	moveDown.updateLocale(locale);
    	toFront.updateLocale(locale);
    	toBack.updateLocale(locale);
    	if(contextualToFront != null) {
	    	contextualToFront.updateLocale(locale);
			contextualMoveUp.updateLocale(locale);
			contextualToBack.updateLocale(locale);
			contextualMoveDown.updateLocale(locale);
    	}
	}
	
	public boolean useContextualMenus() {
		return true;
	}


	/**
	 * Holds the node behind the latest popup. The popup listener reads it at click time, so it
	 * must be replaced before each menu is shown.
	 */
	DocumentNode[] contextualObjectArray = new DocumentNode[0];
	
	@Override
	public void updateContextualMenu(JPopupMenu menu, DocumentNode clickedObject, Point2D point) {
		if (!useContextualMenus()) return;
		// Order items are left out while a text box is being edited.
		if (appFrame.isTextBoxInEditingMode()) return;
		if (!shouldShow()) {
			return;
		}
		if(contextualToFront == null) {
			contextualToFront = makeMenuItem(Strings.Get("OrderEditor.BringToFrontMenu"), null, "OrderEditor.BringToFrontMenu");
			contextualMoveUp = makeMenuItem(Strings.Get("OrderEditor.BringForwardMenu"), null, "OrderEditor.BringForwardMenu");
			contextualToBack = makeMenuItem(Strings.Get("OrderEditor.SendToBackMenu"), null, "OrderEditor.SendToBackMenu");
			contextualMoveDown = makeMenuItem(Strings.Get("OrderEditor.SendBackwardMenu"), null, "OrderEditor.SendBackwardMenu");
		}
		// Enabling is based on the clicked node alone, not on the whole selection.
		contextualObjectArray = new DocumentNode[] { clickedObject };

		boolean canMoveUp = canMoveUp(contextualObjectArray);
		boolean canMoveDown = canMoveDown(contextualObjectArray);

		contextualMoveUp.setEnabled(canMoveUp);
		contextualToFront.setEnabled(canMoveUp);
		contextualMoveDown.setEnabled(canMoveDown);
		contextualToBack.setEnabled(canMoveDown);
		

		if (!contextListenerAdded) {
			contextListenerAdded = true;
			ActionListener actionListener = new ActionListener() {
				public void actionPerformed (ActionEvent e) {
					// The move methods take no nodes, so the clicked node is selected first so
					// that the move works on it.
					select(contextualObjectArray, false);
					if (e.getSource() == contextualMoveUp) {
						moveUp();
					} else if (e.getSource() == contextualMoveDown) {
						moveDown();
					} else if(e.getSource() == contextualToBack) {
						moveToBack();
					} else if(e.getSource() == contextualToFront) {
						moveToFront();
					}
				}
			};
			contextualToFront.addActionListener(actionListener);
			contextualToBack.addActionListener(actionListener);
			contextualMoveUp.addActionListener(actionListener);
			contextualMoveDown.addActionListener(actionListener);
		}

		if (menu.getComponentCount() > 0) {
			menu.addSeparator();
		}
		menu.add(contextualToFront);
		menu.add(contextualMoveUp);
		menu.add(contextualToBack);
		menu.add(contextualMoveDown);
	}


}
