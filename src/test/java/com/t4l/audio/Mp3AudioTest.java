package com.t4l.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.t4l.event.ProgressEvent;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Test;

/** An MP3 file becomes an audio entry with its real length, and plays for that long. */
public class Mp3AudioTest {

	@Test
	public void mp3GetsItsDurationAndPlaysToItsEnd() throws Exception {
		String home = Files.createTempDirectory("t4mp3").toString();
		System.setProperty("user.home", home);
		// the program's temp files and their log, apart from other sessions on the machine
		System.setProperty("java.io.tmpdir", home);
		File mp3 = File.createTempFile("tone", ".mp3");
		mp3.deleteOnExit();
		Files.copy(getClass().getResourceAsStream("tone.mp3"), mp3.toPath(), StandardCopyOption.REPLACE_EXISTING);

		// as Pixie does for background music: two seconds of tone, in 26 ms frames
		AudioEntry entry = AudioUtilities.createAudioEntry(mp3, "Tone");
		assertNotNull(entry);
		assertEquals(2.0, entry.getNaturalDuration(), 0.1);
		assertEquals(entry.getNaturalDuration(), entry.getDuration(), 1e-9);
		assertTrue(AudioUtilities.supportsReadingFileType("mp3"));

		entry.setLooping(false);
		// An array, so the listener lambda can write to it; it is also the lock the test thread
		// waits on.
		final long[] finishedAt = { 0 };
		long start = System.currentTimeMillis();
		entry.playClip(0, 0, entry.getNaturalDuration(), 1, false, e -> {
			if (((ProgressEvent) e).isFinished()) {
				synchronized (finishedAt) {
					finishedAt[0] = System.currentTimeMillis();
					finishedAt.notifyAll();
				}
			}
		});
		synchronized (finishedAt) {
			// The end may be reported before the wait starts, and its notifyAll would then be
			// missed, so the flag is checked first.
			if (finishedAt[0] == 0)
				finishedAt.wait(10000);
		}
		assertTrue("finished", finishedAt[0] > 0);
		// Playback must take the clip's own two seconds, give or take half a second, not just the
		// time to decode it.
		assertEquals(2000, finishedAt[0] - start, 500);
	}

	@Test
	public void musicPreviewTellsItsListenersWhenItEnds() throws Throwable {
		String home = Files.createTempDirectory("t4mp3").toString();
		System.setProperty("user.home", home);
		System.setProperty("java.io.tmpdir", home);
		File mp3 = File.createTempFile("tone", ".mp3");
		mp3.deleteOnExit();
		Files.copy(getClass().getResourceAsStream("tone.mp3"), mp3.toPath(), StandardCopyOption.REPLACE_EXISTING);

		// as the slide show settings do for a music preview
		SimpleAudioPlayer player = SimpleAudioPlayer.getAudioPlayer(mp3);
		final boolean[] ended = { false };
		player.addChangeListener(e -> {
			synchronized (ended) {
				// The listener hears every change, and only one after playing has stopped counts
				// as the end.
				if (!player.isPlaying()) {
					ended[0] = true;
					ended.notifyAll();
				}
			}
		});
		player.play();
		synchronized (ended) {
			if (!ended[0])
				ended.wait(10000);
		}
		assertTrue("the end is told", ended[0]);
		assertFalse(player.isPlaying());
	}
}
