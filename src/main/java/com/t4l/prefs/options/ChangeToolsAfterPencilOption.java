package com.t4l.prefs.options;

/**
 * A PreferenceOption that stores a value indicating whether the program should change tools
 * after using the "pencil" tool.
 */
public class ChangeToolsAfterPencilOption extends BooleanOption {
    
    /**
     * This stored key mentions shape completion rather than the pencil tool, so the key string
     * must stay as it is or saved values will no longer be found.
     */
    public static final String KEY = "changeToolsAfterShapeCompletion";
    private static final String LABEL_KEY = "prefsChangeToolsAfterPencilLabel";
    private static final String TOOLTIP_KEY = "prefsChangeToolsAfterPencilTip";
    private static final boolean DEFAULT_VALUE = false;

	/**
	 * Constructor
	 */
	public ChangeToolsAfterPencilOption() {
		super(KEY, LABEL_KEY, TOOLTIP_KEY, DEFAULT_VALUE);
	}

}
