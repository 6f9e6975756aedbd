package com.t4l.audio;

import com.t4l.SystemConfiguration;
import com.t4l.io.MiscIO;

import java.io.File;

import javax.sound.midi.MidiChannel;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.MidiUnavailableException;
import javax.sound.midi.Receiver;
import javax.sound.midi.Sequence;
import javax.sound.midi.Sequencer;
import javax.sound.midi.Synthesizer;
import javax.sound.midi.Transmitter;

public class SimpleMIDIAudioPlayer extends SimpleAudioPlayer
{
	public static boolean supportsFile(File file)
	{
		String type = MiscIO.getFileType(file, true);
		// Throws if getFileType returns null; matching ignores case.
		return type.equalsIgnoreCase("mid") || type.equalsIgnoreCase("midi");
	}
	
	Sequence sequence = null;
	Sequencer sm_sequencer = null;
	Synthesizer sm_synthesizer = null;
	
	
	public SimpleMIDIAudioPlayer(File file) throws Exception
	{
		setFile(file);
	}
	
	
	
	/* (non-Javadoc)
	 * @see com.t4l.audio.SimpleAudioPlayer#dispose()
	 */
	public void dispose() throws Exception
	{
		stop();
	}

	/* (non-Javadoc)
	 * @see com.t4l.audio.SimpleAudioPlayer#getVolume()
	 */
	public float getVolume()
	{
		// Returns 0 before play() or after stop(), since both leave no sequencer.
		if (sm_sequencer == null) return 0.0f;
		
		// The volume is read from the synthesizer that plays: the sequencer itself, or the
		// synthesizer it was routed to in play().
		if (sm_sequencer instanceof Synthesizer || sm_synthesizer != null)
		{
			Synthesizer synthesizer = (sm_sequencer instanceof Synthesizer) ? (Synthesizer) sm_sequencer : sm_synthesizer;
			MidiChannel[] channels = synthesizer.getChannels();
			double gain = 0;

			for (int i = 0; i < channels.length; i++)
			{
				// Controller 7 is MIDI channel volume, 0 to 127; the average over channels maps to
				// 0 to 1, for example 127 and 0 over two channels give 0.5.
				gain += (channels[i].getController(7) / 127.0);
			}

			return (float) gain / channels.length;
		}
		else
		{
			return 0.0f;
		}
	}

	/* (non-Javadoc)
	 * @see com.t4l.audio.SimpleAudioPlayer#isPlaying()
	 */
	public boolean isPlaying()
	{
		return sm_sequencer != null && sm_sequencer.isRunning();
	}

	public void play() throws Exception
	{
		// Release any devices left from an earlier play() before opening new ones.
		if (sm_sequencer != null) sm_sequencer.close();
		if (sm_synthesizer != null) sm_synthesizer.close();
		sm_synthesizer = null;
		sequence = MidiSystem.getSequence(file);

		// if its Java 1.5, try not to get a Synth but use the native one if possible
		if (SystemConfiguration.getJavaVersion() > 1.4F)
		{
			// Asks for a sequencer not tied to the default synthesizer; the synthesizer is hooked
			// up below when needed.
			sm_sequencer = MidiSystem.getSequencer(false);
		}
		else
		{
			sm_sequencer = MidiSystem.getSequencer();
		}
		sm_sequencer.open();
		sm_sequencer.setSequence(sequence);

		// A sequencer that is not itself a synthesizer is routed to the default synthesizer; if
		// none opens, playback continues with no sound.
		if (!(sm_sequencer instanceof Synthesizer))
		{// sometimes its false and returns a system midi seq... let's check
			try
			{
				sm_synthesizer = MidiSystem.getSynthesizer();
				sm_synthesizer.open();
				Receiver synthReceiver = sm_synthesizer.getReceiver();
				Transmitter seqTransmitter = sm_sequencer.getTransmitter();
				seqTransmitter.setReceiver(synthReceiver);
			}
			catch (MidiUnavailableException e)
			{
				e.printStackTrace();
				// if we can't make a synth, we can't synth the MIDI!
			}
		}
		// This returns without waiting for the end, unlike the blocking contract in
		// SimpleAudioPlayer.
		sm_sequencer.start();
		
		fireChangeListeners();
	}

	/* (non-Javadoc)
	 * @see com.t4l.audio.SimpleAudioPlayer#setVolume(float)
	 */
	public void setVolume(float volume)
	{
		if (sm_sequencer == null) return;
		
		if (sm_sequencer instanceof Synthesizer || sm_synthesizer != null)
		{
			Synthesizer synthesizer = (sm_sequencer instanceof Synthesizer) ? (Synthesizer) sm_sequencer : sm_synthesizer;
			MidiChannel[] channels = synthesizer.getChannels();
			// Volume 0 to 1 is scaled to 0 to 127; 0.5 gives 63.
			double gain = volume;

			for (int i = 0; i < channels.length; i++)
			{
				// Applies to the synthesizer that plays, as in getVolume().
				channels[i].controlChange(7, (int) (gain * 127));
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.t4l.audio.SimpleAudioPlayer#stop()
	 */
	public void stop() throws Exception
	{
		// Closing and clearing each reference makes repeated stop() calls harmless.
		if (sm_sequencer != null)
		{
			// make sure its not null first in case its called more than once
			sm_sequencer.close();
			sm_sequencer = null;
		}
		if (sm_synthesizer != null)
		{
			sm_synthesizer.close();
			sm_synthesizer = null;
		}
		
		fireChangeListeners();
	}

}
