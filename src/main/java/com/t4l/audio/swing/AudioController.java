/*
 * A Swing panel that shows one audio entry on a timeline and lets the user play a range of it,
 * choose looping or stretching, trim the selection and restore. Play and stop requests are queued
 * as jobs on one static JobManager shared by every instance. Playback reports progress back
 * through playListener, which moves the timeline's playhead through a LinearFunction built for the
 * interval being played. The counters adjusting and adjustingTimeline mark updates made by the
 * code itself so that listeners skip them. setAudioEntry and setAllowEditing both end in
 * updatePanel, which refreshes the display and stops playback if the shown entry is not the one
 * playing.
 */
package com.t4l.audio.swing;

import com.t4l.audio.AudioEntry;
import com.t4l.audio.AudioUtilities;
import com.t4l.event.ProgressEvent;
import com.t4l.image.ImageUtilities;
import com.t4l.job.Job;
import com.t4l.job.JobManager;
import com.t4l.math.LinearFunction;
import com.t4l.swing.FloatPanel;
import com.t4l.swing.JTimeline;
import com.t4l.swing.timeline.SimpleTimelineTrack;
import com.t4l.util.Strings;
import com.t4l.util.WatchableVector;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.UnsupportedEncodingException;

import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSeparator;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class AudioController extends JPanel
{
	/**
	 * Static, so play and stop jobs from all controllers share this one queue.
	 */
	static JobManager audioController = new JobManager( "Audio Controller" );

	public static final Insets normalInsets = new Insets( 3, 3, 3, 3 );
	public static final Insets indentInsets = new Insets( 3, 13, 3, 3 );
	/**
	 * Holds only the single track below, whose duration updatePanel sets to the entry's natural
	 * duration.
	 */
	WatchableVector timelineTracks = new WatchableVector();
	JTimeline timeline;

	JButton resetButton;

	JLabel fileLabel = new JLabel( Strings.Get( "AUDIO_FILENAME" ) );

	JLabel origDurationLabel = new JLabel();

	FloatPanel duration = new FloatPanel( 6, 0.1f, 10000f );

	JButton playButton = new JButton( Strings.Get( "AUDIO_PLAY" ) );

	JButton cutButton = new JButton( Strings.Get( "AUDIO_TRIM" ) );

	JLabel startTimeLabel = new JLabel( Strings.Get( "AUDIO_START_TIME" ) );

	JLabel startTime = new JLabel( "" );

	JRadioButton loopButton;

	JRadioButton stretchButton;

	SimpleTimelineTrack track = new SimpleTimelineTrack();

	/**
	 * Non-null exactly while this panel treats playback as active; the play button uses it to
	 * choose between starting and stopping.
	 */
	AudioEntry playingEntry = null;

	/**
	 * Rebuilt on each play; playListener evaluates it with progress from 0.0 to 1.0 to place the
	 * playhead.
	 */
	LinearFunction function;

	AudioEntry audioEntry;

	boolean allowEditing = false;

	public AudioController()
	{
		this( (AudioEntry) null, false );
	}

	public AudioController( File file ) throws UnsupportedEncodingException
	{
		this( new AudioEntry( file ), false );
	}

	public AudioController( AudioEntry audioEntry )
	{
		this( audioEntry, false );
	}

	/**
	 * Field initializers, including the listener fields, have already run when this body starts,
	 * so they are non-null when attached below. setAudioEntry and setAllowEditing come last
	 * because both call updatePanel, which needs every component built.
	 */
	public AudioController( AudioEntry audioEntry, boolean allowEditing )
	{
		super( new GridBagLayout() );
		resetButton = new JButton( Strings.Get( "AUDIO_RESTORE" ) );
		loopButton = new JRadioButton( Strings.Get( "AUDIO_LOOP" ), true );
		stretchButton = new JRadioButton( Strings.Get( "AUDIO_SHRINK_STRETCH" ), false );

		timelineTracks.add( track );
		timeline = new JTimeline( timelineTracks, 0, 24, null, null );
		timeline.setTimeSelectionEnabled( true );
		timeline.addKeyListener( new KeyListener()
		{

			// Delete or Backspace trims, but only while editing is allowed.
			public void keyPressed( KeyEvent e )
			{
				if( !isAllowEditing() )
				{
					return;
				}
				if( e.getKeyCode() == KeyEvent.VK_DELETE
						|| e.getKeyCode() == KeyEvent.VK_BACK_SPACE )
				{
					trim();
				}
			}

			public void keyReleased( KeyEvent e )
			{
			}

			public void keyTyped( KeyEvent e )
			{
			}

		} );

		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		c.insets = normalInsets;

		c.weightx = 1;
		c.weighty = 0;
		c.anchor = GridBagConstraints.CENTER;
		c.fill = GridBagConstraints.HORIZONTAL;

		c.gridy++;
		c.anchor = GridBagConstraints.WEST;
		c.weightx = 0;
		c.weighty = 1;
		c.gridwidth = GridBagConstraints.REMAINDER;

		c.gridy++;
		c.insets = indentInsets;
		c.gridwidth = 1;
		c.fill = GridBagConstraints.NONE;
		c.gridy++;
		c.anchor = GridBagConstraints.EAST;
		c.weightx = 0;
		c.gridx = 0;
		c.insets = normalInsets;
		c.gridx = 0;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.gridwidth = GridBagConstraints.REMAINDER;

		// After the increments above, this panel sits at grid row 3 and spans all columns. Rows 4
		// to 8 follow: separator, timeline, play/trim panel, separator and reset button.
		JPanel buttons = new JPanel( new GridBagLayout() );
		add( buttons, c );

		c.gridy++;
		JSeparator separator = new JSeparator();
		separator.setMinimumSize( new Dimension( 200, 12 ) );
		add( separator, c );

		c.gridy++;
		add( timeline, c );

		c.gridy++;
		JPanel buttons2 = new JPanel( new GridBagLayout() );
		add( buttons2, c );

		c.gridy++;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.weightx = 1;
		c.gridwidth = GridBagConstraints.REMAINDER;
		JSeparator separator2 = new JSeparator();
		separator2.setMinimumSize( new Dimension( 200, 12 ) );
		add( separator2, c );

		c.fill = GridBagConstraints.NONE;
		c.gridy++;
		add( resetButton, c );

		// The same constraints object is reused for the inner panels, so coordinates restart at 0
		// in their own grids.
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 1;
		c.weighty = 1;
		c.anchor = GridBagConstraints.WEST;
		c.fill = GridBagConstraints.NONE;
		c.insets = new Insets( 0, 0, 0, 6 );
		c.gridwidth = 1;
		buttons.add( loopButton, c );
		c.gridx++;
		buttons.add( stretchButton, c );

		// The group makes loop and stretch mutually exclusive.
		ButtonGroup bg = new ButtonGroup();
		bg.add( loopButton );
		bg.add( stretchButton );

		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 1;
		c.weighty = 1;
		c.fill = GridBagConstraints.NONE;
		c.anchor = GridBagConstraints.WEST;
		c.insets = new Insets( 0, 0, 0, 5 );
		buttons2.add( playButton, c );
		c.gridx++;
		buttons2.add( cutButton, c );

		cutButton.addActionListener( new ActionListener()
		{

			public void actionPerformed( ActionEvent e )
			{
				trim();
			}

		} );
		resetButton.addActionListener( new ActionListener()
		{

			public void actionPerformed( ActionEvent e )
			{
				restore();
			}

		} );
		playButton.addActionListener( new ActionListener()
		{

			public void actionPerformed( ActionEvent e )
			{
				final AudioEntry entry = getAudioEntry();
				if( playingEntry != null )
				{
					// First stop
					stopPlaying();
				} else
				{
					playButton.setText( Strings.Get( "AUDIO_STOP" ) );
					playingEntry = entry;
					float rate;
					double intervalStart;
					double intervalEnd;
					double startTime;
					// Looping plays at normal rate. A selection narrower than 0.1 s counts as no
					// range, so play runs from the playhead to the natural end. For example, with
					// a natural length of 10 s and the playhead at 9.95 s, it plays 0 to 10 from
					// 0.
					if( entry.isLooping() )
					{
						rate = 1f;
						if( Math.abs( timeline.getSelectionEndTime()
								- timeline.getSelectionStartTime() ) < 0.1 )
						{
							if( Math.abs( entry.getNaturalDuration()
									- timeline.getSelectedTime() ) < 0.1 )
							{
								intervalStart = 0.0;
								startTime = 0.0;
							} else
							{
								intervalStart = timeline.getSelectedTime();
								startTime = timeline.getSelectedTime();
							}
							intervalEnd = entry.getNaturalDuration();
						} else
						{
							intervalStart = Math.min( timeline.getSelectionEndTime(),
									timeline.getSelectionStartTime() );
							intervalEnd = Math.max( timeline.getSelectionEndTime(),
									timeline.getSelectionStartTime() );
							startTime = timeline.getSelectedTime();
						}
					} else
					{
						// Stretch mode plays at natural over set duration. For example, a 10 s
						// clip set to 5 s gives a rate of 2.
						rate = (float) ( entry.getNaturalDuration() / entry.getDuration() );
						if( Math.abs( timeline.getSelectionEndTime()
								- timeline.getSelectionStartTime() ) < 0.1 )
						{
							if( Math.abs( entry.getNaturalDuration()
									- timeline.getSelectedTime() ) < 0.1 )
							{
								intervalStart = 0.0;
								startTime = 0.0;
							} else
							{
								intervalStart = timeline.getSelectedTime();
								startTime = timeline.getSelectedTime();
							}
							intervalEnd = entry.getNaturalDuration();
						} else
						{
							double t1 = Math.min( timeline.getSelectionEndTime(),
									timeline.getSelectionStartTime() );
							double t2 = Math.max( timeline.getSelectionEndTime(),
									timeline.getSelectionStartTime() );
							// If the playhead sits on the range end (within 0.001 s), play
							// restarts at the range start. Otherwise both ends are raised to at
							// least the playhead. For example, with a range of 2 to 6 and the
							// playhead at 4, it plays 4 to 6 from 4.
							if( Math.abs( timeline.getSelectedTime() - t2 ) < 0.001 )
							{
								intervalStart = t1;
								intervalEnd = t2;
								startTime = t1;
							} else
							{
								intervalStart = Math.max( timeline.getSelectedTime(), t1 );
								intervalEnd = Math.max( timeline.getSelectedTime(), t2 );
								startTime = timeline.getSelectedTime();
							}
						}
					}
					// The bounds are reordered so the function pairs progress 0.0 with the earlier
					// time and 1.0 with the later.
					float realStart = (float) Math.min( intervalStart, intervalEnd );
					float realEnd = (float) Math.max( intervalStart, intervalEnd );
					function = new LinearFunction( 0.0, realStart, 1.0, realEnd );
					// The anonymous Job needs final copies of these locals.
					final double startTimeFinal = startTime;
					final double realStartFinal = realStart;
					final float realEndFinal = realEnd;
					final float rateFinal = rate;
					Job j = new Job()
					{

						@Override
						public int getPriority()
						{
							return 50;
						}

						@Override
						public void run()
						{
							// Reads getAudioEntry() when the job runs, not the entry captured at
							// click time. playListener receives the progress events.
							AudioUtilities.playClip( getAudioEntry(), startTimeFinal,
									realStartFinal, realEndFinal, rateFinal, false,
									playListener );
						}

					};
					// Uses the same priority as the stop job in stopPlaying.
					audioController.addJob( j );
				}
			}

		} );
		loopButton.addActionListener( loopListener );
		stretchButton.addActionListener( loopListener );
		duration.addChangeListener( durationListener );

		timeline.addPropertyChangeListener( timelineListener );

		timeline.setToolTipText( Strings.Get( "AUDIO_TIMELINE_TIP" ) );
		duration.setToolTipText( Strings.Get( "AUDIO_DURATION_TIP" ) );
		playButton.setToolTipText( Strings.Get( "AUDIO_PLAY_TIP" ) );
		cutButton.setToolTipText( Strings.Get( "AUDIO_TRIM_TIP" ) );
		resetButton.setToolTipText( Strings.Get( "AUDIO_RESTORE_TIP" ) );
		loopButton.setToolTipText( Strings.Get( "AUDIO_LOOP_TIP" ) );
		stretchButton.setToolTipText( Strings.Get( "AUDIO_SHRINK_STRETCH_TIP" ) );
		setAudioEntry( audioEntry );
		setAllowEditing( allowEditing );
	}

	ActionListener playbackListener = new ActionListener()
	{

		public void actionPerformed( ActionEvent e )
		{
			final String command = e.getActionCommand();
			if( command.equals( "play" ) )
			{
				stopPlaying();
			}
		}

	};

	/**
	 * Collapses the selection and playhead onto the earlier edge of the selection. Selections
	 * under 0.001 s are ignored. Playback is stopped first so the playhead is not moved by
	 * progress events while this runs.
	 */
	public void trim()
	{
		double time1 = Math.min( timeline.getSelectionStartTime(), timeline.getSelectionEndTime() );
		double time2 = Math.max( timeline.getSelectionStartTime(), timeline.getSelectionEndTime() );
		if( Math.abs( time1 - time2 ) < 0.001 )
		{
			return;
		}
		stopPlaying();
		timeline.setSelectedTime( time1 );
		timeline.setSelectionStartTime( time1 );
		timeline.setSelectionEndTime( time1 );
	}

	ChangeListener durationListener = new ChangeListener()
	{

		public void stateChanged( ChangeEvent e )
		{
			if( adjusting > 0 )
			{
				return;
			}
		}

	};

	/**
	 * Raised while playListener moves the playhead, so timelineListener does not mistake that move
	 * for a user seek and stop playback.
	 */
	int adjustingTimeline = 0;

	ChangeListener playListener = new ChangeListener()
	{

		public void stateChanged( ChangeEvent e )
		{
			adjustingTimeline++;
			// On finish, playback is stopped and the playhead is parked at the interval end
			// (progress 1.0).
			if( ( (ProgressEvent) e ).isFinished() )
			{
				stopPlaying();
				timeline.setSelectedTime( function.evaluate( 1.0 ) );
			} else
			{
				float progress = (float) ( (ProgressEvent) e ).getProgress();
				timeline.setSelectedTime( function.evaluate( progress ) );
			}
			adjustingTimeline--;
		}
	};

	PropertyChangeListener timelineListener = new PropertyChangeListener()
	{

		public void propertyChange( PropertyChangeEvent e )
		{
			// A playhead move made by the user during playback stops it. Every property change
			// then refreshes the trim button.
			if( ( e.getPropertyName().equals( "selected time" ) ) && adjustingTimeline == 0 )
			{
				if( playingEntry != null )
				{
					stopPlaying();
				}
			}
			updateButtons();
		}

	};

	/**
	 * Trim is enabled only for selections wider than 0.1 s, a stricter threshold than the 0.001 s
	 * check in trim.
	 */
	private void updateButtons()
	{
		double time1 = timeline.getSelectionStartTime();
		double time2 = timeline.getSelectionEndTime();
		boolean enabled = Math.abs( time1 - time2 ) > 0.1;
		cutButton.setEnabled( enabled );
	}

	private void setButtonEnabled( boolean enabled )
	{
		playButton.setEnabled( enabled );
		cutButton.setEnabled( enabled );
		resetButton.setEnabled( enabled );
	}

	ActionListener loopListener = new ActionListener()
	{

		// Switching between loop and stretch stops playback unless updatePanel is adjusting.
		public void actionPerformed( ActionEvent e )
		{
			if( adjusting > 0 )
			{
				return;
			}
			final Object src = e.getSource();
			stopPlaying();
			if( ( src == loopButton && loopButton.isSelected() )
					|| ( src == stretchButton && stretchButton.isSelected() ) )
			{
			}
		}

	};
	/**
	 * Raised for the duration of updatePanel's field updates; durationListener and loopListener
	 * return while it is positive.
	 */
	private int adjusting = 0;
	/**
	 * The selection is reset only when a different entry is shown, so refreshing the same entry
	 * keeps the user's selection.
	 */
	AudioEntry lastShownEntry;

	public void updatePanel()
	{
		final AudioEntry entry = getAudioEntry();
		// Since playingEntry is non-null here, the click runs the play button's stop branch.
		if( entry != playingEntry )
		{
			if( playingEntry != null )
			{
				playButton.doClick();
			}
		}
		// Clearing lastShownEntry makes the next non-null entry reset the selection; the labels
		// keep their old text.
		if( entry == null )
		{
			this.lastShownEntry = null;
			return;
		}
		adjusting++;
		fileLabel.setText( entry.getName() );
		BufferedImage i = ImageUtilities.getFileIconImage( entry.getOriginalFile() );
		// File icons larger than 24 pixels in either dimension are scaled to fit 24x24.
		if( i != null
				&& ( i.getHeight() > 24 || i.getWidth() > 24 ) )
		{
			i = ImageUtilities.createScaledImage( i, 24, 24, true, true );
		}
		if( i != null )
		{
			fileLabel.setIcon( new ImageIcon( i ) );
		} else
		{
			fileLabel.setIcon( null );
		}
		startTime.setText( Strings.Get( "AUDIO_SECONDS_ABBREVIATION", round( entry
				.getStartTime(), 1 ) ) );
		origDurationLabel.setText(
				Strings.Get( "AUDIO_SECONDS_ABBREVIATION", round( entry
						.getNaturalDuration(), 1 ) ) );
		duration.setFloat( duration.getMinimum() );
		duration.setFloat( (float) entry.getDuration() );
		track.setDuration( entry.getNaturalDuration() );
		timeline.setZoom( 1f );
		timeline.setZoom( 0f );
		if( entry != this.lastShownEntry )
		{
			double startTime = 0.0;
			timeline.setSelectedTime( startTime );
			timeline.setSelectionStartTime( startTime );
			timeline.setSelectionEndTime( startTime );
			this.lastShownEntry = entry;
		}
		loopButton.setSelected( entry.isLooping() );
		stretchButton.setSelected( !entry.isLooping() );

		adjusting--;
		// The file comparison is by reference, so only a different File object enables reset, as
		// does a duration that differs from the natural one.
		resetButton.setEnabled( ( entry.getOriginalFile() != entry.getFile() ) ||
				( entry.getDuration() != entry.getNaturalDuration() ) );

		updateButtons();
	}

	public void stopPlaying()
	{
		playButton.setText( Strings.Get( "AUDIO_PLAY" ) );
		if( playingEntry != null )
		{
			// On the event thread, the stop is queued as a job. The entry is copied to a local
			// because playingEntry is set to null before the job runs. Off that thread, the stop
			// runs directly on the calling thread.
			if( SwingUtilities.isEventDispatchThread() )
			{
				final AudioEntry playing = playingEntry;
				Job j = new Job()
				{

					@Override
					public int getPriority()
					{
						return 50;
					}

					@Override
					public void run()
					{
						AudioUtilities.stop( playing );
					}

				};
				audioController.addJob( j );
			} else
			{
				AudioUtilities.stop( playingEntry );
			}
		}
		playingEntry = null;
	}

	/**
	 * Currently only stops playback.
	 */
	public void restore()
	{
		stopPlaying();
	}

	public AudioEntry getAudioEntry()
	{
		return audioEntry;
	}

	public void setAudioEntry( AudioEntry audioEntry )
	{
		this.audioEntry = audioEntry;
		updatePanel();
	}

	public boolean isAllowEditing()
	{
		return allowEditing;
	}

	/**
	 * Shows or hides the editing controls, enables or disables timeline selection to match, then
	 * refreshes.
	 */
	public void setAllowEditing( boolean allowEditing )
	{
		this.allowEditing = allowEditing;
		cutButton.setVisible( allowEditing );
		loopButton.setVisible( allowEditing );
		stretchButton.setVisible( allowEditing );
		startTime.setVisible( allowEditing );
		startTimeLabel.setVisible( allowEditing );
		resetButton.setVisible( allowEditing );
		duration.setVisible( allowEditing );
		timeline.setTimeSelectionEnabled( allowEditing );
		updatePanel();
	}

	/**
	 * Truncates toward zero rather than rounding. For example, round(3.14159, 1) goes 31.4159 to
	 * 31 to 3.1, and round(2.99, 1) gives 2.9. The int cast clamps scaled values beyond the int
	 * range.
	 */
	public static String round( double value, int places )
	{
		for( int i = 0; i < places; i++ )
		{
			value *= 10.0;
		}
		int i = (int) value;
		value = i;
		for( int j = 0; j < places; j++ )
		{
			value /= 10.0;
		}
		return Double.toString( value );
	}

}
