/*
 * A two-choice preference, stored under the public KEY, that selects between the MOV and AVI
 * entries; the constructor only hands these values and a default index to ComboBoxOption.
 */
package com.t4l.prefs.options;

public class PresentationVideoFormatOption extends ComboBoxOption {
	
	public static final String KEY = "Presentation.Format";
	private static final String LABEL_KEY = "prefsPresentationVideoFormatLabel";
	private static final String TOOLTIP_KEY = "prefsPresentationVideoFormatTooltip";
	private static final PreferenceOptionValue[] OPTION_VALUES = {
		new PreferenceOptionValue("MOV", "prefsPresentationVideoFormatMOV"),
		new PreferenceOptionValue("AVI", "prefsPresentationVideoFormatAVI")
	};
	/**
	 * Index into OPTION_VALUES, so 0 picks MOV.
	 */
	private static final int DEFAULT_INDEX = 0;
	
	/**
	 * Constructor, defaults to MOV option
	 */
	public PresentationVideoFormatOption() {
		super(KEY, LABEL_KEY, TOOLTIP_KEY, OPTION_VALUES, DEFAULT_INDEX);
	}
}
