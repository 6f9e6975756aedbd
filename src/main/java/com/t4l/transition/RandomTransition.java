package com.t4l.transition;

import com.t4l.util.Strings;

import java.util.Random;

/**
 * The "random" choice: each time it's used, one of the real transitions is picked.
 */
public class RandomTransition extends Transition {
	public static final String KEY = "Random";

	static final RandomTransition INSTANCE = new RandomTransition();
	private static final Random random = new Random();

	RandomTransition() {
		// The key "Random" is what Legacy.getTransitionByName matches to map a stored name back to
		// INSTANCE.
		super(Strings.getDefaultStrings(), KEY);
	}

	public String getLocalizedName() {
		return Strings.getDefaultStrings().get("transitions.random");
	}

	/**
	 * One of the transitions TransitionManager offers, picked at random.
	 */
	public static Transition getRandomTransition() {
		Transition[] t = TransitionManager.getTransitions(false, false);
		// The list leaves out no-transition and random itself, so a pick is never random again.
		// nextInt throws if the list is empty.
		return t[random.nextInt(t.length)];
	}
}
