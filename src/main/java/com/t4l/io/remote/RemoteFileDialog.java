/*
 * Builds a modal chooser for a file on a remote site. It has a combo of saved accounts, filled
 * through RemoteSiteManager.getAccounts, and buttons to connect, open the site manager and go up a
 * folder. Subclasses supply the connection type, the site manager, the string table, its prefix
 * and the stored accounts. Connecting replaces the shared remote field; a double click, OK on a
 * folder and Up all move on that remote and relist. showDialog blocks in setVisible until OK or
 * Cancel hides the dialog, then returns the chosen field.
 */
package com.t4l.io.remote;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.HeadlessException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Properties;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import com.t4l.util.Strings;

/**
 * A dialog to choose a file on a remote site: pick a saved account, connect, and browse its
 * folders. showDialog returns the chosen file (the connection stays open, see getRemote()).
 */
public abstract class RemoteFileDialog extends JDialog {
	private static final long serialVersionUID = 1L;

	protected final JFrame frame;
	private final JComboBox accounts = new JComboBox();
	private final JList files = new JList();
	private Remote remote;
	private RemoteFile chosen;

	public RemoteFileDialog(JFrame frame) throws HeadlessException {
		// The dialog is modal, so setVisible(true) in showDialog does not return until a handler
		// hides the dialog.
		super(frame, true);
		this.frame = frame;
		setTitle(text("OpenTitle"));
		JButton connect = new JButton(text("Connect"));
		JButton sites = new JButton(text("SiteManager"));
		JButton up = new JButton(text("Up"));
		JButton ok = new JButton(text("OK"));
		JButton cancel = new JButton(text("Cancel"));
		JPanel top = new JPanel();
		top.add(accounts);
		top.add(connect);
		top.add(sites);
		top.add(up);
		JPanel bottom = new JPanel();
		bottom.add(ok);
		bottom.add(cancel);
		getContentPane().add(top, BorderLayout.NORTH);
		getContentPane().add(new JScrollPane(files), BorderLayout.CENTER);
		getContentPane().add(bottom, BorderLayout.SOUTH);
		files.setCellRenderer(new NameRenderer());
		accounts.setRenderer(new NameRenderer());
		// This runs inside the superclass constructor and calls the abstract getStoredAccounts and
		// getRemoteSiteManager, so subclasses must answer them before their own field initializers
		// have run.
		loadAccounts();
		connect.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				connect();
			}
		});
		sites.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The site manager dialog is modal, so loadAccounts runs only after it closes and
				// picks up accounts that were added, renamed or deleted there.
				getRemoteSiteManager(RemoteFileDialog.this.frame).setVisible(true);
				loadAccounts();
			}
		});
		up.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					if (remote != null) {
						remote.cdup();
						listFiles();
					}
				} catch (Exception ex) {
					error(ex);
				}
			}
		});
		files.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				// Only a double click opens an entry, and open ignores anything that is not a
				// folder, so double-clicking a file does nothing.
				if (e.getClickCount() == 2)
					open((RemoteFile) files.getSelectedValue());
			}
		});
		ok.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				RemoteFile f = (RemoteFile) files.getSelectedValue();
				// OK on a folder enters it instead of choosing it. With nothing selected, chosen
				// becomes null, the same result as Cancel.
				if (f != null && f.isDirectory()) {
					open(f);
					return;
				}
				chosen = f;
				setVisible(false);
			}
		});
		cancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				chosen = null;
				setVisible(false);
			}
		});
		setSize(480, 360);
		setLocationRelativeTo(frame);
	}

	/** Shows files and accounts by their names. */
	static class NameRenderer extends DefaultListCellRenderer {
		private static final long serialVersionUID = 1L;

		/**
		 * Swaps a file or account for its name before the default renderer turns it into text; any
		 * other value passes through. RemoteSiteManager uses this renderer too.
		 */
		public Component getListCellRendererComponent(JList list, Object value, int index, boolean selected, boolean focus) {
			if (value instanceof RemoteFile)
				value = ((RemoteFile) value).getName();
			else if (value instanceof RemoteAccount)
				value = ((RemoteAccount) value).getName();
			return super.getListCellRendererComponent(list, value, index, selected, focus);
		}
	}

	public abstract Remote getNewRemote(JFrame frame);

	public abstract RemoteAccount getRemoteAccount(long id);

	public abstract RemoteSiteManager getRemoteSiteManager(JFrame frame);

	public abstract Strings getStrings();

	public abstract String getStringsPrefix();

	public abstract Properties getStoredAccounts();

	public abstract String getSimpleName();

	/**
	 * The key is looked up under the subclass prefix, for example "FTP." + "Connect"; a missing
	 * entry shows the bare key.
	 */
	protected String text(String key) {
		String s = getStrings().get(getStringsPrefix() + key);
		return s == null ? key : s;
	}

	private void loadAccounts() {
		accounts.removeAllItems();
		RemoteAccount[] a = RemoteSiteManager.getAccounts(getStoredAccounts(), getRemoteSiteManager(frame));
		for (int i = 0; i < a.length; i++)
			accounts.addItem(a[i]);
	}

	private void connect() {
		RemoteAccount a = (RemoteAccount) accounts.getSelectedItem();
		if (a == null)
			return;
		try {
			// Any live connection is quit first. The field is replaced before loadAccount and
			// connect run, so after a failure it holds the new, unconnected remote.
			if (remote != null && remote.isConnected())
				remote.quit();
			remote = getNewRemote(frame);
			remote.loadAccount(a);
			remote.connect(null);
			listFiles();
		} catch (Exception e) {
			error(e);
		}
	}

	private void open(RemoteFile f) {
		if (f == null || !f.isDirectory() || remote == null)
			return;
		try {
			remote.chdir(f);
			listFiles();
		} catch (Exception e) {
			error(e);
		}
	}

	private void listFiles() throws Exception {
		// dir(null) lists the current folder; a null result is shown as an empty list.
		RemoteFile[] list = remote.dir(null);
		files.setListData(list == null ? new RemoteFile[0] : list);
	}

	private void error(Exception e) {
		// The stack trace is also printed to standard error before the message box appears.
		e.printStackTrace();
		JOptionPane.showMessageDialog(this, String.valueOf(e.getMessage()), text("ErrorTitle"), JOptionPane.ERROR_MESSAGE);
	}

	/** The connection the chosen file is on, or null. */
	public Remote getRemote() {
		return remote;
	}

	/** Shows the dialog; returns the chosen file, or null. */
	public RemoteFile showDialog() {
		// Reset here so that closing the dialog from its window frame, which only hides it,
		// returns null rather than an earlier choice.
		chosen = null;
		setVisible(true);
		return chosen;
	}
}
