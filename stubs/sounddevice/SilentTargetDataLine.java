// Stand-in for a machine's sound device, for machines that have none: offers Java Sound a mixer whose capture line
// delivers silence at the rate asked for and whose playback lines take the data at the pace of its format and discard
// it. Where a sound device of the machine offers a line, that device is used.
package sounddevice;

import java.util.Arrays;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.TargetDataLine;

/** A capture line of the silent mixer: delivers silence at the pace of its format, from start to stop. */
class SilentTargetDataLine extends SilentDataLine implements TargetDataLine {
	SilentTargetDataLine(DataLine.Info info, AudioFormat format) {
		super(info, format);
	}

	/** Capture goes on while the line runs. */
	long limit() {
		return Long.MAX_VALUE;
	}

	/** Moves on as a device does; what the buffer cannot hold is lost, oldest first. */
	void tick() {
		super.tick();
		moved = Math.max(moved, position - bufferFrames());
	}

	/**
	 * Waits until the frames asked for are captured, or the line is stopped, flushed or closed; what was captured
	 * before a stop is still delivered.
	 */
	public synchronized int read(byte[] b, int off, int len) {
		long wanted = wholeFrames(len);
		long done = 0;
		int seen = interruptions;
		int frameSize = format.getFrameSize();
		while (done < wanted) {
			tick();
			long n = Math.min(position - moved, wanted - done);
			if (n > 0) {
				Arrays.fill(b, off + (int) done * frameSize, off + (int) (done + n) * frameSize, (byte) 0);
				moved += n;
				done += n;
			} else if (!isOpen() || seen != interruptions || (wasStarted && !isRunning()) || !pause()) {
				break;
			}
		}
		return (int) done * frameSize;
	}

	/** A capture line holds nothing that must play out: returns at once. */
	public void drain() {
	}

	public synchronized int available() {
		tick();
		return (int) (position - moved) * format.getFrameSize();
	}
}
