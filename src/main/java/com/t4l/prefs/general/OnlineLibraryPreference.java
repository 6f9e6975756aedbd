/*
 * Shows the same two-checkbox row as OnlineFilechooserPreference, but in the library preference
 * group, to switch the MediaServer and Pics4Learning servers on or off as library sources. load
 * disables a checkbox and shows its warning label when its server reports UNAVAILABLE, ERROR or
 * TESTING. Otherwise it enables the checkbox and reads the roaming preference under the raw
 * LibraryPanel key, with a default supplied by the frame. save writes back only the enabled
 * checkboxes. load dereferences the frame passed to the constructor, so that frame must not be
 * null.
 */
package com.t4l.prefs.general;

import com.t4l.Tech4Learning;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.i18n.LocalizedCheckBox;
import com.t4l.net.Server;
import com.t4l.prefs.Preference;
import com.t4l.prefs.PreferenceGroup;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.library.LibraryPanel;
import com.t4l.swing.library.MediaServer;
import com.t4l.swing.library.Pics4Learning;
import com.t4l.util.Strings;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Locale;

import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class OnlineLibraryPreference extends Preference {
	static Strings strings = Strings.getDefaultStrings();

	public OnlineLibraryPreference(ApplicationFrame frame) {
		super(strings.get("Preference.OnlineMedia"), PreferenceGroup.LIBRARY_GROUP);

		this.frame = frame;

		warningIcon = Tech4Learning.getIcon("resources/warning.gif");

		// Only picsResources gets a tooltip here; the online checkbox is a LocalizedCheckBox built
		// from a string key.
		picsResources.setToolTipText(strings.get("prefsLibraryObjectLabelTooltip", "Pics4Learning"));
		panel = new JPanel(new GridBagLayout());

		onlineErrorLabel.setIcon(warningIcon);
		picsErrorLabel.setIcon(warningIcon);

		GridBagConstraints c = new GridBagConstraints();
		c.anchor = GridBagConstraints.WEST;
		c.insets = new Insets(3, 3, 3, 0);

		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 0;
		c.weighty = 0;
		c.fill = GridBagConstraints.NONE;

		c.insets = new Insets(3, 3, 3, 0);

		// The row is checkbox, warning label, checkbox, warning label, followed by a filler panel
		// with weightx 1.0 that takes the spare width.
		panel.add(onlineResources, c);
		c.gridx++;
		c.insets = new Insets(3, 0, 3, 6);
		panel.add(onlineErrorLabel, c);
		c.gridx++;
		c.insets = new Insets(3, 6, 3, 0);
		panel.add(picsResources, c);
		c.gridx++;
		c.insets = new Insets(3, 0, 3, 3);
		panel.add(picsErrorLabel, c);
		c.gridx++;
		c.weightx = 1.0;
		c.weighty = 0;
		c.fill = GridBagConstraints.BOTH;
		panel.add(new JPanel(), c);

		onlineErrorLabel.setVisible(false);
		picsErrorLabel.setVisible(false);
	}

	public void updatePreferenceLocale(Locale l) {
		strings.setLocale(l);
		// Refreshes only the picsResources tooltip; this method leaves the online checkbox
		// untouched.
		picsResources.setToolTipText(strings.get("prefsLibraryObjectLabelTooltip", "Pics4Learning"));

	}

	LocalizedCheckBox onlineResources = new LocalizedCheckBox("prefsOnlineResources");
	JLabel onlineErrorLabel = new JLabel();

	JCheckBox picsResources = new JCheckBox("Pics4Learning");
	JLabel picsErrorLabel = new JLabel();

	JPanel panel;
	Icon warningIcon;
	ApplicationFrame frame;
	boolean showOnlineResources = false;

	public void load() throws Exception {

		// these statuses mean the service can't be used
		if (MediaServer.getStatus() == Server.UNAVAILABLE ||
			MediaServer.getStatus() == Server.ERROR ||
			MediaServer.getStatus() == Server.TESTING) {
			onlineResources.setEnabled(false);
			onlineErrorLabel.setToolTipText(strings.get("prefsOnlineResourcesUnknown"));
			onlineErrorLabel.setVisible(true);
		} else {
			onlineResources.setEnabled(true);
			// When nothing is stored, the initial state comes from
			// frame.getMediaLibraryDefaultState for the same key.
			onlineResources.setSelected(PreferenceManager.roaming.getBoolean(LibraryPanel.KEY_MEDIASERVER, frame.getMediaLibraryDefaultState(LibraryPanel.KEY_MEDIASERVER)));
			onlineErrorLabel.setVisible(false);
		}


		if (Pics4Learning.getStatus() == Server.UNAVAILABLE ||
			Pics4Learning.getStatus() == Server.ERROR ||
			Pics4Learning.getStatus() == Server.TESTING) {

			picsResources.setEnabled(false);
			picsErrorLabel.setToolTipText(strings.get("prefsOnlineResourcesPics4LearningUnknown"));
			picsErrorLabel.setVisible(true);
		} else {
			picsErrorLabel.setVisible(false);
			picsResources.setEnabled(true);
			picsResources.setSelected(PreferenceManager.roaming.getBoolean(LibraryPanel.KEY_PICS4LEARNING, frame.getMediaLibraryDefaultState(LibraryPanel.KEY_PICS4LEARNING)));
		}

	}

	public boolean save() throws Exception {
		// A disabled checkbox is skipped, so a server in an unusable state does not overwrite the
		// stored choice.
		if (onlineResources.isEnabled())
			PreferenceManager.roaming.setBoolean(LibraryPanel.KEY_MEDIASERVER, onlineResources.isSelected());

		if (picsResources.isEnabled())
			PreferenceManager.roaming.setBoolean(LibraryPanel.KEY_PICS4LEARNING, picsResources.isSelected());

		return true;
	}

	public boolean isDirty() {
		return false;
	}

	/**
	 * Hands out the online checkbox itself, so callers can read or change it outside load and
	 * save.
	 */
	public LocalizedCheckBox getOnlineResourcesCheckBox() {
		return onlineResources;
	}
	public JPanel getPanel() {
		return panel;
	}
}
