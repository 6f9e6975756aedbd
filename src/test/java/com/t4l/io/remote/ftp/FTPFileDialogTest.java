/*
 * Uses a MockFtpServer fake server with one account rooted at / to test the FTP client from two
 * sides. The first test saves an `FTPAccount` whose default folder is /site, builds an
 * `FTPFileDialog`, clicks its Connect button and reads the dialog's `JList`. The second drives
 * `FTPCommons` directly: it checks `exists` on a file outside the start folder, and that `get` on
 * a missing file throws an `IOException`. `collect` flattens a component tree so buttons and lists
 * can be found by type and label.
 */
package com.t4l.io.remote.ftp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JList;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;

import org.junit.Test;
import org.mockftpserver.fake.FakeFtpServer;
import org.mockftpserver.fake.UserAccount;
import org.mockftpserver.fake.filesystem.DirectoryEntry;
import org.mockftpserver.fake.filesystem.FileEntry;
import org.mockftpserver.fake.filesystem.UnixFakeFileSystem;

/** The FTP site dialog connects with a saved account and lists the account's folder. */
public class FTPFileDialogTest {

	/**
	 * Adds the component before its children, so `parts` holds the whole tree in depth-first
	 * order, the root included.
	 */
	static void collect(Component c, List<Component> out) {
		out.add(c);
		if (c instanceof Container)
			for (Component k : ((Container) c).getComponents())
				collect(k, out);
	}

	@Test(timeout = 60000)
	public void connectListsTheAccountsFolder() throws Exception {
		UnixFakeFileSystem files = new UnixFakeFileSystem();
		files.add(new DirectoryEntry("/site/old"));
		files.add(new FileEntry("/site/readme.txt", "hello"));
		// This file sits at the root, outside /site, so a listing of exactly two entries shows the
		// dialog lists only the default folder.
		files.add(new FileEntry("/elsewhere.txt", "not listed"));
		FakeFtpServer server = new FakeFtpServer();
		server.setServerControlPort(0);
		server.setFileSystem(files);
		server.addUserAccount(new UserAccount("pixie", "pond pass", "/"));
		server.start();
		// The account is created before `try` so that `finally` can delete it whatever the test
		// does.
		FTPAccount account = new FTPAccount("Pond site");
		try {
			account.setHost("127.0.0.1");
			account.setPort(server.getServerControlPort());
			account.setUser("pixie");
			// Remembering the password lets the dialog connect without asking for one.
			account.setRememberPass(true);
			account.setPassword("pond pass");
			account.setDefaultDir("/site");

			final FTPFileDialog dialog = new FTPFileDialog(null);
			final List<Component> parts = new ArrayList<Component>();
			collect(dialog.getContentPane(), parts);
			// Each Connect button is clicked on the event thread and waited for, and the list is
			// read afterwards, so the listing must be in the model when the click handler returns.
			for (Component c : parts)
				if (c instanceof AbstractButton && "Connect".equals(((AbstractButton) c).getText()))
					SwingUtilities.invokeAndWait(((AbstractButton) c)::doClick);
			// The last `JList` in the tree is used; if there is none, `list.getModel()` throws.
			JList list = null;
			for (Component c : parts)
				if (c instanceof JList)
					list = (JList) c;
			ListModel listed = list.getModel();
			// Two entries are expected, the folder "old" first and then "readme.txt".
			assertEquals(2, listed.getSize());
			assertEquals("old", ((FTPCommonsRemoteFile) listed.getElementAt(0)).getName());
			assertEquals(true, ((FTPCommonsRemoteFile) listed.getElementAt(0)).isDirectory());
			assertEquals("readme.txt", ((FTPCommonsRemoteFile) listed.getElementAt(1)).getName());
			// 5 is the byte length of "hello".
			assertEquals(5, ((FTPCommonsRemoteFile) listed.getElementAt(1)).length());
			// The FTP session is closed before the dialog is disposed.
			dialog.getRemote().quit();
			dialog.dispose();
		} finally {
			account.delete();
			server.stop();
		}
	}

	@Test(timeout = 60000)
	public void aFileAtTheTopIsFoundAndAMissingFileIsNotReadAsEmpty() throws Exception {
		UnixFakeFileSystem files = new UnixFakeFileSystem();
		files.add(new DirectoryEntry("/site"));
		files.add(new FileEntry("/elsewhere.txt", "top"));
		FakeFtpServer server = new FakeFtpServer();
		server.setServerControlPort(0);
		server.setFileSystem(files);
		server.addUserAccount(new UserAccount("pixie", "pond pass", "/"));
		server.start();
		try {
			FTPCommons ftp = new FTPCommons(null);
			ftp.setRemoteHost("127.0.0.1");
			ftp.setPort(server.getServerControlPort());
			ftp.setLogin("pixie", "pond pass");
			// Connects with /site as the start folder.
			ftp.connect(FTPCommonsRemoteFile.createFTPFile("/site", true));
			// The file is at the root, outside the start folder, so `exists` must look beyond the
			// current folder.
			assertTrue(ftp.exists(FTPCommonsRemoteFile.createFTPFile("/elsewhere.txt", false)));
			try {
				// Reading a missing file must throw an `IOException` rather than return empty
				// content; reaching `fail` means no exception was thrown.
				ftp.get(FTPCommonsRemoteFile.createFTPFile("/site/gone.txt", false));
				fail("a missing file was read");
			} catch (java.io.IOException expected) {
			}
			ftp.quit();
		} finally {
			server.stop();
		}
	}
}
