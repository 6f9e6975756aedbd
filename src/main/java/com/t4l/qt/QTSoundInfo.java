package com.t4l.qt;

import quicktime.QTException;
import quicktime.std.movies.media.SoundDescription;

/** Short text descriptions of QuickTime sound formats. */
public class QTSoundInfo {
	/** Describes the sample size of a sound description, for example "16-bit". */
	public static String describe(SoundDescription sd) throws QTException {
		// Only the sample size is given, so 8 gives "8-bit".
		return sd.getSampleSize() + "-bit";
	}
}
