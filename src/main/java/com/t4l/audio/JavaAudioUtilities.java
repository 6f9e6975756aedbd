package com.t4l.audio;

import com.t4l.error.ErrorManager;

import java.util.Vector;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.TargetDataLine;

/**
 * 
 * A set of miscellaneous methods helpful when working with Java audio.
 */

public class JavaAudioUtilities
{
	/** Return the mixer that the default line is located in. */
	public static Mixer getDefaultMixer()
	{
		try
		{
			AudioFormat format = MiscJavaAudio.getFormat(AudioUtilities.VALUE_QUALITY_LOW);
			TargetDataLine line = AudioSystem.getTargetDataLine(format);
			Line.Info defaultLine = line.getLineInfo();
			Mixer.Info[] mixers = AudioSystem.getMixerInfo();

			for(int i = 0; i < mixers.length; i++)
			{
				Mixer.Info mi = mixers[i];
				Mixer mixer = AudioSystem.getMixer(mi);
				Line.Info[] linfo = mixer.getTargetLineInfo();

				for(int l = 0; l < linfo.length; l++)
					if (defaultLine == linfo[l])
						return mixer;
			}

			return null;
		}
		catch(Exception e)
		{
			ErrorManager.println(e);
			return null;
		}
	}

	/** Find the format that is the closest match to the preferred format we have specified. */
	public static AudioFormat findBestMatch(Mixer mixer, AudioFormat preferredFormat)
	{
		if (mixer == null)
			mixer = getDefaultMixer();

		if (mixer == null)
			return null;

		mixer.getMixerInfo();
		Line.Info[] linfo = mixer.getTargetLineInfo();
		Vector audioFormats = new Vector();

		for(int j = 0; j < linfo.length; j++)
		{
			Line.Info li = linfo[j];

			if (li instanceof DataLine.Info)
			{
				AudioFormat[] sf = ((DataLine.Info)li).getFormats();

				for(int k = 0; k < sf.length; k++)
				{
					// An exact match in the supported formats returns at once; all others are kept
					// for scoring.
					if (sf[k].matches(preferredFormat))
						return sf[k];

					audioFormats.add(sf[k]);
				}
			}
		}

		//try a bit harder

		AudioFormat bestMatch = null;
		int bestScore = Integer.MAX_VALUE;

		// Lower score means fewer differing fields. A candidate wins with a lower score, or with an
		// equal score and a higher sample rate than the current best.
		for(int i = audioFormats.size() - 1; i >= 0; i--)
		{
			AudioFormat af = (AudioFormat)audioFormats.get(i);

			int score = compare(preferredFormat, af);

			if (score < bestScore || (score == bestScore && af.getSampleRate() > bestMatch.getSampleRate()))
				{
					bestMatch = af;
					bestScore = score;
				}
		}

		// Null when the mixer offers no data-line formats.
		return bestMatch;
	}

	private static int compare(AudioFormat first, AudioFormat second)
	{
		// Each differing field adds 1, so the score runs from 0 to 6.
		if (first.matches(second))
			return 0;

		int match = 0;

		match += (first.getSampleRate() != second.getSampleRate()) ? 1 : 0;
		match += (first.getChannels() != second.getChannels()) ? 1 : 0;
		match += (first.getFrameSize() != second.getFrameSize()) ? 1 : 0;
		match += (first.getSampleSizeInBits() != second.getSampleSizeInBits()) ? 1 : 0;
		match += (!first.getEncoding().equals(second.getEncoding())) ? 1 : 0;
		match += (first.isBigEndian() != second.isBigEndian()) ? 1 : 0;

		return match;
	}

	/** Checks to see that has known, complete values for all of its parameters.  It is considered
	an error to create a data format for PCM audio that does not have valid values for frame rate, sample size, or
	channels.  Return true is format is fully qualified, false otherwise. */
	public static boolean isFullySpecifiedAudioFormat(AudioFormat format)
	{
		//We'll start by checking against all fo the known fully qualified audio formats
		if (format.getEncoding().equals(AudioFormat.Encoding.PCM_SIGNED)
			|| format.getEncoding().equals(AudioFormat.Encoding.PCM_UNSIGNED) 
			|| format.getEncoding().equals(AudioFormat.Encoding.ULAW)
			|| format.getEncoding().equals(AudioFormat.Encoding.ALAW))
		{
			// A value of NOT_SPECIFIED is negative, so these checks also reject unspecified
			// fields.
			if (format.getFrameRate() <= 0)
			{
				System.err.println("invalid frame rate: " + ((format.getFrameRate()==AudioSystem.NOT_SPECIFIED) ?
					"NOT_SPECIFIED" : String.valueOf(format.getFrameRate())));
				return false;
			}

			if (format.getSampleRate() <= 0)
			{
				System.err.println("invalid sample rate: " + ((format.getSampleRate()==AudioSystem.NOT_SPECIFIED) ? 
					"NOT_SPECIFIED" : String.valueOf(format.getSampleRate())));
				return false;
			}
			
			if (format.getSampleSizeInBits() <= 0)
			{
				System.err.println("invalid sample size in bits: " + ((format.getSampleSizeInBits()==AudioSystem.NOT_SPECIFIED) ?
					"NOT_SPECIFIED" : String.valueOf(format.getSampleSizeInBits())));
				return false;
			}

			// A bad frame size is only reported; it does not make the result false.
			if (format.getFrameSize() <= 0)
			{
				System.err.println("invalid frame size: " + ((format.getFrameSize()==AudioSystem.NOT_SPECIFIED) ?
					"NOT_SPECIFIED" : String.valueOf(format.getFrameSize())));
			}

			if (format.getChannels() <= 0)
			{
				System.err.println("invalid number of channels: " + ((format.getChannels()==AudioSystem.NOT_SPECIFIED) ?
					"NOT_SPECIFIED" : String.valueOf(format.getChannels())));
				return false;
			}

		}

		//We don't know about such an audio format yet -- just assume it is fully specified.
		return true;
	}
}
