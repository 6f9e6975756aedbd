// Stand-in for a machine's sound device, for machines that have none: offers Java Sound a mixer whose capture line
// delivers silence at the rate asked for and whose playback lines take the data at the pace of its format and discard
// it. Where a sound device of the machine offers a line, that device is used.
package sounddevice;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.TargetDataLine;

/**
 * The silent mixer: any number of playback and capture lines, in signed PCM of any rate, size and channel count. It
 * offers only the lines that no sound device of the machine offers.
 */
class SilentMixer extends SilentLine implements Mixer {
	private static final int ANY = AudioSystem.NOT_SPECIFIED;
	private static final AudioFormat[] FORMATS = {
			new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, ANY, ANY, ANY, ANY, ANY, false),
			new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, ANY, ANY, ANY, ANY, ANY, true) };
	static final DataLine.Info SOURCE = new DataLine.Info(SourceDataLine.class, FORMATS, ANY, ANY);
	static final DataLine.Info TARGET = new DataLine.Info(TargetDataLine.class, FORMATS, ANY, ANY);
	static final SilentMixer MIXER = new SilentMixer();

	private final Mixer.Info mixerInfo = new Mixer.Info("Silent sound device", "stand-in",
			"Plays by discarding and records silence, each at the pace of its format", "1.0") {
	};

	private SilentMixer() {
		super(new Line.Info(Mixer.class));
	}

	public Mixer.Info getMixerInfo() {
		return mixerInfo;
	}

	public Line.Info[] getSourceLineInfo() {
		return new Line.Info[] { SOURCE };
	}

	public Line.Info[] getTargetLineInfo() {
		return new Line.Info[] { TARGET };
	}

	public Line.Info[] getSourceLineInfo(Line.Info info) {
		return info.matches(SOURCE) ? getSourceLineInfo() : new Line.Info[0];
	}

	public Line.Info[] getTargetLineInfo(Line.Info info) {
		return info.matches(TARGET) ? getTargetLineInfo() : new Line.Info[0];
	}

	public boolean isLineSupported(Line.Info info) {
		return (info.matches(SOURCE) || info.matches(TARGET)) && !SilentMixerProvider.onDevice(info);
	}

	/**
	 * Gives a line even where isLineSupported is false because a device offers it; Mixer.getLine
	 * throws there instead.
	 */
	public Line getLine(Line.Info info) {
		if (info.matches(SOURCE))
			return new SilentSourceDataLine(SOURCE, formatAskedIn(info));
		if (info.matches(TARGET))
			return new SilentTargetDataLine(TARGET, formatAskedIn(info));
		throw new IllegalArgumentException("Line not supported: " + info);
	}

	/** The first fully given format of the request; else 44.1 kHz 16-bit stereo. */
	private static AudioFormat formatAskedIn(Line.Info info) {
		if (info instanceof DataLine.Info) {
			AudioFormat[] formats = ((DataLine.Info) info).getFormats();
			for (int i = 0; i < formats.length; i++) {
				if (formats[i].getFrameRate() != ANY && formats[i].getFrameSize() != ANY)
					return formats[i];
			}
		}
		return new AudioFormat(44100f, 16, 2, true, false);
	}

	public int getMaxLines(Line.Info info) {
		return info.matches(SOURCE) || info.matches(TARGET) ? ANY : 0;
	}

	/** The lines in use are not listed. */
	public Line[] getSourceLines() {
		return new Line[0];
	}

	/** The lines in use are not listed. */
	public Line[] getTargetLines() {
		return new Line[0];
	}

	public void synchronize(Line[] lines, boolean maintainSync) {
		throw new IllegalArgumentException("Synchronization not supported");
	}

	public void unsynchronize(Line[] lines) {
		throw new IllegalArgumentException("Synchronization not supported");
	}

	public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) {
		return false;
	}

	public void open() {
		setOpen(true, 0);
	}

	public void close() {
		setOpen(false, 0);
	}
}
