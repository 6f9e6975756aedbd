/*
 * Runs a modal dialog that records sound through a QuickTime sequence grabber into a temporary
 * .mov file and then shows a movie controller for playing it back. The inner QTRecorder owns the
 * grabber, its sound channel and a thread that idles the grabber while capture runs. Record starts
 * capture, and pressing it again (now labelled Stop) ends capture and shows the player. After each
 * stop the dialog builds a fresh QTRecorder, because a Java thread can be started only once. OK
 * keeps the captured file for getFile, while Cancel or closing the window deletes it.
 */
package com.obberex.audio;

import com.obberex.qt.MiscQT;
import com.t4l.error.ErrorManager;
import com.t4l.io.FileManager;
import com.t4l.swing.JIdler;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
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
import quicktime.app.view.QTComponent;
import quicktime.app.view.QTFactory;
import quicktime.io.OpenMovieFile;
import quicktime.io.QTFile;
import quicktime.std.StdQTConstants;
import quicktime.std.movies.Movie;
import quicktime.std.movies.MovieController;
import quicktime.std.sg.SGSoundChannel;
import quicktime.std.sg.SequenceGrabber;
import quicktime.util.QTUtils;

/**
 * This is an attempt to create a dialog that brings up a Quicktime GUI for
 * recording sounds from any microphone.
 */
class QTAudioCaptureDialog extends JDialog implements StdQTConstants {
	private static final long serialVersionUID = 4518095413460924321L;
	/**
	 * Replaced after every stop; it stays null only when the constructor could not create one, and
	 * Cancel checks for that case.
	 */
	QTRecorder recorder;
	JButton recordButton;
	JButton saveButton;
	JButton cancelButton;
	ActionListener actionListener;
	JTextArea text;
	
	
	/**
	 * Each instance can record once: startRecording starts its idle thread, and stopRecording
	 * releases the grabber for good.
	 */
	class QTRecorder {
		private SGSoundChannel mAudio;
		private SequenceGrabber mGrabber;
		private Thread thread;
		
		public QTRecorder() throws QTException {
			createSGObject();
		}
		/**
		 * Read by the idle thread after each idle call and sleep; once it is true, the loop ends.
		 */
		private boolean tStop = false;
		
		public void startRecording() throws QTException,IOException {
			// Clearing the field makes getQTFile create a new temp file for this take instead of
			// reusing the old path.
			if (file != null) file.delete();
			file = null;
			QTFile f = getQTFile();
			// seqGrabToDisk sends the captured data straight into f rather than keeping it in
			// memory.
			mGrabber.setDataOutput(f, StdQTConstants.seqGrabToDisk);
			mGrabber.prepare(false, true);
			mGrabber.startRecord();
			// Starting the same Thread twice throws IllegalThreadStateException, which is why the
			// dialog never reuses a recorder.
			thread.start();
		}
		
		public void stopRecording() throws QTException {
			tStop = true;
			if (mGrabber != null) {
				if (mGrabber.isRecordMode())
					mGrabber.stop();
				mGrabber.disposeChannel(mAudio);
				mAudio = null;
				mGrabber.release();
			}
			mGrabber = null;
		}
		
