package com.t4l.prefs.options;

/**
 * Whether a new image starts with the sound tools offered; off by default.
 */
public class SoundForNewImageOption extends BooleanOption {
	/**
	 * Public so the stored choice can be read under the same key.
	 */
	public static final String KEY = "sound.newImage";
	private static final String LABEL_KEY = "prefsSoundForNewImageLabel";
	private static final String TOOLTIP_KEY = "prefsSoundForNewImageTip";
	private static final boolean DEFAULT_VALUE = false;

	public SoundForNewImageOption() {
		super(KEY, LABEL_KEY, TOOLTIP_KEY, DEFAULT_VALUE);
	}
}
