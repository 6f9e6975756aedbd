/*
 * Modal dialog that records audio from a dsj DSCapture device into a temporary WAV file and lets
 * the user play it back before keeping it. The record button toggles between startRecording and
 * stopRecording; each stop shows a SwingMovieController over the recorded file. Cancel deletes the
 * file and clears it, while Save keeps it, so after the modal dialog returns, getFile gives either
 * the recording or null. The inner DSRecorder owns the capture device, opening it when recording
 * starts and disposing it on every stop. All device calls lock one shared object.
 */
package com.t4l.ds;

import com.t4l.error.ErrorManager;
import com.t4l.io.FileManager;
import com.t4l.swing.JIdler;
import com.t4l.util.Strings;

import de.humatic.dsj.DSCapture;
import de.humatic.dsj.DSFilterInfo;
import de.humatic.dsj.DSFiltergraph;
import de.humatic.dsj.SwingMovieController;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ContainerAdapter;
import java.awt.event.ContainerEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;

class DSAudioCaptureDialog extends JDialog {

    /**
     * Records audio from the capture device into a temporary file.
     */
    class DSRecorder {
        Object lockObject = new Object ();  // this is what we synchronize against to make sure it's the only action running.
        private DSCapture capture;
        private Thread thread;

        /**
         * Opens the capture device once, then releases it until recording starts.
         */
        public DSRecorder () throws Exception {
            createCaptureDevice ();
            stopRecording ();
        }

        private boolean tStop = false;

        /**
         * Begins recording into a new temporary file.
         */
        public void startRecording () throws Exception {
            // Replaces the outer dialog's file field, so getFile and showMovie always see the
            // newest recording.
            file = FileManager.createTempFile ((file != null) ? file.hashCode () : -1L, null, "capture", ".wav", true);

            /// We may need to create a capture thing when we "switch files".
            if (capture == null) {
                createCaptureDevice ();
            }

            synchronized (lockObject) {                
                // Both calls run under the lock, so a concurrent stop cannot dispose the device
                // between setting the file and recording.
                capture.setCaptureFile (file.getAbsolutePath (), DSFilterInfo.doNotRender (), DSFilterInfo.doNotRender (), false);
                capture.record ();
            }
        }

        /**
         * Stops an ongoing recording process.
         */
        public void stopRecording () throws Exception {
            tStop = true;
            if (capture != null) {
                synchronized (lockObject) {
                    // Stops only a valid device, but disposes and clears it either way. The next
                    // startRecording then builds a fresh device.
                    if (capture.isValid ()) {
                        capture.stop ();
                    }

                    capture.dispose ();
                    capture = null;
                }
            }
        }


        void createCaptureDevice () throws Exception {
            if (capture != null) return;

            synchronized (lockObject) {
                // The device list is queried once and cached in the shared static
                // DSAudioToolkit.devices; later devices reuse it.
                if (DSAudioToolkit.devices == null) {
                    DSAudioToolkit.devices = DSCapture.queryDevices ();
                }

                // Opens entry [1][0] of the cached list. If this throws, the exception propagates,
                // and the dialog constructor shows the no-input message.
                capture = new DSCapture (4, DSFilterInfo.doNotRender (), false, DSAudioToolkit.devices[1][0], null);
            }
        }

        public void changeSettings () throws Exception {}
    }









    /**
     * Stays null when the recorder could not be built; the record and save buttons are then
     * disabled.
     */
    DSRecorder recorder;
    DSFiltergraph dsfg;
    JButton recordButton, saveButton, cancelButton;
    ActionListener actionListener;
    JTextArea text;
    /**
     * True between startRecording and stopRecording; the record button reads it to decide which
     * one to call.
     */
    boolean recordingMode = false;
    JPanel buttonPanel = null, centerPanel = null;
    JIdler spinner = new JIdler ();
    /**
     * The current recording. It is null before the first recording and after cancel.
     */
    File file;
    JLabel recordingLabel = new JLabel (Strings.Get ("QTAudioToolkit.RecordingInProgressLabel"));

    GridBagConstraints saveConstraints;

