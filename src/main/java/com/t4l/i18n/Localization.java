package com.t4l.i18n;

import com.t4l.util.Strings;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Locale;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JMenu;

/**
 * Passes a change of language on to components and everything inside them.
 */
public class Localization {
	/** The components whose own updateLocale is being called by update(), on this thread. */
	private static final ThreadLocal<Set<Component>> updating = new ThreadLocal<Set<Component>>() {
		// Identity is used so that components which are equal by equals() are still told apart.
		// Each thread has its own set.
		protected Set<Component> initialValue() {
			return Collections.newSetFromMap(new IdentityHashMap<Component, Boolean>());
		}
	};

	/**
	 * Whether update() is calling c's updateLocale; update() then goes on to the
	 * components inside c itself, so c need not.
	 */
	public static boolean isUpdating(Component c) {
		return updating.get().contains(c);
	}

	/**
	 * Updates c (if it is Localizable) and, inside it, every Localizable component,
	 * including the items of menus.
	 */
	public static void update(Component c, Locale l) {
		if (c == null)
			return;
		if (c instanceof Localizable) {
			Set<Component> set = updating.get();
			// added is false when c is already being updated further up, so only the outermost
			// call removes the mark.
			boolean added = set.add(c);
			try {
				((Localizable) c).updateLocale(l);
			} finally {
				if (added)
					set.remove(c);
			}
		}
		// Children are updated after c's own updateLocale, once c is no longer marked.
		updateChildren(c, l);
	}

	/** Updates every Localizable component inside c (but not c itself). */
	public static void updateChildren(Component c, Locale l) {
		// A menu's items live in its popup, not among its components, so they are taken
		// separately. The Container loop below also runs for a menu.
		if (c instanceof JMenu) {
			Component[] items = ((JMenu) c).getMenuComponents();
			for (int i = 0; i < items.length; i++)
				update(items[i], l);
		}
		if (c instanceof Container) {
			Component[] children = ((Container) c).getComponents();
			for (int i = 0; i < children.length; i++)
				update(children[i], l);
		}
	}

	/**
	 * Makes l the locale of the program and updates every open window.
	 */
	public static void updateAll(Locale l) {
		// The string table changes first, so every updateLocale call below looks up the new
		// language.
		Strings.updateLocale(l);
		Locale.setDefault(l);
		JComponent.setDefaultLocale(l);
		Window[] windows = Window.getWindows();
		for (int i = 0; i < windows.length; i++) {
			windows[i].setLocale(l);
			update(windows[i], l);
		}
	}
}
