/*
 * Outlines the members that other collaborators have locked. A listener on the action manager
 * receives locking messages and skips those from this user. It records, for each lock transaction,
 * the IDs of the document nodes locked, and drops that transaction again on unlock. Painting then
 * draws a dashed orange outline around any member whose ID appears in any recorded set. The
 * listener writes the map and painting reads it, so both hold its monitor; the repaint is queued
 * on the Swing event thread.
 */
package com.t4l.visual.controls;

import com.t4l.collaboration.CollaborationGroup;
import com.t4l.collaboration.locking.DocumentNodeLock;
import com.t4l.collaboration.locking.Lock;
import com.t4l.doc.DocumentEditor;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualMember;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.AWTEvent;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.swing.SwingUtilities;

/**
 * Outlines the members that other members of a collaboration group are working on, so the user
 * sees what is locked by someone else.
 */
public class VisualCollaborationControls extends VisualComponentControls {

	/**
	 * Orange at alpha 200 of 255, so slightly see-through.
	 */
	static final Color LOCKED_COLOR = new Color(255, 120, 0, 200);

	/** The IDs of the nodes locked by others, by lock transaction. */
	final Map<Long, Set<Long>> lockedByOthers = new HashMap<Long, Set<Long>>();

	public VisualCollaborationControls(VisualCanvasPanel vcp, DocumentEditor docEditor) {
		super(vcp, docEditor);
		// Without an editor or action manager, no listener is added and nothing is ever outlined.
		if (docEditor != null && docEditor.getActionManager() != null)
			docEditor.getActionManager().addLockingListener(new CollaborationGroup.LockingListener() {
				public void onLockingMessage(CollaborationGroup.LockingMessage message) {
					handleLockingMessage(message);
				}
			});
	}

	void handleLockingMessage(CollaborationGroup.LockingMessage message) {
		if (message.isSelf())
			return;
		synchronized (lockedByOthers) {
			if (message instanceof CollaborationGroup.LockMessage) {
				// Only DocumentNodeLock entries give IDs; a later lock message with the same
				// lockID replaces the earlier set.
				Set<Long> ids = new HashSet<Long>();
				for (Lock lock : message.getLocks()) {
					if (lock instanceof DocumentNodeLock)
						ids.add(((DocumentNodeLock) lock).getID());
				}
				lockedByOthers.put(message.lockID, ids);
			} else if (message instanceof CollaborationGroup.UnlockMessage) {
				// Unlocking drops every ID of that transaction at once.
				lockedByOthers.remove(message.lockID);
			}
		}
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				vcp.repaint();
			}
		});
	}

	private boolean isLockedByOthers(DocumentNode node) {
		synchronized (lockedByOthers) {
			// A node counts as locked if any transaction's set holds its ID, so the time taken
			// grows with the number of open transactions.
			for (Set<Long> ids : lockedByOthers.values()) {
				if (ids.contains(node.getID()))
					return true;
			}
		}
		return false;
	}

	public boolean contains(VisualComponent c, Point2D p) {
		return false;
	}

	public void eventWasConsumed(AWTEvent e) {
		// These controls keep no state between events.
	}

	public boolean paint(Graphics2D g, VisualComponent c, AffineTransform screenTransform,
			AffineTransform abstractTransform) {
		if (!(c instanceof VisualMember) || !isLockedByOthers(c))
			return false;
		// The bounds are mapped to the screen and then drawn under screenTransform, so the 2-pixel
		// stroke does not scale with zoom.
		Shape outline = abstractTransform.createTransformedShape(((VisualMember) c).getBounds());
		g.setTransform(screenTransform);
		g.setColor(LOCKED_COLOR);
		// Dashes of 6 pixels on and 3 off.
		g.setStroke(new BasicStroke(2, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10, new float[] { 6, 3 }, 0));
		g.draw(outline);
		g.setTransform(abstractTransform);
		return true;
	}

	/** These controls only show locks; conflicting changes are refused by the action handler. */
	public boolean processEvent(AWTEvent e, VisualMember m, Point2D p, AffineTransform screenTransform,
			AffineTransform abstractTransform) {
		return false;
	}
}
