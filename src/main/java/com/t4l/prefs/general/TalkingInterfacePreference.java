/*
 * Places three options on the accessibility page in array order, since BasicPreference stacks them
 * by index. The first is a check box under Application.TALKING_KEY that defaults to false. The
 * second is a combo box under Application.TALKING_INTERFACE_KEY that chooses between the selection
 * and everything values. The third is a check box under the literal key application.talk.toolbar
 * that defaults to true.
 */
package com.t4l.prefs.general;

import com.t4l.Application;
import com.t4l.prefs.PreferenceGroup;
import com.t4l.prefs.options.BooleanOption;
import com.t4l.prefs.options.ComboBoxOption;
import com.t4l.prefs.options.PreferenceOption;
import com.t4l.prefs.options.PreferenceOptionValue;

/**
 * The talking interface: whether it is on, what it reads, and whether the talk
 * button is on the toolbar.
 */
public class TalkingInterfacePreference extends BasicPreference {
	public TalkingInterfacePreference() {
		super("Preference.TalkingInterface", new PreferenceOption[] {
				new BooleanOption(Application.TALKING_KEY, "prefsTalkingLabel", "prefsTalkingTip", false),
				new ComboBoxOption(Application.TALKING_INTERFACE_KEY, "prefsTalkingInterfaceLabel",
						"prefsTalkingInterfaceTip", new PreferenceOptionValue[] {
								new PreferenceOptionValue(Application.TALKING_INTERFACE_SELECTION_VALUE,
										"prefsTalkingInterfaceSelection"),
								new PreferenceOptionValue(Application.TALKING_INTERFACE_EVERYTHING_VALUE,
										"prefsTalkingInterfaceEverything") }, 0),
				new BooleanOption("application.talk.toolbar", "prefsTalkToolbarLabel", "prefsTalkToolbarTip", true) },
				PreferenceGroup.ACCESSIBILITY_GROUP, LOW_PRIORITY);
	}
}
