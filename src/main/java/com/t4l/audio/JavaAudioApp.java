package com.t4l.audio;

import com.t4l.error.ErrorManager;
import com.t4l.util.Strings;

import java.awt.BorderLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * A small recording panel: one button starts and stops recording from the default input. When
 * recording stops, <code>file</code> holds the recording and the window holding the panel closes.
 */
public class JavaAudioApp extends JPanel
{
	/** The recorded file, or null if nothing was recorded. */
	public File file;

	private final JavaAudioRecorder recorder = new JavaAudioRecorder();
	private final JButton button = new JButton(Strings.Get("QTAudioToolkit.RecordButton"));
	private final JLabel text = new JLabel(" ");

	public JavaAudioApp()
	{
		super(new BorderLayout(6, 6));
		setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
		add(text, BorderLayout.CENTER);
		add(button, BorderLayout.SOUTH);
		button.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				toggle();
			}
		});
	}

	private void toggle()
	{
		try
		{
			if (!recorder.isRecording())
			{
				// The previous result is cleared first, so a failed start leaves file null.
				file = null;
				recorder.startRecording();
				button.setText(Strings.Get("QTAudioToolkit.StopButton"));
				text.setText(Strings.Get("QTAudioToolkit.MessageStop"));
			}
			else
			{
				recorder.stopRecording();
				AudioEntry entry = recorder.getAudioEntry();
				// No recording leaves file null.
				file = entry == null ? null : entry.getFile();
				button.setText(Strings.Get("QTAudioToolkit.RecordButton"));
				// Outside a window the panel stays up.
				Window w = SwingUtilities.getWindowAncestor(this);
				if (w != null)
					w.dispose();
			}
		}
		catch (Exception e)
		{
			ErrorManager.println(e);
			text.setText(Strings.Get("QTAudioToolkit.NoInputMessage"));
			// After any failure the button stays disabled, so the panel cannot be used again.
			button.setEnabled(false);
		}
	}
}
