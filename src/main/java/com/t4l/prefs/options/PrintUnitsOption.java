/*
 * A combo-box preference stored under "prefPrintUnit" that chooses between inch and cm, whose
 * entry labels use PrintPageDialog keys.
 */
package com.t4l.prefs.options;

public class PrintUnitsOption extends ComboBoxOption {

	private static final String LABEL_KEY = "prefsPrintUnitsLabel";
	private static final String TOOLTIP_KEY = "prefsPrintUnitsLabelTooltip";
	private static final PreferenceOptionValue[] OPTION_VALUES = {
		new PreferenceOptionValue("inch", "PrintPageDialog.InchUnit"),
		new PreferenceOptionValue("cm", "PrintPageDialog.CentimeterUnit")
	};
	/**
	 * Index 0 makes inches the default.
	 */
	private static final int DEFAULT_INDEX = 0;

	/**
	 * Constructor
	 */
	public PrintUnitsOption() {
		super("prefPrintUnit", LABEL_KEY, TOOLTIP_KEY,
			OPTION_VALUES, DEFAULT_INDEX);
	}
	
}
