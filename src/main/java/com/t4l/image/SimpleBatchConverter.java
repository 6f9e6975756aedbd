/*
 * Builds a Swing dialog for converting a list of image files to one chosen type. The list model is
 * shared by the three button listeners: Add appends chosen files, Remove deletes the selection,
 * and Convert asks for an output folder, then reads each file with ImageUtilities and writes it
 * under the same base name with the new suffix, counting failures for the closing message.
 */
package com.t4l.image;

import com.t4l.error.ErrorManager;
import com.t4l.i18n.LocalizedString;
import com.t4l.util.Strings;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * Converts a list of image files to another image type, into a chosen folder.
 */
public class SimpleBatchConverter {
	/**
	 * The output types in combo order; the first, "png", is selected by default.
	 */
	static final String[] TYPES = { "png", "jpg", "gif", "bmp" };

	/**
	 * Makes and shows the converter's (non-modal) dialog.
	 */
	public static JDialog makeDialog(java.awt.Frame owner, String title, LocalizedString welcome) {
		// Non-modal, so the owner stays usable while the dialog is open.
		final JDialog dialog = new JDialog(owner, title, false);
		final DefaultListModel files = new DefaultListModel();
		final JList list = new JList(files);
		final JComboBox type = new JComboBox(TYPES);
		JButton add = new JButton(Strings.Get("SimpleBatchConverter.AddFiles"));
		JButton remove = new JButton(Strings.Get("SimpleBatchConverter.Remove"));
		final JButton convert = new JButton(Strings.Get("SimpleBatchConverter.Convert"));

		add.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				JFileChooser chooser = new JFileChooser();
				chooser.setMultiSelectionEnabled(true);
				if (chooser.showOpenDialog(dialog) == JFileChooser.APPROVE_OPTION) {
					File[] f = chooser.getSelectedFiles();
					for (int i = 0; i < f.length; i++) {
						// Files already listed are skipped, compared with File.equals, so choosing
						// the same file twice lists it once.
						if (!files.contains(f[i])) files.addElement(f[i]);
					}
				}
			}
		});
		remove.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Object[] selected = list.getSelectedValues();
				for (int i = 0; i < selected.length; i++) files.removeElement(selected[i]);
			}
		});
		convert.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// An empty list returns before any folder is asked for.
				if (files.isEmpty()) return;
				JFileChooser chooser = new JFileChooser();
				chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
				if (chooser.showSaveDialog(dialog) != JFileChooser.APPROVE_OPTION) return;
				File folder = chooser.getSelectedFile();
				String suffix = (String) type.getSelectedItem();
				int failed = 0;
				for (int i = 0; i < files.size(); i++) {
					File f = (File) files.get(i);
					String name = f.getName();
					int dot = name.lastIndexOf('.');
					// Only the last suffix is cut, and only when the dot is not the first
					// character: with png chosen, "photo.large.jpg" becomes "photo.large.png",
					// while ".hidden" keeps its whole name.
					if (dot > 0) name = name.substring(0, dot);
					try {
						BufferedImage bi = ImageUtilities.createBufferedImage(f);
						// A null result counts as a failure without an exception, and the loop
						// goes on with the next file.
						if (bi == null) {
							failed++;
							continue;
						}
						ImageUtilities.writeImage(bi, new File(folder, name + "." + suffix), suffix, null);
					} catch (Exception ex) {
						// Any exception is logged and counted, so one bad file does not stop the
						// rest.
						ErrorManager.println(ex);
						failed++;
					}
				}
				// The conversion runs inside this listener, so this message appears only after
				// every file has been tried.
				JOptionPane.showMessageDialog(dialog, failed == 0 ? Strings.Get("SimpleBatchConverter.Done")
						: Strings.Get("SimpleBatchConverter.Failed", String.valueOf(failed)));
			}
		});

		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(add);
		buttons.add(remove);
		buttons.add(new JLabel(Strings.Get("SimpleBatchConverter.Type")));
		buttons.add(type);
		buttons.add(convert);
		dialog.getContentPane().setLayout(new BorderLayout(6, 6));
		if (welcome != null) dialog.getContentPane().add(new JLabel(welcome.getLocalizedText()), BorderLayout.NORTH);
		dialog.getContentPane().add(new JScrollPane(list), BorderLayout.CENTER);
		dialog.getContentPane().add(buttons, BorderLayout.SOUTH);
		dialog.setSize(560, 360);
		dialog.setLocationRelativeTo(owner);
		dialog.setVisible(true);
		return dialog;
	}
}
