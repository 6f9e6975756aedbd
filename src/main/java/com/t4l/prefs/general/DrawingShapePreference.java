/*
 * Declares a low-priority page in the general group with three on/off options that set whether the
 * drawing tool changes after finishing a freehand stroke, a polygon or a shape, passing the option
 * list to BasicPreference.
 */
package com.t4l.prefs.general;

import com.t4l.prefs.Preference;
import com.t4l.prefs.PreferenceGroup;
import com.t4l.prefs.options.BooleanOption;
import com.t4l.prefs.options.PreferenceOption;

public class DrawingShapePreference extends BasicPreference
{


    private static final String DRAWING_SHAPE_PREFERENCE_NAME = "Preference.DrawingShape";
    
    /**
     * Each option takes a preference name, a label key, a tip key and a default value; freehand
     * defaults to off, polygon and shape to on.
     */
    private static final PreferenceOption[] options = {
        new BooleanOption("changeToolsAfterFreehandCompletion", "prefsChangeToolsAfterFreehandLabel", "prefsChangeToolsAfterFreehandTip", false),
        new BooleanOption("changeToolsAfterPolygonCompletion", "prefsChangeToolsAfterPolygonLabel", "prefsChangeToolsAfterPolygonTip", true),
        new BooleanOption("changeToolsAfterShapeCompletion", "prefsChangeToolsAfterShapeLabel", "prefsChangeToolsAfterShapeTip", true)
    };
 
    public DrawingShapePreference()
    {
        super(DRAWING_SHAPE_PREFERENCE_NAME, options, PreferenceGroup.GENERAL_GROUP, Preference.LOW_PRIORITY);
    }
}
