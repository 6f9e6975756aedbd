/*
 * Builds the main toolbar from the frame's actions: project, save, print and restart, then page
 * and text insertion, then clone, glue, clipboard and undo or redo. The constructor creates every
 * button, adds a popup marker to the project button's icon, and then calls installUI. installUI
 * adds the buttons in groups separated by gaps. updateControls has nothing to refresh.
 */
package com.t4l.ib.pixie;

import com.t4l.awt.CompositeIcon;
import com.t4l.swing.ToolbarButton;

import javax.swing.AbstractButton;
import javax.swing.Icon;

public class PixieToolbar extends PixieAbstractToolbar {

	private static final long serialVersionUID = 1L;

		AbstractButton projectButton;
		AbstractButton saveButton;
		AbstractButton printButton;
		AbstractButton restartButton;
		
		AbstractButton addPageButton;
		AbstractButton addTextButton;
		
		AbstractButton cloneButton;
		AbstractButton glueButton;
		
		AbstractButton copyButton;
		AbstractButton pasteButton;
		AbstractButton undoButton;
		AbstractButton redoButton;

		PixieFrame frame;
		
		public PixieToolbar(final PixieFrame frame) {
			super(true);

			this.frame = frame;

			projectButton = frame.actions.makeToolbarButton(frame.actions.project, false, true);
			saveButton = frame.actions.makeToolbarButton(frame.actions.saveImage, false, false);
			printButton = frame.actions.makeToolbarButton(frame.actions.print, false, false);
			restartButton = frame.actions.makeToolbarButton(frame.actions.startOver, false, false);
			addPageButton = frame.actions.makeToolbarButton(frame.actions.addPage, false, false);
			addTextButton = frame.actions.makeToolbarButton(frame.actions.addText, false, false);
			
			cloneButton = frame.actions.makeToolbarButton(frame.actions.duplicateSelection, false, false);
			glueButton = frame.actions.makeToolbarButton(frame.actions.glue, false, false);
			
			copyButton = frame.actions.makeToolbarButton(frame.actions.copy, false, false);
			pasteButton = frame.actions.makeToolbarButton(frame.actions.paste, false, false);
			undoButton = frame.actions.makeToolbarButton(frame.actions.undo, false, false);
			redoButton = frame.actions.makeToolbarButton(frame.actions.redo, false, false);


			// Wraps the project icon in a composite with the standard popup marker and the
			// button's tooltip text, so the button signals that it opens a menu.
			Icon projectIcon = projectButton.getIcon();
			projectIcon = new CompositeIcon(projectIcon, ToolbarButton.normalPopup, projectButton.getToolTipText());
			projectButton.setIcon(projectIcon);

			// Runs after every button exists, because installUI adds each field.
			installUI();
		}

	protected void installUI() {
		add(projectButton, 3, 0, false);
		add(saveButton, 0, 0, false);
		add(printButton, 0, 0, false);
		add(restartButton, 0, 0, false);
		// A 90-wide gap separates the file group from the insertion group.
		addGap(90);
		
		add(addPageButton, 0, 0, false);
		add(addTextButton, 0, 0, false);
		addGap(90);
		
		add(cloneButton, 0, 0, false);
		add(glueButton, 0, 0, false);

		add(copyButton, 0, 0, false);
		add(pasteButton, 0, 0, false);
		add(undoButton, 0, 0, false);
		add(redoButton, 0, 20, false);
		addGap(90);
		addGap(90);
		addSeparator();
	}

	/**
	 * Left empty, so callers can refresh controls uniformly; this toolbar keeps no state of its
	 * own to update.
	 */
	public void updateControls() {
	}
}
