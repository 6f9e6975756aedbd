/*
 * Runs an in-memory FTP server from MockFtpServer on a free port, with one account whose login
 * folder is /home/pixie, and points an `FTPSidebarLocation` at it. The first test saves a small
 * page for a relative start path and for an absolute one, then reads the fake file system to see
 * where the page landed. The second renames a folder created after connecting and checks the new
 * name both on the server and in the returned location's path. Each test stops the server in
 * `finally`.
 */
package com.t4l.io.location.sidebar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.util.Properties;

import org.junit.Test;
import org.mockftpserver.fake.FakeFtpServer;
import org.mockftpserver.fake.UserAccount;
import org.mockftpserver.fake.filesystem.DirectoryEntry;
import org.mockftpserver.fake.filesystem.FileEntry;
import org.mockftpserver.fake.filesystem.UnixFakeFileSystem;

import com.obberex.swing.io.IOLocation;
import com.t4l.prefs.PreferenceManager;

/**
 * A file saved into an FTP location whose path is given from the login folder, or is a folder at the
 * top of the server, arrives in that folder, and is found there.
 */
public class FTPSidebarLocationSaveTest {

	@Test(timeout = 60000)
	public void savesIntoAPathBelowTheLoginFolderOrTheRoot() throws Exception {
		// The location code gets a roaming preference manager built from empty `Properties`.
		PreferenceManager.roaming = new PreferenceManager("test", new Properties());
		UnixFakeFileSystem files = new UnixFakeFileSystem();
		files.add(new DirectoryEntry("/home/pixie/site"));
		files.add(new DirectoryEntry("/pub"));
		FakeFtpServer server = new FakeFtpServer();
		// Port 0 lets the server pick a free port; the real port is read back after `start`.
		server.setServerControlPort(0);
		server.setFileSystem(files);
		server.addUserAccount(new UserAccount("pixie", "pond pass", "/home/pixie"));
		server.start();
		try {
			// Each pair holds a start path and the absolute folder where the file should land:
			// "site" resolves under the login folder to /home/pixie/site, while "/pub" starts at
			// the root.
			for(String[] folderAndPath : new String[][] { {"site", "/home/pixie/site"}, {"/pub", "/pub"} }) {
				FTPSidebarLocation site = new FTPSidebarLocation();
				site.setServer("127.0.0.1");
				site.setFTPPort(server.getServerControlPort());
				site.setName("pixie");
				site.setPassword("pond pass");
				site.setInitialPath(folderAndPath[0]);
				IOLocation folder = site.createIOLocation(null);
				OutputStream out = folder.getChild("story.html").createOutputStream();
				out.write("<html></html>".getBytes("UTF-8"));
				out.close();
				// The saved file is read straight from the fake file system, not through the FTP
				// client.
				FileEntry saved = (FileEntry) files.getEntry(folderAndPath[1] + "/story.html");
				// 13 is the byte length of "<html></html>" in UTF-8.
				assertEquals(13, saved.getSize());
				// the save pane asks before replacing a page it finds there
				assertEquals(1, folder.contains("story.html"));
			}
		} finally {
			server.stop();
		}
	}

	@Test(timeout = 60000)
	public void aRenamedFolderKeepsItsPlace() throws Exception {
		PreferenceManager.roaming = new PreferenceManager("test", new Properties());
		UnixFakeFileSystem files = new UnixFakeFileSystem();
		files.add(new DirectoryEntry("/home/pixie/site"));
		FakeFtpServer server = new FakeFtpServer();
		server.setServerControlPort(0);
		server.setFileSystem(files);
		server.addUserAccount(new UserAccount("pixie", "pond pass", "/home/pixie"));
		server.start();
		try {
			FTPSidebarLocation site = new FTPSidebarLocation();
			site.setServer("127.0.0.1");
			site.setFTPPort(server.getServerControlPort());
			site.setName("pixie");
			site.setPassword("pond pass");
			site.setInitialPath("site");
			IOLocation folder = site.createIOLocation(null);
			// The folder is added to the fake file system after the location has connected, and is
			// renamed through a child location of the start folder.
			files.add(new DirectoryEntry("/home/pixie/site/pond"));
			IOLocation renamed = folder.getChild("pond").setName("lake");
			assertTrue(files.exists("/home/pixie/site/lake"));
			// Only the end of the path is checked, so any prefix the location puts before the
			// server path is accepted.
			assertTrue(renamed.getPath(), renamed.getPath().endsWith("/home/pixie/site/lake"));
		} finally {
			server.stop();
		}
	}
}
