/*
 * Shows a modal dialog that records microphone audio through a JavaAudioRecorder and lets the user
 * replay or keep the result. The record button first calls startRecording, which starts the
 * recorder, swaps in a spinner and starts a timer thread. Pressing it again calls stopRecording,
 * which joins that thread, resets the buttons and reads the recorded file from the recorder, and
 * then showMovie, which adds an AudioController for playback. Save and cancel both stop the
 * recording and hide the dialog, and cancel also clears the file. A caller reads getFile once
 * setVisible returns.
 */
package com.t4l.audio;

import com.t4l.Application;
import com.t4l.SystemConfiguration;
import com.t4l.audio.swing.AudioController;
import com.t4l.error.ErrorManager;
import com.t4l.swing.JIdler;
import com.t4l.util.Strings;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.HeadlessException;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ContainerAdapter;
import java.awt.event.ContainerEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * Brings up a dialog that records audio from a microphone so that it can be
 * played back via the {@link com.t4l.audio.swing.AudioController}.
 */
public class SimpleJavaAudioCaptureDialog extends JDialog
{
	/**
	 * Counts elapsed whole seconds while recordingInProgress stays true, pushing the text update
	 * to the Swing event thread once per loop.
	 */
	private class SimpleJavaTimerRunnable implements Runnable
	{
		public void run()
		{
			int seconds = 0;
			while (recordingInProgress)
			{
				// The anonymous Runnable can only capture a final local, so the changing counter
				// is copied on each pass.
				final int finalSeconds = seconds;
				Runnable updateTimerText = new Runnable()
				{
					public void run()
					{
						String s = getSecondsString(finalSeconds);
						text.setText(Strings.Get("QTAudioToolkit.MessageStop") + "\n\n" + s);
						pack();
					}
				};
				SwingUtilities.invokeLater(updateTimerText);
				try
				{
					Thread.sleep(1000);
				}
				catch (InterruptedException e)
				{
					// done
				}
				seconds++;
			}

		}

	}

	Thread timerThread = null;
	boolean recordingInProgress = false;

	AudioRecorder recorder;

	JButton recordButton;
	JButton saveButton;
	JButton cancelButton;
	Component saveButtonStrut;
	ActionListener actionListener;
	JTextArea text;
	boolean recordingMode = false;
	JPanel buttonPanel;

	JPanel centerPanel;

	JIdler spinner = new JIdler();

	File file;

	JLabel recordingLabel = new JLabel(Strings.Get("QTAudioToolkit.RecordingInProgressLabel"));

	GridBagConstraints saveConstraints;

