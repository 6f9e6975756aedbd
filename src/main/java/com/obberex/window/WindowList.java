package com.obberex.window;

import java.awt.AWTEvent;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.AWTEventListener;
import java.awt.event.WindowEvent;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Keeps track of the order in which windows were last activated, and tells its listeners when
 * windows are opened, closed or brought forward.
 */
public class WindowList {
	/** Windows in order of activation: the last one is the foremost. */
	private static final List<WeakReference<Window>> activationOrder = new ArrayList<WeakReference<Window>>();
	/**
	 * A Vector, copied to an array when firing, so listeners can be added or removed from any
	 * thread, even while others are being told.
	 */
	private static final Vector<ChangeListener> listeners = new Vector<ChangeListener>();

	static {
		try {
			// One listener for the whole program, installed when the class is first used. Windows
			// activated before that are not in the order.
			Toolkit.getDefaultToolkit().addAWTEventListener(new AWTEventListener() {
				public void eventDispatched(AWTEvent e) {
					int id = e.getID();
					// Opening or activating moves the window to the end, which is the foremost
					// place. Closing only removes it.
					if (id == WindowEvent.WINDOW_ACTIVATED || id == WindowEvent.WINDOW_OPENED
							|| id == WindowEvent.WINDOW_CLOSED) {
						Window w = ((WindowEvent) e).getWindow();
						// Locked because getWindows reads the list from other threads.
						synchronized (activationOrder) {
							// Walking backwards keeps indexes valid while removing. The pass drops
							// this window's old entry and any window already collected, so each
							// window appears at most once.
							for (int a = activationOrder.size() - 1; a >= 0; a--) {
								Window x = activationOrder.get(a).get();
								if (x == null || x == w) activationOrder.remove(a);
							}
							if (id != WindowEvent.WINDOW_CLOSED) activationOrder.add(new WeakReference<Window>(w));
						}
						fireChangeListeners();
					}
				}
			}, AWTEvent.WINDOW_EVENT_MASK);
		} catch (SecurityException e) {
			e.printStackTrace();
		}
	}

	static void fireChangeListeners() {
		final ChangeEvent e = new ChangeEvent(WindowList.class);
		for (final ChangeListener l : listeners.toArray(new ChangeListener[0])) {
			// Listeners are always told on the event dispatch thread: at once when already on it,
			// later otherwise.
			if (SwingUtilities.isEventDispatchThread()) {
				l.stateChanged(e);
			} else {
				SwingUtilities.invokeLater(() -> l.stateChanged(e));
			}
		}
	}

	public static void addChangeListener(ChangeListener l) {
		// Adding the same listener twice has no effect.
		if (!listeners.contains(l)) listeners.add(l);
	}

	public static void removeChangeListener(ChangeListener l) {
		listeners.remove(l);
	}

	/**
	 * The windows of this program.
	 * @param sortByActivation whether they are in the order they were last activated (the
	 *   foremost last); otherwise in the order they were made.
	 * @param includeInvisible whether hidden windows are included.
	 */
	public static Window[] getWindows(boolean sortByActivation, boolean includeInvisible) {
		List<Window> result = new ArrayList<Window>();
		Window[] all = Window.getWindows();
		if (sortByActivation) {
			List<Window> ordered = new ArrayList<Window>();
			synchronized (activationOrder) {
				for (WeakReference<Window> r : activationOrder) {
					Window w = r.get();
					if (w != null) ordered.add(w);
				}
			}
			// Windows never activated go in front, in creation order. With windows A, B, C and
			// activation order C, A, the result is B, C, A.
			for (int a = all.length - 1; a >= 0; a--) {
				if (!ordered.contains(all[a])) ordered.add(0, all[a]);
			}
			all = ordered.toArray(new Window[0]);
		}
		for (Window w : all) {
			if (includeInvisible || w.isVisible()) result.add(w);
		}
		return result.toArray(new Window[0]);
	}

	/**
	 * The frames of this program.
	 * @param includeIconified whether minimized frames are included.
	 */
	public static Frame[] getFrames(boolean sortByActivation, boolean includeInvisible, boolean includeIconified) {
		List<Frame> result = new ArrayList<Frame>();
		for (Window w : getWindows(sortByActivation, includeInvisible)) {
			if (!(w instanceof Frame)) continue;
			Frame f = (Frame) w;
			// The extended state is a bit set that may also hold maximized bits, so only the
			// iconified bit is tested.
			if (!includeIconified && (f.getExtendedState() & Frame.ICONIFIED) != 0) continue;
			result.add(f);
		}
		return result.toArray(new Frame[0]);
	}
}