    public DSAudioCaptureDialog (JFrame host) throws UnsupportedOperationException, Exception {
        super (host, Strings.Get ("QTAudioToolkit.RecordDialogTitle"), true);

        // Both closing events click cancel, so closing the window discards the recording. A second
        // click finds file already null.
        addWindowListener (new WindowAdapter ()
        {
            public void windowClosing (WindowEvent e) {
                cancelButton.doClick ();
            }

            public void windowClosed (WindowEvent e) {
                cancelButton.doClick ();
            }
        });

        setResizable (false);

        text = new JTextArea (3, 3);
        text.setEditable (false);
        text.setOpaque (false);
        text.setLineWrap (true);
        text.setWrapStyleWord (true);
        text.setFont (new Font ("Default", Font.PLAIN, 14));
        JPanel panel = new JPanel (new GridBagLayout ());

        GridBagConstraints c = new GridBagConstraints ();
        c.gridx = 0;
        c.gridy = 0;
        c.fill = GridBagConstraints.BOTH;
        c.weightx = 1;
        c.weighty = 1;
        c.insets = new Insets (10, 10, 10, 10);

        // Rows: text at 0, centerPanel at 1, buttonPanel at 2, each filling its cell with equal
        // weight.
        panel.add (text, c);
        c.gridy ++;

        buttonPanel = new JPanel (new GridBagLayout ());
        centerPanel = new JPanel (new GridBagLayout ());
        panel.add (centerPanel, c);
        c.gridy ++;
        panel.add (buttonPanel, c);

        // The same constraints object is reset for the button row inside buttonPanel, placing
        // buttons in columns 0, 1 and 2.
        c.gridx = 0;
        c.gridy = 0;
        c.fill = GridBagConstraints.NONE;
        c.insets = new Insets (2, 10, 10, 10);

        // display the three buttons.
        recordButton = new JButton (Strings.Get ("QTAudioToolkit.RecordButton"));
        cancelButton = new JButton (Strings.Get ("QTAudioToolkit.CancelButton"));
        saveButton = new JButton (Strings.Get ("QTAudioToolkit.OKButton"));

        buttonPanel.add (recordButton, c);
        c.gridx ++;
        buttonPanel.add (cancelButton, c);
        c.gridx ++;
        saveConstraints = (GridBagConstraints)c.clone ();
        buttonPanel.add (saveButton, saveConstraints);
        // Save stays hidden until the first stopRecording makes it visible.
        saveButton.setVisible (false);

        actionListener = new ActionListener () {
            public void actionPerformed (ActionEvent e) {
                try {
                    if (e.getSource () ==  recordButton) { // switches between recording and stopped mode
                        if (!recordingMode) {
                            // Discards the previous take before starting another.
                            if ((file != null) && (file.exists ())) {
                                file.delete ();
                            }

                            startRecording ();
                        } else {
                            stopRecording ();

                            // show the movie at this point
                            showMovie ();
                        }
                    } else if (e.getSource () == cancelButton) {
                        // Hiding first lets the modal caller resume. The file is deleted and
                        // cleared afterwards, so getFile reports no recording.
                        hide ();
                        stopRecording ();
                        if (file != null) {
                            file.delete ();
                            file = null;
                        }
                    } else if (e.getSource () == saveButton) {
                        // Keeps file as is; the caller reads it through getFile.
                        stopRecording ();
                        hide ();
                    }
                } catch (Exception ex) {
                    // Errors are logged and named in the text area using the button's lowercased
                    // action command, and the dialog stays open.
                    System.err.println ("The following error occurred while trying to " + e.getActionCommand ().toLowerCase () + ".");
                    ErrorManager.println (ex);
                    text.setText (Strings.Get ("QTAudioToolkit.ActionError") + " " + e.getActionCommand ().toLowerCase () + ".");
                }
            }
        };

        recordButton.addActionListener (actionListener);
        cancelButton.addActionListener (actionListener);
        saveButton.addActionListener (actionListener);

        setContentPane (panel);
        text.setText (Strings.Get ("QTAudioToolkit.InstructionalMessage"));
        text.setFocusable (false);
        pack ();

        // Centres the packed dialog on the screen.
        Dimension d = Toolkit.getDefaultToolkit ().getScreenSize ();
        setLocation (d.width / 2 - getWidth () / 2, d.height / 2 - getHeight () / 2);
        
        // try to bring up the "recorder"
        try {
            // If this fails, record and save are disabled, leaving cancel as the only way out.
            recorder = new DSRecorder ();
        } catch (Exception e) { // no input device found.
            ErrorManager.println (e);
            text.setText (Strings.Get ("QTAudioToolkit.NoInputMessage"));
            saveButton.setEnabled (false);
            recordButton.setEnabled (false);
        }
    }

