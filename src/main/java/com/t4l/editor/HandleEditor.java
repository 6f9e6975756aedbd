package com.t4l.editor;

import com.t4l.action.LockedException;
import com.t4l.awt.Joint;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.i18n.LocalizedButton;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.visual.VisualShape;
import com.t4l.visual.action.RemovePointAction;
import com.t4l.visual.action.SetJointAction;
import com.t4l.visual.controls.VisualComponentControls;
import com.t4l.visual.controls.VisualShapeControls;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Point2D;
import java.util.Locale;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Edits the point (handle) selected in a shape: the type of its joint, and deleting it. The
 * editor puts itself in each document editor under KEY, so the shape tools can refresh it when a
 * shape changes.
 */
public class HandleEditor extends Editor {

	/** The key the editor is stored under in each document editor. */
	public static final String KEY = "handle editor ptr";

	/**
	 * TYPES and TYPE_KEYS are parallel: the combo box item at index i is labelled by TYPE_KEYS[i]
	 * and sets joint type TYPES[i], so both arrays must keep the same order.
	 */
	static final int[] TYPES = new int[] { Joint.SHARP, Joint.SMOOTH, Joint.SYMMETRIC, Joint.CUSP };
	static final String[] TYPE_KEYS = new String[] { "HandleEditor.Sharp", "HandleEditor.Smooth",
			"HandleEditor.Symmetric", "HandleEditor.Cusp" };

	LocalizedLabel jointLabel = new LocalizedLabel("HandleEditor.Joint");
	JComboBox jointBox = new JComboBox();
	LocalizedButton deleteButton = new LocalizedButton("HandleEditor.DeletePoint");
	/** Nonzero while the controls are updated from the shape, so no change is made. */
	int adjusting = 0;

	public HandleEditor(ApplicationFrame appFrame) {
		super(appFrame);
		updateEditorLocale(Strings.GetLocale());
		jointBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Selection changes made by updateComponents or updateEditorLocale also fire this
				// listener; they must not change the shape.
				if (adjusting > 0) return;
				int i = jointBox.getSelectedIndex();
				// A selected index of -1 means the box is empty or cleared, so no joint is set.
				if (i >= 0) setJointType(TYPES[i]);
			}
		});
		deleteButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				deleteSelectedPoint();
			}
		});
		getDocumentManager().addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				register();
			}
		});
		register();
	}

	/** Puts this editor in the selected document editor, if there is one. */
	protected void register() {
		DocumentEditor docEditor = getDocumentEditor();
		// The identity check avoids setting the key again when this editor is already stored
		// there.
		if (docEditor != null && docEditor.get(KEY, null) != this) docEditor.set(KEY, this);
	}

	/** The shape controls that have a point selected, or null. */
	protected VisualShapeControls getControls() {
		DocumentEditor docEditor = getDocumentEditor();
		if (docEditor == null) return null;
		VisualShapeControls[] controls = VisualComponentControls.get(docEditor, VisualShapeControls.class);
		for (int i = 0; controls != null && i < controls.length; i++) {
			VisualShapeControls c = controls[i];
			// The indices are checked against the shape's current counts, so a stale selection
			// (such as one left after a point is removed) is treated as no selection.
			if (c.selectedShape != null && c.selectedPath >= 0 && c.selectedPoint >= 0
					&& c.selectedPath < c.selectedShape.getPathCount()
					&& c.selectedPoint < c.selectedShape.getPointCount(c.selectedPath)) {
				return c;
			}
		}
		return null;
	}

	/**
	 * Gives the selected point a joint of the given type. A sharp joint loses its tangents; a
	 * sharp joint made curved gets tangents along the line between its neighbours.
	 */
	public void setJointType(int type) {
		VisualShapeControls c = getControls();
		if (c == null) return;
		VisualShape shape = c.selectedShape;
		int path = c.selectedPath;
		int point = c.selectedPoint;
		Joint old = shape.getJoint(point, path);
		Joint joint;
		if (type == Joint.SHARP) {
			joint = new Joint();
		} else if (old == null || old.isSharp()) {
			int count = shape.getPointCount(path);
			// Neighbours wrap around the path; for point 0 in a path of 5 points, prev is point 4.
			// With a single point, prev and next are the point itself and the tangent is zero.
			Point2D prev = shape.getUntransformedPoint((point - 1 + count) % count, path, null);
			Point2D next = shape.getUntransformedPoint((point + 1) % count, path, null);
			// The tangent is a quarter of the vector from prev to next; prev (0,0) and next
			// (40,20) give (10,5).
			float dx = (float) (next.getX() - prev.getX()) / 4f;
			float dy = (float) (next.getY() - prev.getY()) / 4f;
			joint = new Joint(dx, dy, type);
		} else {
			// An already curved joint keeps its tangents and changes only its type.
			joint = new Joint(old, type);
		}
		DocumentEditor docEditor = getDocumentEditor();
		try {
			SetJointAction action = new SetJointAction(docEditor.getActionManager().newActionContext(), shape, point, path, joint, null);
			docEditor.getActionManager().perform(action);
		} catch (LockedException e) {
			e.printStackTrace();
		}
	}

	/** Removes the selected point from its shape. */
	public void deleteSelectedPoint() {
		VisualShapeControls c = getControls();
		if (c == null) return;
		DocumentEditor docEditor = getDocumentEditor();
		try {
			RemovePointAction action = new RemovePointAction(docEditor.getActionManager().newActionContext(),
					c.selectedShape, c.selectedPath, c.selectedPoint, null);
			// The action already holds the index. Clearing it before perform means refreshes
			// during the removal find no selected point.
			c.selectedPoint = -1;
			docEditor.getActionManager().perform(action);
		} catch (LockedException e) {
			e.printStackTrace();
		}
	}

	public boolean acceptsSelection() {
		return acceptsLeadingSelection();
	}

	public boolean acceptsObject(DocumentNode obj) {
		return obj instanceof VisualShape && !obj.isLocked();
	}

	public JComponent[][] getComponents() {
		return new JComponent[][] { { jointLabel, jointBox }, { deleteButton } };
	}

	public void updateComponents() {
		register();
		VisualShapeControls c = getControls();
		boolean enabled = c != null;
		jointBox.setEnabled(enabled);
		deleteButton.setEnabled(enabled);
		adjusting++;
		try {
			int index = -1;
			if (c != null) {
				Joint j = c.selectedShape.getJoint(c.selectedPoint, c.selectedPath);
				// A point with no joint is shown as sharp.
				int type = j == null ? Joint.SHARP : j.getType();
				for (int i = 0; i < TYPES.length; i++) {
					// A type missing from TYPES leaves index at -1, which clears the box.
					if (TYPES[i] == type) index = i;
				}
			}
			jointBox.setSelectedIndex(index);
		} finally {
			adjusting--;
		}
	}

	public void updateEditorLocale(Locale l) {
		super.updateEditorLocale(l);
		adjusting++;
		try {
			// The selection is kept by index across the rebuild; the events from removeAllItems
			// and addItem are ignored while adjusting.
			int selected = jointBox.getSelectedIndex();
			jointBox.removeAllItems();
			for (int i = 0; i < TYPE_KEYS.length; i++) jointBox.addItem(Strings.Get(TYPE_KEYS[i]));
			jointBox.setSelectedIndex(selected);
		} finally {
			adjusting--;
		}
	}
}
