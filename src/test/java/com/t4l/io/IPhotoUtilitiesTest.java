/*
 * Writes a small property-list AlbumData.xml into a photo-library folder under a temporary home.
 * It then checks the album names in file order, the key list of one album, a caption looked up by
 * image key and the count of all images. `album` builds one album entry of the album list, and
 * `image` builds one keyed entry of the master image list.
 */
package com.t4l.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/** The albums of an iPhoto library are listed from its AlbumData.xml. */
public class IPhotoUtilitiesTest {

	/**
	 * Each album built here lists exactly one image key.
	 */
	static String album(String name, String type, String key) {
		return "<dict><key>AlbumName</key><string>" + name + "</string><key>Album Type</key><string>" + type
				+ "</string><key>KeyList</key><array><string>" + key + "</string></array></dict>";
	}

	static String image(String key, String caption) {
		// The image path and caption both come from the caption text, and every image gets the
		// same aspect ratio of 1.5.
		return "<key>" + key + "</key><dict><key>Caption</key><string>" + caption + "</string><key>ImagePath</key><string>/p/"
				+ caption + ".jpg</string><key>Aspect Ratio</key><real>1.5</real></dict>";
	}

	@Test
	public void albumsAndCaptionsAreReadFromTheLibrary() throws Exception {
		File home = Files.createTempDirectory("t4iphoto").toFile();
		// The home property is changed before any library call, so the library folder resolves
		// under the temporary home.
		System.setProperty("user.home", home.getAbsolutePath());
		// the program's temp files and their log, apart from other sessions on the machine
		System.setProperty("java.io.tmpdir", home.getAbsolutePath());
		File library = new File(home, "Pictures/iPhoto Library");
		library.mkdirs();
		String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<plist version=\"1.0\"><dict>"
				+ "<key>Application Version</key><string>6.0.6</string><key>List of Albums</key><array>"
				+ album("Library", "Regular", "1") + album("Summer Trip", "Regular", "2") + album("Garden", "Smart", "3")
				+ "</array><key>Master Image List</key><dict>" + image("1", "Beach") + image("2", "Dunes") + image("3", "Roses")
				+ "</dict></dict></plist>\n";
		Files.write(new File(library, "AlbumData.xml").toPath(), xml.getBytes("UTF-8"));

		// The smart album is listed as well, so the album type does not filter the list, and the
		// order follows the file.
		assertArrayEquals(new String[] { "Library", "Summer Trip", "Garden" }, IPhotoUtilities.listAlbums());
		// The album's files come back as image keys, not as paths or captions.
		assertArrayEquals(new String[] { "2" }, IPhotoUtilities.listFiles("Summer Trip"));
		assertEquals("Dunes", IPhotoUtilities.getCaption("2"));
		assertEquals(3, IPhotoUtilities.listAllFiles().size());
	}
}
