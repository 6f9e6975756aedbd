package com.t4l.prefs.general;

import com.t4l.prefs.Preference;
import com.t4l.prefs.PreferenceGroup;
import com.t4l.prefs.options.BooleanOption;
import com.t4l.prefs.options.PreferenceOption;

/**
 * This preference is for warnings that are shown to users
 *  
 */
public class WarningPreference extends BasicPreference {
    /*
     * This id for this resource files is also used as a keyname for the
     * association between this component and the preferences manager
     */
    private static final String DRAWING_SHAPE_PREFERENCE_NAME = "Preference.warnings";

    /**
     * The single option is a boolean for warning before a page is deleted, off by default.
     */
    private static final PreferenceOption[] options = {new BooleanOption(
            "warnUserBeforeDeletingPage", "warnUserBeforeDeletingPageLabel",
            "warnUserBeforeDeletingPageTip", false)};

    /**
     * The name is also the key that links this component to the preferences manager.
     */
    public WarningPreference() {
        super(DRAWING_SHAPE_PREFERENCE_NAME, options,
                PreferenceGroup.GENERAL_GROUP, Preference.LOW_PRIORITY);

    }

}
