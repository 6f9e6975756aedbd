/*
 * A three-choice recording-quality preference stored under "sound.recording", with the default
 * chosen by the caller; the constructor turns that choice into an index and rejects any string
 * other than the three AudioUtilities constants.
 */
package com.t4l.prefs.options;

import com.t4l.audio.AudioUtilities;

public class SoundRecordingOption extends ComboBoxOption {
	
	private static final String KEY = "sound.recording";
	private static final String LABEL_KEY = "prefsSoundRecordingLabel";
	private static final String TOOLTIP_KEY = "prefsSoundRecordingTooltip";
	private static final PreferenceOptionValue[] OPTION_VALUES = {
		new PreferenceOptionValue(AudioUtilities.VALUE_QUALITY_LOW, 
			"prefsSoundRecordingLow"),
		new PreferenceOptionValue(AudioUtilities.VALUE_QUALITY_MED, 
			"prefsSoundRecordingMedium"),
		new PreferenceOptionValue(AudioUtilities.VALUE_QUALITY_HIGH, 
			"prefsSoundRecordingHigh")
	};

	/**
	 * Constructor
	 * @param defaultQuality AudioUtilities.VALUE_QUALITY_LOW,
	 *	AudioUtilities.VALUE_QUALITY_MED, or AudioUtilities.VALUE_QUALITY_HIGH
	 */
	public SoundRecordingOption(String defaultQuality) {
		// Low gives index 0, high gives 2 and anything else gives 1; the superclass call has to
		// come first, so an unknown or null quality still reaches ComboBoxOption before the check
		// below throws.
		super(KEY, LABEL_KEY, TOOLTIP_KEY, OPTION_VALUES,
			(AudioUtilities.VALUE_QUALITY_LOW.equals(defaultQuality)) ? 0 :
			(AudioUtilities.VALUE_QUALITY_HIGH.equals(defaultQuality)) ? 2 :
			1);
		if(!AudioUtilities.VALUE_QUALITY_LOW.equals(defaultQuality) &&
				!AudioUtilities.VALUE_QUALITY_MED.equals(defaultQuality) &&
				!AudioUtilities.VALUE_QUALITY_HIGH.equals(defaultQuality)) {
			throw new IllegalArgumentException(
				"Unrecognized quality type \"" + defaultQuality + "\"");
		}
	}
}
