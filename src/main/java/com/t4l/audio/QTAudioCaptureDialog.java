/*
 * A modal dialog records audio through the QuickTime for Java SequenceGrabber into a temporary
 * .mov file. The record button toggles between startRecording and stopRecording. Each stop tears
 * down the grabber and replaces the QTRecorder, so every recording uses a fresh one. While
 * recording, a background thread calls the grabber's idle every 20 ms, locking on the recorder so
 * a stop cannot dispose the grabber mid-call. After a stop, showMovie loads the file into a
 * timeline. Save keeps the file for getFile, while Cancel or closing the window deletes it.
 */
package com.t4l.audio;

import com.t4l.error.ErrorManager;
import com.t4l.io.FileManager;
import com.t4l.qt.MiscQT;
import com.t4l.swing.JIdler;
import com.t4l.util.Strings;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;

import quicktime.QTException;
import quicktime.io.OpenMovieFile;
import quicktime.io.QTFile;
import quicktime.std.StdQTConstants;
import quicktime.std.movies.Movie;
import quicktime.std.sg.SGDeviceList;
import quicktime.std.sg.SGSoundChannel;
import quicktime.std.sg.SequenceGrabber;
import quicktime.util.QTUtils;

/**
 * <p> QTAudioCaptureDialog uses QTJ to capture audio from an input source.
 */

class QTAudioCaptureDialog extends JDialog implements StdQTConstants
{
	/**
	 * Replaced after every stop, because a stopped recorder has released its grabber and its idle
	 * thread cannot be started again.
	 */
	QTRecorder recorder;
	JButton recordButton;
	JButton saveButton;
	JButton cancelButton;
	ActionListener actionListener;
	JTextArea text;
	
	/**
	 * Single use: startRecording starts the idle thread, and a Java thread can be started only
	 * once.
	 */
	class QTRecorder
	{
		private SGSoundChannel mAudio;

		private SequenceGrabber mGrabber;
		private Thread t;
		
		public QTRecorder() throws QTException
		{
			createSGObject(); 
		}
		
		/**
		 * Volatile because the idle thread reads it in its loop condition outside the lock.
		 */
		private volatile boolean tStop = false;
		
		public void startRecording() throws QTException, IOException
		{
			// Clearing file makes getQTFile create a new temporary file for this take.
			if (file != null)
				file.delete();
			
			file = null;
			
			QTFile f = getQTFile();
			
			mGrabber.setDataOutput(f, 521);
	
			mGrabber.prepare(false, true);
			mGrabber.startRecord();

			// The idle thread starts only after the grabber is recording, since it exists to pump
			// the grabber during capture.
			t.start();
		}
		
		public void stopRecording() throws QTException
		{
			// This is the same monitor the idle loop holds, so the grabber is never stopped or
			// released during an idle call; tStop is set first so the loop exits.
			synchronized (this)
			{
				tStop = true;
				if (mGrabber != null)
				{
					if (mGrabber.isRecordMode())
						mGrabber.stop();
					
					mGrabber.disposeChannel(mAudio);
					mAudio = null;
					
					mGrabber.release();
				}
				mGrabber = null;
			}
		}
		
		//determine input device and configure
		 void createSGObject() throws QTException 
		 {
			mGrabber = new SequenceGrabber();
			mAudio = new SGSoundChannel(mGrabber);
			SGDeviceList dl = mAudio.getDeviceList(0);
			dl.getDeviceName(0);

			//set as capture channel
			mAudio.setUsage(1);
			//idle the grabber until recording is stopped

			t = new Thread()
			{
				public void run()
				{
					try
					{
						do
						{
							synchronized (QTRecorder.this)
							{
								// Checked inside the lock because stopRecording may already have
								// released the grabber.
								if (tStop)
									break;
								mGrabber.idle();
							}
							// Sleeping outside the lock gives stopRecording a chance to acquire
							// it.
							sleep(20);
						} 
						while(!tStop);
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}
				}
			};
		}
		
		/**
		 * A disposed sound channel is rebuilt first, and the settings dialog is shown only when
		 * not recording.
		 */
		public void changeSettings() throws QTException 
		{	
			if (mAudio == null)
				createSGObject();
			
			if (!recordingMode)
				mAudio.settingsDialog();
		}
	}

