/*
 * Offers a checkbox in the object menu and in the popup menu that sets or clears the protected
 * flag on the selected visual components. Clicking either checkbox performs a SetProtectedAction
 * through the current document editor's action manager. The checkbox shows isSelectionProtected,
 * which is true only when every root-level selected node is a protected VisualComponent.
 * valueIsAdjusting is raised while the code itself sets the checkbox, so that the menu listener
 * ignores those updates.
 */
package com.t4l.editor;

import com.google.common.collect.Sets;
import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.DocumentManager;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.error.ErrorManager;
import com.t4l.i18n.LocalizedCheckBoxMenuItem;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeUtils;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.action.SetProtectedAction;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Point2D;
import java.util.Locale;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JPopupMenu;

public class ProtectedEditor extends Editor {
	
	/**
	 * The listener reads protectItem and valueIsAdjusting only when an event arrives, by which
	 * point both fields declared below have been initialized.
	 */
	ActionListener menuActionListener = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			if (valueIsAdjusting) return;
			if (e.getSource() == protectItem) {
				setProtected(protectItem.isSelected());
			}
		}
	};
	
	boolean valueIsAdjusting = false;
	LocalizedCheckBoxMenuItem protectItem = new LocalizedCheckBoxMenuItem(
			"ProtectEditor.ProtectMenu");
	LocalizedCheckBoxMenuItem protectContextualItem;


	public void setProtected(boolean protectedValue) {
		setProtected(getDocumentEditor(), protectedValue);
	}
	
	/**
	 * Static so that it can be called with any document editor and no instance. A LockedException
	 * is printed, and the document stays unchanged.
	 */
	public static void setProtected(DocumentEditor docEditor, boolean protectedValue) {
		
		
		try {
			SetProtectedAction action = new SetProtectedAction(docEditor
					.getActionManager().newActionContext(),
					protectedValue);
			docEditor.getActionManager().perform(action);
			
		} catch (LockedException e) {
			e.printStackTrace();
		}		
	}
	
	public ProtectedEditor(ApplicationFrame appFrame) {
		super(appFrame);
		protectItem.addActionListener(menuActionListener);
	}
	
	/**
	 * Names SetProtectedAction as the only action type whose completion calls for this editor to
	 * update.
	 */
	@Override
	protected Set<? extends Class<? extends Action>> getActionsRequiringUpdate() {
		return Sets.newHashSet(SetProtectedAction.class);
	}


	@Override
	public void updateObjectMenu(JMenu menu) {
		if (!shouldShow()) {
			return;
		}
		// The finally block clears the flag even when building the menu throws, so later clicks
		// are not ignored forever.
		try {
			valueIsAdjusting = true;
			protectItem.setSelected(isSelectionProtected());
			menu.add(protectItem);
		} catch (Exception e) {
			System.err.println("Error setting up protected menu options...");
			ErrorManager.println(e);
			return;
		} finally {
			valueIsAdjusting = false;
		}

	}

	@Override
	public void updateEditorLocale(Locale locale) {
		protectItem.updateLocale(locale);
		if (protectContextualItem != null) {
			protectContextualItem.updateLocale(locale);
		}
	}


	@Override
	public boolean acceptsSelection() {
		return this.acceptsLeadingSelection();
	}

	@Override
	public boolean acceptsObject(DocumentNode node) {
		return node instanceof VisualComponent;
	}

	@Override
	public JComponent[][] getComponents() {
		return new JComponent[][] { new JComponent[] {} };
	}

	@Override
	public void updateComponents() {
		// Polls every 50 ms until the item exists. A failed sleep falls back to yielding the
		// thread.
		while (protectItem == null) {
			try {
				Thread.sleep(50);
			} catch (Exception e) {
				Thread.yield();
			}
		}
		try {
			valueIsAdjusting = true;
			protectItem.setSelected(isSelectionProtected());
		} finally {
			valueIsAdjusting = false;
		}
	}
	
	protected boolean isShowingContextualItem() {
		return true;
	}

	/**
	 * Holds the node behind the latest popup. The popup listener selects it before toggling
	 * protection.
	 */
	DocumentNode[] contextualArray = new DocumentNode[0];

	@Override
	public void updateContextualMenu(JPopupMenu menu,
			DocumentNode clickedObject, Point2D point) {
		
		if (!isShowingContextualItem()) return;
		
		contextualArray = new DocumentNode[] { clickedObject };
		if (protectContextualItem == null) {
			protectContextualItem = new LocalizedCheckBoxMenuItem(
					"ProtectEditor.ProtectMenu");
	
			ActionListener actionListener = new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					Object src = e.getSource();
					select(contextualArray, false);
					if (src == protectContextualItem) {
						setProtected(protectContextualItem.isSelected());
					}
				}
			};
			protectContextualItem.addActionListener(actionListener);
		}
		// The checkbox is added only for visual components, and it shows the state of the current
		// selection rather than the clicked node alone.
		if (clickedObject instanceof VisualComponent) {
			protectContextualItem.setSelected(isSelectionProtected());
			if (menu.getComponentCount() > 0) {
				menu.addSeparator();
			}
			menu.add(protectContextualItem);
		}
	}
	
	public boolean isSelectionProtected() {
		return isSelectionProtected(getDocumentManager());
	}
	
	/**
	 * With no open document editor, the answer is true. An empty selection also gives true, since
	 * a count of 0 equals a length of 0. For example, three root nodes of which two are protected
	 * give false.
	 */
	public static boolean isSelectionProtected(DocumentManager docManager) {
		DocumentEditor docEditor = docManager.getSelectedDocumentEditor();
		if (docEditor == null)
			return true;
		DocumentNode[] selection = docEditor.getSelectionModel().getSelection();
		selection = DocumentNodeUtils.filterRootObjects(selection);

		int protectedCount = 0;
		for (int i = 0; i < selection.length; i++) {
			if (selection[i] instanceof VisualComponent
					&& ((VisualComponent) selection[i]).isProtected()) {
				protectedCount++;
			}
		}
		return protectedCount == selection.length;
	}

}
