/*
 * Lets the user save the leading selected VisualMember as a PNG file through the object menu. The
 * item is added only when the editor should show, and it is enabled from acceptsSelection, which
 * looks only at the leading selection. exportLeadingMember checks the lead again, asks for a file,
 * then writes the image with a transparent-background setting and logs any failure.
 */
package com.t4l.editor;

import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.error.ErrorManager;
import com.t4l.i18n.LocalizedMenuItem;
import com.t4l.image.ImageUtilities;
import com.t4l.io.MiscFileDialog;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.visual.VisualMember;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JMenu;

/**
 * Offers an object menu item that saves the leading selected member as a PNG image with a
 * transparent background.
 */
public class ExportVisualMemberEditor extends Editor {

	LocalizedMenuItem exportItem = new LocalizedMenuItem("ExportVisualMemberEditor.ExportMenu", "...");

	public ExportVisualMemberEditor(ApplicationFrame appFrame) {
		super(appFrame);
		exportItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				exportLeadingMember();
			}
		});
	}

	/**
	 * Asks for a file and writes the leading selected member to it.
	 */
	public void exportLeadingMember() {
		DocumentNode lead = getLeadingSelection();
		// Any other kind of lead, or none, returns silently, so the item does nothing in that
		// case.
		if (!(lead instanceof VisualMember)) return;
		VisualMember member = (VisualMember) lead;
		String name = member.getName();
		// A missing or empty member name is replaced by the localized default, which is offered as
		// the file name.
		if (name == null || name.length() == 0) name = Strings.Get("ExportVisualMemberEditor.DefaultName");
		File file = MiscFileDialog.saveFileDialog(null, appFrame,
				Strings.Get("ExportVisualMemberEditor.DialogTitle"), name, "png");
		// A null file ends the export without writing anything.
		if (file == null) return;
		Map<String, Object> settings = new HashMap<String, Object>();
		// ImageUtilities reads its options by these string keys, so the key text must match
		// exactly.
		settings.put("Transparent Background", Boolean.TRUE);
		try {
			ImageUtilities.writeImage(member, file, "png", settings);
		} catch (Exception e) {
			// A write failure is logged through ErrorManager and not thrown, so the menu action
			// always returns normally.
			ErrorManager.println(e);
		}
	}

	public void updateObjectMenu(JMenu menu) {
		if (!shouldShow()) return;
		// A separator sets this item apart from items that other editors added first.
		if (menu.getItemCount() > 0) menu.addSeparator();
		menu.add(exportItem);
	}

	public void updateEditorLocale(Locale l) {
		exportItem.updateLocale(l);
	}

	public boolean acceptsSelection() {
		return acceptsLeadingSelection();
	}

	public boolean acceptsObject(DocumentNode obj) {
		return obj instanceof VisualMember;
	}

	/** Returns no components: exporting is done through the object menu. */
	public JComponent[][] getComponents() {
		// One empty row, so this editor adds nothing to the inspector.
		return new JComponent[][] { {} };
	}

	public void updateComponents() {
		exportItem.setEnabled(acceptsSelection());
	}
}
