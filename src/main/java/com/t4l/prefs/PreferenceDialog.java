/*
 * Shows a modal window that gathers Preference panels into one tab per PreferenceGroup and runs
 * their load and save. The constructor copies the preferences and sorts them by priority once.
 * createTabs stacks the panels of each page in that order, while the TreeMap puts the tabs in the
 * groups' own order. OK closes the window only when save succeeds, and isSaved reports that.
 */
package com.t4l.prefs;

import com.t4l.error.ErrorManager;
import com.t4l.util.Strings;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

/**
 * The preferences window: one tab for each PreferenceGroup, holding the panels of
 * its preferences under their titles. OK saves the preferences.
 */
public class PreferenceDialog {
	final Frame owner;
	/**
	 * Kept in increasing priority from construction on; Collections.sort is stable, so equal
	 * priorities keep the order of the given collection.
	 */
	final List<Preference> preferences = new ArrayList<Preference>();
	boolean saved = false;

	public PreferenceDialog(Frame owner, Collection<Preference> preferences) {
		this.owner = owner;
		if (preferences != null)
			this.preferences.addAll(preferences);
		Collections.sort(this.preferences, new Comparator<Preference>() {
			public int compare(Preference a, Preference b) {
				return a.getPriority() - b.getPriority();
			}
		});
	}

	/** Shows the stored values in every preference. */
	public void load() throws Exception {
		// Every preference is tried, and only the first failure is rethrown afterwards; the others
		// are only printed.
		Exception first = null;
		for (Preference p : preferences) {
			try {
				p.load();
			} catch (Exception e) {
				ErrorManager.println(e);
				if (first == null)
					first = e;
			}
		}
		if (first != null)
			throw first;
	}

	/** Saves every preference, then the preferences file; each preference decides what it stores. */
	public boolean save() {
		boolean ok = true;
		for (Preference p : preferences) {
			try {
				// save is called before && so each preference still saves after an earlier one has
				// failed.
				ok = p.save() && ok;
			} catch (Exception e) {
				ErrorManager.println(e);
				ok = false;
			}
		}
		// The values gathered in PreferenceManager.roaming are written once, after all
		// preferences, whether or not each one was accepted.
		if (PreferenceManager.roaming != null)
			PreferenceManager.roaming.save();
		return ok;
	}

	/** Whether OK was chosen the last time the dialog was shown. */
	public boolean isSaved() {
		return saved;
	}

	private JTabbedPane createTabs() {
		TreeMap<PreferenceGroup, JPanel> pages = new TreeMap<PreferenceGroup, JPanel>();
		JTabbedPane tabs = new JTabbedPane();
		Locale l = Locale.getDefault();
		for (Preference p : preferences) {
			p.updatePreferenceLocale(l);
			// The page is created before the panel is checked, so a group whose preferences have
			// no panel still gets an empty tab.
			JPanel page = pages.get(p.getGroup());
			if (page == null) {
				page = new JPanel(new GridBagLayout());
				pages.put(p.getGroup(), page);
			}
			JPanel panel = p.getPanel();
			if (panel == null)
				continue;
			if (p.getName() != null)
				panel.setBorder(BorderFactory.createTitledBorder(p.getName()));
			GridBagConstraints c = new GridBagConstraints();
			c.gridx = 0;
			// Each panel added so far takes one row, so gridy counts 0, 1, 2 down the page.
			c.gridy = page.getComponentCount();
			c.weightx = 1;
			c.fill = GridBagConstraints.HORIZONTAL;
			c.anchor = GridBagConstraints.NORTH;
			c.insets = new Insets(3, 3, 3, 3);
			page.add(panel, c);
		}
		for (PreferenceGroup g : pages.keySet()) {
			JPanel page = pages.get(g);
			JPanel top = new JPanel(new BorderLayout());
			// Placing the page at NORTH keeps the panels at the top of the scroll pane instead of
			// spreading them over its height.
			top.add(page, BorderLayout.NORTH);
			tabs.addTab(g.getName(), new JScrollPane(top));
		}
		return tabs;
	}

	/** Shows the dialog and waits until it is closed. */
	public void showDialog(Component parent, String title) {
		Frame frame = owner;
		if (frame == null && parent != null)
			frame = (Frame) SwingUtilities.getAncestorOfClass(Frame.class, parent);
		final JDialog dialog = new JDialog(frame, title, true);
		saved = false;
		JButton ok = new JButton(label("PreferenceDialog.OK", "OK"));
		JButton cancel = new JButton(label("PreferenceDialog.Cancel", "Cancel"));
		ok.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// A failed save leaves the window open so the values can be corrected.
				saved = save();
				if (saved)
					dialog.dispose();
			}
		});
		cancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				dialog.dispose();
			}
		});
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(cancel);
		buttons.add(ok);
		dialog.getContentPane().setLayout(new BorderLayout());
		dialog.getContentPane().add(createTabs(), BorderLayout.CENTER);
		dialog.getContentPane().add(buttons, BorderLayout.SOUTH);
		dialog.getRootPane().setDefaultButton(ok);
		dialog.pack();
		dialog.setLocationRelativeTo(parent);
		dialog.setVisible(true);
	}

	private static String label(String key, String fallback) {
		String s = Strings.Get(key);
		return s == null ? fallback : s;
	}
}
