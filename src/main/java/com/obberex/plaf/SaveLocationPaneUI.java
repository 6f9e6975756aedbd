package com.obberex.plaf;

import com.obberex.swing.io.IOLocation;
import com.obberex.swing.io.LocationPane;
import com.obberex.swing.io.SaveLocationPane;

import java.io.IOException;

import javax.swing.JTextField;

/**
 * The base of the UIs of SaveLocationPanes: the user names the new file in a text field, in the
 * current location.
 */
public abstract class SaveLocationPaneUI extends LocationPaneUI {
	protected SaveLocationPane locationPane;
	protected JTextField saveField = new JTextField(20);

	public SaveLocationPaneUI(LocationPane pane) {
		super(pane);
		// The same pane as the base field, typed as SaveLocationPane; any other pane type throws
		// ClassCastException.
		this.locationPane = (SaveLocationPane) pane;
		String name = this.locationPane.getSaveName();
		if (name != null) saveField.setText(name);
		this.locationPane.addPropertyChangeListener("saveName", new java.beans.PropertyChangeListener() {
			public void propertyChange(java.beans.PropertyChangeEvent evt) {
				// Only a differing name is written back, so a change that came from this field
				// does not reset its text and caret.
				if (!saveField.getText().equals(evt.getNewValue())) saveField.setText((String) evt.getNewValue());
			}
		});
		// The commit button follows the typed text on every edit.
		saveField.getDocument().addDocumentListener(new javax.swing.event.DocumentListener() {
			public void insertUpdate(javax.swing.event.DocumentEvent e) {
				updateCommitButton();
			}

			public void removeUpdate(javax.swing.event.DocumentEvent e) {
				updateCommitButton();
			}

			public void changedUpdate(javax.swing.event.DocumentEvent e) {
				updateCommitButton();
			}
		});
	}

	/** The name typed for the new file, with the pane's suffix added if it is missing. */
	public String getNewFileName() {
		String name = saveField.getText().trim();
		String suffix = locationPane.getSuffix();
		// Directory saves get no suffix. Example: suffix "png" and name "Photo" give "Photo.png",
		// while "photo.PNG" is kept as typed because the check ignores case.
		if (suffix != null && suffix.length() > 0 && !locationPane.isDirectory()) {
			String s = suffix.startsWith(".") ? suffix : "." + suffix;
			if (!name.toLowerCase().endsWith(s.toLowerCase())) name = name + s;
		}
		return name;
	}

	/** The location the new file is saved to. */
	public IOLocation getSaveLocation() throws IOException {
		IOLocation dir = locationPane.getLocationHistory().getLocation();
		if (dir == null) return null;
		return dir.getChild(getNewFileName());
	}

	/** A hidden name field asks for no name: the current location itself is saved to. */
	@Override
	protected void updateCommitButton() {
		commitButton.setEnabled(locationPane.getLocationHistory().getLocation() != null
				&& (!saveField.isVisible() || saveField.getText().trim().length() > 0));
	}

	@Override
	protected boolean commitButtonPressed() {
		String name = saveField.getText().trim();
		// A blank name only blocks commit while the field is visible. The trimmed name is stored
		// on the pane before approving.
		if (name.length() == 0 && saveField.isVisible()) return false;
		locationPane.setSaveName(name);
		return locationPane.getLocationHistory().getLocation() != null;
	}
}
