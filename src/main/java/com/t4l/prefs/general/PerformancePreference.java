/*
 * Builds the performance preference from a bit mask that picks which of two shared options appear:
 * the undo limit and the slide show animation.
 */
package com.t4l.prefs.general;

import com.t4l.prefs.Preference;
import com.t4l.prefs.PreferenceGroup;
import com.t4l.prefs.options.AnimateSlideShowOption;
import com.t4l.prefs.options.PreferenceOption;
import com.t4l.prefs.options.UndoLimitOption;

import java.util.Vector;

public class PerformancePreference extends BasicPreference {

	private final static String PREFERENCE_NAME = "Preference.Performance";

	private final static PreferenceOption[] options =
	new PreferenceOption[] {
		new UndoLimitOption(),
		new AnimateSlideShowOption()
	};

	public final static int MASK_UNDO_LIMIT          = 1;
	public final static int MASK_ANIMATE_THUMBNAILS  = 2;

	public PerformancePreference(int mask) {
		super(PREFERENCE_NAME, createOptions(mask), PreferenceGroup.GENERAL_GROUP, Preference.LOW_PRIORITY);
	}

   /**
    * Tests each bit in turn and keeps the options in their fixed order. For example, mask 3 gives
    * both options, mask 2 gives only the animation option, and mask 0 gives an empty array.
    */
   private static PreferenceOption[] createOptions(int mask) {
		Vector<PreferenceOption> v = new Vector<PreferenceOption>();

		if((mask & MASK_UNDO_LIMIT) > 0) {
			v.add(options[0]);
		}

		if((mask & MASK_ANIMATE_THUMBNAILS) > 0) {
			v.add(options[1]);
		}

		return v.toArray(new PreferenceOption[v.size()]);
	}

}
