package com.t4l.visual.swing;

import com.t4l.OSTricks;
import com.t4l.doc.SelectionListener;
import com.t4l.doc.SelectionModel;
import com.t4l.error.ErrorManager;
import com.t4l.i18n.LocalizedTextField;
import com.t4l.swing.DraggableList;
import com.t4l.swing.ScrollablePreview;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Nameable;
import com.t4l.util.WeaklyReferencedSelectionListener;

import java.awt.Font;
import java.awt.Rectangle;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Arrays;
import java.util.Iterator;
import java.util.TreeSet;

import javax.swing.JTextField;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.plaf.ListUI;

/** 
 * This is the base class for showing a list of {@link com.t4l.util.Nameable} objects. 
 * Name editing is available for all Nameable objects, with each object's name editable 
 * by double-clicking it by default. Context-sensitive pop-up menus for each indicated 
 * object are provided, although their implementation is delegated to subclasses. 
 * This list also keeps its selection synchronized with a shared
 * {@link SelectionModel}.
 */

public abstract class VisualList extends DraggableList {

/**************
 * MODEL SYNC *
 **************
 * Contained below are the methods related to synchronizing our list state 
 * with our selection model state. This has to work out which objects 
 * we actually want to select in the list when we get a change event from 
 * the model, and what to tell the model when we get an event from our 
 * list.
 ***************************************************************************/
	/** The selection model we are attached to. */
	SelectionModel m;
	/** Whether we should trace back to the parent node if the list does not have
	    the selected node, but the parents of it. Default is true. */
	boolean traceBack = true;
	
	/**
	 * Gets called when the selection model we depend on is changed.
	 */
	static class SyncListToModelListener extends WeaklyReferencedSelectionListener<VisualList> {
		public SyncListToModelListener(VisualList object) {super(object);}
		@Override
		public void selectionChanged(VisualList object, 
				SelectionModel source, DocumentNode[] oldSelection, DocumentNode[] newSelection) {
			// Runs whenever the shared SelectionModel changes; the listener is referenced weakly
			// to this list, so the model alone does not keep the list alive.
			object.syncListToModel();
		}
	}
	
	SelectionListener changeListener = new SyncListToModelListener(this);

	/**
	 * Reentrancy counter: above zero while this list is pushing or pulling selection, so each
	 * direction ignores the events its own changes provoke instead of looping.
	 */
	protected int adjustingList = 0;
	private void syncListToModel(){
		if (adjustingList > 0) return;
		TreeSet<Integer> selectedElements = new TreeSet<Integer>();
		DocumentNode lead = m.getLeadingSelection();
		DocumentNode[] selection = m.getSelection();
		int leadingRow = -1;
		for (int a=0; a<selection.length; a++){
			DocumentNode node = selection[a];
			int i = indexOf(node);
			// With traceBack on, a selected node that is not a row is replaced by its nearest
			// ancestor that is; the loop stops once a match is found or the parent becomes null.
			while (traceBack && i==-1 && node != null) {
				node = node.getParent();
				i = indexOf(node);
			}
			if (i != -1){
				// The lead row is kept only when the lead node itself or one of its ancestors maps
				// to a row; otherwise the list's lead index is left as it was.
				if (lead == selection[a]) leadingRow = i;
				Integer rowIndex = new Integer(i);
				selectedElements.add(rowIndex);
			}
		}
		// The TreeSet drops duplicate rows, which happen when several selected nodes trace back to
		// the same ancestor, and yields them in ascending order.
		int[] selectedRows = new int[selectedElements.size()];
		Iterator<Integer> iter = selectedElements.iterator();
		int ctr=0;
		while (iter.hasNext()){
			int val = iter.next().intValue();
			selectedRows[ctr++] = val;
		}
		Arrays.sort(selectedRows);
		int[] currentlySelectedRows = getSelectedIndices();
		Arrays.sort(currentlySelectedRows);
		
		// there weren't any real changes, so do nothing
		if (Arrays.equals(selectedRows, currentlySelectedRows)) return;
		ListSelectionModel lsm = getSelectionModel();
		adjustingList++;
		try {
			// Marking the change as adjusting makes listSelectionListener skip the intermediate
			// events, and adjustingList suppresses the final one, so nothing is echoed back to the
			// model.
			lsm.setValueIsAdjusting(true);
			setSelectedIndices(selectedRows);
			if (leadingRow != -1) lsm.setLeadSelectionIndex(leadingRow);
		} finally {
			lsm.setValueIsAdjusting(false);
			adjustingList--;
		}
	}
	
