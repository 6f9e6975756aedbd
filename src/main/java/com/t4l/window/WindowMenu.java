/*
 * Builds a per-frame menu that minimizes its frame and lists WindowManager's visible frames,
 * checking its own. Menus made by createJMenu are kept in a static list of weak references.
 * updateMenus, run on the event thread, rebuilds each live one, and each menu also rebuilds itself
 * whenever it is opened.
 */
package com.t4l.window;

import com.t4l.i18n.LocalizedMenuItem;

import java.awt.Frame;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.SwingUtilities;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

/**
 * The "Window" menu of a frame: minimizes the frame, and lists the visible frames (the one the
 * menu belongs to is checked); choosing one brings it to the front.
 */
public class WindowMenu extends JMenu {
	private static final long serialVersionUID = 1L;

	/**
	 * Weak references let menus of discarded frames be collected, and updateMenus drops the
	 * cleared ones. Access is guarded by synchronizing on the list itself.
	 */
	private static final List<WeakReference<WindowMenu>> menus = new ArrayList<WeakReference<WindowMenu>>();

	final JFrame frame;
	final LocalizedMenuItem minimizeItem = new LocalizedMenuItem("WindowMenu.Minimize");

	WindowMenu(JFrame frame) {
		super();
		this.frame = frame;
		String title = com.t4l.util.Strings.Get("WindowMenu.Window");
		setText(title == null ? "Window" : title);
		// OR-ing keeps other state bits, such as maximized, while iconifying.
		minimizeItem.addActionListener(e -> this.frame.setExtendedState(this.frame.getExtendedState() | Frame.ICONIFIED));
		addMenuListener(new MenuListener() {
			public void menuSelected(MenuEvent e) {
				rebuild();
			}

			public void menuDeselected(MenuEvent e) {
			}

			public void menuCanceled(MenuEvent e) {
			}
		});
		rebuild();
	}

	/** Makes a window menu for a frame. */
	public static JMenu createJMenu(JFrame frame) {
		WindowMenu m = new WindowMenu(frame);
		synchronized (menus) {
			menus.add(new WeakReference<WindowMenu>(m));
		}
		return m;
	}

	/** Rebuilds every window menu, after frames were opened, closed or renamed. */
	public static void updateMenus() {
		if (!SwingUtilities.isEventDispatchThread()) {
			SwingUtilities.invokeLater(() -> updateMenus());
			return;
		}
		// Live menus are copied out so that rebuilding, which touches Swing, happens outside the
		// lock.
		List<WindowMenu> list = new ArrayList<WindowMenu>();
		synchronized (menus) {
			for (Iterator<WeakReference<WindowMenu>> i = menus.iterator(); i.hasNext();) {
				WindowMenu m = i.next().get();
				if (m == null) {
					i.remove();
				} else {
					list.add(m);
				}
			}
		}
		for (WindowMenu m : list) {
			m.rebuild();
		}
	}

	void rebuild() {
		removeAll();
		add(minimizeItem);
		Frame[] frames = WindowManager.getVisibleFrames();
		if (frames.length > 0) addSeparator();
		for (final Frame f : frames) {
			JCheckBoxMenuItem item = new JCheckBoxMenuItem(f.getTitle(), f == frame);
			item.addActionListener(e -> {
				// Restores an iconified frame by clearing just that bit before raising it.
				if ((f.getExtendedState() & Frame.ICONIFIED) != 0) f.setExtendedState(f.getExtendedState() & ~Frame.ICONIFIED);
				f.toFront();
				f.requestFocus();
				// Clicking toggled this item's own check mark; rebuilding every menu resets each
				// mark to match its frame.
				updateMenus();
			});
			add(item);
		}
	}
}
