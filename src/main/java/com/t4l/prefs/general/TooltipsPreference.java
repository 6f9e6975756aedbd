/*
 * Registers one shared tooltips-active option in the accessibility group with low priority.
 */
package com.t4l.prefs.general;

import com.t4l.prefs.Preference;
import com.t4l.prefs.PreferenceGroup;
import com.t4l.prefs.options.PreferenceOption;
import com.t4l.prefs.options.TooltipsActiveOption;

/**
 * Controls whether tooltips are displayed.
 */
public class TooltipsPreference extends BasicPreference {
   private final static String TOOLTIPS_PREFERENCE_NAME = "Preference.Tooltips";

   /**
    * The array is static, so every instance hands the same option object to BasicPreference.
    */
   private final static PreferenceOption[] options =
      new PreferenceOption[] {
         new TooltipsActiveOption()
      };

   public TooltipsPreference() {
      super(TOOLTIPS_PREFERENCE_NAME, options, PreferenceGroup.ACCESSIBILITY_GROUP,
            Preference.LOW_PRIORITY);
   }
}
