/*
 * Checks that sound files are read through the Java sound API. WAV files are generated on the fly
 * and turned into AudioEntry objects, which are copied, stretched and written into an AudioTrack's
 * XML and read back. A MIDI file sets a synthesizer's volume, and a text file with a .wav name is
 * refused. Every file goes to the temp folder, and user.home points at a temp directory before any
 * toolkit class loads.
 */
package com.t4l.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Hashtable;

import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamWriter;

import com.t4l.io.FileManager;
import com.t4l.xml.StaxDocumentReader;
import com.t4l.xml.ZipResourceManager;

import org.junit.BeforeClass;
import org.junit.Test;

/** Sound files are read through the Java sound toolkit, with no sound device needed. */
public class JavaAudioTest {

	/**
	 * Must run before AudioUtilities or FileManager load, since loading them brings in the
	 * preference managers.
	 */
	@BeforeClass
	public static void keepPreferencesOutOfTheRealHome() throws Exception {
		// loading the toolkits brings in the preference managers, which save on exit
		System.setProperty("user.home", Files.createTempDirectory("t4audio").toFile().getAbsolutePath());
	}

	/** A silent 16-bit mono WAV of the given length. */
	static File makeWav(double seconds) throws Exception {
		// 8000 Hz, 16-bit, mono, signed and little-endian, so each frame is 2 bytes.
		AudioFormat format = new AudioFormat(8000f, 16, 1, true, false);
		// The cast truncates: 1.5 seconds gives 12000 frames, which are 24000 zero bytes.
		int frames = (int) (seconds * 8000);
		AudioInputStream in = new AudioInputStream(new ByteArrayInputStream(new byte[frames * 2]), format, frames);
		File f = File.createTempFile("beep", ".wav");
		f.deleteOnExit();
		AudioSystem.write(in, AudioFileFormat.Type.WAVE, f);
		return f;
	}

	@Test
	public void wavFileBecomesAnAudioEntryWithItsDuration() throws Exception {
		File wav = makeWav(1.5);
		// as Pixie does for background audio
		AudioEntry entry = AudioUtilities.createAudioEntry(wav, "Beep");
		assertNotNull(entry);
		assertEquals("Beep", entry.getName());
		// 12000 frames at 8000 Hz gives 1.5 seconds.
		assertEquals(1.5, entry.getNaturalDuration(), 1e-6);
		assertEquals(1.5, entry.getDuration(), 1e-6);
		assertEquals("sound", AudioUtilities.getDataType(entry));
		// Rate 1 while the duration equals the natural duration.
		assertEquals(1f, entry.getRate(), 1e-6);
		// the entry works on a copy, so edits never touch the user's file
		assertFalse(wav.equals(entry.getFile()));
		assertTrue(entry.getFile().isFile());
		assertTrue(AudioUtilities.supportsReadingFileType("WAV"));
		assertFalse(AudioUtilities.supportsReadingFileType("xyz"));
	}

	@Test
	public void copyOfAStretchedEntryKeepsItsDuration() throws Exception {
		AudioEntry entry = AudioUtilities.createAudioEntry(makeWav(1.5), "Beep");
		entry.setLooping(false);
		// With looping off, stretching 1.5 seconds to 3.0 halves the rate: 1.5 / 3.0 = 0.5, and
		// the copy must keep both values.
		entry.setDuration(3.0);
		AudioEntry copy = (AudioEntry) entry.cloneNode();
		assertFalse(entry.getFile().equals(copy.getFile()));
		assertEquals(3.0, copy.getDuration(), 1e-6);
		assertEquals(0.5f, copy.getRate(), 1e-6);
	}