	// whether to suspend model changes until the mouse is released
	boolean suspendModelChangesUntilReleased = true;
	boolean mouseIsDown = false;
	public boolean isMouseDown(){return mouseIsDown;}
	
	// Gets called when our list selection changed. Ignored while we are
	// adjusting the list ourselves. Updates the selection model's 
	// selection with the selected elements.
	ListSelectionListener listSelectionListener = new ListSelectionListener(){
		public void valueChanged(ListSelectionEvent e) {
			// Skips events caused by our own syncListToModel and intermediate events, so the model
			// receives only settled selections.
			if (adjustingList > 0 || e.getValueIsAdjusting()) return;
			if (suspendModelChangesUntilReleased) {
				// During a mouse drag, model updates wait until mouseReleased calls
				// syncModelToList once.
				if (mouseIsDown) return;
			}
			if (isShowing()){ // make sure we're visible 
							  //before trying to sync to the model
				abortName();
				syncModelToList();
			}
		}
	};
	
	private void syncModelToList(){
		ListModel listModel = getModel();
		int[] selectedIndices = getSelectedIndices();
		DocumentNode[] selected = new DocumentNode[selectedIndices.length];
		for (int a=0; a<selected.length; a++){
			// Every list element is assumed to be a DocumentNode; any other type throws
			// ClassCastException here.
			selected[a] = (DocumentNode)listModel.getElementAt(selectedIndices[a]);
		}
		ListSelectionModel lsm = getSelectionModel();
		adjustingList++;
		try {
			m.setSelection(selected);
			if (selected.length > 0) {
				int leadIndex = lsm.getLeadSelectionIndex();
				// The lead index can be stale after rows are removed, so it is bounds-checked
				// against the current size before use.
				if (leadIndex != -1 && leadIndex < getModel().getSize()){
					m.setLeadingSelection(
							(DocumentNode)listModel.getElementAt(leadIndex)
					);
				}
			}
		} catch (RuntimeException e){
			// A failure with an empty list is only logged, because the selection is then empty
			// anyway; with rows present it is rethrown.
			if (listModel.getSize() > 0) throw e;
			else ErrorManager.println(e);
		} finally {
			adjustingList--;
		}
	}
/************************
 * NAME EDITING SUPPORT *
 ************************
 * Below are the methods related to support for editing names of the objects 
 * in our list. This requires a mouse listener to pick up on double-clicks
 * so that we know to start name editing when we are double clicked on. It
 * also requires some support to go into effect when it picks up an ESC 
 * or ENTER press, or etc, to end the current name editing action.
 *******************************************************************************/
	private boolean editingName = true;
	boolean nameVisible = true;
	protected JTextField field = new LocalizedTextField();
	MouseListener mouseListener;
	private static final String EDITING_INDEX = "EDITING_INDEX";

	/** Called before name editing starts; returning false prevents editing the target's name. */
	protected boolean acquireNameEditingLocks(Nameable target) {
		return true;
	}
	
	/** Called to release the name editing locks in place. */
	protected void releaseNameEditingLocks() {}
	
	/** Client subclasses override this to set the name of the object element, in place. */
	public abstract void setName(String name, int index);
	
	FocusListener fieldFocusListener = new FocusListener(){
		public void focusGained(FocusEvent e) {}
		public void focusLost(FocusEvent e) {
			// Losing focus commits the edit, just as ENTER does.
			saveName();
		}
	};
	
