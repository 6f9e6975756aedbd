/*
 * Shows the sound attached to the current canvas in the inspector and lets the user record, play,
 * clear or load it from a file. The three buttons and two menu items share one action listener.
 * Playback and recording run on new threads that share state with the event thread through
 * `stopSoundRunning`, `simpleAudioPlayer` and the recorder. Every change to the sound is made by
 * `setAudioInTarget` as a `SetAudio` action on the editor and canvas captured when the click
 * happened. Each operation first takes a collaboration lock on the canvas's "Canvas.Sound"
 * property with `startSoundTransaction` and gives it back with `stopSoundTransaction`;
 * `currentTransactionID` carries the lock between the two. `updateComponents` rebuilds icons,
 * status and enabled state after audio actions, conflicting lock messages and play/stop.
 */
package com.t4l.ib.pixie.editors;

import com.t4l.UserCancelledException;
import com.t4l.UserFriendlyException;
import com.t4l.action.Action;
import com.t4l.action.ActionManagerEvent;
import com.t4l.action.ActionManagerListener;
import com.t4l.action.LockedException;
import com.t4l.audio.AudioEntry;
import com.t4l.audio.AudioRecorder;
import com.t4l.audio.AudioUtilities;
import com.t4l.audio.JavaAudioRecorder;
import com.t4l.audio.SimpleAudioPlayer;
import com.t4l.audio.tts.TTSEntry;
import com.t4l.awt.InspectorLayout;
import com.t4l.collaboration.CollaborationGroup;
import com.t4l.collaboration.locking.DocumentNodeLock;
import com.t4l.collaboration.locking.Lock;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.DocumentManager;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.Editor;
import com.t4l.error.ErrorManager;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.i18n.LocalizedMenuItem;
import com.t4l.i18n.LocalizedString;
import com.t4l.ib.pixie.Pixie;
import com.t4l.image.ImageUtilities;
import com.t4l.io.MiscFileDialog;
import com.t4l.prefs.PreferenceManager;
import com.t4l.qt.QTMiddleMan;
import com.t4l.swing.MessageDialog;
import com.t4l.swing.RoundIconButton;
import com.t4l.swing.ScrollablePreview;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.action.SetAudio;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FilenameFilter;
import java.util.Arrays;
import java.util.Locale;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

public class PxSoundEditor extends Editor
{
	public static final ImageIcon stopPlaying = 
            ImageUtilities.getIcon(Pixie.class.getResource("resources/pxSoundEditorStopPlaying.png"));
        public static final ImageIcon stopRecording = 
            ImageUtilities.getIcon(Pixie.class.getResource("resources/pxSoundEditorStopRecording.png"));
        public static final ImageIcon startRecording = 
            ImageUtilities.getIcon(Pixie.class.getResource("resources/pxSoundEditorRecord.png"));
        public static final ImageIcon startPlaying = 
            ImageUtilities.getIcon(Pixie.class.getResource("resources/pxSoundEditorPlay.png"));
        public static final ImageIcon clearSound = 
            ImageUtilities.getIcon(Pixie.class.getResource("resources/pxSoundEditorDeleteSound.png"));

        /**
         * Added to the object menu by `updateObjectMenu` and enabled or disabled together with the
         * buttons, so every code path that disables the buttons also disables these.
         */
        LocalizedMenuItem clearSoundItem = new LocalizedMenuItem("PxSoundEditor.ClearSound");
        LocalizedMenuItem selectSoundItem = new LocalizedMenuItem("PxSoundEditor.ChooseSoundFile");
        ApplicationFrame frame;
        JPanel buttonRow;

	/**
	 * Created once in the constructor. `stopRecordRunnable` synchronizes on this object so that
	 * two stop threads cannot both collect the recording.
	 */
	AudioRecorder simpleAudioRecorder; 
	/**
	 * Non-null from a successful `startPlaying` until `stopPlaying`; `isPlaying` reports only
	 * this, not whether audio is still audible.
	 */
	SimpleAudioPlayer simpleAudioPlayer;

