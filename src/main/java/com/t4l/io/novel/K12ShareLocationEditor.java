/*
 * Builds the form that edits a K12ShareSidebarLocation. It fills the domain, user name, password
 * and save-password fields from the location, and can put the last connection error above them. It
 * keeps the given OK button enabled only while the trimmed user name is non-empty.
 * getSidebarLocation reads the fields back into a clone and leaves the given location unchanged.
 */
package com.t4l.io.novel;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import com.t4l.io.location.sidebar.K12ShareSidebarLocation;
import com.t4l.io.location.sidebar.SidebarLocation;

/** The form for the online sharing account: domain, user name, password. */
public class K12ShareLocationEditor extends SidebarLocationEditor {
	private static final long serialVersionUID = 1L;

	/**
	 * Only read here and cloned by getSidebarLocation; nothing in this class writes to it.
	 */
	private final K12ShareSidebarLocation location;
	private final JTextField domain = new JTextField(20);
	private final JTextField name = new JTextField(20);
	private final JPasswordField password = new JPasswordField(20);
	private final JCheckBox savePassword = new JCheckBox(text("NovelSidebar.SavePassword"));

	/** @param retryException the error of the last attempt to connect, shown above the form, or null. */
	public K12ShareLocationEditor(final JButton okButton, K12ShareSidebarLocation location, Exception retryException) {
		this.location = location;
		// When the message is null, the exception's toString is shown instead, so the error row is
		// not blank.
		if (retryException != null) {
			String msg = retryException.getMessage();
			addRow(null, new JLabel(msg == null ? retryException.toString() : msg));
		}
		// Null values from the location are shown as empty fields, because setText is given ""
		// rather than null.
		domain.setText(location.getDomain() == null ? "" : location.getDomain());
		name.setText(location.getName() == null ? "" : location.getName());
		password.setText(location.getPassword() == null ? "" : location.getPassword());
		savePassword.setSelected(location.isSavePassword());
		addRow("NovelSidebar.Domain", domain);
		addRow("NovelSidebar.UserName", name);
		addRow("NovelSidebar.Password", password);
		addRow(null, savePassword);
		// One listener handles all three document events, because an insert, a removal or an
		// attribute change can each decide whether the name is blank.
		DocumentListener l = new DocumentListener() {
			public void insertUpdate(DocumentEvent e) {
				update();
			}

			public void removeUpdate(DocumentEvent e) {
				update();
			}

			public void changedUpdate(DocumentEvent e) {
				update();
			}

			void update() {
				okButton.setEnabled(name.getText().trim().length() > 0);
			}
		};
		name.getDocument().addDocumentListener(l);
		// Sets the starting state, because the listener only reacts to later edits; a location
		// with no name starts with OK disabled.
		okButton.setEnabled(name.getText().trim().length() > 0);
	}

	/** A new location with the typed values; the caller copies it into the one it gave. */
	public SidebarLocation getSidebarLocation() {
		K12ShareSidebarLocation loc = (K12ShareSidebarLocation) location.cloneLocation();
		loc.setDomain(domain.getText().trim());
		loc.setName(name.getText().trim());
		// Unlike the domain and the name, the password is not trimmed, so spaces at its ends are
		// kept.
		loc.setPassword(new String(password.getPassword()));
		loc.setSavePassword(savePassword.isSelected());
		return loc;
	}
}
