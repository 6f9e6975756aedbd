/*
 * Keeps a static table from effect name to the renderer that handles it, and sends each call for
 * an effect to that renderer. Class initialization registers NewObjectEffects before
 * NewTextEffects, and a name already in the table is never taken over, so the earlier renderer
 * keeps a shared name. Renderer failures are logged; while painting, unchecked ones are rethrown
 * unchanged and others are wrapped.
 */
package com.t4l.text.effects;

import com.t4l.error.ErrorManager;
import com.t4l.visual.VisualMember;
import com.welvovo.animation2d.Animation2D;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeSet;

public class ObjectAnimationManager {
	/**
	 * Raw Hashtable from an effect name String to its ObjectAnimationRenderer.
	 */
	static Hashtable map = new Hashtable();

	static {
		initialize();
	}

	private static boolean added = false;

	public static String[] getNames(VisualMember[] targets) {
		// The TreeSet returns the names sorted; with no targets, every registered name is
		// returned.
		TreeSet set = new TreeSet();
		Iterator iter = map.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry entry = (Map.Entry) iter.next();

			boolean valid = true;
			// A name is kept only if its renderer can render every target; the loop stops at the
			// first refusal.
			for (int i = 0; valid && i < targets.length; i++) {
				if (!((ObjectAnimationRenderer) entry.getValue()).canRender(targets[i])) {
					valid = false;
				}
			}

			if (valid)
				set.add(entry.getKey());
		}
		return (String[]) set.toArray(new String[set.size()]);
	}

	public static void initialize() {
		if (!added) {
			added = true;
			addObjectAnimationRenderer(new NewObjectEffects());
			addObjectAnimationRenderer(new NewTextEffects());
		}
	}

	public static void addObjectAnimationRenderer(ObjectAnimationRenderer renderer) {
		String[] names = new String[0];
		// If listing the names fails, the error is logged and names stays empty, so this renderer
		// is not registered.
		try {
			names = renderer.getNames();
		} catch (Throwable t) {
			System.err
					.println("An error occurred while getting the names of the supported text effects:");
			ErrorManager.println(t);
		}
		for (int i = 0; i < names.length; i++) {
			if (!map.containsKey(names[i]))
				map.put(names[i], renderer);
		}
	}

	public static String[] getOptions(String type) {
		ObjectAnimationRenderer renderer = (ObjectAnimationRenderer) map.get(type);
		String[] options = new String[0];
		try {
			// A renderer's null result is passed on as it is; any throwable, including one raised
			// when no renderer was found, is logged and the empty array is returned.
			options = renderer.getOptions(type);
		} catch (Throwable t) {
			System.err.println("An error occurred while getting the options for the "
					+ "text effect \"" + type + "\"");
			ErrorManager.println(t);
		}
		return options;
	}

	public static void paintAnimation(Graphics2D g, VisualMember animatedMember,
			String type, String options, float progress) {
		// Quality hints are set before any branch, so the fallback paint uses them too.
		BasicObjectEffects.setQuality(g);

		ObjectAnimationRenderer renderer = (ObjectAnimationRenderer) map.get(type);
		if (renderer == null) {
			// unknown effect: paint the member unchanged
			animatedMember.paint(g, false);
			return;
		}

		Throwable error = null;

		try {
			renderer.paintAnimation(g, animatedMember, type, options, progress);
		} catch (Throwable t) {
			error = t;
		}

		if (error != null) {
			// Unchecked exceptions and errors propagate unchanged; anything else is logged and
			// wrapped in a RuntimeException.
			if (error instanceof RuntimeException) {
				throw (RuntimeException) error;
			} else if (error instanceof Error) {
				throw (Error) error;
			} else {
				System.err
						.println("The following error occurred while trying to paint the "
								+ "text effect \"" + type + " " + options + "\":");
				ErrorManager.println(error);
				throw new RuntimeException(
						"An error occurred whiel trying to paint the text effect \"" + type
								+ " " + options + "\".  See the error log for details.");
			}
		}

	}

	public static boolean canFlashRender(VisualMember member, String effectName,
			String optionName) {
		ObjectAnimationRenderer renderer = (ObjectAnimationRenderer) map.get(effectName);
		// Names with no registered renderer report false.
		if (renderer == null)
			return false;
		return renderer.canFlashRender(member, effectName, optionName);
	}

	public static Animation2D getFlashAnimation(VisualMember member, String effectName,
			String optionName) {
		ObjectAnimationRenderer renderer = (ObjectAnimationRenderer) map.get(effectName);
		return renderer.getFlashAnimation(member, effectName, optionName);
	}

	public static BufferedImage[] getFlashAnimationImages(VisualMember member,
			String effectName, String optionName) {
		ObjectAnimationRenderer renderer = (ObjectAnimationRenderer) map.get(effectName);
		return renderer.getFlashAnimationImages(member, effectName, optionName);
	}

}
