/*
 * Shows the members of a watchable vector as a three-column table of preview, name and status
 * inside a scroll pane, and keeps the table's single selection in step with the frame's selection
 * model. Drag reordering goes through the frame's action manager as an undoable action when there
 * is one, and otherwise edits the vector in place. Mouse presses and the selection listener share
 * the adjustingGUI counter: while it is above zero the listener does nothing, and the press
 * handler sets the frame selection itself once the press is handled. Pressing the status column of
 * an unselected row toggles a softlink instead of selecting.
 */
package com.t4l.ib;

import com.t4l.action.ActionManager;
import com.t4l.action.LockedException;
import com.t4l.doc.SelectionModel;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.ib.editors.IBMergeEditor;
import com.t4l.plaf.table.IconFormatCellRenderer;
import com.t4l.plaf.table.LinkedCellRenderer;
import com.t4l.plaf.table.NameCellEditor;
import com.t4l.plaf.table.TextFormatCellRenderer;
import com.t4l.swing.VectorTable;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.action.ChangeOrderAction;
import com.t4l.util.Strings;
import com.t4l.util.WatchableVector;
import com.t4l.visual.VisualMember;
import com.t4l.visual.action.SetSoftlinkAction;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.util.Vector;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableColumn;

/**
 * A panel listing the members of a vector in a table.
 */
