package com.t4l.xml;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

import com.t4l.io.ResourceWriter;

/** The names a document's pictures get inside the saved zip. */
public class ZipResourceManagerTest {

	private static ResourceWriter bytes(final String content) {
		return new ResourceWriter() {
			public void outputResource(OutputStream out) throws IOException {
				out.write(content.getBytes("UTF-8"));
			}

			public boolean isComparable() {
				return true;
			}
		};
	}

	@Test
	public void clashingNamesGetNumbersAndEqualPicturesAreStoredOnce() throws Exception {
		ZipResourceManager rm = new ZipResourceManager();
		assertEquals("pic.png", rm.addUniqueResource("pic.png", bytes("red")));
		assertEquals("pic 2.png", rm.addUniqueResource("pic.png", bytes("green")));
		// Names differing only in case clash too; spaces are taken out of the name.
		assertEquals("PIC 3.png", rm.addUniqueResource("PIC.png", bytes("blue")));
		assertEquals("mypic.png", rm.addUniqueResource("my pic.png", bytes("grey")));
		// The same picture again points at the entry already stored.
		assertEquals("pic 2.png", rm.addUniqueResource("copy.png", bytes("green")));
		// A name too short to be useful gets a prefix; a dot near the start is not a suffix.
		assertEquals("rsrca", rm.addUniqueResource("a", bytes("tiny")));
		assertEquals(".png", rm.getUniqueResourceName(".png"));
		assertEquals(".png 2", rm.getUniqueResourceName(".png"));

		ByteArrayOutputStream zipped = new ByteArrayOutputStream();
		ZipOutputStream out = new ZipOutputStream(zipped);
		rm.flush(out);
		out.close();
		List<String> names = new ArrayList<String>();
		ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zipped.toByteArray()));
		for (ZipEntry e = in.getNextEntry(); e != null; e = in.getNextEntry()) {
			names.add(e.getName() + "=" + new String(in.readAllBytes(), "UTF-8"));
		}
		names.sort(null);
		assertEquals("[PIC 3.png=blue, mypic.png=grey, pic 2.png=green, pic.png=red, rsrca=tiny]", names.toString());
	}
}
