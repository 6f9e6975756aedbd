/*
 * A boolean preference stored under the key "SlideSorter.AnimateSlides" that defaults to true; its
 * only code hands these values to BooleanOption.
 */
package com.t4l.prefs.options;

public class AnimateSlideShowOption extends BooleanOption {

	private static final String LABEL_KEY = "prefsAnimateSlidesLabel";
	private static final String TOOLTIP_KEY = "prefsAnimateSlidesTooltip";
	private static final boolean DEFAULT_VALUE = true;

	/**
	 * Constructor
	 */
	public AnimateSlideShowOption() {
		super("SlideSorter.AnimateSlides", LABEL_KEY, TOOLTIP_KEY,
				DEFAULT_VALUE);
	}

}
