// Stand-in for a machine's sound device, for machines that have none: offers Java Sound a mixer whose capture line
// delivers silence at the rate asked for and whose playback lines take the data at the pace of its format and discard
// it. Where a sound device of the machine offers a line, that device is used.
package sounddevice;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.SourceDataLine;

/** A playback line of the silent mixer: takes the data at the pace of its format and discards it. */
class SilentSourceDataLine extends SilentDataLine implements SourceDataLine {
	SilentSourceDataLine(DataLine.Info info, AudioFormat format) {
		super(info, format);
	}

	/** Playback stops where the data written so far ends. */
	long limit() {
		return moved;
	}

	/** Waits while the buffer is full, until all is taken or the line is stopped, flushed or closed. */
	public synchronized int write(byte[] b, int off, int len) {
		long wanted = wholeFrames(len);
		long done = 0;
		int seen = interruptions;
		while (done < wanted && isOpen() && seen == interruptions) {
			tick();
			long room = bufferFrames() - (moved - position);
			if (room > 0) {
				long n = Math.min(room, wanted - done);
				moved += n;
				done += n;
			} else if (!pause()) {
				break;
			}
		}
		return (int) done * format.getFrameSize();
	}

	/** Waits until the data written has played, while the line runs. */
	public synchronized void drain() {
		tick();
		// Returns at once on a stopped line; Java Sound's drain blocks there until the line runs
		// and empties.
		while (isOpen() && isRunning() && position < moved && pause())
			tick();
	}

	public synchronized int available() {
		tick();
		return (int) (bufferFrames() - (moved - position)) * format.getFrameSize();
	}
}
