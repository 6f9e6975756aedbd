// Stand-in for a machine's sound device, for machines that have none: offers Java Sound a mixer whose capture line
// delivers silence at the rate asked for and whose playback lines take the data at the pace of its format and discard
// it. Where a sound device of the machine offers a line, that device is used.
package sounddevice;

import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Line;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;

/** Lists the silent mixer to Java Sound (registered in META-INF/services). */
public class SilentMixerProvider extends MixerProvider {
	private static final ThreadLocal<Boolean> lookingAtDevices = new ThreadLocal<Boolean>();

	public Mixer.Info[] getMixerInfo() {
		// Hidden while onDevice asks on this thread, so only the machine's devices are counted.
		if (lookingAtDevices.get() != null)
			return new Mixer.Info[0];
		return new Mixer.Info[] { SilentMixer.MIXER.getMixerInfo() };
	}

	public Mixer getMixer(Mixer.Info info) {
		if (info != SilentMixer.MIXER.getMixerInfo())
			throw new IllegalArgumentException("Mixer not supported: " + info);
		return SilentMixer.MIXER;
	}

	/** True where a mixer of the machine's own sound devices offers a line like this one. */
	static boolean onDevice(Line.Info info) {
		if (lookingAtDevices.get() != null)
			return false;
		lookingAtDevices.set(Boolean.TRUE);
		try {
			Mixer.Info[] mixers = AudioSystem.getMixerInfo();
			for (int i = 0; i < mixers.length; i++) {
				if (AudioSystem.getMixer(mixers[i]).isLineSupported(info))
					return true;
			}
			return false;
		} finally {
			lookingAtDevices.remove();
		}
	}
}
