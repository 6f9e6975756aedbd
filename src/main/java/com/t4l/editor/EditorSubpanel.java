/*
 * Builds a one-column GridBag sheet of a header, the editor's panel, an optional bottom component
 * and a Done button, and ties the sheet's life to the selection model. The constructor registers a
 * selection listener. The Done button, that listener or an outside caller can call close, which
 * unregisters the listener and removes the sheet from the inspector once. After closing,
 * shouldShow stays false even if the editor would show again.
 */
package com.t4l.editor;

import com.t4l.doc.SelectionListener;
import com.t4l.doc.SelectionModel;
import com.t4l.doc.swing.Inspector;
import com.t4l.doc.swing.InspectorSheet;
import com.t4l.i18n.LocalizedButton;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.i18n.LocalizedString;
import com.t4l.tree.DocumentNode;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Locale;

import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JPanel;

/**
 * An inspector sheet that shows one editor's extra panel under a titled header with a button
 * that closes it. The sheet closes itself when the selection no longer suits its editor.
 */
public class EditorSubpanel implements InspectorSheet {

	final Inspector inspector;
	final Editor editor;
	final JComponent innerContents;
	final SelectionModel selectionModel;
	final String name;
	final JPanel contents = new JPanel(new GridBagLayout());
	final LocalizedLabel header;
	final LocalizedButton doneButton = new LocalizedButton("EditorSubpanel.Done");
	boolean closed = false;

	final SelectionListener selectionListener = new SelectionListener() {
		public void selectionChanged(SelectionModel selectionModel, DocumentNode[] oldSelection, DocumentNode[] newSelection) {
			if (!editor.shouldShow()) close();
		}
	};

	public EditorSubpanel(Inspector inspector, Editor editor, String titleKey, JComponent panel,
			JComponent bottomComponent, SelectionModel selectionModel, boolean stretchComponentToFillVertically) {
		this.inspector = inspector;
		this.editor = editor;
		this.innerContents = panel;
		this.selectionModel = selectionModel;
		// The identity hash makes the names differ between sheets opened with the same title key,
		// though two sheets could still share a hash.
		this.name = titleKey + "@" + System.identityHashCode(this);
		this.header = inspector.getHeaderLabelFactory().createHeader(new LocalizedString.Basic(titleKey));

		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 1;
		c.weighty = 0;
		c.fill = GridBagConstraints.HORIZONTAL;
		contents.add(header, c);
		c.gridy++;
		c.insets = new Insets(3, 3, 3, 3);
		// When stretching, the editor's panel takes all spare height; otherwise the Done button
		// row takes it, as set below.
		c.fill = stretchComponentToFillVertically ? GridBagConstraints.BOTH : GridBagConstraints.HORIZONTAL;
		c.weighty = stretchComponentToFillVertically ? 1 : 0;
		contents.add(panel, c);
		if (bottomComponent != null) {
			c.gridy++;
			c.weighty = 0;
			c.fill = GridBagConstraints.HORIZONTAL;
			contents.add(bottomComponent, c);
		}
		c.gridy++;
		c.fill = GridBagConstraints.NONE;
		// Without stretching, the button row absorbs leftover height with weighty 1, and NORTH
		// keeps the button just under the content rather than centered in the gap.
		c.anchor = stretchComponentToFillVertically ? GridBagConstraints.CENTER : GridBagConstraints.NORTH;
		c.weighty = stretchComponentToFillVertically ? 0 : 1;
		contents.add(doneButton, c);

		doneButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				close();
			}
		});
		// The listener stays registered until close runs, so a sheet that is never closed keeps
		// receiving selection events.
		selectionModel.addChangeListener(selectionListener);
	}

	/** The panel given by the editor. */
	public JComponent getInnerContents() {
		return innerContents;
	}

	public Editor getEditor() {
		return editor;
	}

	/** Removes this sheet from the inspector, which goes back to its other sheets. */
	public void close() {
		// Prevents a second removal, for example when the Done button and the selection listener
		// both lead here.
		if (closed) return;
		closed = true;
		// Unregistered first, so the closed sheet gets no more selection events.
		selectionModel.removeChangeListener(selectionListener);
		inspector.removeSheet(this);
	}

	public JPanel getContents() {
		return contents;
	}

	public String getName() {
		return name;
	}

	public void populateMenu(JMenu menu) {
		editor.updateObjectMenu(menu);
	}

	public boolean shouldShow() {
		return !closed && editor.shouldShow();
	}

	public void updateLocale(Locale l) {
		header.updateLocale(l);
		doneButton.updateLocale(l);
	}
}