	@Test
	public void copyWhoseSoundCannotBeCopiedDoesNotShareTheFile() throws Exception {
		AudioEntry entry = AudioUtilities.createAudioEntry(makeWav(0.5), "Beep");
		// a temp folder that cannot be made, as when the disk refuses new files
		Field dir = FileManager.class.getDeclaredField("tempDirectory");
		dir.setAccessible(true);
		Object tempDirectory = dir.get(null);
		dir.set(null, new File(makeWav(0.1), "sub"));
		try {
			AudioEntry copy = (AudioEntry) entry.cloneNode();
			// fail throws AssertionError, which is not a RuntimeException, so the catch below does
			// not swallow it.
			fail("the copy works on " + copy.getFile() + ", the file of the entry it was made from");
		} catch (RuntimeException expected) {
		} finally {
			dir.set(null, tempDirectory);
		}
	}

	@Test
	public void audioTrackReadBackFromItsXmlHoldsItsEntry() throws Exception {
		AudioTrack track = new AudioTrack();
		track.addAudioEntry(AudioUtilities.createAudioEntry(makeWav(1.5), "Beep"));
		File xml = File.createTempFile("track", ".xml");
		xml.deleteOnExit();
		// The track's XML is wrapped in a document element whose type is audiotrack.
		try (FileOutputStream out = new FileOutputStream(xml)) {
			XMLStreamWriter writer = XMLOutputFactory.newInstance().createXMLStreamWriter(out, "UTF-8");
			writer.writeStartElement("document");
			writer.writeAttribute("type", "audiotrack");
			track.outputXML(writer, new ZipResourceManager());
			writer.writeEndElement();
			writer.close();
		}
		// Maps the sound file's name to its URL; this is the table the reading constructor is
		// given.
		Hashtable resources = new Hashtable();
		File sound = track.getAudioEntry(0).getFile();
		resources.put(sound.getName(), sound.toURI().toURL());
		StaxDocumentReader reader = new StaxDocumentReader(xml);
		while (!reader.nextEvent().isStartElement());
		AudioTrack read = new AudioTrack(reader, resources, null);
		assertEquals(1, read.getAudioEntryCount());
		assertEquals("Beep", read.getAudioEntry(0).getName());
		assertEquals(1.5, read.getDuration(), 1e-6);
	}

	@Test
	public void midiVolumeIsSetOnTheSynthesizerThatPlays() throws Exception {
		Sequence sequence = new Sequence(Sequence.PPQ, 24);
		Track track = sequence.createTrack();
		// One note on at tick 0 and off at tick 480.
		track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_ON, 0, 60, 90), 0));
		track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_OFF, 0, 60, 0), 480));
		File mid = File.createTempFile("tune", ".mid");
		mid.deleteOnExit();
		MidiSystem.write(sequence, 0, mid);
		SimpleMIDIAudioPlayer player = new SimpleMIDIAudioPlayer(mid);
		player.play();
		try {
			player.setVolume(0.5f);
			// Half of 127 is 63.5 and the getter reports 63/127, which the 1e-3 tolerance tells
			// apart from 64/127.
			assertEquals(63 / 127f, player.getVolume(), 1e-3);
		} finally {
			player.stop();
		}
	}

	@Test
	public void fileThatIsNotSoundIsRefused() throws Exception {
		File bad = File.createTempFile("notsound", ".wav");
		bad.deleteOnExit();
		// Text saved under a .wav name, so only the content shows it is not sound.
		Files.write(bad.toPath(), "hello, this is text".getBytes("UTF-8"));
		assertNull(AudioUtilities.createAudioEntry(bad, "Bad"));
	}

	@Test
	public void pcmFormatWithUnknownRateIsNotFullySpecified() {
		assertTrue(JavaAudioUtilities.isFullySpecifiedAudioFormat(new AudioFormat(8000f, 16, 1, true, false)));
		// Sample rate and frame rate are both NOT_SPECIFIED.
		AudioFormat unknownRate = new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, AudioSystem.NOT_SPECIFIED, 16, 1, 2,
				AudioSystem.NOT_SPECIFIED, false);
		assertFalse(JavaAudioUtilities.isFullySpecifiedAudioFormat(unknownRate));
	}
}