public class VectorTablePanel
	extends JPanel {
	/**
	 * Null when there is no frame; the selection listener repaints it only when present.
	 */
	VisualCanvasPanel vcp;
	VectorTable table;
	Vector vector;
	JScrollPane scroll;
	ApplicationFrame frame;
	/**
	 * previewHeight sets the row height, 35 + 12 = 47 pixels.
	 */
	int previewWidth = 35;
	int previewHeight = 35;
    /**
     * Nesting counter rather than a flag, so overlapping suspensions only end when every one has
     * ended.
     */
    private int adjustingGUI;

	public VectorTablePanel(WatchableVector vector) {
		this(null, vector);
	}
	
	/**
	 * The frame may be null, as the one-argument constructor passes it: then there is no canvas
	 * panel to repaint and no frame selection to set, and a dragged row reorders the vector
	 * directly.
	 */
	public VectorTablePanel(ApplicationFrame frame, WatchableVector vector) {
		super();
		this.frame = frame;
		vcp = frame == null ? null : frame.getVisualCanvasPanel();
		this.vector = vector;
					
		table = new VectorTable(vector, frame) {
			// With no action manager the vector is edited directly. When the table is inverted,
			// display order runs opposite to vector order, and the element takes newindex, the
			// place of the row it was dropped on, in either direction.
			protected void reorder(DocumentNode obj, int oldindex, int newindex) {
				ActionManager am = frame == null ? null : frame.getActionManager();
				if(am==null) {
					Vector v = getVector();
					int i = oldindex;
					if(inverted) {
						if(i<newindex) {
							v.remove(i);
							v.insertElementAt(obj, newindex);
						} else {
							v.remove(i);
							v.insertElementAt(obj, newindex);
						}
					} else {
						// Removing first shifts later elements down one place, so the target drops
						// by one: moving index 1 to 4 removes index 1 and inserts at 3.
						if(i<newindex) {
							v.remove(i);
							v.insertElementAt(obj, newindex-1);
						} else {
							v.remove(i);
							v.insertElementAt(obj, newindex);
						}
					}
				} else {
					try {
						// TYPE_TO_INDEX moves the node to newindex, and it stays selected
						// afterward so the moved row keeps the selection.
						ChangeOrderAction coi = new ChangeOrderAction(am.newActionContext(), ChangeOrderAction.TYPE_TO_INDEX, new DocumentNode[] { obj }, newindex);
						coi.setSelectionAfterAction(new DocumentNode[] { obj });
						am.perform(coi);
					} catch(LockedException le) {
						// Ignored while the action manager is locked.
					}
				}
			}
			
			public void deleteKey(int [] i) {	
				frame.delete(false);
			}
			
			@Override
			protected void processEvent(AWTEvent e) {  //A press in the status column of another row toggles a softlink between the selected and the clicked member
				if(e instanceof MouseEvent) {
					MouseEvent me = (MouseEvent)e;
					int id = me.getID();
					Point p = me.getPoint();
					int row = table.rowAtPoint(p);
					int column = table.columnAtPoint(p);
					int modelColumn = table.convertColumnIndexToModel(column);
						
					int srow = table.getSelectedRow();
					// Model column 2 is the status column, checked after converting the view index
					// so reordered columns still match.
					if(srow!=-1 && srow!=row && modelColumn==2) {
						// Only the press acts; release, enter and exit still reach the table,
						// while drags and clicks are dropped so the selection and drag state stay
						// put.
						if(id!=MouseEvent.MOUSE_PRESSED) {
							if(id==MouseEvent.MOUSE_RELEASED || id==MouseEvent.MOUSE_EXITED || id==MouseEvent.MOUSE_ENTERED)
								super.processEvent(e);
							return;
						}
						VisualMember selected = (VisualMember)table.getSelectedValues()[0];
						// Rows run opposite to vector order: with 5 rows, row 0 is vector element
						// 4.
						VisualMember clicked = (VisualMember)table.getVector().get(table.getRowCount()-1-row);
						
						// Already linked means this press removes the link, so repeated presses
						// toggle it.
						boolean remove = false;
						if(clicked.isSoftlinkedTo(selected))
							remove = true;
						
						try {
							ActionManager manager = frame.getDocumentEditor().getActionManager();
							SetSoftlinkAction sia = new SetSoftlinkAction(manager.getDocumentEditor().getActionManager().newActionContext(), new DocumentNode[] { selected }, clicked, remove);
							// The hook runs with the action, redrawing the link marks and
							// refreshing the merge editor's menu item when the document holds one.
							sia.addActionHook(new Runnable() {
								public void run() {
									table.repaint();  //Redraw relationship marks
									
									ActionManager manager = frame.getDocumentEditor().getActionManager();
									Object menu = manager.getDocumentEditor().get(IBMergeEditor.KEY_MERGE_EDITOR, null);
									if(menu!=null)
										((IBMergeEditor)menu).updateMenuItem();
							
								}
							});
							manager.perform(sia);
						} catch(LockedException le) {
							le.printStackTrace();
						}
						
						return;
					} else {
						// Only presses are wrapped, so the listener skips the selection changes
						// the table makes while handling the press, and the frame gets the final
						// selection once.
						boolean suspend = e.getID()==MouseEvent.MOUSE_PRESSED;
						if(suspend)
							setAdjustingGUI(true);
						try {
							super.processEvent(e);
						} catch(Exception ex) {
						} finally {
							if(suspend) {
								setAdjustingGUI(false);
								if(frame!=null)
									frame.getSelectionModel().setSelection(getSelectedValues());
							}
						}
						return;
					}
				} else {
					super.processEvent(e);
				}
			}
		};
		table.setOpaque(true);
		table.setBackground(Color.white);
		table.setPreferredScrollableViewportSize(new Dimension(500, 200));
		table.setTableHeader(null);
		table.setRowHeight(previewHeight + 12);
		table.setBorder(new EmptyBorder(0, 0, 0, 0));
		table.setShowGrid(false);
		table.setIntercellSpacing(new Dimension(0, 0));

		// single select mode
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

		// columns
		table.addColumn(Strings.Get("VectorTablePanel.Preview"));
		table.addColumn(Strings.Get("VectorTablePanel.Name"));
		table.addColumn(Strings.Get("VectorTablePanel.Status"));
		// Only the name column can be edited in place.
		table.setEditableColumn(1);

		int vcol = 0;
		// The preview and status columns are fixed to their renderers' widths, leaving the rest of
		// the width to the name column.
		TableColumn col = table.getColumnModel().getColumn(vcol++);
		col.setCellRenderer(new IconFormatCellRenderer());
		col.setPreferredWidth(IconFormatCellRenderer.WIDTH);
		col.setMaxWidth(IconFormatCellRenderer.WIDTH);
		col.setMinWidth(IconFormatCellRenderer.WIDTH);

		col = table.getColumnModel().getColumn(vcol++);
		col.setCellRenderer(new TextFormatCellRenderer());
		col.setCellEditor(new NameCellEditor(frame));

		col = table.getColumnModel().getColumn(vcol++);
		col.setCellRenderer(new LinkedCellRenderer());
		col.setPreferredWidth(LinkedCellRenderer.WIDTH);
		col.setMaxWidth(LinkedCellRenderer.WIDTH);
		col.setMinWidth(LinkedCellRenderer.WIDTH);

		// Any change to the vector's model lays the columns out again.
		table.getModel().addTableModelListener(new TableModelListener() {
			public void tableChanged(TableModelEvent e) {
				table.doLayout();
			}
		});
		table.doLayout();

		ListSelectionModel lsm = table.getSelectionModel();
		lsm.addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				// Skipped while a press is being handled; the press handler sets the frame
				// selection itself.
				if(isAdjustingGUI())
					return;
				
				table.revalidate();
				SelectionModel selectionModel = frame == null ? null : frame.getSelectionModel();
				if(selectionModel!=null)
					selectionModel.setSelection(table.getSelectedValues());
				if(vcp!=null)
					vcp.repaint();

				int r = table.getRowCount();
				for (int i = 0; i < r; i++) {
					table.getCellRect(i, 2, true);
				}				
			}
		});
		// Vertical scrollbar always shown and no horizontal one, so the columns fit the visible
		// width.
		scroll = new JScrollPane(table, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		scroll.setBackground(Color.white);
		scroll.setOpaque(true);
		scroll.getViewport().setBackground(Color.white);

		GridBagLayout gbl = new GridBagLayout();
		setLayout(gbl);
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.anchor = GridBagConstraints.NORTH;
		// One cell filling both ways with full weights, so the scroll pane takes the whole panel.
		gbc.fill = GridBagConstraints.BOTH;
		gbc.gridheight = 1;
		gbc.gridwidth = 1;
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.insets = new Insets(0, 0, 0, 0);
		gbc.ipadx = 0;
		gbc.ipady = 0;
		gbc.weightx = 1.0;
		gbc.weighty = 1.0;
		add(scroll, gbc);

		setBackground(Color.white);
		setOpaque(true);
		validate();
		
	}

	public void showDialog() {
		JDialog dialog = new JDialog(new JFrame(), Strings.Get("VectorTablePanel.VectorList"), false);
		// A component has one parent in Swing, so the scroll pane moves into the non-modal dialog
		// and leaves this panel.
		dialog.setContentPane(scroll);
		dialog.setSize(new Dimension(200, 400));
		dialog.show();
	}

	public void updateTable() {
		table.doLayout();
		table.repaint();
		// updateUI also resets the table's look-and-feel delegate.
		table.updateUI();
	}
	
	public void addListSelectionListener(ListSelectionListener l) {
		ListSelectionModel lsm = table.getSelectionModel();
		lsm.addListSelectionListener(l);
	}

	public JTable getTable() {
		return table;
	}

	/**
	 * Each true must be matched by one false; an unmatched true keeps the selection listener
	 * silent.
	 */
	public void setAdjustingGUI(boolean b) {
		if(b)
			adjustingGUI++;
		else
			adjustingGUI--;
	}
	public boolean isAdjustingGUI() {
		return adjustingGUI>0;
	}

	public Object[] getSelectedValues() {
		return table.getSelectedValues();
	}

	public int getRowCount() {
		return table.getRowCount();
	}

	public ListSelectionModel getSelectionModel() {
		return table.getSelectionModel();
	}
	
	public void setVector(WatchableVector vector)
	{
		this.vector = vector;
		// Sets both the field and the table, so the two stay in sync; assigning only the field
		// would leave the table showing the old vector.
		table.setVector(vector);
	}
	public boolean isDragging()
	{
		return table.isDragging();
	}
}
