// Stand-in for a machine's sound device, for machines that have none: offers Java Sound a mixer whose capture line
// delivers silence at the rate asked for and whose playback lines take the data at the pace of its format and discard
// it. Where a sound device of the machine offers a line, that device is used.
package sounddevice;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineUnavailableException;

/**
 * A data line of the silent mixer. While it runs, its position moves on at the frame rate of its format, up to
 * limit(): the frames written so far for playback, without end for capture.
 */
abstract class SilentDataLine extends SilentLine implements DataLine {
	AudioFormat format;
	int bufferSize;
	/** Frames played or captured since the line was opened. */
	long position;
	/** Frames written or read since the line was opened. */
	long moved;
	/** Counts stops, flushes and closes, so that a write or read waiting on the line returns. */
	int interruptions;
	boolean wasStarted;
	private boolean running;
	private long tickedAt;
	private double carry;

	SilentDataLine(DataLine.Info info, AudioFormat format) {
		super(info);
		this.format = format;
		this.bufferSize = halfSecond(format);
	}

	private static int halfSecond(AudioFormat format) {
		return Math.max(1, (int) (format.getFrameRate() / 2)) * format.getFrameSize();
	}

	abstract long limit();

	/** Moves the position on by the frames of the time that passed while the line ran. */
	void tick() {
		long now = System.nanoTime();
		if (running) {
			double frames = carry + (now - tickedAt) * (double) format.getFrameRate() / 1e9;
			long whole = (long) frames;
			carry = frames - whole;
			position += whole;
			if (position >= limit()) {
				position = limit();
				carry = 0;
			}
		}
		tickedAt = now;
	}

	int bufferFrames() {
		return bufferSize / format.getFrameSize();
	}

	/** Waits a little for the line to move on; false if the thread was interrupted. */
	boolean pause() {
		try {
			wait(10);
			return true;
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return false;
		}
	}

	int wholeFrames(int bytes) {
		if (bytes % format.getFrameSize() != 0)
			throw new IllegalArgumentException("Not a whole number of frames: " + bytes + " bytes");
		return bytes / format.getFrameSize();
	}

	public synchronized void open(AudioFormat format, int bufferSize) throws LineUnavailableException {
		if (isOpen())
			return;
		if (!((DataLine.Info) getLineInfo()).isFormatSupported(format) || format.getFrameRate() == AudioSystem.NOT_SPECIFIED
				|| format.getFrameSize() == AudioSystem.NOT_SPECIFIED)
			throw new IllegalArgumentException("Format not supported: " + format);
		this.format = format;
		this.bufferSize = bufferSize > 0 ? Math.max(1, bufferSize / format.getFrameSize()) * format.getFrameSize() : halfSecond(format);
		position = moved = 0;
		carry = 0;
		wasStarted = false;
		setOpen(true, 0);
	}

	public void open(AudioFormat format) throws LineUnavailableException {
		open(format, AudioSystem.NOT_SPECIFIED);
	}

	public void open() throws LineUnavailableException {
		open(getFormat());
	}

	public synchronized void close() {
		stop();
		interruptions++;
		setOpen(false, position);
		notifyAll();
	}

	public synchronized void start() {
		if (!isOpen() || running)
			return;
		tickedAt = System.nanoTime();
		running = true;
		wasStarted = true;
		send(LineEvent.Type.START, position);
		notifyAll();
	}

	public synchronized void stop() {
		if (!running)
			return;
		tick();
		running = false;
		interruptions++;
		send(LineEvent.Type.STOP, position);
		notifyAll();
	}

	public synchronized void flush() {
		tick();
		moved = position;
		interruptions++;
		notifyAll();
	}

	public synchronized boolean isRunning() {
		return running;
	}

	/**
	 * Active whenever started, even with nothing left to play; a Java Sound line is active only
	 * while it moves data.
	 */
	public synchronized boolean isActive() {
		return running;
	}

	public synchronized AudioFormat getFormat() {
		return format;
	}

	public synchronized int getBufferSize() {
		return bufferSize;
	}

	public int getFramePosition() {
		return (int) getLongFramePosition();
	}

	public synchronized long getLongFramePosition() {
		tick();
		return position;
	}

	public synchronized long getMicrosecondPosition() {
		tick();
		return (long) (position * 1e6 / format.getFrameRate());
	}

	public float getLevel() {
		return AudioSystem.NOT_SPECIFIED;
	}
}