    public File getFile () {
        return file;
    }

    /**
     * The UI is reset before the recorder stops. removeAll here also removes any playback
     * controller, which fires the listener added in showMovie and disposes its filtergraph.
     */
    protected void stopRecording () throws Exception {
        recordButton.setText (Strings.Get ("QTAudioToolkit.RecordButton"));
        recordingMode = false;
        saveButton.setEnabled (true);
        centerPanel.removeAll ();
        spinner.stop ();
        saveButton.setVisible (true);

        pack ();

        if (recorder != null) {
            recorder.stopRecording ();
        }
    }

    /**
     * Deletes the last take, then the recorder assigns a new temp file to file.
     */
    protected void startRecording () throws Exception {
        if (file != null) {
            file.delete ();
        }

        recordingMode = true;
        recorder.startRecording ();
        recordButton.setText (Strings.Get ("QTAudioToolkit.StopButton"));
        saveButton.setEnabled (false);

        // Spinner and label share centerPanel's row. A weightx of 10 against 1 gives the label
        // most of the spare width, with the spinner anchored east and the label west.
        GridBagConstraints c = new GridBagConstraints ();

        c.gridx = 0;
        c.gridy = 0;
        c.weightx = 1;
        c.weighty = 1;
        c.anchor = GridBagConstraints.EAST;
        c.fill = GridBagConstraints.NONE;
        c.insets = new Insets (4, 4, 4, 4);

        // Clears whatever the panel held, such as a playback controller from the previous take.
        centerPanel.removeAll ();
        spinner.start ();
        centerPanel.add (spinner, c);
        c.weightx = 10;
        c.fill = GridBagConstraints.VERTICAL;
        c.gridx ++;
        c.anchor = GridBagConstraints.WEST;
        centerPanel.add (recordingLabel, c);
        text.setText  (Strings.Get ("QTAudioToolkit.MessageStop"));

        pack ();
    }

    /**
     * Shows a playback controller for the recorded file, if there is one.
     */
    void showMovie () throws Exception {
        // file is null only when no recording has been started since the dialog opened or since
        // cancel.
        if (file != null) {
            dsfg = DSFiltergraph.createDSFiltergraph (getFile().getAbsolutePath (), 2, null);

            final SwingMovieController mc = new SwingMovieController () {
                // Key events reach the controller only while it is enabled. The removal listener
                // disables it, so a removed controller ignores keys.
                public boolean dispatchKeyEvent (KeyEvent e) {
                    if (getEnabled ()) {
                        return super.dispatchKeyEvent (e);
                    } else {
                        return false;
                    }
                }
            };

            mc.setFiltergraph (dsfg);

            centerPanel.removeAll ();

            GridBagConstraints c = new GridBagConstraints ();
            c.anchor = GridBagConstraints.CENTER;
            c.gridx = 0;
            c.gridy = 0;
            c.fill = GridBagConstraints.HORIZONTAL;
            c.weightx = 1;
            c.weighty = 1;
            c.insets = new Insets (0, 12, 0, 12);
            centerPanel.add (mc, c);

            // Any later removal from centerPanel fires this listener. It disables the controller,
            // unregisters it as a key dispatcher and releases the filtergraph before the panel is
            // reused.
            centerPanel.addContainerListener (new ContainerAdapter () {
                public void componentRemoved (ContainerEvent e) {
                    mc.setEnabled (false);
                    KeyboardFocusManager.getCurrentKeyboardFocusManager ().removeKeyEventDispatcher (mc);

                    // dsfg is a field set to null after disposal, so a second firing does not
                    // dispose it again.
                    if (dsfg != null) {
                        dsfg.dispose ();
                        dsfg = null;
                    }
                }
            });
            text.setText  (Strings.Get ("QTAudioToolkit.MessagePlayback"));
            pack ();
        }
    }
}