	KeyListener fieldKeyListener = new KeyAdapter(){
		public void keyPressed(KeyEvent e){
			if (e.getKeyCode() == KeyEvent.VK_ENTER) saveName();
			else if (e.getKeyCode() == KeyEvent.VK_ESCAPE) abortName();
		}
	};
	
	
	// Called when we decide to abort a name edit operation.
	private void abortName() {
		field.setVisible(false);
		releaseNameEditingLocks();
	}
	
	// Called to end a name edit operation and apply the new name: this happens
	// when the user presses ENTER or the field loses focus.
	private void saveName(){
		// The field is hidden and the locks are released in every case, even when setName throws
		// or nothing was being edited.
		try {
			// A second save after ESC or an earlier commit does nothing, because the field is
			// already hidden.
			if (!field.isVisible()) return;
			if (field.getClientProperty(EDITING_INDEX) == null) return;
			int i = ((Integer)field.getClientProperty(EDITING_INDEX)).intValue();
			setName(field.getText(), i);
		} finally {
			field.setVisible(false);
			releaseNameEditingLocks();
		}
	}
	
/***************
 * CONSTRUCTOR *
 ***************/
	public VisualList(ListModel model, SelectionModel selectionModel, boolean inverted) {
		super(model, inverted);
		this.m = selectionModel;
		initializeVisualList(selectionModel);
	}
	public VisualList(ListModel model, SelectionModel selectionModel){
		super(model);
		this.m = selectionModel;
		initializeVisualList(selectionModel);
	}

/*****************
 * Event Support *
 *****************
 * Here's the code that makes mouse clicks work well.
 **********************************************/
	private boolean addedOurMouseListenerYet;
	public void addMouseListener(MouseListener listener){
		// The shared mouse handler is created lazily on the first call, which can happen during
		// the superclass constructor before field initializers have run.
		if (mouseListener == null){
			mouseListener = new MouseAdapter(){
				
				boolean showedContextualMenu = false;
				
				public void mousePressed(MouseEvent e){
					mouseIsDown = true;
					showedContextualMenu = false;
					// On Mac the popup trigger arrives on press, so the menu is handled there; on
					// other platforms mouseClicked handles it.
					if (OSTricks.usingMac){
						if (ScrollablePreview.isPopupTrigger(e)){
							int i = locationToIndex(e.getPoint());
							handlePopupTrigger(e, i);
						}
					}
				}

				private void handlePopupTrigger(MouseEvent e, int i) {
					if (showPopup(e, i)) {
						e.consume();
						showedContextualMenu = true;
					}
				}
				
				public void mouseReleased(MouseEvent e){
					mouseIsDown = false;
					// Pushes the selection that was held back while the mouse was down.
					if (suspendModelChangesUntilReleased)
						syncModelToList();
				}
				
				// here's where the main part happens: we make a call to the most 
				// appropriate handler for the current mouse click type
				public void mouseClicked(MouseEvent e){
					int i = locationToIndex(e.getPoint());
					// Clicks on empty space below the last row are ignored: locationToIndex
					// returns the nearest row, not -1, so the cell bounds are checked too.
					if (i == -1 || !getCellBounds(i, i).contains(e.getPoint()))
						return;
					else {
						if (!OSTricks.usingMac && ScrollablePreview.isPopupTrigger(e)) {
							updateSelection(e, i);
							handlePopupTrigger(e, i);
						} else if (!showedContextualMenu && e.getClickCount() >= 2
								&& isNameEditable())
							handleDoubleClick(e, i);
						else if (!showedContextualMenu) {
							updateSelection(e, i);
							handleSingleClick(e, i);
						}
					}
				}
				
			};
		}
		// Installs our handler once, ahead of any listener added later, so its popups and
		// consume() calls happen first.
		if (!addedOurMouseListenerYet){
			addedOurMouseListenerYet = true;
			super.addMouseListener(mouseListener);
		}
		super.addMouseListener(listener);
	}

