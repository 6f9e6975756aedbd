/*
 * Builds, once at construction, a lowercase list of accepted file suffixes from the readable image
 * types plus the project and template constants. The filter returns the location when it is a
 * CollaborationLocation or when its lowercased path ends with a dot and one of those suffixes, and
 * returns null otherwise.
 */
package com.t4l.ib.pixie.importPages;

import com.obberex.swing.io.IOLocation;
import com.obberex.swing.io.IOLocationFilter;
import com.t4l.Tech4Learning;
import com.t4l.image.ImageUtilities;
import com.t4l.io.location.CollaborationLocation;

import java.util.Vector;

/**
 * This filter accepts readable images, Pixie, Twist and ImageBlender project and
 * template files, and any collaboration location.
 */
public class PixieImportFilter implements IOLocationFilter {

	String[] suffixArray;
	
	public PixieImportFilter() {
		Vector<String> suffixes = new Vector<>();
		String[] array = ImageUtilities.getReadableFileTypes();
		for(String s : array)
			suffixes.add(s);
		suffixes.add(Tech4Learning.PIXIE_2_FILE);
		suffixes.add(Tech4Learning.PIXIE_2_TEMPLATE);
		suffixes.add(Tech4Learning.PIXIE_3_FILE);
		suffixes.add(Tech4Learning.PIXIE_3_TEMPLATE);
		suffixes.add(Tech4Learning.TWIST_FILE);
		suffixes.add(Tech4Learning.TWIST_TEMPLATE);
		suffixes.add(Tech4Learning.IMAGEBLENDER_FILE);
		suffixes.add(Tech4Learning.IMAGEBLENDER_TEMPLATE);
		suffixArray = suffixes.toArray(new String[suffixes.size()]);
		for(int i = 0; i < suffixArray.length; i++) { 
			// Both the suffixes and the path are lowercased, so matching ignores case; for example
			// "Photo.PNG" becomes "photo.png" and matches "png".
			suffixArray[i] = suffixArray[i].toLowerCase();
		}
	}

	public String[] getSuffixes() {
		String[] copy = new String[suffixArray.length];
		// Callers get a copy, so changing the returned array leaves the filter's own suffixes
		// unchanged.
		System.arraycopy(suffixArray, 0, copy, 0, copy.length);
		return copy;
	}
	
	public IOLocation filter(IOLocation file) {
		if(file instanceof CollaborationLocation) { // allow any file with this type
			return file;
		} else {
			String path = file.getPath().toLowerCase();
			for(int i = 0; i < suffixArray.length; i++) {
				// The dot is added here, so "png" matches "a.png" but not "apng".
				if(path.endsWith("." + suffixArray[i])) {
					return file;
				}
			}
		}
		// A null result means the location is rejected.
		return null;
	}
}