        DocumentManager docManager;

        /**
         * -1 means no sound lock is held. It is set only when `startSoundTransaction` acquires
         * locks, and reset only when `stopSoundTransaction` manages to release them.
         */
        long currentTransactionID = -1;
        
        /**
         * Constructs a new PxSoundEditor.
         */
        public PxSoundEditor(ApplicationFrame frame) 
        {
            super(frame);
            this.frame = frame;
            
            this.docManager = frame.getDocumentManager();

            //Prepare ourself to be notified whenever a sound changes.
            this.docManager.addActionListener(new ActionManagerListener() {
                                                   public void actionPerformed(ActionManagerEvent e) {
                                                       Action action = e.getSourceAction();
                                                       if ( action instanceof SetAudio ) {
                                                           updateComponents();
                                                       }
                                                   }
                                               }
                                               );

            //Prepare ourself to be notified when the audio is locked by another person,
            //so we can disable the controls appropriately.
            this.docManager.addLockingListener(new CollaborationGroup.LockingListener() {
                                                   public void onLockingMessage(CollaborationGroup.LockingMessage lockingMessage) {
                                                       // Refreshes only when the incoming locks conflict
                                                       // with the sound property of the canvas currently
                                                       // shown, so locks on unrelated nodes leave the
                                                       // controls alone.
                                                       if ( Lock.conflicts(Arrays.asList(lockingMessage.getLocks()), DocumentNodeLock.lockProperties("Canvas.Sound", PxSoundEditor.this.frame.getCanvas()))) {
                                                           updateComponents();
                                                       }
                                                   }
                                               }
                                               );
            
            // Initialize the sound icons and listeners.
            soundRecord = new RoundIconButton(startRecording);
            soundPlay = new RoundIconButton(startPlaying);
            soundClear = new RoundIconButton(clearSound);

            soundRecord.setToolTipText(new LocalizedString.Basic(Strings.getDefaultStrings(), "PxSoundEditor.RecordASound"));
            soundPlay.setToolTipText(new LocalizedString.Basic(Strings.getDefaultStrings(), "PxSoundEditor.PlayTheSound"));
            soundClear.setToolTipText(new LocalizedString.Basic(Strings.getDefaultStrings(), "PxSoundEditor.ClearTheSound"));
            
            // All three buttons use the same listener, which dispatches on the event source.
            soundRecord.addActionListener(actionListener);
            soundPlay.addActionListener(actionListener);
            soundClear.addActionListener(actionListener);

            soundRecord.setBorder(new EmptyBorder(0, 0, 0, 0));
            soundPlay.setBorder(new EmptyBorder(0, 0, 0, 0));
            soundClear.setBorder(new EmptyBorder(0, 0, 0, 0));

            clearSoundItem.addActionListener(actionListener);
            selectSoundItem.addActionListener(actionListener);

            // Start the model for sound utilities.
            simpleAudioRecorder = new JavaAudioRecorder();
	
            // Assemble the buttonRow we use to manage sounds.
            this.buttonRow = new JPanel(new GridBagLayout());
            // Record and play sit in columns 0 and 1 with no extra width. A transparent 10x10
            // spacer with weightx 1.0 takes all spare width, which pushes the clear button to the
            // right edge.
            GridBagConstraints constraints = new GridBagConstraints();
            constraints.gridx = 0;
            constraints.gridy = 0;
            constraints.weightx = 0;
            constraints.weighty = 1.0;
            buttonRow.add(soundRecord, constraints);
            ++constraints.gridx;
            buttonRow.add(soundPlay, constraints);
            JComponent fluff = new JPanel();
            fluff.setPreferredSize(new Dimension(10, 10));
            fluff.setOpaque(false);
            constraints.weightx = 1.0;
            ++constraints.gridx;
            buttonRow.add(fluff, constraints);
            ++constraints.gridx;
            constraints.weightx = 0;
            buttonRow.add(soundClear, constraints);
            

        }

