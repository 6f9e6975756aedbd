/*
 * Builds a modal dialog that lists the movie types offered by the exporters of a
 * SimpleAnimationExportDialog, each type once and in order of first appearance. The settings
 * button opens that type's editor through the exporter the simple dialog picks for it, passing the
 * simple dialog's preferences. The export button hides this dialog and hands the selected type to
 * the simple dialog's export at the animation's own width and height. updateButtons keeps both
 * buttons' enabled state tied to the current selection.
 */
package com.t4l.animation.export;

import com.t4l.animation.Animation;
import com.t4l.util.Strings;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * The expert export dialog: every movie type of every exporter, with its own settings, then
 * the export itself through a SimpleAnimationExportDialog.
 */
public class AnimationExportDialog extends JDialog {
	final JFrame host;
	final Animation animation;
	final SimpleAnimationExportDialog simple;
	final JList types;
	final JButton settings = new JButton(Strings.Get("SettingsDialogName"));
	final JButton export = new JButton(Strings.Get("Export"));
	final JButton cancel = new JButton(Strings.Get("Cancel"));
	/**
	 * Holds the last value passed to setMode.
	 */
	int mode = 0;

	public AnimationExportDialog(JFrame host, Animation animation) {
		// Builds its own simple dialog on the same host and animation.
		this(host, animation, new SimpleAnimationExportDialog(host, animation));
	}

	public AnimationExportDialog(JFrame host, Animation animation, SimpleAnimationExportDialog simple) {
		super(host, Strings.Get("Export"), true);
		this.host = host;
		this.animation = animation;
		this.simple = simple;

		Vector<String> list = new Vector<String>();
		AnimationExporter[] exporters = simple.getAnimationExporters();
		for (int i = 0; i < exporters.length; i++) {
			String[] t = exporters[i].getMovieTypes();
			for (int j = 0; j < t.length; j++) {
				// Two exporters offering the same type give one entry; which exporter handles it
				// is decided later by simple.getAnimationExporter.
				if (!list.contains(t[j])) list.add(t[j]);
			}
		}
		types = new JList(list);
		types.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// Preselects the first type so the buttons can start enabled; with an empty list nothing
		// is selected and both buttons stay disabled.
		if (!list.isEmpty()) types.setSelectedIndex(0);
		types.addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				updateButtons();
			}
		});

		settings.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				String type = getSelectedType();
				AnimationExporter exporter = simple.getAnimationExporter(type);
				// A type that no exporter claims does nothing.
				if (exporter != null) exporter.editMovieType(type, AnimationExportDialog.this.host, AnimationExportDialog.this.animation, simple.preferences);
			}
		});
		export.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				String type = getSelectedType();
				// Without a selection the dialog stays open.
				if (type == null) return;
				setVisible(false);
				// The dialog is hidden before the export runs; the other arguments are passed to
				// the simple dialog unchanged.
				simple.export(type, "default", false, AnimationExportDialog.this.animation.getWidth(), AnimationExportDialog.this.animation.getHeight(), true);
			}
		});
		cancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setVisible(false);
			}
		});

		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(settings);
		buttons.add(cancel);
		buttons.add(export);
		getContentPane().setLayout(new BorderLayout(6, 6));
		getContentPane().add(new JScrollPane(types), BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		// Needed once here because the selection listener only fires on later changes, not on the
		// preselection above.
		updateButtons();
		pack();
		setLocationRelativeTo(host);
	}

	String getSelectedType() {
		return (String) types.getSelectedValue();
	}

	void updateButtons() {
		String type = getSelectedType();
		AnimationExporter exporter = type == null ? null : simple.getAnimationExporter(type);
		// Settings needs an exporter that also reports the type as editable; export only needs an
		// exporter.
		settings.setEnabled(exporter != null && exporter.isMovieTypeEditable(type));
		export.setEnabled(exporter != null);
	}

	/**
	 * Selects the movie type at that index of the list, when there is one.
	 */
	public void setMode(int mode) {
		this.mode = mode;
		// An index outside the list is still stored but leaves the selection as it was.
		if (mode >= 0 && mode < types.getModel().getSize()) types.setSelectedIndex(mode);
	}
}
