/*
 * Edits one sidebar location as either a local folder or an FTP folder, chosen by two grouped
 * radio buttons. The constructor lays out every row once; updateContents then hides the rows of
 * the kind not chosen, and the port, timeout and passive rows unless advanced, and repacks the
 * window. assignLocation fills the fields from an existing location, and getSidebarLocation builds
 * a result from the fields, starting from a copy of the assigned location when there is one.
 * Typing in the folder or server field keeps the OK button enabled only while the field of the
 * chosen kind is non-blank.
 */
package com.t4l.io.novel;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import com.t4l.io.location.sidebar.FTPSidebarLocation;
import com.t4l.io.location.sidebar.FileSidebarLocation;
import com.t4l.io.location.sidebar.SidebarLocation;

/**
 * The form for a sidebar location that is a local folder or a folder on an FTP server. The
 * advanced mode also shows the port, the timeout and the passive mode.
 */
public class FileFTPSidebarLocationEditor extends SidebarLocationEditor {
	private static final long serialVersionUID = 1L;

	private final NovelSidebar sidebar;
	private final JButton okButton;
	private final JRadioButton folderButton = new JRadioButton(text("NovelSidebar.Folder"));
	private final JRadioButton ftpButton = new JRadioButton(text("NovelSidebar.FTP"));
	private final JTextField nickname = new JTextField(20);
	private final JTextField folder = new JTextField(20);
	private final JButton browse = new JButton(text("NovelSidebar.Browse"));
	private final JTextField server = new JTextField(20);
	private final JTextField user = new JTextField(20);
	private final JPasswordField password = new JPasswordField(20);
	private final JTextField path = new JTextField(20);
	/**
	 * The spinner bounds hold the port to 1–65535 and the timeout to 1–3600; the starting values
	 * are replaced by the location defaults below.
	 */
	private final JSpinner port = new JSpinner(new SpinnerNumberModel(21, 1, 65535, 1));
	private final JSpinner timeout = new JSpinner(new SpinnerNumberModel(30, 1, 3600, 1));
	private final JCheckBox passive = new JCheckBox(text("NovelSidebar.PassiveMode"));
	private final JCheckBox savePassword = new JCheckBox(text("NovelSidebar.SavePassword"));
	/**
	 * At most one of these two is non-null: the location last assigned, which getSidebarLocation
	 * copies.
	 */
	private FTPSidebarLocation ftpLocation;
	private FileSidebarLocation fileLocation;
	private boolean advanced = false;

