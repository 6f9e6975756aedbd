/*
 * Keeps a shared registry from text effect names to the renderers that supply them. Callers look
 * up renderers by name to list effects, fetch options, paint a frame at a given progress, or build
 * an Animation2D. An unknown name falls back to plain canvas painting, to a static image, or to
 * allowing flash. The first renderer registered for a name keeps it.
 */
package com.t4l.text.effects;

import com.t4l.error.ErrorManager;
import com.t4l.visual.VisualCanvas;
import com.welvovo.animation2d.Animation2D;
import com.welvovo.animation2d.generic.StaticImageAnimation2D;

import java.awt.Graphics2D;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeSet;

public class CanvasAnimationManager {

	/** Maps effect names to renderers */
	static Hashtable map = new Hashtable();

	public static String[] getNames(VisualCanvas target) {
		// The TreeSet returns the matching names sorted and without duplicates.
		TreeSet set = new TreeSet();

		Iterator iter = map.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry entry = (Map.Entry) iter.next();
			if (((CanvasAnimationRenderer) entry.getValue()).canRender(target)) {
				set.add(entry.getKey());
			}
		}

		return (String[]) set.toArray(new String[set.size()]);
	}

	static {
		// This runs before the `added` initializer below. The first call therefore registers
		// BasicCanvasEffects and sets the flag, and then the field resets the flag.
		initialize();
	}

	// initialized after the static block above, so this resets the flag
	private static boolean added = false;

	public static void initialize() {
		if (!CanvasAnimationManager.added) {
			CanvasAnimationManager.added = true;
			// A later call registers again, but addCanvasAnimationRenderer skips names that are
			// already present, so the map stays the same.
			addCanvasAnimationRenderer(new BasicCanvasEffects());
		}
	}

	public static void addCanvasAnimationRenderer(CanvasAnimationRenderer renderer) {
		// If getNames throws, this empty array stays in place, and the renderer is registered
		// under no name.
		String[] names = new String[0];
		try {
			names = renderer.getNames();
		} catch (Throwable t) {
			System.err.println("An error occurred while getting the names of the supported text effects:");
			ErrorManager.println(t);
		}
		for (int i = 0; i < names.length; i++) {
			if (!CanvasAnimationManager.map.containsKey(names[i])) {
				CanvasAnimationManager.map.put(names[i], renderer);
			}
		}
	}

	public static String[] getOptions(String type) {
		// For an unregistered type this lookup is null, so the call below throws. The catch logs
		// the error and returns the empty array.
		CanvasAnimationRenderer r = (CanvasAnimationRenderer) CanvasAnimationManager.map.get(type);
		String[] options = new String[0];
		try {
			options = r.getOptions(type);
		} catch (Throwable t) {
			System.err.println("An error occurred while getting the options for the text effect \"" + type + "\"");
			ErrorManager.println(t);
		}
		return options;
	}

	public static void paintAnimation(Graphics2D g, VisualCanvas animatedCanvas, String type, String options, Object data, float progress) {
		// Rendering quality is set on the graphics before either branch paints.
		BasicCanvasEffects.setQuality(g);

		CanvasAnimationRenderer r = (CanvasAnimationRenderer) CanvasAnimationManager.map.get(type);

		if (r == null) {
			animatedCanvas.paint(g, true);
			return;
		}

		Throwable error = null;
		try {
			// The Throwable is captured so that RuntimeExceptions and Errors can be rethrown
			// unchanged. Any other throwable is logged and wrapped in a RuntimeException.
			r.paintAnimation(g, animatedCanvas, type, options, data, progress);
		} catch (Throwable t) {
			error = t;
		}

		if (null != error) {
			if (error instanceof RuntimeException) {
				throw (RuntimeException) error;
			} else if (error instanceof Error) {
				throw (Error) error;
			} else {
				System.err.println("The following error occurred while trying to paint the text effect \"" + type + " " + options + "\":");
				ErrorManager.println(error);
				throw new RuntimeException("An error occurred while trying to paint the text "
						+ "effect \"" + type + " " + options + "\".  See the error log "
						+ "for details.");
			}
		}
	}

	public boolean canRenderFlash(String type) {
		CanvasAnimationRenderer r = (CanvasAnimationRenderer) CanvasAnimationManager.map.get(type);

		if (r == null) { // we default to enabling flash.
			return true;
		}
		return r.canRenderFlash(type);
	}

	public static Animation2D getAnimation2D(VisualCanvas c,
			Animation2D animation, String type, String options, Object data) {
		CanvasAnimationRenderer r = (CanvasAnimationRenderer) CanvasAnimationManager.map
				.get(type);

		if (r == null) { // we'll return a static image of the canvas
			// The Animation2D passed in is not used in this fallback.
			return new StaticImageAnimation2D();
		}
		// otherwise we'll do our best to get the thing
		return r.getAnimation2D(c, animation, type, options, data);
	}
}
