/*
 * Window that reads text logs, extracts each AWT-EventQueue stack trace and merges them into an
 * OccurrenceTree counting how often each chain of frames occurs. Picking a file through the button
 * lists every txt file in that folder as a check box, with the picked one ticked. Toggling any box
 * clears the tree and reloads all ticked files through getEDT and OccurrenceTree.add. New Window
 * opens a separate frame with its own tree and list.
 */
package com.t4l.debug.gui;

import com.t4l.io.SuffixFileFilter;

import java.awt.FileDialog;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.io.IOException;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.MutableTreeNode;

public class OccurrenceApp extends JFrame {

	public static void main(String[] args) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				OccurrenceApp app = new OccurrenceApp();

				app.pack();
				app.setVisible(true);
			}
		});
	}

	OccurrenceTree tree = new OccurrenceTree();

	JScrollPane scrollPane = new JScrollPane(tree);

	JPanel fileList = new JPanel(new GridBagLayout());

	JButton addFile = new JButton("Add AWT Thread Dumps From Log");

	JMenu fileMenu = new JMenu("File");

	JMenuItem newWindowItem = new JMenuItem("New Window");

	public OccurrenceApp() {
		getContentPane().setLayout(new GridBagLayout());

		// One column: the button keeps its height, the file list stretches across, and the scroll
		// pane takes all extra space.
		GridBagConstraints c = new GridBagConstraints();

		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 1.0;
		c.weighty = 0.0;
		c.insets = new Insets(5, 5, 5, 5);

		getContentPane().add(addFile, c);

		c.gridy++;
		c.fill = GridBagConstraints.HORIZONTAL;

		getContentPane().add(fileList, c);

		c.gridy++;
		c.weighty = c.weightx = 1.0;
		c.fill = GridBagConstraints.BOTH;

		getContentPane().add(scrollPane, c);

		addFile.setToolTipText("Select a TXT file with an AWT thread dump.");

		addFile.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				addFile();
			}
		});

		JMenuBar menuBar = new JMenuBar();

		setJMenuBar(menuBar);
		menuBar.add(fileMenu);
		fileMenu.add(newWindowItem);

		newWindowItem.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				OccurrenceApp app = new OccurrenceApp();

				app.pack();
				app.setVisible(true);
			}
		});
	}

	private SuffixFileFilter txtFilter = new SuffixFileFilter("txt");

	/**
	 * Shared by every check box, so any toggle rebuilds the tree from the current selection.
	 */
	private ActionListener fileCheckBoxListener = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			updateFileList();
		}
	};

	public void addFile() {
		FileDialog fd = new FileDialog(this);

		fd.setFilenameFilter(txtFilter);
		fd.setVisible(true);

		String fileName = fd.getFile();

		// A null name means the dialog was cancelled; the current list and tree stay as they are.
		if (fileName == null) {
			return;
		}

		File file = new File(fd.getDirectory() + fd.getFile());

		// Boxes from an earlier folder are replaced by those of the picked file's folder.
		fileList.removeAll();

		File parent = file.getParentFile();
		// The cast selects the FileFilter overload of listFiles, since the same filter also serves
		// as the dialog's FilenameFilter.
		File[] children = parent.listFiles((FileFilter) txtFilter);
		GridBagConstraints constraints = new GridBagConstraints();

		constraints.gridx = 0;
		constraints.weightx = 1.0;
		constraints.weighty = 1.0;
		constraints.anchor = GridBagConstraints.WEST;
		constraints.gridy = 0;

		for (int i = 0; i < children.length; i++) {
			if (children[i].isDirectory()) {
				continue;
			}

			// Only the picked file starts ticked; its File is kept as a client property for
			// updateFileList to read back.
			JCheckBox checkBox = new JCheckBox(children[i].getName(), children[i].equals(file));

			checkBox.putClientProperty("file", children[i]);
			fileList.add(checkBox, constraints);
			checkBox.addActionListener(fileCheckBoxListener);

			constraints.gridy++;
		}

		updateFileList();

		// Revalidating lays out the newly added boxes within the frame.
		getContentPane().invalidate();
		getContentPane().validate();
		getContentPane().repaint();
	}

	/**
	 * Rebuilds instead of adding, so unticking a file drops its traces; each ticked file is parsed
	 * again on every toggle.
	 */
	private void updateFileList() {
		clearTree();

		for (int i = 0; i < fileList.getComponentCount(); i++) {
			if (!(fileList.getComponent(i) instanceof JCheckBox)) {
				continue;
			}

			JCheckBox checkBox = (JCheckBox) fileList.getComponent(i);

			if (checkBox.isSelected()) {
				File file = (File) checkBox.getClientProperty("file");

				addFile(file);
			}
		}
	}

	private void clearTree() {
		DefaultTreeModel treeModel = (DefaultTreeModel) tree.getModel();
		DefaultMutableTreeNode root = (DefaultMutableTreeNode) treeModel.getRoot();

		// Removing from the last index down keeps the remaining indices valid, and going through
		// the model notifies the tree view.
		for (int i = root.getChildCount() - 1; i >= 0; i--) {
			treeModel.removeNodeFromParent((MutableTreeNode) root.getChildAt(i));
		}
	}

	private void addFile(File textFile) {
		Vector edtThreadDumps = getEDT(textFile);

		for (int i = 0; i < edtThreadDumps.size(); i++) {
			String[] lines = (String[]) edtThreadDumps.get(i);

			tree.add(lines);
		}
	}

	/**
	 * Drops everything up to and including the first ']'; with none, indexOf gives -1 and the
	 * whole line is kept. Example: [x] followed by a tab and Thread: AWT-EventQueue-0 becomes that
	 * tab and the thread text.
	 */
	private static String stripTimeStamp(String s) {
		int i = s.indexOf(']');

		s = s.substring(i + 1);

		return s;
	}

	/**
	 * Returns one String[] per trace, in file order: a line starting with a tab and Thread:
	 * AWT-EventQueue opens a trace, lines starting with two tabs are its frames, and the first
	 * other line closes it.
	 */
	protected static Vector getEDT(File file) {
		Vector list = new Vector();

		BufferedReader reader = null;

		try {
			reader = new BufferedReader(new FileReader(file));
			String s = reader.readLine();
			Vector EDT = null;

			while (s != null) {
				s = stripTimeStamp(s);

				if (s.startsWith("\tThread: AWT-EventQueue")) {
					EDT = new Vector();
				} else if (EDT != null) {
					if (s.startsWith("\t\t")) {
						EDT.add(s);
					} else {
						list.add(EDT.toArray(new String[EDT.size()]));
						EDT = null;
					}
				}

				s = reader.readLine();
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return list;
	}
}
