/*
 * Edits the proxy host and port in a two-row grid of labels and fields, reading and writing both
 * as strings in PreferenceManager.roaming. Text is trimmed before it is compared or stored, so
 * isDirty ignores surrounding spaces. save refuses a port that is not a whole number and in that
 * case stores nothing.
 */
package com.t4l.prefs.general;

import com.t4l.prefs.Preference;
import com.t4l.prefs.PreferenceGroup;
import com.t4l.prefs.PreferenceManager;
import com.t4l.util.Strings;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Locale;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * The proxy server for internet access: host and port, stored under HOST_KEY and
 * PORT_KEY; an empty host means no proxy.
 */
public class ProxyPreference extends Preference {
	public static final String HOST_KEY = "proxy.host";
	public static final String PORT_KEY = "proxy.port";

	JPanel panel = new JPanel(new GridBagLayout());
	JLabel hostLabel = new JLabel();
	JLabel portLabel = new JLabel();
	JTextField hostField = new JTextField(20);
	JTextField portField = new JTextField(5);

	public ProxyPreference() {
		super(localize("Preference.Proxy"), PreferenceGroup.NETWORK_GROUP, LOW_PRIORITY);
		GridBagConstraints c = new GridBagConstraints();
		c.insets = new Insets(3, 3, 3, 3);
		c.anchor = GridBagConstraints.WEST;
		c.gridx = 0;
		c.gridy = 0;
		panel.add(hostLabel, c);
		c.gridx++;
		c.weightx = 1;
		c.fill = GridBagConstraints.HORIZONTAL;
		panel.add(hostField, c);
		c.gridx = 0;
		c.gridy++;
		// Only the host field stretches; the port field, at weightx 0 with no fill, keeps its
		// five-column width.
		c.weightx = 0;
		c.fill = GridBagConstraints.NONE;
		panel.add(portLabel, c);
		c.gridx++;
		panel.add(portField, c);
		// The labels are created empty, so their text is set here.
		updatePreferenceLocale(Locale.getDefault());
	}

	private static String localize(String key) {
		String s = Strings.Get(key);
		return s == null ? key : s;
	}

	public JPanel getPanel() {
		return panel;
	}

	public void load() throws Exception {
		hostField.setText(PreferenceManager.roaming.getString(HOST_KEY, ""));
		portField.setText(PreferenceManager.roaming.getString(PORT_KEY, ""));
	}

	public boolean save() throws Exception {
		// An empty port is accepted, so the field may be cleared; " 8080 " is stored as 8080,
		// while "80a" makes save return false before anything is written.
		String port = portField.getText().trim();
		if (port.length() > 0) {
			try {
				Integer.parseInt(port);
			} catch (NumberFormatException e) {
				return false;
			}
		}
		PreferenceManager.roaming.setString(HOST_KEY, hostField.getText().trim());
		PreferenceManager.roaming.setString(PORT_KEY, port);
		return true;
	}

	public boolean isDirty() {
		return !hostField.getText().trim().equals(PreferenceManager.roaming.getString(HOST_KEY, ""))
				|| !portField.getText().trim().equals(PreferenceManager.roaming.getString(PORT_KEY, ""));
	}

	public void updatePreferenceLocale(Locale l) {
		name = localize("Preference.Proxy");
		hostLabel.setText(localize("prefsProxyHostLabel"));
		portLabel.setText(localize("prefsProxyPortLabel"));
	}
}
