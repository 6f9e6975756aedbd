package com.t4l.swf;

import com.t4l.io.SuffixFileFilter;

/**
 * Flash (SWF) file helpers.
 */
public class SWFUtilities {
	/**
	 * Accepts .swf files.
	 */
	public static SuffixFileFilter getFilenameFilter() {
		// The suffix is given without its dot.
		return new SuffixFileFilter(new String[] { "swf" });
	}
}
