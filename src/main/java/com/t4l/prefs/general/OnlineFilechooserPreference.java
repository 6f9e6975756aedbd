/*
 * Builds a one-row panel with two checkboxes that switch the MediaServer and Pics4Learning
 * classes' servers on or off, each followed by a warning icon label. load asks each server for its
 * status. On UNAVAILABLE, ERROR or TESTING it disables the checkbox and shows the warning label
 * with a tooltip. Otherwise it enables the checkbox and sets it from the roaming preferences. save
 * writes back only the enabled checkboxes, so load has to run first for the enabled states to
 * match the servers. Both settings are keyed through NovelLibraryPanel.getNovelKey and default to
 * selected.
 */
package com.t4l.prefs.general;

import com.t4l.Tech4Learning;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.io.novel.NovelLibraryPanel;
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

public class OnlineFilechooserPreference extends Preference {

	static Strings strings = Strings.getDefaultStrings();

	public OnlineFilechooserPreference(ApplicationFrame frame) {
		super(strings.get("Preference.OnlineMedia"), PreferenceGroup.FILECHOOSER_GROUP);

		this.frame = frame;

		warningIcon = Tech4Learning.getIcon("resources/warning.gif");

		onlineResources.setToolTipText(strings.get("prefsLibraryObjectLabelTooltip", strings.get("prefsOnlineResourceName")));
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

		// Row 0 holds, from left to right, the online checkbox, its warning label, the
		// picsResources checkbox and its warning label. The 6-pixel right inset after the first
		// label and the 6-pixel left inset before the second checkbox put 12 pixels between the
		// two pairs.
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
		// This empty panel is the only cell with weightx 1.0 and fill BOTH, so it takes up spare
		// width and keeps the four controls packed to the left.
		panel.add(new JPanel(), c);

		// The warning labels stay hidden until load finds a server in one of the unusable states.
		onlineErrorLabel.setVisible(false);
		picsErrorLabel.setVisible(false);
	}

	public void updatePreferenceLocale(Locale l) {
		strings.setLocale(l);
		onlineResources.setText(strings.get("prefsOnlineResources"));
		onlineResources.setToolTipText(strings.get("prefsLibraryObjectLabelTooltip", strings.get("prefsOnlineResources")));
		picsResources.setToolTipText(strings.get("prefsLibraryObjectLabelTooltip", "Pics4Learning"));
	}

	JCheckBox onlineResources = new JCheckBox(strings.get("prefsOnlineResources"));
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
			// Disabling the checkbox also stops save from writing it, so the stored choice is kept
			// while the server cannot be used.
			onlineResources.setEnabled(false);
			onlineErrorLabel.setToolTipText(strings.get("prefsOnlineResourcesUnknown"));
			onlineErrorLabel.setVisible(true);
		} else {
			onlineResources.setEnabled(true);
			// Reads the stored choice under the key returned by getNovelKey and falls back to
			// selected when nothing is stored.
			onlineResources.setSelected(PreferenceManager.roaming.getBoolean(NovelLibraryPanel.getNovelKey(LibraryPanel.KEY_MEDIASERVER), true));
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
			picsResources.setSelected(PreferenceManager.roaming.getBoolean(NovelLibraryPanel.getNovelKey(LibraryPanel.KEY_PICS4LEARNING), true));
		}

	}

	public boolean save() throws Exception {
		// Only enabled checkboxes are written, because a disabled one shows whatever state it had
		// before load disabled it, not a user choice.
		if (onlineResources.isEnabled())
			PreferenceManager.roaming.setBoolean(NovelLibraryPanel.getNovelKey(LibraryPanel.KEY_MEDIASERVER), onlineResources.isSelected());

		if (picsResources.isEnabled())
			PreferenceManager.roaming.setBoolean(NovelLibraryPanel.getNovelKey(LibraryPanel.KEY_PICS4LEARNING), picsResources.isSelected());

		return true;
	}

	/**
	 * Always reports no pending change; the stored values change only through save.
	 */
	public boolean isDirty() {
		return false;
	}

	public JPanel getPanel() {
		return panel;
	}
}