	@Override
        public int getEditingPanelAlignment() {
            return 3;
        }
 
        /**
         * Slightly convenient method for getting the audio entry out of 
         * a VisualComponent.
         */
	private AudioEntry getAudioEntry(VisualComponent component) {
	    Object value = component.getValue(AudioUtilities.KEY_AUDIO);
	    if ( value != null ) return (AudioEntry) value;
	    return null;
	}

        /**
         * Get the audio entry related to the currently inspected canvas.
         */
	public AudioEntry getAudioEntry() {
	    // Returns null when no canvas is shown, so callers treat "no canvas" the same as "no
	    // sound".
	    VisualCanvas vc = frame.getCanvas();
	    if ( vc == null ) return null;
	    return getAudioEntry(vc);
	}

	/**
	 * True whenever no playback loop is running. `playSoundRunnable` sets it false and polls it
	 * every 100 ms; `stopSound` and `acceptsSelection` set it true to end the loop. The action
	 * listener reads it to decide whether the play button starts or stops playback.
	 */
	boolean    stopSoundRunning = true;
        /**
         * Captured on every action event. The lock methods and `setAudioInTarget` use these values
         * rather than the current selection, so a recording that finishes on another thread is
         * saved to the canvas it was started for.
         */
        DocumentEditor targetEditor = null;
        VisualCanvas targetCanvas = null;

        LocalizedLabel soundLabel = new LocalizedLabel(Strings.getDefaultStrings(), "PxSoundEditor.Sound");
        RoundIconButton soundPlay;
	RoundIconButton soundRecord;
	RoundIconButton soundClear;
        /**
         * Starts as a single space rather than empty text so the label keeps a line's height
         * before any sound name is shown.
         */
        JLabel status = new JLabel(" ");

        
	/**
	 * Started on a new thread by `playSound`. It holds the sound lock for the whole playback and
	 * polls until stopped or until the clip's time has passed.
	 */
	Runnable playSoundRunnable = new Runnable() {
		public void run() {
		    AudioEntry ae = getAudioEntry();
		    if ( ae != null ) {
                        // When another user holds the sound lock, nothing plays and the controls
                        // are left unchanged.
                        boolean hasLock = startSoundTransaction();
                        if ( !hasLock ) { 
                            return;
                        }
			boolean isTTS = ae instanceof TTSEntry;
			long start = System.currentTimeMillis();
			double duration = -1;
			// Text-to-speech entries keep a duration of -1 because the loop never times them out;
			// only `stopSoundRunning` ends them.
			if ( !isTTS ) duration = 1000 * AudioUtilities.getNaturalDuration(ae);
			// Example: start = 10,000 ms and a natural duration of 2.5 s gives 2,500 ms, so
			// endtime = 10,000 + 2,500 + 100 = 12,600. The 100 ms margin matches one polling
			// interval.
			double endtime = start + duration + 100;
			startPlaying(ae);
			soundPlay.setIcon(stopPlaying);
			status.setText(Strings.Get("PxSoundEditor.Playing"));
			soundClear.setEnabled(false);
			soundRecord.setEnabled(false);
                        clearSoundItem.setEnabled(false);
                        selectSoundItem.setEnabled(false);
			stopSoundRunning = false;
			while ( true ) {
			    if ( stopSoundRunning ) {
				break;
			    } else {
				if ( isTTS ) {
				    // let the tts player figure out when to stop.
				} else if ( ae.isLooping() ) {
				    // For a looping sound, once endtime has passed the player is restarted and the
				    // window moves forward by another duration plus 100 ms, so the loop never ends
				    // by itself.
				    if ( endtime < System.currentTimeMillis() ) {
					start = System.currentTimeMillis();
					endtime = start + duration + 100;
					startPlaying(ae);
				    }
				} else {
				    // A non-looping sound ends the loop at the first poll after endtime, which
				    // falls at most about 100 ms late.
				    if ( endtime < System.currentTimeMillis() ) {
					stopSoundRunning = true;
					break;
				    }
				}
			    }
			    try { 
				// An interrupt does not end playback: the thread yields and keeps polling.
				Thread.sleep(100); 
			    } catch ( InterruptedException e ) { 
				Thread.yield(); 
			    }
			}
			// Cleanup runs after every loop exit. It stops the player, releases the lock and
			// re-enables the controls; the final `updateComponents` then disables whatever the
			// current audio or locks forbid.
			stopSoundRunning = true;
			stopPlaying();
                        stopSoundTransaction();
			soundPlay.setIcon(startPlaying); 
			soundClear.setEnabled(true);
			soundRecord.setEnabled(true);
                        clearSoundItem.setEnabled(true);
                        selectSoundItem.setEnabled(true);
                        PxSoundEditor.this.updateComponents();
		    }
		}
	    };
            /**
             * Handles the sound buttons and the sound menu items.
             */