	/**
	 * True between startRecording and stopRecording; the record button handler uses it to decide
	 * which one to call.
	 */
	boolean recordingMode = false;
	JPanel buttonPanel;
	JPanel centerPanel;
	JIdler spinner = new JIdler();
	/**
	 * Temporary capture file, created lazily by getQTFile. It is null before the first recording
	 * and after Cancel.
	 */
	File file;
	JLabel recordingLabel = new JLabel(Strings.Get("QTAudioToolkit.RecordingInProgressLabel"));
	GridBagConstraints saveConstraints;
	
	public QTAudioCaptureDialog(JFrame host) throws UnsupportedOperationException, QTException
	{
		super(host, Strings.Get("QTAudioToolkit.RecordDialogTitle"), true);
		
		// Closing the window goes through the Cancel button, so recording stops and the file is
		// deleted.
		addWindowListener(new WindowAdapter()
		{
			public void windowClosing(WindowEvent e)
			{
				cancelButton.doClick();
			}
		});
		
		setResizable(false);

		text = new JTextArea(3, 3);
		text.setEditable(false);
		text.setOpaque(false);
		text.setLineWrap(true);
		text.setWrapStyleWord(true);
		
		text.setFont(new Font("Default", Font.PLAIN, 14));
		
		JPanel panel = new JPanel(new GridBagLayout());
		
		GridBagConstraints c = new GridBagConstraints();

		c.gridx = 0;
		c.gridy = 0;
		
		c.fill = GridBagConstraints.BOTH;
		c.weightx = 1.0;
		c.weighty = 1.0;
	
		c.insets = new Insets(10, 10, 10, 10);
		
		panel.add(text, c);
		
		// Rows from the top are the message text (0), the centre panel (1) and the button panel
		// (2).
		c.gridy++;
		
		buttonPanel = new JPanel(new GridBagLayout());

		centerPanel = new JPanel(new GridBagLayout());
		panel.add(centerPanel, c);
		c.gridy++;

		panel.add(buttonPanel, c);

		c.gridx = 0;
		c.gridy = 0;
		c.fill = GridBagConstraints.NONE;
		c.insets = new Insets(2, 10, 10, 2);
		c.anchor = GridBagConstraints.EAST;
		
		c.gridwidth = 1;
		c.weighty = 0;
		c.weightx = 1;
		
		recordButton = new JButton(Strings.Get("QTAudioToolkit.RecordButton"));
		cancelButton = new JButton(Strings.Get("QTAudioToolkit.CancelButton"));
		saveButton = new JButton(Strings.Get("QTAudioToolkit.OKButton"));
		
		buttonPanel.add(cancelButton, c);
		
		c.gridx++;
		// Cancel keeps weightx 1 and Record and OK get 0, so Cancel's cell absorbs spare width.
		// With EAST anchoring, all three buttons sit together at the right.
		c.weightx--;
		
		buttonPanel.add(recordButton, c);
		c.gridx++;
		
		saveConstraints = (GridBagConstraints)c.clone();
		buttonPanel.add(saveButton, saveConstraints);
		
		// OK stays hidden until the first recording is stopped.
		saveButton.setVisible(false);

		actionListener = new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				try
				{
					if (e.getSource() == recordButton)
					{
						if (!recordingMode)
						{
							if ((file != null) && file.exists())
								file.delete();
							
							startRecording();
						}
						else
						{
							stopRecording();
							showMovie();
						}
					} 
					else 
					if (e.getSource() == cancelButton)
					{
						// Cancel also calls stopRecording when nothing is recording, which still
						// resets the buttons and replaces the recorder.
						hide();
						stopRecording();
						
						if (file != null)
						{
							file.delete();
							file = null;
						}
					} 
					else 
					if (e.getSource() == saveButton)
					{
						stopRecording();
						hide();
					}
				} 
				catch (Exception ex)
				{
					// The button's action command, lowercased, names the failed action in both the
					// log and the dialog text.
					System.err.println("The following error occurred while trying to " + e.getActionCommand().toLowerCase() + ".");
					
					ErrorManager.println(ex);
					
					text.setText(Strings.Get("QTAudioToolkit.ActionError") + " " + e.getActionCommand().toLowerCase() + ".");
				}
			}
		};

		recordButton.addActionListener(actionListener);
		cancelButton.addActionListener(actionListener);
		saveButton.addActionListener(actionListener);
		
		setContentPane(panel);
	
		text.setText(Strings.Get("QTAudioToolkit.InstructionalMessage"));
		text.setFocusable(false);
		
		pack();
		
		Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
		// Centres the dialog: a 1280-pixel-wide screen and a 300-pixel dialog give x = 640 - 150 =
		// 490.
		setLocation(d.width/2 - getWidth()/2, d.height/2 - getHeight()/2);
		
		try
		{
			recorder = new QTRecorder();
		}
		catch(QTException e)
		{
			// With no input device only Cancel stays usable.
			text.setText(Strings.Get("QTAudioToolkit.NoInputMessage"));
			saveButton.setEnabled(false);
			recordButton.setEnabled(false);
		}
	}
	
	public File getFile()
	{
		return file;
	}
	
	/**
	 * Reuses the existing capture file so showMovie reads the same file that was recorded into.
	 */
	protected QTFile getQTFile() throws QTException, IOException
	{
		if (file == null)
			file = FileManager.createTempFile(-1, null, "capture", ".mov", true);	
		
		return MiscQT.getQTFile(file, true);
	}
	
	/**
	 * The UI is reset and OK is revealed before the grabber is torn down; a fresh recorder then
	 * replaces the used one.
	 */
	protected void stopRecording() throws QTException, IOException
	{
		recordButton.setText(Strings.Get("QTAudioToolkit.RecordButton"));
		recordingMode = false;
		saveButton.setEnabled(true);
		
		centerPanel.removeAll();

		spinner.stop();

		saveButton.setVisible(true);
		
		pack();
	
		recorder.stopRecording();

		recorder = new QTRecorder();

		QTUtils.reclaimMemory();
	}

	/**
	 * Deletes any previous take; recorder.startRecording clears file so a new temporary file is
	 * made.
	 */
	protected void startRecording() throws QTException, IOException
	{
		if (file != null)
			file.delete();

		recordingMode = true;
		recorder.startRecording();

		recordButton.setText(Strings.Get("QTAudioToolkit.StopButton"));
		saveButton.setEnabled(false);

			// The spinner is anchored EAST in column 0 with weight 1, and the label WEST in column
			// 1 with weight 10. They meet roughly one eleventh of the way across.
			GridBagConstraints c = new GridBagConstraints();

			c.gridx = 0;
			c.gridy = 0;
			c.weightx = 1;
			c.weighty = 1;
			c.anchor = GridBagConstraints.EAST;
			c.fill = GridBagConstraints.NONE;
			c.insets = new Insets(4, 4, 4, 4);

			centerPanel.removeAll();

			spinner.start();
			centerPanel.add(spinner, c);

			c.weightx = 10;
			c.fill = GridBagConstraints.VERTICAL;

			c.gridx++;

			c.anchor = GridBagConstraints.WEST;

			centerPanel.add(recordingLabel, c);


			text.setText(Strings.Get("QTAudioToolkit.MessageStop"));

			saveButton.setVisible(false);
			
			pack();
	}
	
	void showMovie() throws QTException, IOException
	{
		// Nothing is shown when no capture file exists yet.
		if (file != null)
		{
			OpenMovieFile movieFile = OpenMovieFile.asRead(getQTFile());
			Movie mc = Movie.fromFile(movieFile);
			// The OpenMovieFile is closed once the Movie has been read from it.
			movieFile.close();
			
			centerPanel.removeAll();
			
			GridBagConstraints c = new GridBagConstraints();
			c.anchor = GridBagConstraints.EAST;
			c.gridx = 0;
			c.gridy = 0;
			c.fill = GridBagConstraints.NONE;
	
			c.weightx = 1;
			c.weighty = 1;
			
			c.insets = new Insets(0, 12, 0, 12);
			
			QTControllerTimeline scrubber = new QTControllerTimeline(mc);

			centerPanel.add(scrubber, c);
			
			// The timeline disposes itself when its component is hidden.
			scrubber.addComponentListener(new ComponentAdapter()
			{
				public void componentHidden(ComponentEvent e)
				{
					QTControllerTimeline timeline = (QTControllerTimeline)e.getSource();
					timeline.dispose();
				}	
			});

			text.setText(Strings.Get("QTAudioToolkit.MessagePlayback"));
			pack();
		}
	}
}
