/*
 * Lets the user apply a clipping shape to an object, or remove clips, through two menu items. One
 * shared listener routes each click to clip() or unclip(), and each of those builds a
 * SetClipAction and runs it through the selected document's action manager. updateComponents()
 * enables the two items based on the current selection, and updateObjectMenu() places them in the
 * object menu.
 */
package com.t4l.editor;

import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.i18n.LocalizedMenuItem;
import com.t4l.swing.MessageDialog;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualShape;
import com.t4l.visual.action.SetClipAction;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Locale;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenu;

/**
 * This class allows clipping shapes to be applied to or removed from objects.
 */
public class ClippingEditor extends Editor {
	/**
	 * Field initializers run right after the superclass constructor, so both items already exist
	 * when the constructor attaches the listener.
	 */
	LocalizedMenuItem clipItem = makeMenuItem(Strings.Get("ClippingEditor.Clip"),
			null, "ClippingEditor.Clip");
	LocalizedMenuItem unclipItem = makeMenuItem(Strings.Get("ClippingEditor.Unclip"),
			null, "ClippingEditor.Unclip");

	/**
	 * Creates a new ClippingEditor.
	 */
	public ClippingEditor(ApplicationFrame appFrame) {
		super(appFrame);
		// One listener serves both items and picks the method by comparing the event source by
		// identity.
		ActionListener menuListener = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Object src = e.getSource();
				if (src == clipItem) clip();
				else if (src == unclipItem) unclip();
			}
		};
		clipItem.addActionListener(menuListener);
		unclipItem.addActionListener(menuListener);
	}

	/**
	 * Clips the lower of two selected objects with the topmost selected shape.
	 */
	public void clip() {
		DocumentNode[] s = getSelection();
		VisualCanvas c = getCanvas(s);
		// The sorted array is what gets checked, so n[0] becomes the clipped object and n[1] the
		// clipping shape. A selection of three objects fails the length check and shows the first
		// error.
		DocumentNode[] n = c.sortChildren(s);
		if (n.length != 2) {
			JFrame frame = getDocumentManager().getRootFrame();
			MessageDialog.showErrorDialog(frame, Strings.Get("ClippingEditor.OneObjectAndShapeToMakeClipping"));
			return;
		} else if (!(n[1] instanceof VisualShape)) {
			JFrame frame = getDocumentManager().getRootFrame();
			MessageDialog.showErrorDialog(frame, Strings.Get("ClippingEditor.TopmostSelectedToMakeClipping"));
			return;
		}
		DocumentEditor docEditor = getDocumentManager().getSelectedDocumentEditor();
		try {
			// A locked document is reported only on standard error, and no dialog appears.
			SetClipAction action
					= new SetClipAction(docEditor.getActionManager().newActionContext(),
					(VisualMember) n[0], (VisualShape) n[1]);
			docEditor.getActionManager().perform(action);
		}
		catch (LockedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the canvas of the object from the given collection.
	 */
	public static VisualCanvas getCanvas(Object[] obj) {
		// Only the first VisualComponent counts, and later entries are never examined. The method
		// returns null when no entry is a VisualComponent.
		for (int i = 0; i < obj.length; i++) {
			Object t = obj[i];
			if (t instanceof VisualComponent) {
				return ((VisualComponent) t).getCanvas();
			}
		}
		return null;
	}

	/**
	 * Removes the clip that has been applied to the object.
	 */
	public void unclip() {
		DocumentEditor docEditor = getDocumentManager().getSelectedDocumentEditor();
		try {
			// The whole selection is handed over with the flag true, without filtering out objects
			// that have no clip.
			SetClipAction action
					= new SetClipAction(docEditor.getActionManager().newActionContext(),
					docEditor.getSelectionModel().getSelection(), true);
			docEditor.getActionManager().perform(action);
		}
		catch (LockedException e) {
			e.printStackTrace();
		}
	}

	public boolean acceptsSelection() {
		DocumentNode obj = getLeadingSelection();
		return acceptsObject(obj);
	}

	/**
	 * Returns true if the tree can be edited using the
	 * ClippingEditor.<p>
	 */
	public boolean acceptsObject(DocumentNode obj) {
		return obj instanceof VisualMember;
	}

	/**
	 * Returns no components, because clipping is handled by the menu bar only.
	 */
	@Override
	public JComponent[][] getComponents() {
		return new JComponent[][]{{}};
	}

	/**
	 * Returns the leading selection's canvas, if there is one.<p>
	 */
	private VisualCanvas getCanvas() {
		Object obj = selectionModel.getLeadingSelection();
		if (obj instanceof VisualComponent) {
			return ((VisualComponent) obj).getCanvas();
		}
		return null;
	}

	/**
	 * Updates the view.<p>
	 */
	@Override
	public void updateComponents() {
		DocumentNode[] s = selectionModel.getSelection();
		VisualCanvas vc = getCanvas();
		// Without a canvas from the leading selection, the method returns before touching either
		// item, so both keep their previous enabled state.
		if (vc == null) return;
		s = vc.sortChildren(s);
		boolean canClip = false;
		// Clip needs exactly two objects after sorting: an unlocked shape at s[1] and an unlocked
		// member without an existing clip at s[0]. For example, a locked shape on top disables
		// clip even when s[0] qualifies.
		if (s.length == 2) {
			VisualCanvas c = getCanvas(s);
			if (c != null) {
				c.sortChildren(s);
				canClip = true;
				if (!(s[1] instanceof VisualShape)) canClip = false;
				else
					canClip = !((VisualShape) s[1]).isLocked();
				if (!(s[0] instanceof VisualMember)) canClip = false;
				else if (((VisualMember) s[0]).getClipping() != null) canClip = false;
				else
					canClip = canClip && !((VisualMember) s[0]).isLocked();
			}
		}
		clipItem.setEnabled(canClip);
		boolean canUnclip = false;
		// Each clipped member overwrites canUnclip, so the last clipped member in sorted order
		// decides. A clipped unlocked member followed by a clipped locked one leaves unclip
		// disabled.
		for (int i = 0; i < s.length; i++) {
			if (s[i] instanceof VisualMember) {
				if (((VisualMember) s[i]).getClipping() != null) {
					canUnclip = !((VisualMember) s[i]).isLocked();
				}
			}
		}
		unclipItem.setEnabled(canUnclip);
	}

	/**
	 * Adds the clip and unclip items to the given menu.
	 */
	@Override
	public void updateObjectMenu(JMenu menu) {
		// A separator is added only when the menu already holds items, so the menu never starts
		// with a separator.
		if (menu.getItemCount() > 0) menu.addSeparator();
		menu.add(clipItem);
		menu.add(unclipItem);
	}

	@Override
	public void updateEditorLocale(Locale l) {
		clipItem.updateLocale(l);
		unclipItem.updateLocale(l);
	}
}