	ActionListener actionListener = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
                    // Ignores events fired while `updateComponents` is changing icons and enabled
                    // states, so refreshing the controls never triggers play, record or clear.
                    if (adjustingControls > 0) {
                        return;
                    }
                    targetEditor = docManager.getSelectedDocumentEditor();
                    targetCanvas = frame.getCanvas();
		    Object source = e.getSource();
		    if ( source == soundPlay ) {
                        AudioEntry ae = getAudioEntry(frame.getCanvas());
                        if ( ae != null ) {
                            // The play button toggles: it starts a playback thread when none is
                            // running, otherwise it stops playback.
                            if ( stopSoundRunning ) {
                                playSound();
                            } else {
                                stopSound();
                            }
                        }
                    }
		    else if ( source == soundRecord ) {
			// Starting and stopping both run on new threads so the recorder calls and dialogs do
			// not block the event thread. `isRecording` decides which one runs.
			if ( simpleAudioRecorder == null ) return;
			if ( simpleAudioRecorder.isRecording() ) {
			    Thread play = new Thread(stopRecordRunnable);
			    play.start();
			} else {
			    Thread play = new Thread(startRecordRunnable);
			    play.start();
			}
		    }
		    else if ( (source == soundClear)
                            || (source == clearSoundItem))
                    {
                        // The lock is taken before the confirmation dialog so no one else can
                        // change the sound while the user decides. The `finally` releases it on
                        // every exit, including the early return when the user declines.
                        if (!startSoundTransaction()) {
                            return;
                        }
                        try {
                            boolean confirmed = MessageDialog.showWarningDialog(
                                    frame,
                                    Strings.Get("PxSoundEditor.ConfirmRemoveSound"),
                                    true);
                            if (!confirmed) {
                                return;
                            }

                            try {
                                // Passing null removes the sound through a `SetAudio` action; a
                                // failure is logged, and the lock is still released.
                                setAudioInTarget(null);
                            } catch ( Exception ex ) {
                                ErrorManager.println(ex);
                            }
                        } finally {
                            stopSoundTransaction();
                        }
			return;
		    } else if ( source == selectSoundItem ) {
                        // The same lock-then-`finally` pattern as clearing, wrapped around the
                        // replace prompt, the file dialog and the `SetAudio` action.
                        if (!startSoundTransaction()) {
                            return;
                        }
                        try {
                            if ( !replaceSound() ) return;
			
                            FilenameFilter filter = AudioUtilities.getFilenameFilter();
                            File file = MiscFileDialog.openFileDialog(null,
                                                                      appFrame,
                                                                      filter,
                                                                      Strings.Get("PxSoundEditor.AudioFiles"));
                            if ( file == null ) {
                                // Cancelling the file dialog throws `UserCancelledException` out
                                // of the listener, after `finally` has released the lock.
                                throw new UserCancelledException();
                            }
                            else {
                                try {
                                    AudioEntry a;
                                    // Which `AudioEntry` constructor is used depends on whether
                                    // `QTMiddleMan.isQTJavaWorking()` returns true.
                                    if ( QTMiddleMan.isQTJavaWorking() ) {
                                        a = new AudioEntry(0, file, file.getName());
                                    }
                                    else {
                                        a = new AudioEntry(0, file, file.getName(), 0);
                                    }
                                    // A sound loaded from a file never loops by default, the same
                                    // as a recorded one.
                                    a.setLooping(false);
                                    setAudioInTarget(a);
                                    soundPlay.setEnabled(true);
                                }
                                catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                        } finally {
                            stopSoundTransaction();
                        }
                        return;
                    }
		}
	    };

	/**
	 * Runs on its own thread. All controls stay disabled while the recorder is stopped and the
	 * result is resampled and stored; they are restored at the end whether or not this succeeded.
	 */
	Runnable stopRecordRunnable = new Runnable() {
		public void run() {
		    soundPlay.setEnabled(false);
		    soundClear.setEnabled(false);
		    soundRecord.setEnabled(false);
                    clearSoundItem.setEnabled(false);
                    selectSoundItem.setEnabled(false);
		    status.setText(Strings.Get("PxSoundEditor.CleaningUp"));
		    try {
			AudioEntry recorded = null;
			// The check and the stop happen together under the recorder's monitor. If `stopAll`
			// and `acceptsObject` both start a stop thread, only the first collects the entry; the
			// second finds the recorder idle and leaves `recorded` null.
			synchronized ( simpleAudioRecorder ) {
			    if ( simpleAudioRecorder.isRecording() ) {
				simpleAudioRecorder.stopRecording();
				recorded = simpleAudioRecorder.getAudioEntry();
			    }
			}
                        if (recorded != null) {
                            recorded.setName(Strings.Get("PxSoundEditor.Recorded"));
                            recorded.setLooping(false);
                            // The quality comes from the roaming preference "sound.recording",
                            // defaulting to medium. Any value other than low, medium or high is
                            // replaced by medium before resampling.
                            String pref = PreferenceManager.roaming.getString("sound.recording", AudioUtilities.VALUE_QUALITY_MED);
                            if ( !pref.equals(AudioUtilities.VALUE_QUALITY_LOW) 
                                 && !pref.equals(AudioUtilities.VALUE_QUALITY_MED) 
                                 && !pref.equals(AudioUtilities.VALUE_QUALITY_HIGH) ) {
                                pref = AudioUtilities.VALUE_QUALITY_MED;
                            }
                            AudioUtilities.resampleAudioEntry(recorded,pref);
                            try {
                                setAudioInTarget(recorded);
                            } catch ( Exception ex ) {
                                System.err.println("PxSoundEditor.stopRecordRunnable: " + ex);
                            }
			}
		    } catch (Exception e) { e.printStackTrace(); }
		    soundRecord.setIcon(startRecording);
		    soundRecord.setEnabled(true);
		    soundPlay.setEnabled(true);
		    soundClear.setEnabled(true);
                    clearSoundItem.setEnabled(true);
                    selectSoundItem.setEnabled(true);
                    // Releases the lock that `startRecordRunnable` took, so the lock covers the
                    // whole time the recording was running.
                    stopSoundTransaction();
		}
	    };

            /**
             * Is there already a sound? If so, ask if we want to replace it.
             * Returns true if not, or if the user wants to replace the audio.
             * Returns false if the user doesn't want to replace the audio.
             */
            private boolean replaceSound() {
		// There is no prompt when the canvas has no sound yet; the caller simply goes ahead.
		if ( getAudioEntry() == null ) return true;

		int ret = MessageDialog.showDialog(
                        frame,
                        Strings.Get("PxSoundEditor.ChangeSound"),
                        MessageDialog.QUESTION_ICON,
                        Strings.Get("PxSoundEditor.ConfirmChangeSound"), null, // message
                        new String[] { Strings.Get("PxSoundEditor.No"),
                                       Strings.Get("PxSoundEditor.Yes") }, // buttons
                        null, // default button
                        null,
                        null, // long description
                        true);
		// The buttons are No at index 0 and Yes at index 1, so only Yes returns true; any other
		// result, such as closing the dialog, counts as No.
		return ret == 1;
            }
            
	    /**
	     * Starts recording, after asking whether an existing sound
	     * may be replaced.
	     */
	Runnable startRecordRunnable = new Runnable() {
		public void run() {
                    // This lock stays held for the whole recording. It is released by
                    // `stopRecordRunnable`, by the failure path below, or at once if the user
                    // declines to replace the sound.
                    boolean hasLock = startSoundTransaction();
                    if ( !hasLock ) { 
                        return; 
                    }
		    if ( replaceSound() ) {
			soundPlay.setEnabled(false);
			soundClear.setEnabled(false);
			soundRecord.setEnabled(false);
                        clearSoundItem.setEnabled(false);
                        selectSoundItem.setEnabled(false);
			status.setText(Strings.Get("PxSoundEditor.Preparing"));
			try {
			    // On success only the record button is re-enabled, now showing the stop icon.
			    // Play, clear and the menu items stay disabled until the recording is stopped.
			    simpleAudioRecorder.startRecording();
			    status.setText(Strings.Get("PxSoundEditor.Recording"));
			    soundRecord.setIcon(stopRecording);
			    soundRecord.setEnabled(true);
			} catch ( Exception e ) {
                            //Clean up lock, and
			    stopSoundTransaction();

                            //Reset the buttons
			    try {
				// Resets the controls on the event thread and waits for that to finish. Play and
				// clear are enabled only if the canvas already had a sound.
				SwingUtilities.invokeAndWait(new Runnable() {
					public void run() {
					    soundRecord.setIcon(startRecording);
					    soundRecord.setEnabled(true);
					    status.setText(" ");
					    AudioEntry ae = getAudioEntry();
					    soundPlay.setEnabled(ae != null);
					    soundClear.setEnabled(ae != null);
                                                        clearSoundItem.setEnabled(ae != null);
                                                        selectSoundItem.setEnabled(true);
					}
				    });
			    } catch ( Exception ex ) { 
				// not much to do... 
			    }
			    // A `UserFriendlyException` is logged and its message shown in an error dialog;
			    // any other failure only prints a stack trace.
			    if ( e instanceof UserFriendlyException ) {
				ErrorManager.println(e);
				MessageDialog.showErrorDialog(
                                        frame,
                                        e.getMessage());
			    } else {
				e.printStackTrace();
			    }
			}

		    } else {
			stopSoundTransaction();
		    }
		}
	    };

        /**
         * A counter rather than a flag, so nested `updateComponents` calls keep the listener
         * suppressed until the outermost call finishes.
         */
        private int adjustingControls = 0;

        /**
         * Update any of the existing components in this editor.
         */
	@Override
	public void updateComponents() {
            // Incremented before the `try`, so the `finally` decrement also runs for the early
            // return when no documents are open.
            ++adjustingControls;
            try {
		//If there are no open documents, we shouldn't be here.
		if (docManager.getDocumentEditorCount() == 0) {
		    return;
		}

		soundPlay.setIcon(isPlaying() ? stopPlaying : startPlaying);
		boolean isRecording = simpleAudioRecorder.isRecording();
		soundRecord.setIcon(isRecording ? stopRecording : startRecording);
				
                VisualCanvas canvas = frame.getCanvas();
                if ( canvas != null ) {
                    boolean locked = false;
                    // Marks the sound as locked when the action manager reports that the canvas's
                    // sound-property locks are not available.
                    if ( !appFrame.getActionManager().areLocksAvailable(-1L,
                                                                        DocumentNodeLock.lockProperties("Canvas.Sound", canvas)))
                    {
                        locked = true;
                    }

                    status.setText("");
                    AudioEntry ae = getAudioEntry(canvas);
                    if ( ae != null ) {
                        String name = ae.getName();
                        // A name of 45 characters becomes its first 27 characters plus "...", 30
                        // in all; names of up to 30 characters are shown whole.
                        if ( name.length() > 30 ) {
                            name = name.substring(0, 27) + "...";
                        }
                        status.setText(name);
                    }
                
                    // The lock notice replaces the sound name, so a locked canvas never shows its
                    // sound's name.
                    if ( locked ) {
                        status.setText("Locked by team member");
                    }
                
                    // Record stays enabled while a recording is running, as long as the sound is
                    // not locked, because the same button also stops the recording.
                    soundRecord.setEnabled(!locked);
                    soundPlay.setEnabled(ae != null && !locked && !isRecording);
                    soundClear.setEnabled(ae != null && !locked && !isRecording);
                    clearSoundItem.setEnabled(ae != null && !locked && !isRecording);
                    selectSoundItem.setEnabled(!locked && !isRecording);
                }
		
	    } finally {
                --adjustingControls;
            }

	}

	/**
	 * This does playing. It does not do checking of whether there is 
         * audio to play
	 */
	public void playSound() {
	    // The `updateComponents` call below may run before the new thread has started the player,
	    // which is why the runnable sets the stop icon itself once playback begins.
	    Thread play = new Thread(playSoundRunnable);
	    play.start();
            updateComponents();
	}

	/**
	 * Stops any audio playback. Can be called when no audio is playing.
	 */
	public void stopSound() {
	    // The playback loop also calls `stopPlaying` and `stopSoundTransaction` when it exits. The
	    // second calls find the player null and the transaction id at -1, so they do nothing.
	    stopSoundRunning = true; /* cause playSoundRunnable to stop */
	    VisualCanvas vc = frame.getCanvas();
	    // With no canvas, only the flag is set; the player, lock and icon are left for the loop's
	    // own cleanup.
	    if ( vc == null ) return;
	    stopPlaying();
            stopSoundTransaction();
	    soundPlay.setIcon(startPlaying);
            updateComponents();
	}

        /**
         * Stops any audio recording that is happening, or audio playing.
         */
	public void stopAll() {
	    stopSound();
	    // A running recording is stopped and saved on a separate thread, the same way the record
	    // button stops it.
	    if ( simpleAudioRecorder.isRecording() ) {
		Thread play = new Thread(stopRecordRunnable);
		play.start();
	    }
	}

	@Override
	public boolean acceptsSelection() {
	    // Evaluating a selection always ends playback. The editor accepts only in the default
	    // preview mode, and only when the selection is one main image, or two items made of a main
	    // image and a background image.
	    stopSoundRunning = true;
	    if ( ( frame.getVisualCanvasPanel() == null
		   || frame.getVisualCanvasPanel().getMode() != ScrollablePreview.DEFAULT_MODE ) )
		{
		    return false;
		}
	    Object[] sel = getSelectionModel().getSelection();
	    if ( sel.length == 2 ) {
		if ( Pixie.getMainImage(sel) == null || Pixie.getBackgroundImage(sel) == null ) {
		    return false;
		}
	    } else if ( sel.length == 1 ) {
		if ( Pixie.getMainImage(sel) == null ) {
		    return false;
		}
	    } else {
		return false;
	    }
	    return true;
	}

	@Override
	public boolean acceptsObject(DocumentNode obj) {
	    // Offering any object while recording stops the recording on a new thread, which saves it
	    // to the captured target canvas.
	    if ( simpleAudioRecorder != null && simpleAudioRecorder.isRecording() ) {
		Thread play = new Thread(stopRecordRunnable);
		play.start();
	    }
	    return Pixie.isMainImage(obj);
	}

        @Override
        public JComponent[][] getComponents() {
            // Two rows: the sound label with the status text, then the button row spanning the
            // width.
            return new JComponent[][] {{soundLabel, status}, {buttonRow}};
        }
        
        @Override
        public boolean addToInspector(InspectorLayout layout) {
            layout.addRow(soundLabel, status, true);
            layout.addRow(buttonRow, 0, true);
            return true;
        }


	@Override
	public void updateObjectMenu(JMenu menu) {
            // The menu items are added only when the editor is shown, and a separator is inserted
            // only if the menu already has items.
            if (!shouldShow()) {
                return;
            }

            if (menu.getItemCount() > 0) {
                menu.addSeparator();
            }
            menu.add(clearSoundItem);
            menu.add(selectSoundItem);
	}

        @Override
        public void updateEditorLocale(Locale l) {
            super.updateEditorLocale(l);
            clearSoundItem.updateLocale(l);
            selectSoundItem.updateLocale(l);
        }

        //
        // Support routines
        //
    
        /**
         * Sets the target of this editor to the given sound.
         */
        private void setAudioInTarget(AudioEntry newAudio) throws LockedException {
            // The change is dropped without notice if the captured editor is no longer open in the
            // document manager, for example when its document was closed during a recording.
            // Performing the action through the action manager is what triggers the `SetAudio`
            // listener and its refresh.
            if ( this.docManager.containsDocumentEditor(this.targetEditor) ) {
                SetAudio action = new SetAudio(
                        this.targetEditor.getActionManager().newActionContext(),
                        new Object[] {targetCanvas},
                        newAudio,
                        null);

                this.targetEditor.getActionManager().perform(action);
            }
        }

         /**
          * Start playing the given sound, stopping any sound that is currently playing.
          */
	private void startPlaying(AudioEntry ae) {
	    // The previous player is stopped first, so at most one player is referenced at a time.
	    stopPlaying();
            try {
                simpleAudioPlayer = SimpleAudioPlayer.getAudioPlayer(ae.getFile());
                if ( simpleAudioPlayer != null ) {
                    simpleAudioPlayer.start();
                }
            } catch ( Throwable e ) {
                // Any failure, including errors, is logged and leaves the player null, so
                // `isPlaying` reports false.
                ErrorManager.println(e);
                simpleAudioPlayer = null;
            }
	}
    
        /**
         * Stop playing any current sound.
         */
	private void stopPlaying() {
	    if ( simpleAudioPlayer != null ) {
		try { simpleAudioPlayer.stop(); }
		catch (Exception e) { ErrorManager.println(e);}
	    }
	    simpleAudioPlayer = null;
	}

        /**
         * Is the sound currently playing?
         */
	private boolean isPlaying() {
	    if ( simpleAudioPlayer != null) return true;
	    return false;
	}

        /**
         * Start a TEMPORARY transaction that prevents other users from smoothly interacting on the sound.
         */
        private boolean startSoundTransaction() {
            // A new id is generated for each attempt, but it is stored only when the locks are
            // acquired; a failed attempt leaves `currentTransactionID` as it was.
            long transactionID = Action.ActionIDGenerator.nextLong();
            boolean locked = appFrame.getActionManager()
                    .acquireLocks(transactionID, 
                    DocumentNodeLock.lockProperties("Canvas.Sound", targetCanvas));
            
            if (locked) {
                currentTransactionID = transactionID;
            }
            return locked;
        }

        /**
         * Stop a TEMPORARY transaction that prevents other users from smoothly interacting on the sound.
         */
        private boolean stopSoundTransaction() {
            // Returns false without contacting the action manager when no sound lock is held.
            if (currentTransactionID == -1) {
                return false;
            }
            
            if (appFrame == null
                    || appFrame.getActionManager() == null) 
            {
                return false;
            }

            boolean released = appFrame.getActionManager()
                    .releaseLocks(currentTransactionID,
                    DocumentNodeLock.lockProperties("Canvas.Sound", targetCanvas));
            
            // If the release fails, the id is kept so a later call can try to release the same
            // transaction again.
            if (released) {
                currentTransactionID = -1;
            }
            return released;
        }
}