	protected void handleSingleClick(MouseEvent e, int i) {
		// do nothing
	}

	protected void updateSelection(MouseEvent e, int i) {
		DocumentNode clicked = 
			(DocumentNode)getModel().getElementAt(i);
		DocumentNode leading = m.getLeadingSelection();
		// Only the lead node is updated, and only when it differs, so the model is not sent a
		// redundant change.
		if (clicked != leading)
			m.setLeadingSelection(clicked);
	}

	// Starts name-editing on the given list item index. If the given 
	// mouse event is not null, then the mouse event must hit the name field.
	public boolean editCellName(MouseEvent e, int row) {
		if (!isNameVisible()) return false;
		Rectangle r = getNameFieldBounds(row);
		if (r != null){
			boolean proceed;
			
			// check intersection with mouse if not null
			if (e != null) proceed = r.intersects(new Rectangle(e.getX()-3, e.getY()-3, 6, 6));
			else proceed = true;
			Nameable target = (Nameable)getModel().getElementAt(row);
			// Locks are acquired only after the hit test passes, so a miss never needs a release.
			if (!proceed || !acquireNameEditingLocks(target)) return false;
			field.setBounds(r);
			field.setVisible(true);
			String s = target.getName();
			field.setText(s);
			field.setSelectionStart(0);
			field.setSelectionEnd(s.length());
			field.setFont(getNameFieldFont(row));
			field.requestFocus();
			field.grabFocus();
			// The row is stored on the field so that saveName knows which element to rename.
			field.putClientProperty(EDITING_INDEX, new Integer(row));
			if (e != null) e.consume();
			return true;
		}
		return false;
	}
	
	// listener and name-editing field setup
	private void initializeVisualList(SelectionModel selectionModel){
		addListSelectionListener(listSelectionListener);
		selectionModel.addChangeListener(changeListener);
		field.addFocusListener(fieldFocusListener);
		field.setHorizontalAlignment(JTextField.CENTER);
		field.addKeyListener(fieldKeyListener);
		add(field);
		field.setVisible(false);
		// Copies the model's current selection into the list at once.
		syncListToModel();
	}
	
/*************************
 * MISCELLANEOUS METHODS *
 *************************
 * A number of easy methods are contained below.
 ******************************************************************/
	public boolean isNameEditable(){return editingName;}
	public void setNameEditable(boolean editable){this.editingName = editable;}
	public void setTraceBackSelection(boolean traceBack) {this.traceBack = traceBack;}
	public boolean isTraceBackSelection(){return traceBack;}
	public Font getNameFieldFont(int index) {
		return new Font("Default", Font.PLAIN, 12);
	}
	public int getIndicatedPosition() {return indicatedPosition;}
	/** Shows a context menu for the given list item index; returns true if one was shown. */
	public abstract boolean showPopup(MouseEvent e, int i);
	public void setSuspendingModelChangesUntilMouseReleased(boolean disable) {suspendModelChangesUntilReleased = disable;}
	public boolean isSuspendingModelChangesUntilMouseReleased() {return suspendModelChangesUntilReleased;}
	public boolean isNameVisible() {return nameVisible;}
	public void setNameVisible(boolean visible) {
		if (nameVisible == visible) return;
		nameVisible = visible;
		repaint();
	}
	
	// Gets the bounds of the name-editing field: a strip at the bottom
	// of the cell, tall enough for the name font plus padding.
	public Rectangle getNameFieldBounds(int index) {
		ListUI ui = getUI();
		Rectangle r = ui.getCellBounds(this, index, index);
		int fontHeight = getNameFieldFont(index).getSize();
		// Example: with a 12-point font the strip is 24 pixels high and aligned to the bottom of
		// the cell.
		r.y = (r.y+r.height) - fontHeight - 12;
		r.height = fontHeight+12;
		return r;
	}

	// Handles a double-click on the given list item index by starting
	// name editing.
	protected void handleDoubleClick(MouseEvent e, int i) {
		editCellName(e, i);
	}

}
