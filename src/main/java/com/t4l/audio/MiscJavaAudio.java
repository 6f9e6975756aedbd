package com.t4l.audio;

import com.t4l.error.ErrorManager;
import com.t4l.io.FileManager;

import java.io.File;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

/** Java Sound helpers for the recording qualities named in AudioUtilities. */
public class MiscJavaAudio
{
	/**
	 * The PCM format for a quality value: best is 44.1 kHz stereo, high 44.1 kHz mono, medium
	 * 22.05 kHz mono and low 11.025 kHz mono, all 16-bit signed little-endian. Unknown values
	 * give medium.
	 */
	public static AudioFormat getFormat(String quality)
	{
		float rate = 22050;
		int channels = 1;
		if (AudioUtilities.VALUE_QUALITY_BEST.equals(quality))
		{
			rate = 44100;
			channels = 2;
		}
		else if (AudioUtilities.VALUE_QUALITY_HIGH.equals(quality))
			rate = 44100;
		else if (AudioUtilities.VALUE_QUALITY_LOW.equals(quality))
			rate = 11025;
		// Frames are 2 bytes per channel, so best quality is 4 bytes per frame, or 176400 bytes a
		// second.
		return new AudioFormat(rate, 16, channels, true, false);
	}

	/**
	 * Writes a copy of a sound file in the format of the given quality as a temporary WAV file.
	 * Returns the new file, or null if the file could not be read or converted.
	 */
	public static File resampleAudioFile(File f, String quality)
	{
		try
		{
			AudioFormat target = getFormat(quality);
			AudioInputStream in = AudioSystem.getAudioInputStream(f);
			AudioFormat src = in.getFormat();
			// Any encoding other than signed PCM is first decoded to 16-bit signed PCM at the
			// source's rate and channels.
			if (src.getEncoding() != AudioFormat.Encoding.PCM_SIGNED)
			{
				AudioFormat pcm = new AudioFormat(src.getSampleRate(), 16, src.getChannels(), true, false);
				in = AudioSystem.getAudioInputStream(pcm, in);
			}
			// Here the rate and channels change. If no converter exists this throws, and the
			// method returns null.
			AudioInputStream out = AudioSystem.getAudioInputStream(target, in);
			File dest = FileManager.createTempFile(-1, null, "audio", "wav", true);
			AudioSystem.write(out, AudioFileFormat.Type.WAVE, dest);
			out.close();
			in.close();
			return dest;
		}
		catch (Exception e)
		{
			ErrorManager.println(e);
			return null;
		}
	}
}
