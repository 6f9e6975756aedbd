package com.t4l.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.t4l.doc.swing.DocumentWriter;
import com.t4l.ib.ImageBlenderDocumentParser;
import com.t4l.prefs.PreferenceManager;
import com.t4l.visual.Pixie3Document;
import com.t4l.visual.VisualCanvas;

import java.awt.Color;
import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/**
 * A page's narration: recorded by Pixie's recorder (from the silent sound device where the machine has none), kept
 * with the page through saving and opening the document, and played to its end by the program's player.
 */
public class NarrationRecordPlayTest {

	@Test
	public void recordedNarrationIsSavedWithThePageAndPlaysToItsEnd() throws Throwable {
		String home = Files.createTempDirectory("t4narration").toString();
		System.setProperty("user.home", home);
		// the program's temp files and their log, apart from other sessions on the machine
		System.setProperty("java.io.tmpdir", home);
		// This comes after user.home is set, so the preference files go into the temporary home.
		PreferenceManager.initialize("Pixie Prefs.pref", "sysclock.cfg");

		AudioRecorder recorder = new JavaAudioRecorder();
		recorder.startRecording();
		assertTrue(recorder.isRecording());
		// This records 1.5 s; the 0.25 s tolerance below covers the delay in starting and
		// stopping.
		Thread.sleep(1500);
		recorder.stopRecording();
		AudioEntry recorded = recorder.getAudioEntry();
		assertEquals(1.5, recorded.getNaturalDuration(), 0.25);

		VisualCanvas page = new VisualCanvas(Color.white, 320, 240);
		page.setValue(AudioUtilities.KEY_AUDIO, recorded);
		File file = File.createTempFile("story", ".px3");
		file.deleteOnExit();
		new DocumentWriter().write(file, null, new Pixie3Document(new VisualCanvas[] { page }), true);
		Pixie3Document back = (Pixie3Document) new ImageBlenderDocumentParser().parse(null, file, null, false);
		AudioEntry narration = (AudioEntry) back.getCanvas(0).getValue(AudioUtilities.KEY_AUDIO);
		assertTrue(narration.getFile().isFile());
		// Equal byte lengths show that the sound came back whole from the saved document.
		assertEquals(recorded.getFile().length(), narration.getFile().length());
		assertEquals(recorded.getNaturalDuration(), narration.getNaturalDuration(), 1e-6);

		SimpleAudioPlayer player = SimpleAudioPlayer.getAudioPlayer(narration.getFile());
		long start = System.currentTimeMillis();
		player.play();
		// This is checked at once, so the loop below times a real run and not a player that never
		// started.
		assertTrue(player.isPlaying());
		// The player is polled every 20 ms, with a 10 s cap, so a player that never stops fails
		// the test instead of hanging it.
		while (player.isPlaying() && System.currentTimeMillis() - start < 10000)
			Thread.sleep(20);
		assertFalse(player.isPlaying());
		// The playing time must match the recorded length within 400 ms.
		assertEquals(narration.getNaturalDuration() * 1000, System.currentTimeMillis() - start, 400);
	}
}