	public SimpleJavaAudioCaptureDialog(JFrame host) throws UnsupportedOperationException, Exception
	{
		super(host, Strings.Get("QTAudioToolkit.RecordDialogTitle"), true);
		addWindowListener(new WindowAdapter()
		{
			public void windowClosing(WindowEvent e)
			{
				// Closing the window goes through the cancel path, so it stops recording and
				// leaves getFile returning null.
				cancelButton.doClick();
			}

			public void windowClosed(WindowEvent e)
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
		c.weightx = 1;
		c.weighty = 1;

		c.insets = new Insets(10, 10, 10, 10);

		panel.add(text, c);
		c.gridy++;

		buttonPanel = new JPanel(new FlowLayout());
		centerPanel = new JPanel(new FlowLayout());
		panel.add(centerPanel, c);
		c.gridy++;

		recordButton = new JButton(Strings.Get("QTAudioToolkit.RecordButton"));
		cancelButton = new JButton(Strings.Get("QTAudioToolkit.CancelButton"));
		saveButton = new JButton(Strings.Get("QTAudioToolkit.OKButton"));

		buttonPanel.add(recordButton);
		buttonPanel.add(Box.createHorizontalStrut(12));
		buttonPanel.add(cancelButton);
		saveButtonStrut = Box.createHorizontalStrut(12);
		buttonPanel.add(saveButtonStrut);
		buttonPanel.add(saveButton);

		panel.add(buttonPanel, c);

		// The save button and its spacer stay hidden until stopRecording reveals them.
		saveButtonStrut.setVisible(false);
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
							startRecording();
						}
						else
						{
							stopRecording();
							showMovie();
						}
					}
					else if (e.getSource() == cancelButton)
					{
						try
						{
							// Before any recording timerThread is null and stopRecording throws,
							// so this catch lets cancel still clear the file and hide the dialog.
							stopRecording();
						}
						catch (Exception e2)
						{
							// ignore
						}

						file = null;
						setVisible(false);
					}
					else if (e.getSource() == saveButton)
					{
						// Both buttons end in setVisible(false), which lets the modal
						// setVisible(true) call in the caller return; only cancel nulls the file
						// first.
						stopRecording();

						setVisible(false);
					}
				}
				catch (Exception ex)
				{
					// The action command is the button's label, so the message names the action
					// that failed.
					System.err.println("The following error occurred while trying to "
							+ e.getActionCommand().toLowerCase() + ".");
					ErrorManager.println(ex);
					text.setText(Strings.Get("QTAudioToolkit.ActionError") + " " + e.getActionCommand().toLowerCase()
							+ ".");
				}

			}
		};

		recordButton.addActionListener(actionListener);
		cancelButton.addActionListener(actionListener);
		saveButton.addActionListener(actionListener);

		this.setContentPane(panel);

		text.setText(Strings.Get("QTAudioToolkit.InstructionalMessage"));
		text.setFocusable(false);

		this.pack();

		Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
		// Centers the dialog, for example a 300 by 200 dialog on a 1280 by 800 screen is placed at
		// 490, 300.
		this.setLocation(d.width / 2 - getWidth() / 2, d.height / 2 - getHeight() / 2);

		if (SystemConfiguration.getJavaVersion() > 1.4)
		{
			Dimension d1 = new Dimension(getPreferredSize());
			// Caps the size at the packed preferred size.
			setMaximumSize(d1);
		}

		try
		{
			recorder = new JavaAudioRecorder();
		}
		catch (Exception e)
		{
			ErrorManager.println(e);
			text.setText(Strings.Get("QTAudioToolkit.NoInputMessage"));
			saveButton.setEnabled(false);
			// Without a recorder the record and save buttons are disabled, which keeps
			// startRecording from being reached with a null recorder.
			recordButton.setEnabled(false);
		}

	}

	/**
	 * Returns the File selected, or null if none was selected.
	 */
	public File getFile()
	{
		return file;
	}

	protected void stopRecording() throws Exception
	{
		recordingInProgress = false;
		// Interrupting and joining ensures the timer thread has finished before the interface is
		// reset.
		timerThread.interrupt();
		timerThread.join();

		recordButton.setText(Strings.Get("QTAudioToolkit.RecordButton"));
		recordingMode = false;
		saveButton.setEnabled(true);
		centerPanel.removeAll();
		spinner.stop();
		saveButtonStrut.setVisible(true);
		saveButton.setVisible(true);
		saveButton.grabFocus();

		pack();
		if (recorder != null)
		{
			// The file comes from the recorder's audio entry; it stays null if getAudioEntry
			// throws or returns null.
			recorder.stopRecording();
			file = null;
			AudioEntry ae = null;
			try
			{
				ae = recorder.getAudioEntry();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			if (ae != null)
			{
				file = ae.getFile();
			}
		}

	}

	private String getSecondsString(int seconds)
	{
		int minutes = seconds / 60;
		seconds = seconds % 60;
		// Formats as zero-padded minutes and seconds, for example 75 gives 01:15 and 605 gives
		// 10:05.
		return "" + (minutes < 10 ? "0" : "") + minutes + ":" + (seconds < 10 ? "0" : "") + seconds;
	}

	protected void startRecording() throws Exception
	{
		// Cleared first so a file from an earlier take is not returned while a new one is being
		// recorded.
		file = null;
		recordingMode = true;
		recorder.startRecording();
		recordButton.setText(Strings.Get("QTAudioToolkit.StopButton"));
		saveButton.setEnabled(false);

		centerPanel.removeAll();
		centerPanel.add(spinner);
		centerPanel.add(Box.createHorizontalStrut(2));
		centerPanel.add(recordingLabel);
		spinner.start();

		text.setText(Strings.Get("QTAudioToolkit.MessageStop"));
		pack();

		// START RECORDING TIMER
		Runnable timerRunnable = new SimpleJavaTimerRunnable();

		timerThread = new Thread(timerRunnable, "Audio recording timer");
		// Set before the thread starts, since the timer loop exits at once when it finds the flag
		// false.
		recordingInProgress = true;
		timerThread.start();

	}

	void showMovie() throws Exception
	{
		// Nothing changes in the dialog when the recording produced no file.
		if (file != null)
		{
			AudioController ac = new AudioController(file);
			Dimension d = ac.getPreferredSize();
			// Fixes the controller width at 200 while keeping its preferred height.
			Dimension d1 = new Dimension(200, d.height);
			ac.setMaximumSize(d1);
			ac.setMinimumSize(d1);
			ac.setPreferredSize(d1);
			centerPanel.removeAll();
			centerPanel.add(ac);

			centerPanel.addContainerListener(new ContainerAdapter()
			{
				public void componentRemoved(ContainerEvent e)
				{
				}
			});

			text.setText(Strings.Get("QTAudioToolkit.MessagePlayback"));
			pack();
		}

	}
	
	public static void main(String[] args)
	{
		new Application.StubApplication("SimpleJavaAudioCapture");
		try
		{
			SimpleJavaAudioCaptureDialog d = new SimpleJavaAudioCaptureDialog(new JFrame());
			// The dialog is modal, so this blocks until one of the buttons or the window close
			// hides it.
			d.setVisible(true);
			System.err.println("Returned File: " + d.getFile());
		}
		catch (HeadlessException e)
		{
			e.printStackTrace();
		}
		catch (UnsupportedOperationException e)
		{
			e.printStackTrace();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		// Ends the process explicitly because the Swing frame and dialog would otherwise keep it
		// running.
		System.exit(0);
	}
}
