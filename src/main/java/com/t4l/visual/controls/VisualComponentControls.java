package com.t4l.visual.controls;

import com.t4l.doc.DocumentEditor;
import com.t4l.doc.VisualDocumentEditor;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualMember;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.AWTEvent;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;

/**
 * Controls drawn over a VisualCanvasPanel that take part in its mouse and keyboard handling:
 * handles, text editing, painting and so on. The panel asks each of its controls in turn; a
 * control that handles an event returns true, and the others are told it was consumed.
 * <p>
 * The selection commands (copy, cut, paste, ...) return false unless a control handles them.
 */
public abstract class VisualComponentControls {

	protected VisualCanvasPanel vcp;

	protected DocumentEditor docEditor;

	public VisualComponentControls(VisualCanvasPanel vcp, DocumentEditor docEditor) {
		this.vcp = vcp;
		this.docEditor = docEditor;
	}

	public VisualCanvasPanel getVisualCanvasPanel() {
		return vcp;
	}

	public DocumentEditor getDocumentEditor() {
		return docEditor;
	}

	/** Whether the point lies on these controls for the component (null for the canvas as a whole). */
	public abstract boolean contains(VisualComponent c, Point2D p);

	/** Called when another control handled the event. */
	public abstract void eventWasConsumed(AWTEvent e);

	/** Paints these controls for the component; returns true if anything was painted. */
	public abstract boolean paint(Graphics2D g, VisualComponent c, AffineTransform screenTransform,
			AffineTransform abstractTransform);

	/** Handles the event; returns true if it was consumed. */
	public abstract boolean processEvent(AWTEvent e, VisualMember m, Point2D p, AffineTransform screenTransform,
			AffineTransform abstractTransform);

	/** The cursor these controls want at the point, or null for no preference. */
	public Cursor getCursor(MouseEvent e, Point2D p) {
		return null;
	}

	/** The screen area these controls cover for the component, or null for none. */
	public Rectangle getBounds(VisualComponent c) {
		return null;
	}

	public boolean copySelection() {
		return false;
	}

	public boolean cutSelection() {
		return false;
	}

	public boolean pasteFromClipboard() {
		return false;
	}

	public boolean deleteSelection() {
		return false;
	}

	public boolean duplicateSelection() {
		return false;
	}

	public boolean selectAll() {
		return false;
	}

	public boolean unselect() {
		return false;
	}

	/** Moves what these controls have selected by (dx, dy); returns true if they did. */
	public boolean translate(double dx, double dy, Object eventKey) {
		return false;
	}

	/** The first control of the given type in the panel, or null. */
	public static <T> T get(VisualCanvasPanel vcp, Class<T> type) {
		// A null panel yields null rather than an exception, so callers may ask before a panel
		// exists.
		if (vcp == null)
			return null;
		VisualComponentControls[] controls = vcp.getVisualComponentControls();
		// Controls are checked in the panel's order, so the first instance of the type (or a
		// subclass of it) wins.
		for (int i = 0; i < controls.length; i++) {
			if (type.isInstance(controls[i]))
				return type.cast(controls[i]);
		}
		return null;
	}

	/** Every control of the given type in the canvas panel of the document editor. */
	@SuppressWarnings("unchecked")
	public static <T> T[] get(DocumentEditor docEditor, Class<T> type) {
		List<T> list = new ArrayList<T>();
		// An editor that is not a VisualDocumentEditor, or has no panel, yields an empty array,
		// never null.
		if (docEditor instanceof VisualDocumentEditor) {
			VisualCanvasPanel vcp = ((VisualDocumentEditor) docEditor).getVisualCanvasPanel();
			if (vcp != null) {
				VisualComponentControls[] controls = vcp.getVisualComponentControls();
				for (int i = 0; i < controls.length; i++) {
					if (type.isInstance(controls[i]))
						list.add(type.cast(controls[i]));
				}
			}
		}
		// Array.newInstance makes an array whose runtime type really is T[], so the unchecked cast
		// holds; a plain Object[] would fail with a ClassCastException once the caller stored it
		// as T[].
		return list.toArray((T[]) Array.newInstance(type, list.size()));
	}
}
