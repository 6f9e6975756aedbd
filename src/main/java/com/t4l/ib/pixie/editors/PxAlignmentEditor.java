/*
 * Offers six menu items that align the selected visual members, each item's index being its
 * alignment kind, so a click becomes align(index). align gathers the members from the selection,
 * picks a target rectangle (the canvas for one member, the union of their bounds for several),
 * works out each member's offset and hands all offsets to one AlignmentAction run by the
 * document's action manager. updateObjectMenu and updateComponents enable the items only while at
 * least one member is selected.
 */
package com.t4l.ib.pixie.editors;

import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.Editor;
import com.t4l.i18n.LocalizedMenuItem;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualMember;
import com.t4l.visual.action.AlignmentAction;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Rectangle2D;

import javax.swing.JComponent;
import javax.swing.JMenu;

/**
 * Aligns the selected objects by their left, center or right edges, or their top, middle or
 * bottom. Several objects are aligned with one another; a single object is aligned on its page.
 */
public class PxAlignmentEditor extends Editor {

	/**
	 * These values are indexes into items, so the order of the items array must match them.
	 */
	static final int LEFT = 0, CENTER = 1, RIGHT = 2, TOP = 3, MIDDLE = 4, BOTTOM = 5;

	final LocalizedMenuItem[] items = new LocalizedMenuItem[] {
			new LocalizedMenuItem("PxAlignmentEditor.AlignLeft"),
			new LocalizedMenuItem("PxAlignmentEditor.AlignCenter"),
			new LocalizedMenuItem("PxAlignmentEditor.AlignRight"),
			new LocalizedMenuItem("PxAlignmentEditor.AlignTop"),
			new LocalizedMenuItem("PxAlignmentEditor.AlignMiddle"),
			new LocalizedMenuItem("PxAlignmentEditor.AlignBottom") };

	ActionListener menuListener = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			for (int i = 0; i < items.length; i++) {
				// The clicked item's position in items is passed as the alignment kind.
				if (e.getSource() == items[i]) align(i);
			}
		}
	};

	public PxAlignmentEditor(ApplicationFrame appFrame) {
		super(appFrame);
		for (int i = 0; i < items.length; i++)
			items[i].addActionListener(menuListener);
	}

	/**
	 * Two passes, counting and then filling, give an array of exactly the right size that keeps
	 * the selection order.
	 */
	private VisualMember[] getMembers() {
		DocumentNode[] selection = getSelection();
		int count = 0;
		for (DocumentNode n : selection)
			if (n instanceof VisualMember) count++;
		VisualMember[] members = new VisualMember[count];
		count = 0;
		for (DocumentNode n : selection)
			if (n instanceof VisualMember) members[count++] = (VisualMember) n;
		return members;
	}

	/** Moves the selected objects to the given edge or middle of their common bounds. */
	public void align(int how) {
		VisualMember[] members = getMembers();
		if (members.length == 0) return;
		Rectangle2D target = null;
		if (members.length == 1) {
			VisualCanvas canvas = getVisualCanvas();
			if (canvas == null) return;
			// A lone member is aligned to the page: the target spans the canvas from (0,0) to its
			// width and height.
			target = new Rectangle2D.Double(0, 0, canvas.getWidth(), canvas.getHeight());
		} else {
			for (VisualMember m : members) {
				// The first bounds are cloned so that add grows a copy, not the rectangle the
				// member returned.
				if (target == null) target = (Rectangle2D) m.getBounds().clone();
				else target.add(m.getBounds());
			}
		}
		// Each case fills only dx or only dy, so the other stays 0; with LEFT, a target minX of 10
		// and a member minX of 40 give dx = -30.
		double[] dx = new double[members.length];
		double[] dy = new double[members.length];
		for (int i = 0; i < members.length; i++) {
			Rectangle2D b = members[i].getBounds();
			switch (how) {
			case LEFT: dx[i] = target.getMinX() - b.getMinX(); break;
			case CENTER: dx[i] = target.getCenterX() - b.getCenterX(); break;
			case RIGHT: dx[i] = target.getMaxX() - b.getMaxX(); break;
			case TOP: dy[i] = target.getMinY() - b.getMinY(); break;
			case MIDDLE: dy[i] = target.getCenterY() - b.getCenterY(); break;
			case BOTTOM: dy[i] = target.getMaxY() - b.getMaxY(); break;
			}
		}
		DocumentEditor docEditor = getDocumentEditor();
		try {
			// All offsets go into one action; if a LockedException is thrown it is printed and no
			// member is moved.
			AlignmentAction action = new AlignmentAction(docEditor.getActionManager().newActionContext(), members, dx, dy);
			docEditor.getActionManager().perform(action);
		} catch (LockedException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void updateObjectMenu(JMenu menu) {
		boolean enabled = getMembers().length > 0;
		for (int i = 0; i < items.length; i++) {
			items[i].setEnabled(enabled);
			menu.add(items[i]);
		}
	}

	@Override
	public boolean acceptsSelection() {
		return acceptsLeafNodesInSelection(true);
	}

	@Override
	public boolean acceptsObject(DocumentNode o) {
		// The canvas is excluded so the page itself is never aligned.
		return o instanceof VisualMember && !(o instanceof VisualCanvas);
	}

	@Override
	public void updateComponents() {
		boolean enabled = getMembers().length > 0;
		for (int i = 0; i < items.length; i++)
			items[i].setEnabled(enabled);
	}

	@Override
	public JComponent[][] getComponents() {
		// No inspector row: the editor is reached only through the object menu.
		return new JComponent[0][];
	}
}