	public FileFTPSidebarLocationEditor(NovelSidebar sidebar, JButton okButton) {
		this.sidebar = sidebar;
		this.okButton = okButton;
		ButtonGroup group = new ButtonGroup();
		group.add(folderButton);
		group.add(ftpButton);
		folderButton.setSelected(true);
		JPanel kind = new JPanel();
		kind.add(folderButton);
		kind.add(ftpButton);
		JPanel folderRow = new JPanel(new java.awt.BorderLayout(3, 0));
		folderRow.add(folder, java.awt.BorderLayout.CENTER);
		folderRow.add(browse, java.awt.BorderLayout.EAST);
		addRow(null, kind);
		addRow("NovelSidebar.Name", nickname);
		addRow("NovelSidebar.Folder", folderRow);
		addRow("NovelSidebar.Server", server);
		addRow("NovelSidebar.UserName", user);
		addRow("NovelSidebar.Password", password);
		addRow("NovelSidebar.Path", path);
		addRow("NovelSidebar.Port", port);
		addRow("NovelSidebar.Timeout", timeout);
		addRow(null, passive);
		addRow(null, savePassword);
		// A fresh FTP location supplies the default port, timeout, passive mode and
		// password-saving choice, so a new entry starts with them.
		FTPSidebarLocation defaults = new FTPSidebarLocation();
		port.setValue(Integer.valueOf(defaults.getFTPPort()));
		timeout.setValue(Integer.valueOf(defaults.getTimeout()));
		passive.setSelected(defaults.isPassiveMode());
		savePassword.setSelected(defaults.isSavePassword());
		ActionListener update = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				updateContents();
			}
		};
		folderButton.addActionListener(update);
		ftpButton.addActionListener(update);
		browse.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The chooser opens at the typed folder, and the chosen folder's name becomes the
				// nickname only when none is typed yet.
				JFileChooser chooser = new JFileChooser(folder.getText());
				chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
				if (chooser.showOpenDialog(FileFTPSidebarLocationEditor.this) == JFileChooser.APPROVE_OPTION) {
					File f = chooser.getSelectedFile();
					folder.setText(f.getAbsolutePath());
					if (nickname.getText().trim().length() == 0)
						nickname.setText(f.getName());
				}
			}
		});
		// Only the folder and server fields decide whether OK is enabled, so only they are
		// watched.
		DocumentListener fields = new DocumentListener() {
			public void insertUpdate(DocumentEvent e) {
				updateOKButton();
			}

			public void removeUpdate(DocumentEvent e) {
				updateOKButton();
			}

			public void changedUpdate(DocumentEvent e) {
				updateOKButton();
			}
		};
		folder.getDocument().addDocumentListener(fields);
		server.getDocument().addDocumentListener(fields);
		// Sets the first visibilities and OK state for the default folder choice.
		updateContents();
	}

	public NovelSidebar getSidebar() {
		return sidebar;
	}

	public void assignLocation(FTPSidebarLocation loc) {
		ftpLocation = loc;
		// Clearing the other kind keeps getSidebarLocation from copying a location of the wrong
		// type.
		fileLocation = null;
		// setSelected fires no action event, so updateContents is called at the end.
		ftpButton.setSelected(true);
		// Null values become empty text.
		nickname.setText(loc.getNickname() == null ? "" : loc.getNickname());
		server.setText(loc.getServer() == null ? "" : loc.getServer());
		user.setText(loc.getName() == null ? "" : loc.getName());
		password.setText(loc.getPassword() == null ? "" : loc.getPassword());
		path.setText(loc.getInitialPath() == null ? "" : loc.getInitialPath());
		port.setValue(Integer.valueOf(loc.getFTPPort()));
		timeout.setValue(Integer.valueOf(loc.getTimeout()));
		passive.setSelected(loc.isPassiveMode());
		savePassword.setSelected(loc.isSavePassword());
		updateContents();
	}

	public void assignLocation(FileSidebarLocation loc) {
		fileLocation = loc;
		ftpLocation = null;
		folderButton.setSelected(true);
		nickname.setText(loc.getNickname() == null ? "" : loc.getNickname());
		folder.setText(loc.getFilePath() == null ? "" : loc.getFilePath());
	}

	public void setAdvanced(boolean b) {
		advanced = b;
		updateContents();
	}

	/** Shows the fields of the chosen kind of location. */
	public void updateContents() {
		boolean ftp = ftpButton.isSelected();
		// The folder field's parent is its row panel, so the Browse button hides with it.
		folder.getParent().setVisible(!ftp);
		server.setVisible(ftp);
		user.setVisible(ftp);
		password.setVisible(ftp);
		path.setVisible(ftp);
		savePassword.setVisible(ftp);
		port.setVisible(ftp && advanced);
		timeout.setVisible(ftp && advanced);
		passive.setVisible(ftp && advanced);
		// the labels of hidden fields hide with them
		for (int i = 0; i + 1 < getComponentCount(); i += 2) {
			// Components are taken in pairs, and a label takes the visibility of the component
			// after it.
			if (getComponent(i) instanceof javax.swing.JLabel)
				getComponent(i).setVisible(getComponent(i + 1).isVisible());
		}
		updateOKButton();
		revalidate();
		repaint();
		// the dialog grows or shrinks to the rows now shown
		Window w = SwingUtilities.getWindowAncestor(this);
		// Before the editor is in a window there is nothing to pack.
		if (w != null)
			w.pack();
	}

	private void updateOKButton() {
		// Without an OK button the check is skipped.
		if (okButton == null)
			return;
		if (ftpButton.isSelected())
			okButton.setEnabled(server.getText().trim().length() > 0);
		else
			okButton.setEnabled(folder.getText().trim().length() > 0);
	}

	/** A new location with the typed values; the caller copies it into the one it gave. */
	public SidebarLocation getSidebarLocation() {
		String nick = nickname.getText().trim();
		if (ftpButton.isSelected()) {
			// Works on a copy of the assigned location when there is one, else on a new one; the
			// setters below overwrite the edited values.
			FTPSidebarLocation loc = ftpLocation != null ? (FTPSidebarLocation) ftpLocation.cloneLocation() : new FTPSidebarLocation();
			loc.setServer(server.getText().trim());
			loc.setName(user.getText().trim());
			// The password field's char array is turned into a String for the location.
			loc.setPassword(new String(password.getPassword()));
			loc.setInitialPath(path.getText().trim());
			loc.setFTPPort(((Number) port.getValue()).intValue());
			loc.setTimeout(((Number) timeout.getValue()).intValue());
			loc.setPassiveMode(passive.isSelected());
			loc.setSavePassword(savePassword.isSelected());
			// A blank nickname falls back to the server text.
			loc.setNickname(nick.length() > 0 ? nick : server.getText().trim());
			return loc;
		}
		FileSidebarLocation loc = fileLocation != null ? (FileSidebarLocation) fileLocation.cloneLocation() : new FileSidebarLocation();
		String p = folder.getText().trim();
		loc.setFilePath(p);
		// A blank nickname falls back to the folder's last name part: "/home/u/Notes" gives
		// "Notes".
		loc.setNickname(nick.length() > 0 ? nick : new File(p).getName());
		return loc;
	}
}
