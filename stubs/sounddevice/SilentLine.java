// Stand-in for a machine's sound device, for machines that have none: offers Java Sound a mixer whose capture line
// delivers silence at the rate asked for and whose playback lines take the data at the pace of its format and discard
// it. Where a sound device of the machine offers a line, that device is used.
package sounddevice;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.sound.sampled.Control;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;

/** A line of the silent mixer: open state and line events, sent on their own thread as a device's are. No controls. */
abstract class SilentLine implements Line {
	private static final ExecutorService events = Executors.newSingleThreadExecutor(r -> {
		Thread t = new Thread(r, "Silent sound device events");
		t.setDaemon(true);
		return t;
	});

	private final Line.Info info;
	private final List<LineListener> listeners = new CopyOnWriteArrayList<LineListener>();
	private boolean open;

	SilentLine(Line.Info info) {
		this.info = info;
	}

	public Line.Info getLineInfo() {
		return info;
	}

	public synchronized boolean isOpen() {
		return open;
	}

	synchronized void setOpen(boolean open, long position) {
		if (this.open == open)
			return;
		this.open = open;
		send(open ? LineEvent.Type.OPEN : LineEvent.Type.CLOSE, position);
	}

	void send(LineEvent.Type type, long position) {
		final LineEvent event = new LineEvent(this, type, position);
		for (final LineListener listener : listeners)
			events.execute(() -> listener.update(event));
	}

	/**
	 * Offers no controls, where Java Sound device lines commonly offer gain or volume.
	 */
	public Control[] getControls() {
		return new Control[0];
	}

	public boolean isControlSupported(Control.Type type) {
		return false;
	}

	public Control getControl(Control.Type type) {
		throw new IllegalArgumentException("Unsupported control type: " + type);
	}

	public void addLineListener(LineListener listener) {
		listeners.add(listener);
	}

	public void removeLineListener(LineListener listener) {
		listeners.remove(listener);
	}
}
