package com.t4l.animation.export;

import com.t4l.audio.AudioEntry;
import com.t4l.error.ErrorManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

/**
 * Audio checks for SWF export: SWF sounds play at 5512, 11025, 22050 or 44100 Hz.
 */
public class SWFAudioUtils {
	/**
	 * Must stay in ascending order: the search in resampleAudio relies on it.
	 */
	static final int[] SWF_RATES = { 5512, 11025, 22050, 44100 };

	static boolean isSWFRate(float rate) {
		for (int i = 0; i < SWF_RATES.length; i++) {
			// The 1 Hz tolerance lets 5512.5 match 5512.
			if (Math.abs(rate - SWF_RATES[i]) < 1) return true;
		}
		return false;
	}

	/**
	 * Makes sure the entry's file (WAV or AIFF) is 8 or 16 bit PCM at a SWF rate: otherwise it
	 * is converted to 16 bit PCM at the nearest SWF rate not below its own (44100 at most), in a
	 * temporary WAV file that becomes the entry's file. MP3 files are left as they are.
	 * Returns false when the file can't be read or converted.
	 */
	public static boolean resampleAudio(AudioEntry entry) {
		File file = entry.getFile();
		if (file == null) return false;
		// MP3s are only checked, never converted.
		if (file.getName().toLowerCase().endsWith(".mp3")) return testAudioFile(file);
		try {
			AudioInputStream in = AudioSystem.getAudioInputStream(file);
			try {
				AudioFormat f = in.getFormat();
				boolean pcm = AudioFormat.Encoding.PCM_SIGNED.equals(f.getEncoding()) || AudioFormat.Encoding.PCM_UNSIGNED.equals(f.getEncoding());
				// An acceptable file is left untouched, and the entry keeps it.
				if (pcm && isSWFRate(f.getSampleRate()) && (f.getSampleSizeInBits() == 8 || f.getSampleSizeInBits() == 16)) return true;
				float rate = 44100;
				// Going from high to low, the last match is the smallest rate not below the
				// source. For example, 16000 gives 22050, while 48000 matches none and stays at
				// 44100.
				for (int i = SWF_RATES.length - 1; i >= 0; i--) {
					if (SWF_RATES[i] >= f.getSampleRate()) rate = SWF_RATES[i];
				}
				// The output has at most two channels.
				int channels = Math.min(2, f.getChannels());
				AudioFormat pcm16 = new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, f.getSampleRate(), 16, channels, channels * 2, f.getSampleRate(), false);
				AudioInputStream decoded = AudioSystem.getAudioInputStream(pcm16, in);
				AudioFormat target = new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, rate, 16, channels, channels * 2, rate, false);
				AudioInputStream resampled = AudioSystem.getAudioInputStream(target, decoded);
				File temp = File.createTempFile("swfaudio", ".wav");
				// The entry's new file disappears when the JVM exits.
				temp.deleteOnExit();
				AudioSystem.write(resampled, AudioFileFormat.Type.WAVE, temp);
				entry.setFile(temp);
				return true;
			} finally {
				in.close();
			}
		} catch (Exception e) {
			ErrorManager.println(e);
			return false;
		}
	}

	/**
	 * Whether an MP3 file's first frame is MPEG-1 layer III at a SWF rate (11025, 22050 or
	 * 44100 Hz; MPEG 2 and 2.5 give the lower ones).
	 */
	public static boolean testAudioFile(File file) {
		try {
			InputStream in = new BufferedInputStream(new FileInputStream(file));
			try {
				skipID3(in);
				int prev = in.read(), b;
				int count = 0;
				// The scan gives up after 1 << 20 bytes past the tag.
				while ((b = in.read()) != -1 && count++ < 1 << 20) {
					// A frame starts with 0xFF followed by a byte whose top three bits are set.
					if (prev == 0xff && (b & 0xe0) == 0xe0) {
						int version = (b >> 3) & 3; // 3 MPEG1, 2 MPEG2, 0 MPEG2.5
						int layer = (b >> 1) & 3; // 1 layer III
						// This is the third header byte. At end of file c is -1, which gives
						// rateIndex 3, so it is skipped like a false sync.
						int c = in.read();
						int rateIndex = (c >> 2) & 3;
						// Version 1 and rate index 3 are reserved, so this is not a real frame;
						// scanning goes on with c as the previous byte.
						if (layer != 1 || version == 1 || rateIndex == 3) {
							prev = c;
							continue;
						}
						// The rows are indexed by version, and row 1 (reserved) is never reached.
						int[][] rates = { { 11025, 12000, 8000 }, null, { 22050, 24000, 16000 }, { 44100, 48000, 32000 } };
						return isSWFRate(rates[version][rateIndex]);
					}
					prev = b;
				}
				return false;
			} finally {
				in.close();
			}
		} catch (IOException e) {
			return false;
		}
	}

	private static void skipID3(InputStream in) throws IOException {
		in.mark(10);
		byte[] h = new byte[10];
		int n = in.read(h);
		if (n == 10 && h[0] == 'I' && h[1] == 'D' && h[2] == '3') {
			// The size is syncsafe, with 7 bits per byte. For example, bytes 00 00 02 01 give 2 <<
			// 7 | 1 = 257. It does not count the 10 header bytes already read.
			long size = ((h[6] & 0x7f) << 21) | ((h[7] & 0x7f) << 14) | ((h[8] & 0x7f) << 7) | (h[9] & 0x7f);
			while (size > 0) {
				long s = in.skip(size);
				if (s <= 0) break;
				size -= s;
			}
		} else {
			// Without a tag, the first 10 bytes are read again as audio.
			in.reset();
		}
	}
}