		void createSGObject() throws QTException {
			mGrabber = new SequenceGrabber();
			mAudio = new SGSoundChannel(mGrabber);
			mAudio.setUsage(StdQTConstants.seqGrabRecord);
			// The thread is only created here; startRecording starts it.
			thread = new Thread() {
				public void run() {
					try {
						while (true) {
							mGrabber.idle();
							sleep(20);
							if (tStop) break;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			};
		}
		
		/**
		 * Rebuilds the grabber objects if stopRecording disposed them, and opens the channel's
		 * settings dialog only while no capture is running.
		 */
		public void changeSettings() throws QTException {
			if (mAudio == null)
				createSGObject();
			if (!recordingMode)
				mAudio.settingsDialog();
		}

		
	}
	
	/**
	 * Chooses whether the Record button starts or stops a capture; it is true from startRecording
	 * until stopRecording.
	 */
	boolean recordingMode = false;
	JPanel buttonPanel;
	JPanel centerPanel;
	JIdler spinner = new JIdler();
	/**
	 * Stays null until the first capture. After Cancel the file is deleted, but this field still
	 * refers to it.
	 */
	File file;
	JLabel recordingLabel = new JLabel("Recording in progress...");
	GridBagConstraints saveConstraints;
	
	public QTAudioCaptureDialog(JFrame host) throws UnsupportedOperationException,QTException {
		super(host,"Record",true);
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				// Closing the window goes through the same path as Cancel, so a running capture is
				// stopped and its file removed.
				cancelButton.doClick();
			}
		});
		text = new JTextArea(2,2);
		text.setEditable(false);
		text.setOpaque(false);
		text.setLineWrap(true);
		text.setWrapStyleWord(true);
		text.setFont(new Font("Default",Font.PLAIN,14));
		JPanel panel = new JPanel(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		c.fill = GridBagConstraints.BOTH;
		c.weightx = 1;
		c.weighty = 1;
		c.insets = new Insets(10,10,10,10);
		panel.add(text,c);
		c.gridy++;
		buttonPanel = new JPanel(new GridBagLayout());
		centerPanel = new JPanel(new GridBagLayout());
		panel.add(centerPanel,c);
		c.gridy++;
		panel.add(buttonPanel,c);
		c.gridx = 0;
		c.gridy = 0;
		c.fill = GridBagConstraints.NONE;
		c.insets = new Insets(2,10,10,10);
		recordButton = new JButton("Record");
		cancelButton = new JButton("Cancel");
		saveButton = new JButton("OK");

		buttonPanel.add(recordButton,c);
		c.gridx++;
		buttonPanel.add(cancelButton,c);
		c.gridx++;
		// A cloned copy keeps the OK button in the third column even though c is reused later.
		saveConstraints = (GridBagConstraints)c.clone();
		buttonPanel.add(saveButton,saveConstraints);
		// OK stays hidden until a capture has finished and there is something to keep.
		saveButton.setVisible(false);
		actionListener = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					if (e.getSource() == recordButton) {	
						if (!recordingMode) {
							if (file != null && file.exists()) file.delete();
							startRecording();
						} else {
							stopRecording();
							showMovie();
						}
					} else if (e.getSource() == cancelButton) {
						if (recorder != null) stopRecording();
						hide();
						if (file != null) file.delete(); 
					} else if (e.getSource() == saveButton) {
						// Even on OK, stopRecording builds a new recorder before the dialog hides.
						stopRecording();
						hide();
					}
				} catch (Exception ex) {
					// A button's action command defaults to its text, so pressing "Stop" yields a
					// message ending "trying to stop.".
					System.err.println("The following error occurred while trying to "+e.getActionCommand().toLowerCase()+".");
					ErrorManager.println(ex);
					text.setText("An error occurred while trying to "+e.getActionCommand().toLowerCase()+".");
				}
			}
		};
		recordButton.addActionListener(actionListener);
		cancelButton.addActionListener(actionListener);
		saveButton.addActionListener(actionListener);
		setContentPane(panel);
		text.setText("Press \"Record\" to begin recording a new sound.");
		pack();
		Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
		setLocation(d.width/2-getWidth()/2,d.height/2-getHeight()/2);
		
		/**
		 * Initialize the sound objects here
		 */
		try {
			recorder = new QTRecorder();
		} catch (QTException e) {
			// If the recorder cannot be created, recorder stays null and both buttons are
			// disabled. Cancel then skips stopRecording and only closes the dialog.
			text.setText("Make sure you have connected an Input device or have a built in audio input device.");
			saveButton.setEnabled(false);
			recordButton.setEnabled(false);
		}
	}
	
	public File getFile() {
		return file;
	}
	
	protected QTFile getQTFile() throws QTException,IOException {
		// A temp file is made only when none exists, so repeated calls during one take return the
		// same path.
		if (file == null) file = FileManager.createTempFile(-1,null,"capture",".mov",true);
		return MiscQT.getQTFile(file,true);
	}
	
	/**
	 * The UI is reset first, then the old recorder is released, then a new one is made so a later
	 * Record has an unstarted thread.
	 */
	protected void stopRecording() throws QTException,IOException {
		recordButton.setText("Record");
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
	 * Any file from the previous take is deleted before the recorder writes a new one.
	 */
	protected void startRecording() throws QTException,IOException {
		if (file != null) file.delete();
		recordingMode = true;
		recorder.startRecording();
		recordButton.setText("Stop");
		saveButton.setEnabled(false);
		// The spinner sits in the left column with weight 1 and the label to its right with weight
		// 10, so most extra width goes to the label.
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 1;
		c.weighty = 1;
		c.anchor = GridBagConstraints.EAST;
		c.fill = GridBagConstraints.NONE;
		c.insets = new Insets(4,4,4,4);
		centerPanel.removeAll();
		spinner.start();
		centerPanel.add(spinner,c);
		c.weightx = 10;
		c.fill = GridBagConstraints.VERTICAL;
		c.gridx++;
		c.anchor = GridBagConstraints.WEST;
		centerPanel.add(recordingLabel,c);
		text.setText("Press \"Stop\" to stop recording.");
		pack();
	}
	
	void showMovie() throws QTException,IOException {
		if (file != null) {
			// file is non-null here, so getQTFile reopens the just-recorded file rather than
			// creating a new one.
			OpenMovieFile file2 = OpenMovieFile.asRead(getQTFile());
			MovieController mc = new MovieController(Movie.fromFile(file2));
			// The movie has been loaded into the controller, so the file handle can be closed.
			file2.close();
			
			/** Display the audio controller on the Toolkit from the Java AWT or
			 * Swing. The Java QuickTime classes don't extend the Java AWT Classes on purpose
			 * so they use this QTComponent class. The QTComponent class is for encapsulating
			 * QuickTime and getting it to live in the java world.
			 */
			 QTComponent qtc = QTFactory.makeQTComponent(mc);
			 centerPanel.removeAll();
				GridBagConstraints c = new GridBagConstraints();
				c.anchor = GridBagConstraints.CENTER;
				c.gridx = 0;
				c.gridy = 0;
				c.fill = GridBagConstraints.HORIZONTAL;
				c.weightx = 1;
				c.weighty = 1;
				c.insets = new Insets(0,12,0,12);
				// The QTComponent is cast to an AWT Component so it can be placed in the Swing
				// panel.
				centerPanel.add((Component)qtc,c);
				text.setText("You can play back your recorded sound using the controller below, or click \"Record\" to record again.");
				pack();
		}
	}
}
