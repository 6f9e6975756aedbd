/*
 * Builds a modal editor for the saved accounts of one kind of remote site. It shows a list of
 * accounts, fields for the selected one, and New, Delete and Close buttons. The current field
 * names the account the fields show. select, reload (through select(null)) and Close each call
 * save first, so edits go into that account before the fields are refilled or the dialog hides.
 * Subclasses create accounts, look them up by id, and supply the strings and stored properties.
 * The static getAccounts turns those properties into accounts and is shared with RemoteFileDialog.
 */
package com.t4l.io.remote;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.HeadlessException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;
import java.util.Properties;
import java.util.TreeSet;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import com.t4l.util.Strings;

/**
 * A dialog to add, edit and delete the saved accounts of one kind of remote site. Labels come
 * from the string table under getStringsPrefix() (for example "FTP.Host").
 */
public abstract class RemoteSiteManager extends JDialog {
	private static final long serialVersionUID = 1L;

	protected final JFrame frame;
	private final JList list = new JList();
	private final JTextField name = new JTextField(20);
	private final JTextField host = new JTextField(20);
	private final JTextField user = new JTextField(20);
	private final JPasswordField password = new JPasswordField(20);
	private final JTextField port = new JTextField(6);
	private final JTextField dir = new JTextField(20);
	private final JCheckBox remember = new JCheckBox();
	/**
	 * The account whose values the fields hold, or null. save writes into it and select replaces
	 * it.
	 */
	private RemoteAccount current;

	public RemoteSiteManager(JFrame frame) throws HeadlessException {
		super(frame, true);
		this.frame = frame;
		setTitle(text("SiteManager"));
		remember.setText(text("RememberPassword"));
		// With zero rows and two columns, the grid adds a row for each label and field pair, in
		// the order they are added.
		JPanel fields = new JPanel(new GridLayout(0, 2, 4, 4));
		fields.add(new JLabel(text("Name")));
		fields.add(name);
		fields.add(new JLabel(text("Host")));
		fields.add(host);
		fields.add(new JLabel(text("User")));
		fields.add(user);
		fields.add(new JLabel(text("Password")));
		fields.add(password);
		fields.add(new JLabel(text("Port")));
		fields.add(port);
		fields.add(new JLabel(text("DefaultDir")));
		fields.add(dir);
		fields.add(new JLabel(""));
		fields.add(remember);
		JButton add = new JButton(text("New"));
		JButton delete = new JButton(text("Delete"));
		JButton close = new JButton(text("Close"));
		JPanel buttons = new JPanel();
		buttons.add(add);
		buttons.add(delete);
		buttons.add(close);
		list.setCellRenderer(new RemoteFileDialog.NameRenderer());
		getContentPane().add(new JScrollPane(list), BorderLayout.WEST);
		getContentPane().add(fields, BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		list.addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				// Acts only once the selection settles. select saves the previous account, then
				// fills the fields from the new one; a cleared selection empties them.
				if (!e.getValueIsAdjusting())
					select((RemoteAccount) list.getSelectedValue());
			}
		});
		add.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				String n = JOptionPane.showInputDialog(RemoteSiteManager.this, text("NewSiteName"));
				if (n != null && n.trim().length() > 0) {
					// Pending edits go into the shown account before the new account is made and
					// the list is rebuilt.
					save();
					RemoteAccount a = createAccount(n.trim());
					// reload rebuilds the list from the stored properties, which is how the new
					// account appears; it also clears the fields and current.
					reload();
					// the list holds accounts read anew, each showing the same text as the one made
					for (int i = 0; i < list.getModel().getSize(); i++)
						if (list.getModel().getElementAt(i).toString().equals(a.toString()))
							list.setSelectedIndex(i);
				}
			}
		});
		delete.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (current != null) {
					// current is cleared before reload, so reload's select(null) finds no account
					// to save and does not write the fields back into the deleted one.
					current.delete();
					current = null;
					reload();
				}
			}
		});
		close.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Edits reach an account only through save, so they are written here before the
				// dialog hides.
				save();
				setVisible(false);
			}
		});
		// Called while the subclass is still being constructed, so getStoredAccounts and
		// getAccount run before subclass field initializers; pack then sizes the dialog to the
		// filled form.
		reload();
		pack();
		setLocationRelativeTo(frame);
	}

	public JFrame getFrame() {
		return frame;
	}

	public abstract RemoteAccount createAccount(String name);

	public abstract RemoteAccount getAccount(long id);

	public abstract Strings getStrings();

	public abstract String getSimpleName();

	public abstract String getStringsPrefix();

	public abstract Properties getStoredAccounts();

	/** The text of a key under the strings prefix, or the key itself. */
	protected String text(String key) {
		String s = getStrings().get(getStringsPrefix() + key);
		return s == null ? key : s;
	}

	/** The saved accounts: the ids are the keys of the form "&lt;family&gt;.&lt;id&gt;.id". */
	public RemoteAccount[] getAccounts() {
		return getAccounts(getStoredAccounts(), this);
	}

	/**
	 * Collects the value of each property whose name ends in ".id", parsed as a long, into a
	 * TreeSet. Ids therefore come out ascending, duplicates appear once, and non-numeric values
	 * are skipped. For example, a.id=3, b.id=1 and c.id=3 give ids 1 and 3, looked up in that
	 * order. Ids for which the manager returns null are left out.
	 */
	static RemoteAccount[] getAccounts(Properties p, RemoteSiteManager m) {
		TreeSet<Long> ids = new TreeSet<Long>();
		Enumeration e = p.propertyNames();
		while (e.hasMoreElements()) {
			String k = (String) e.nextElement();
			if (k.endsWith(".id")) {
				try {
					ids.add(Long.valueOf(p.getProperty(k)));
				} catch (NumberFormatException ex) {
				}
			}
		}
		Vector<RemoteAccount> v = new Vector<RemoteAccount>();
		for (Long id : ids) {
			RemoteAccount a = m.getAccount(id.longValue());
			if (a != null)
				v.add(a);
		}
		return v.toArray(new RemoteAccount[v.size()]);
	}

	private void reload() {
		list.setListData(getAccounts());
		select(null);
	}

	/**
	 * Saves into the outgoing account before current changes, so switching accounts never loses
	 * edits.
	 */
	private void select(RemoteAccount a) {
		save();
		current = a;
		boolean b = a != null;
		name.setText(b ? a.getName() : "");
		host.setText(b ? a.getHost() : "");
		// User and password map null to an empty field; name, host and default folder are passed
		// as returned.
		user.setText(b && a.getUser() != null ? a.getUser() : "");
		password.setText(b && a.getPassword() != null ? a.getPassword() : "");
		port.setText(b ? Integer.toString(a.getPort()) : "");
		dir.setText(b ? a.getDefaultDir() : "");
		remember.setSelected(b && a.getRememberPass());
	}

	/** Writes the fields into the account shown. */
	private void save() {
		if (current == null)
			return;
		// A blank name is ignored, so the account keeps its old name. Port text that is not an
		// integer, such as "21a", leaves the old port.
		if (name.getText().trim().length() > 0)
			current.setName(name.getText().trim());
		current.setHost(host.getText().trim());
		current.setUser(user.getText().trim());
		current.setRememberPass(remember.isSelected());
		current.setPassword(new String(password.getPassword()));
		try {
			current.setPort(Integer.parseInt(port.getText().trim()));
		} catch (NumberFormatException e) {
		}
		current.setDefaultDir(dir.getText().trim());
	}
}
