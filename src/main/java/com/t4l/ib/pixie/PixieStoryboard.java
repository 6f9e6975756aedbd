/*
 * Shows the document's page group as a horizontally wrapping list of page cells inside a scroll
 * pane. The list is rebuilt whenever the document manager reports a change, and it is replaced by
 * an empty panel when no document is open. List selection is pushed into the frame's selection
 * model. Double-clicking switches to page view, and deleting routes through the frame's delete.
 * Dragging acquires locks through the action manager under a fresh transaction id and releases
 * them when the drag ends. Copy, cut, paste and select-all keys on the list are forwarded to the
 * frame's action listener, and a weakly held list data listener repaints the selected cell when
 * pages change.
 */
package com.t4l.ib.pixie;

import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.t4l.Application;
import com.t4l.action.Action;
import com.t4l.collaboration.locking.DocumentNodeLock;
import com.t4l.collaboration.locking.Lock;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.prefs.PreferenceManager;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeUtils;
import com.t4l.util.BasicWeaklyReferencedChangeListener;
import com.t4l.visual.Pixie3Document;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.swing.VCGList;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Collection;

import javax.swing.AbstractAction;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class PixieStoryboard extends ApplicationFrame.MainPanelComponent {

	private static final long serialVersionUID = 1L;
	PixieFrame pixieFrame;
	PixieStoryboardList list;
	JScrollPane scrollPane = new JScrollPane();
	/**
	 * Holds the storyboard weakly, so a page group that outlives the storyboard does not keep it
	 * alive. Additions, removals and content changes all lead to the same repaint.
	 */
	final static class RepaintListDataListener implements ListDataListener {
		WeakReference<PixieStoryboard> ref;
		RepaintListDataListener(final PixieStoryboard storyboard) {
			ref = new WeakReference<PixieStoryboard>(storyboard);
		}
		public void contentsChanged(ListDataEvent e) {
			PixieStoryboard storyboard = ref.get();
			if(null ==storyboard)
				return;
			storyboard.repaintList();
		}
		public void intervalAdded(ListDataEvent e) {
			contentsChanged(e);
		}
		public void intervalRemoved(ListDataEvent e) {
			contentsChanged(e);
		}
	}
	
	/**
	 * One shared instance is attached to each page group the list is rebuilt for.
	 */
	ListDataListener repaintListener = new RepaintListDataListener(this);
	
	/**
	 * Returns null when no document is open, which makes the storyboard show its empty panel.
	 */
	private final static VisualCanvasGroup getVCG(PixieFrame frame) {
		Pixie3Document doc = frame.getPixieDocument();
		if (doc == null) {
			return null;
		}
		return doc.getPixiePageGroup();
	}
	class PixieStoryboardList extends VCGList {
		private static final long serialVersionUID = 1L;
		ListSelectionListener listSelectionListener = new ListSelectionListener() {
			
			// Remembers the lowest selected index from the last non-empty selection, starting at
			// the first page.
			int lastSelectedIndex = 0;
			
			public void valueChanged(ListSelectionEvent e) {
				// Ignores events while the list's adjusting counter is positive, as well as events
				// fired while the list is not on screen.
				if(list.adjustingList > 0)
					return;
				if(!list.isShowing())
					return;
				Object[] obj = list.getSelectedValues();
				int []iobj = list.getSelectedIndices();
				// Sorting puts the lowest selected index first, which is the one remembered.
				Arrays.sort(iobj);
				if(iobj != null && iobj.length > 0)
					lastSelectedIndex = iobj[0];
				if(obj != null && obj.length > 0) {
					DocumentNode nodes[] = new DocumentNode[obj.length];
					for(int i = 0; i< obj.length; i++)
						nodes[i] = (DocumentNode)obj[i];
					pixieFrame.getSelectionModel().setSelection(nodes);
		
				} else {
					// An emptied selection is restored instead of leaving no page selected.
					// Example: if the last index was 4 and only 3 pages remain, index 2 is
					// selected. That call re-enters this listener with a non-empty selection,
					// which then reaches the frame.
					int listCount = list.getModel().getSize();
					if(lastSelectedIndex < listCount)
						list.setSelectedIndex(lastSelectedIndex);
					else
					if(listCount != 0) // WE must set at the last index that we have.
						list.setSelectedIndex(listCount -1);
				}
			}
		};
		
		public PixieStoryboardList(PixieFrame frame, VisualCanvasGroup vcg) {
			super(frame, vcg);
			addListSelectionListener(listSelectionListener);
		}
		@Override
		protected void handleDoubleClick(MouseEvent e, int index) {
			// The superclass gets the first chance to handle the click. Nothing more happens if it
			// consumed the event or if no cell was hit (index -1).
			super.handleDoubleClick(e, index);
			if(e.isConsumed())
				return;
			if(index ==-1)
				return;
			// make the double click behave a little more like a selection operation:
			// switch to the page view and select the clicked page

			final VisualCanvas canvas = (VisualCanvas) (list.getModel()).getElementAt(index);
			// Switches to page view before selecting, so the clicked page becomes the frame's
			// selection in that view.
			pixieFrame.setMode("DEFAULT_APPLICATION_FRAME_MODE");
			pixieFrame.getSelectionModel().setSelection(new DocumentNode[] {canvas});
  
			e.consume();
		} 
		 

		@Override
		public boolean isDeletable() {
			return pixieFrame.actions.delete.isEnabled() && // needed to make this additional check to conform to disabled
					// state of edit > delete... 
					super.isDeletable();
		}

		
		@Override
		public void delete(int[] indices) {
			// Deletion goes through the frame: the listed nodes replace the frame's current
			// selection, and then the frame deletes that selection.
			if(!isDeletable())
				return;
			
			DocumentNode obj[] = new DocumentNode[indices.length];
			ListModel model = getModel();
			for(int i = 0; i< indices.length; i++) {
				obj[i] = (DocumentNode) model.getElementAt(indices[i]);
			}
			pixieFrame.getSelectionModel().setSelection(obj);
			pixieFrame.delete(true);
		}
		
		
		/**
		 * The id under which the current drag's locks are held; -1 means no drag locks are held.
		 */
		long currentTransactionID = -1l;
		
		@Override
		protected boolean acquireDraggedObjects(Object[] objects) {
			final DocumentNode[] dragged = DocumentNodeUtils.isolateDocumentNodes(objects);
			final long transactionID = Action.ActionIDGenerator.nextLong();
			 		
			/*
			 * for pixie storyboard, the drag changes locally can be thought of as reordering the children of the vcg.
			 * so the children of the vcg are locked, along with the dragging property of the dragged nodes.
			 */
			final Collection<? extends Lock> locks = Lists.newArrayList(
			   Iterables.concat(
			   		DocumentNodeLock.lockChildren(PixieStoryboard.this.pixieFrame.getPixieDocument().getPixiePageGroup()),
			   		DocumentNodeLock.lockProperties("Storyboard.Dragging", dragged)
			   )
			);
			if(pixieFrame.getActionManager().acquireLocks(transactionID, locks)) {
				currentTransactionID = transactionID;
				return super.acquireDraggedObjects(objects);
			}
			
			return false;
		}
		
		@Override
		protected boolean releaseDraggedObjects() {
			if(currentTransactionID != -1) {
				final DocumentNode[] dragged = DocumentNodeUtils.isolateDocumentNodes(getDraggedObjects());
				final Collection<? extends Lock> locks = Lists.newArrayList(
		    		   Iterables.concat(
		    		   		DocumentNodeLock.lockChildren(PixieStoryboard.this.pixieFrame.getPixieDocument().getPixiePageGroup()),
		    		   		DocumentNodeLock.lockProperties("Storyboard.Dragging", dragged)
		    		   )
				);
				pixieFrame.getActionManager().releaseLocks(currentTransactionID, locks);
			}
			currentTransactionID = -1l;
			return super.releaseDraggedObjects();
		}
	}
	

	public PixieStoryboard(PixieFrame frame) {
		this.pixieFrame = frame;
		
		// The change listener holds this storyboard weakly and is keyed to the updateListComponent
		// method name, so document changes rebuild the list.
		frame.getDocumentManager().addChangeListener(new BasicWeaklyReferencedChangeListener<PixieStoryboard>(this, "updateListComponent"));
		// The first build runs before layout; this works because the scroll pane is created in the
		// field initializer.
		updateListComponent();

		setLayout(new GridBagLayout());

		GridBagConstraints c = new GridBagConstraints();

		c.gridx = 0;
		c.gridy = 0;

		c.weightx = 1;
		c.weighty = 1;
		c.fill = GridBagConstraints.BOTH;
		add(scrollPane, c);
		// Wrapped cells grow downward, so only vertical scrolling is offered.
		scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
		scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		
	}

	JPanel emptyPanel = new JPanel();

	private void updateListComponent() {
		
		// Detaches the previous list from its page group before a new list is built or the empty
		// panel is shown.
		if (list != null)
			list.setVisualCanvasGroup(null);

		VisualCanvasGroup vcg = getVCG(pixieFrame);
		
		if (vcg == null) {
			emptyPanel.setBackground(Application.workspaceBackground);
			scrollPane.setViewportView(emptyPanel);
		}
		else {
			list = new PixieStoryboardList(pixieFrame, 
						vcg);

			list.setFixedCellHeight(PreferenceManager.roaming.getInt("storyboard.cellWidth", 150));
			list.setFixedCellWidth(PreferenceManager.roaming.getInt("storyboard.cellHeight", 190));
			list.setOpaque(true);
			list.setDragEnabled(true);
			// With horizontal wrap and a visible row count of -1, JList fits as many cells per row
			// as the viewport width allows.
			list.setLayoutOrientation(JList.HORIZONTAL_WRAP);
			list.setVisibleRowCount(-1);
			list.setNameVisible(true);
			list.setBackground(Application.workspaceBackground);

			scrollPane.setViewportView(list);
			// Registered only after a list exists, so repaintList can rely on the list being
			// non-null.
			vcg.addListDataListener(repaintListener);

			// pixie storyboard pass thru actions
			list.getActionMap().put("copy", new AbstractAction() {
				private static final long serialVersionUID = 1L;
				// Each forwarded key fires the frame's own action as the event source with the
				// matching command, replacing JList's default clipboard and selection behaviour.
				public void actionPerformed(ActionEvent e) {
					pixieFrame.actionListener.actionPerformed(
							new ActionEvent(pixieFrame.actions.copy, 0, "copy"));
				}				
			});
			
			list.getActionMap().put("paste", new AbstractAction() {
				private static final long serialVersionUID = 1L;
				public void actionPerformed(ActionEvent e) {
					pixieFrame.actionListener.actionPerformed(
							new ActionEvent(pixieFrame.actions.paste, 0, "paste"));
				}				
			});
			list.getActionMap().put("cut", new AbstractAction() {
				private static final long serialVersionUID = 1L;
				public void actionPerformed(ActionEvent e) {
					pixieFrame.actionListener.actionPerformed(
							new ActionEvent(pixieFrame.actions.cut, 0, "cut"));
				}				
			});
			list.getActionMap().put("selectAll", new AbstractAction() {
				private static final long serialVersionUID = 1L;
				public void actionPerformed(ActionEvent e) {
					pixieFrame.actionListener.actionPerformed(
							new ActionEvent(pixieFrame.actions.selectAll, 0, "selectAll"));
				}				
			});
			
		}
		
	}

	private void repaintList() {
		VisualCanvasPanel vcp = pixieFrame.getVisualCanvasPanel();
		// Repainting is skipped while the canvas panel is in playback mode, and otherwise only the
		// selected cell is repainted.
		if (vcp != null && vcp.getMode() == VisualCanvasPanel.PLAYBACK_MODE) {
			return;
		}
		int sel = list.getSelectedIndex();
		if(sel != -1)
			list.repaintCell(sel);
	}

}
