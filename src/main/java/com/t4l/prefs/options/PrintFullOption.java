/*
 * A boolean preference stored under "print.full" that defaults to true, passing its key, label,
 * tooltip and default to BooleanOption.
 */
package com.t4l.prefs.options;

public class PrintFullOption extends BooleanOption {
	
	private static final String LABEL_KEY = "prefsPrintFullLabel";
	private static final String TOOLTIP_KEY = "prefsPrintFullLabelTip";
	private static final boolean DEFAULT_VALUE = true;

	/**
	 * Constructor
	 */
	public PrintFullOption() {
		super("print.full", LABEL_KEY, TOOLTIP_KEY,
			DEFAULT_VALUE);
	}
	
}
