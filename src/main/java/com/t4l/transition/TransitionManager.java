package com.t4l.transition;

import com.t4l.awt.Paintable;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The transitions the program offers, and painting them.
 */
public class TransitionManager {
	/**
	 * One renderer is shared by every paintTransition call.
	 */
	static final BricTransitionRenderer renderer = new BricTransitionRenderer();

	/**
	 * The random choice made for a transition between prepareTransition and finishedTransition.
	 */
	static final Map<Transition, Transition> prepared = new HashMap<Transition, Transition>();

	public static Transition[] getTransitions(boolean includeNoTransition, boolean includeRandom) {
		return getTransitions(includeNoTransition, includeRandom, false, null);
	}

	/**
	 * @param onlyOpaque only transitions that always cover the whole frame
	 * @param defaultIndex when not null, its first entry is set to the index of the default
	 *            transition (blend) in the result
	 */
	public static Transition[] getTransitions(boolean includeNoTransition, boolean includeRandom, boolean onlyOpaque, int[] defaultIndex) {
		ArrayList<Transition> list = new ArrayList<Transition>();
		if (includeNoTransition) list.add(DefaultTransitions.NoTransition);
		if (includeRandom) list.add(RandomTransition.INSTANCE);
		for (int i = 0; i < BricTransitionRenderer.ALL.length; i++) {
			// A null option asks whether the transition is opaque independent of any variant.
			if (!onlyOpaque || isOpaque(BricTransitionRenderer.ALL[i], null)) list.add(BricTransitionRenderer.ALL[i]);
		}
		// Set to -1 when BLEND is not in the result.
		if (defaultIndex != null && defaultIndex.length > 0) defaultIndex[0] = list.indexOf(BricTransitionRenderer.BLEND);
		return list.toArray(new Transition[list.size()]);
	}

	/**
	 * Whether the transition always covers the whole frame, so nothing behind it shows.
	 */
	public static boolean isOpaque(Transition transition, TransitionOption option) {
		if (transition instanceof BricTransition) return ((BricTransition) transition).isOpaque(option);
		// Only BricTransitions can be non-opaque. Everything else, random and no-transition
		// included, counts as opaque.
		return true;
	}

	/**
	 * Called before a transition is painted over a run of frames; a random transition picks
	 * its real transition here.
	 */
	public static void prepareTransition(Transition transition, TransitionOption option, Dimension size) {
		if (transition instanceof RandomTransition) {
			synchronized (prepared) {
				// The map is keyed by the transition, and equality goes by name. So every
				// RandomTransition shares one entry, and overlapping random transitions share one
				// pick.
				prepared.put(transition, RandomTransition.getRandomTransition());
			}
		}
	}

	/**
	 * Called when a transition prepared with prepareTransition is done.
	 */
	public static void finishedTransition(Transition transition, TransitionOption option, Dimension size) {
		synchronized (prepared) {
			// Called for any transition; for a non-random one there is no entry and nothing
			// changes.
			prepared.remove(transition);
		}
	}

	private static Transition resolve(Transition transition) {
		if (transition instanceof RandomTransition) {
			synchronized (prepared) {
				Transition t = prepared.get(transition);
				// Painting without prepareTransition still picks once. The pick is then kept until
				// finishedTransition, so every frame shows the same transition.
				if (t == null) {
					t = RandomTransition.getRandomTransition();
					prepared.put(transition, t);
				}
				return t;
			}
		}
		return transition;
	}

	public static void paintTransition(Graphics2D g, BufferedImage image1, BufferedImage image2, Transition transition, TransitionOption option, float progress, boolean topleft) {
		Transition t = resolve(transition);
		// The option was chosen for Random, so the picked transition may not offer it; it then
		// falls back to the pick's default. A pick with null options keeps the option as it is.
		if (t != transition && t.getOptions() != null && !contains(t.getOptions(), option)) option = t.getDefaultOption();
		renderer.paintTransition(g, image1, image2, t, option, progress, topleft);
	}

	/**
	 * Paints the transition between two paintables, drawn into images of the first one's size.
	 */
	public static void paintTransition(Graphics2D g, Paintable p1, Paintable p2, Transition transition, TransitionOption option, float progress, boolean topleft) {
		// BufferedImage rejects sizes below 1, so each side is at least 1. Both images take p1's
		// size, so p2 is cut off or padded to fit.
		int w = Math.max(1, p1.getWidth()), h = Math.max(1, p1.getHeight());
		BufferedImage i1 = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		BufferedImage i2 = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g1 = i1.createGraphics();
		p1.paint(g1, true);
		g1.dispose();
		Graphics2D g2 = i2.createGraphics();
		p2.paint(g2, true);
		g2.dispose();
		paintTransition(g, i1, i2, transition, option, progress, topleft);
	}

	private static boolean contains(TransitionOption[] options, TransitionOption option) {
		// Uses the option's equals, so a null option matches nothing.
		for (int i = 0; i < options.length; i++) if (options[i].equals(option)) return true;
		return false;
	}

	/**
	 * Finds transitions and options by the keys or names documents store.
	 */
	public static class Legacy {
		public static Transition getTransitionByName(String name) {
			if (name == null) return null;
			// Random is matched by its exact key only, not case-insensitively.
			if (name.equals(RandomTransition.KEY)) return RandomTransition.INSTANCE;
			if (name.equals(DefaultTransitions.NoTransition.getKey()) || name.equals(DefaultTransitions.NoTransition.getName()))
				return DefaultTransitions.NoTransition;
			for (int i = 0; i < BricTransitionRenderer.ALL.length; i++) {
				Transition t = BricTransitionRenderer.ALL[i];
				// The key must match exactly, but the name only ignoring case. The first match in
				// ALL wins.
				if (name.equals(t.getKey()) || name.equalsIgnoreCase(t.getName())) return t;
			}
			return null;
		}

		public static Transition getTransitionByName(Transition transition) {
			// Resolving by key maps a deserialized transition to the instance that is offered.
			return transition == null ? null : getTransitionByName(transition.getKey());
		}

		/**
		 * The option of the named transition with the given key or name; the transition's
		 * default option when the option isn't found, and null for an unknown transition.
		 */
		public static TransitionOption getTransitionOptionByNames(String transitionName, String optionName) {
			Transition t = getTransitionByName(transitionName);
			if (t == null) return null;
			TransitionOption[] options = t.getOptions();
			// A transition without options gets NoOption, even when optionName is given.
			if (options == null || options.length == 0) return DefaultTransitions.NoOption;
			if (optionName != null) {
				for (int i = 0; i < options.length; i++) {
					if (optionName.equals(options[i].getKey()) || optionName.equalsIgnoreCase(options[i].getName())) return options[i];
				}
			}
			return t.getDefaultOption();
		}

		public static TransitionOption getTransitionOptionByNames(Transition transition, TransitionOption option) {
			return getTransitionOptionByNames(transition == null ? null : transition.getKey(), option == null ? null : option.getKey());
		}
	}
}
