/*
 * Shared "none" choices, which PageTransition and BricTransition check for with equals.
 */
package com.t4l.transition;

import com.t4l.util.Strings;

/**
 * The "no transition" choices.
 */
public class DefaultTransitions {
	public static final TransitionOption NoOption = new TransitionOption(Strings.getDefaultStrings(), "transitions.options.none");
	public static final Transition NoTransition = new Transition(Strings.getDefaultStrings(), "transitions.none");
}
