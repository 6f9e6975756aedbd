/*
 * Writes the sound of a QuickTime SoundMedia as a WAVE file in two stages. First, QuickTime builds
 * a temporary movie that holds only that sound, and a WAVE MovieExporter writes it to dest. Then,
 * if a positive rate was asked for, Java Sound reads that file back, converts it to the rate and
 * puts the converted file in place of the original.
 */
package com.obberex.qt;

import java.io.File;
import java.io.IOException;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

import quicktime.QTException;
import quicktime.io.QTFile;
import quicktime.std.StdQTConstants;
import quicktime.std.movies.Movie;
import quicktime.std.movies.media.SoundMedia;
import quicktime.std.qtcomponents.MovieExporter;
import quicktime.util.QTUtils;

/** Writes the sound of a QuickTime movie as a WAVE file. */
public class QTAudio {
	/**
	 * Copies the sound media into a new movie and exports that as a WAVE file. A positive
	 * sampleRate resamples the result to that rate; -1 keeps the rate of the export.
	 */
	public static void extractAudioAsWaveFile(SoundMedia media, File dest, int sampleRate) throws QTException, IOException {
		// The temporary movie is only scratch space; deleteOnExit removes it when the JVM exits,
		// not when this method returns.
		File tempMovie = File.createTempFile("audio", ".mov");
		tempMovie.deleteOnExit();
		// createMovieFileDeleteCurFile lets QuickTime replace the empty file that createTempFile
		// just made.
		Movie movie = Movie.createMovieFile(new QTFile(tempMovie), StdQTConstants.kMoviePlayer,
				StdQTConstants.createMovieFileDeleteCurFile | StdQTConstants.createMovieFileDontCreateResFile);
		new QTSoundData(media).addToMovie(movie, 0, -1, 1f, null, false);
		MovieExporter exporter = new MovieExporter(QTUtils.toOSType("WAVE"));
		// Exports the whole movie, from time 0 to its full duration.
		exporter.toFile(new QTFile(dest), movie, null, 0, movie.getDuration());
		movie.disposeQTObject();
		if (sampleRate > 0) resample(dest, sampleRate);
	}

	private static void resample(File file, int sampleRate) throws IOException {
		try {
			AudioInputStream in = AudioSystem.getAudioInputStream(file);
			AudioFormat f = in.getFormat();
			// When the rate already matches, nothing is rewritten.
			if (f.getSampleRate() == sampleRate) {
				in.close();
				return;
			}
			// For PCM the frame rate equals the sample rate, so both are set to sampleRate; the
			// encoding, sample size, channels, frame size and byte order stay as read.
			AudioFormat target = new AudioFormat(f.getEncoding(), sampleRate, f.getSampleSizeInBits(), f.getChannels(),
					f.getFrameSize(), sampleRate, f.isBigEndian());
			File temp = File.createTempFile("audio", ".wav");
			AudioInputStream out = AudioSystem.getAudioInputStream(target, in);
			AudioSystem.write(out, AudioFileFormat.Type.WAVE, temp);
			out.close();
			in.close();
			// The original must be deleted before the converted file can take its name; if either
			// step fails, an IOException is thrown.
			if (!file.delete() || !temp.renameTo(file)) throw new IOException("Could not replace " + file);
		} catch (UnsupportedAudioFileException e) {
			// Wrapped so that callers only have to handle IOException.
			throw new IOException(e);
		}
	}
}
