/*
 * Full-screen slideshow control bar. It builds toolbar buttons and key bindings for page
 * navigation, play/pause, volume and slideshow preferences, and drives two playbacks: the page
 * playback from VisualPlayback, and a lazily created master Playback that carries the background
 * sound. While the full-screen window is shown, it swaps in its own feedback manager, a small
 * fading error display and an internal-frame dialog factory, and it restores the originals when
 * the window is hidden. The preferences dialog locks the document and blocks inside the window
 * while playback is paused, and on OK it applies the edited settings through an undoable action.
 * Hiding the window while no preferences dialog is open disposes both playbacks for good.
 */
package com.t4l.ib.pixie;

import com.obberex.swing.DialogFooter;
import com.t4l.util.WatchableVector;
import com.t4l.OSTricks;
import com.t4l.Tech4Learning;
import com.t4l.UserFriendlyException;
import com.t4l.action.Action;
import com.t4l.action.ActionHook;
import com.t4l.action.LockedException;
import com.t4l.audio.AudioEntry;
import com.t4l.audio.AudioUtilities;
import com.t4l.audio.VolumeControl;
import com.t4l.border.PartialLineBorder;
import com.t4l.collaboration.locking.DocumentNodeLock;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.swing.HeaderLabelFactory;
import com.t4l.doc.swing.Inspector;
import com.t4l.editor.Editor;
import com.t4l.error.ErrorHandler;
import com.t4l.error.ErrorManager;
import com.t4l.error.IgnorableErrorHandler;
import com.t4l.i18n.LocalizedButton;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.i18n.LocalizedString;
import com.t4l.io.MiscIO;
import com.t4l.slideshow.FullScreenWindow;
import com.t4l.slideshow.VisualCanvasSlideShowSettings;
import com.t4l.slideshow.action.ReplaceSettingsSlideShowAction;
import com.t4l.slideshow.editor.SlideShowEditor;
import com.t4l.swing.AbstractDialog;
import com.t4l.swing.AbstractDialogFactory;
import com.t4l.swing.BlockingWindow;
import com.t4l.swing.FeedbackManager;
import com.t4l.swing.SmallViewFeedbackManager;
import com.t4l.timing.AudioScheduleItem;
import com.t4l.timing.Playback;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.swing.VisualCanvasPanel;
import com.t4l.visual.timing.VisualPlayback;

import java.awt.AWTEvent;
import java.awt.ActiveEvent;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.EventQueue;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.MenuComponent;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.Collection;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

public class PixieFullScreenControlBar extends PixieStatusBar {
	/**
	 * Created in installUI, and bound both to buttons and to key strokes on vcp, so a button and
	 * its shortcut run the same code.
	 */
	AbstractAction fullScreenPreviousAction, toggleVolumeAction, showPrefsAction, fullScreenNextAction;
	
	/**
	 * Created in installUI from frame.actions; updateControls shows only one of playButton and
	 * pauseButton at a time.
	 */
	LocalizedButton saveButton, 
					prefsButton, 
					volumeButton, 
					pauseButton, 
					playButton;
	
	/**
	 * Installed on the frame only while the bar is active, see setActive.
	 */
	SmallViewFeedbackManager feedbackManager;
	
	/**
	 * Holds up to three non-ignorable throwables and shows the oldest in a label. It fades the
	 * label in, keeps it for MAX_DURATION ms after first display, then fades it out and drops the
	 * record once it is fully transparent.
	 */
	static class SmallErrorHandler extends JComponent implements ErrorHandler {
		private static final long serialVersionUID = 1L;
		/**
		 * Milliseconds counted from a record's first display, fade-in included, before fade-out
		 * starts.
		 */
		private static long MAX_DURATION = 4000;
		
		class ThrowableRecord {
			final Throwable throwable;
			final long timeRecorded;
			/**
			 * -1 means not shown yet; updateComponents stamps the time on the first pass that
			 * shows this record.
			 */
			long displayedAt = -1;
			
			ThrowableRecord(Throwable throwable, long timeRecorded) {
				this.throwable = throwable;
				this.timeRecorded = timeRecorded;
			}
		}
		
		/**
		 * Every refresh path goes through invokeLater, so the label and the record list change
		 * only on the event thread.
		 */
		Runnable updateComponentsRunnable = new Runnable(){
			public void run() {
				updateComponents();
			}
			
		};
		WatchableVector records = new WatchableVector();
		ListDataListener listDataListener = new ListDataListener() {
			public void contentsChanged(ListDataEvent e) {
				SwingUtilities.invokeLater(updateComponentsRunnable);
			}

			public void intervalAdded(ListDataEvent e) {
				contentsChanged(e);				
			}

			public void intervalRemoved(ListDataEvent e) {
				contentsChanged(e);				
			}
		};
		/**
		 * Each 50 ms tick moves alpha by 10, so a full fade from 255 to 0 takes 26 ticks, about
		 * 1.3 s. updateComponents starts the timer while records exist and stops it once the list
		 * is empty.
		 */
		Timer timer = new Timer(50, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				SwingUtilities.invokeLater(updateComponentsRunnable);				
			}
		});
		
		JLabel label = new JLabel();
		
		SmallErrorHandler() {
			 records.addListDataListener(listDataListener);
			 
			 setLayout(new GridBagLayout());
			 GridBagConstraints c = new GridBagConstraints();
			 c.weightx = 1;
			 c.weighty = 1;
			 c.fill = GridBagConstraints.BOTH;
			 c.gridx = 0;
			 c.gridy = 0;
			 add(label, c);
		}
		
		/**
		 * Returning false declines the throwable so other handlers can take it: this happens for
		 * every Error, and when three records are already queued. Ignorable throwables return true
		 * without being recorded, so they are swallowed silently.
		 */
		public boolean handleThrowable(Object source, Throwable t) {
			if(t instanceof Error) return false;
			if(records.size() > 2) return false;
			if(!IgnorableErrorHandler.isIgnorable(t)) 
				records.add(new ThrowableRecord(t, System.currentTimeMillis()));
			return true;
		}

		/**
		 * Only a UserFriendlyException shows its own message; anything else shows the generic
		 * localized text.
		 */
		protected String getText(Throwable t) {
			if(t instanceof UserFriendlyException) {
				return t.getLocalizedMessage();
			}
			return Strings.Get("unknownError");
		}
		
		/**
		 * Alpha carries over between records. After one is removed at alpha 0, the next fades in
		 * from 0, for example 0, 10, 20 … capped at 255. Fade-out steps down the same way, clamped
		 * at 0 (…15, 5, 0), and the record is removed on the tick that reaches 0.
		 */
		protected void updateComponents() {
			synchronized(records) {
				setVisible(records.size() > 0);
				if(records.size() > 0) {
					timer.start();
					long t = System.currentTimeMillis();
					
					ThrowableRecord record = (ThrowableRecord)records.get(0);
					if(record.displayedAt == -1) record.displayedAt = t;
					label.setText(getText(record.throwable));
					long elapsed = t - record.displayedAt;
					
					if(elapsed > MAX_DURATION) {
						Color c = label.getForeground();
						c = new Color(c.getRed(), c.getGreen(), c.getBlue(), Math.max(c.getAlpha() - 10, 0));
						label.setForeground(c);
						
						if(c.getAlpha() == 0) records.remove(0);
					} else {
						Color c = label.getForeground();
						c = new Color(c.getRed(), c.getGreen(), c.getBlue(), Math.min(c.getAlpha() + 10, 255));
						label.setForeground(c);
					}
				} else {
					timer.stop();
				}
				
				JComponent parent = (JComponent)getParent();
				// Publishes the current visibility on the parent as a client property, updated on
				// every refresh.
				if(parent != null) parent.putClientProperty("FloatingBarLayout.forceVisible", new Boolean(isVisible()));
			}
		}
		
	}
	
	/**
	 * Registered on masterVolume for each background audio entry created; each volume change
	 * reruns refreshBackgroundAudio, which reapplies the combined volume.
	 */
	class ChangeMasterAudioVolumeListener implements ChangeListener
	{
		AudioEntry masterAudio;
		public ChangeMasterAudioVolumeListener(AudioEntry masterAudio)
		{
			this.masterAudio = masterAudio;
		}
		
		public void stateChanged(ChangeEvent e)
		{
			refreshBackgroundAudio();
		}
	}
	
	/**
	 * Pause and play route through setPaused. The save button is only deselected here.
	 * updateControls is deferred so it runs after this event has finished.
	 */
	ActionListener buttonListener = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			Object source = e.getSource();
			if(source == pauseButton) {
				setPaused(true);
			} else if(source == playButton) {
				setPaused(false);
			} else if(source == saveButton) {
				saveButton.setSelected(false); 
			}
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					updateControls();					
				}
			});
		}
	};
	
	/**
	 * Made the global dialog factory while the bar is active, so dialogs open as internal frames
	 * inside the full-screen window.
	 */
	AbstractDialogFactory customDialogFactory = new InternalFrameDialogFactory();
	
	class InternalFrameDialogFactory extends AbstractDialogFactory
	{
		public AbstractDialog createDialog(Component c)
		{
			return new InternalFrameDialog();
		}
	}
	
	/**
	 * Modal dialog hosted in the window's layered pane: a BlockingWindow on the palette layer sits
	 * under this frame on the modal layer and covers the whole window while the dialog shows.
	 */
	class InternalFrameDialog extends JInternalFrame implements AbstractDialog 
	{
		private static final long serialVersionUID = 1L;
		final BlockingWindow blocker = new BlockingWindow();
		
		/**
		 * Records whether this dialog did the pausing, so closing it resumes playback only if it
		 * was the one that paused it.
		 */
		boolean paused = false;
		
		public InternalFrameDialog() 
		{
			blocker.setVisible(false);
			window.getLayeredPane().add(blocker, JLayeredPane.PALETTE_LAYER);
			window.getLayeredPane().add(this, JLayeredPane.MODAL_LAYER);
			if(!OSTricks.usingMac) setFrameIcon(new ImageIcon(Tech4Learning.frameIconImage));
		}
		
	  /**
	   * With null the dialog is centred in its parent; for example a 1024x768 parent and a 400x330
	   * dialog give (312, 219).
	   */
	  public void setLocationRelativeTo(Component w) {
	  	int width = getWidth();
	  	int height = getHeight();
	  	
    	if(w == null) {	  	
	  		Dimension parentSize = getParent().getSize();
	  		setLocation(parentSize.width/2 - width/2, parentSize.height/2 - height/2);
	  		return;
	  	}
	  	
	  	Point center = new Point(w.getWidth()/2, w.getHeight()/2);
	  	SwingUtilities.convertPoint(w, center, this);	  	
	  	setLocation(center.x - width/2, center.y - height/2);
	  	
	  }
		
		/**
		 * Showing pauses any running playback, then sizes the blocker to the window and enters
		 * makeModal, so this call does not return until the dialog is hidden. Hiding resumes
		 * playback if this dialog paused it and gives focus back to vcp.
		 */
		public void setVisible(boolean b) 
		{
			if(b) {
				if(!isPaused()) {
					paused = true;
					setPaused(true);
				}
				
				fixBackgroundColor(getContentPane());
				((JComponent)getContentPane()).setOpaque(true);   
			}
			Dimension d = new Dimension(window.getWidth(), window.getHeight());
			
			if(blocker != null) {
				blocker.setSize(d);
				blocker.setVisible(b);
			}
			
			super.setVisible(b);
			
      // Must follow super.setVisible, because the modal loop runs only while the frame is showing.
      if(b && blocker != null) makeModal();
			
			if(!b) {
				if(paused) setPaused(false);
				vcp.requestFocus();
			}
		}
		
		/**
		 * On the event thread it pumps the system queue itself until the frame stops showing, so
		 * the UI stays responsive while the caller is blocked. Off the event thread it polls every
		 * 10 ms instead. An interrupt ends the wait early.
		 */
		protected void makeModal() 
		{
      try {
      	if(SwingUtilities.isEventDispatchThread()) {
          EventQueue theQueue = getToolkit().getSystemEventQueue();
          while (isShowing()) {
              AWTEvent event = theQueue.getNextEvent();
              Object source = event.getSource();
              if (event instanceof ActiveEvent) {
                  ((ActiveEvent)event).dispatch();
                  continue;
              }
              if (source instanceof Component) {
              	Component comp = (Component)source;
                  comp.dispatchEvent(event);
                  continue;
              }
              if (source instanceof MenuComponent) {
              	((MenuComponent)source).dispatchEvent(event);
                  continue;
              }
              System.err.println("Unable to dispatch: " + event);
          }
        } else {
        	while(isShowing()) {
        		 try {
						Thread.sleep(10);
					} catch(Exception e) {}
        	}
        }
      } catch (InterruptedException ignored) { }
		}
		
		private Color panelBackground = UIManager.getColor("Panel.background");
		/**
		 * A plain Color built from the same RGB. Unlike a UIResource value the look and feel may
		 * supply, components keep it when their UI is updated.
		 */
		private Color goodBackground = new Color(panelBackground.getRed(), panelBackground.getGreen(), panelBackground.getBlue());
		
		//replaces the look-and-feel panel color with a plain copy of it, recursively
		private void fixBackgroundColor(Component c) 
		{
			if(c.getBackground().equals(panelBackground))
				c.setBackground(goodBackground);
				
			if(c instanceof Container) 
			{
				Container container = (Container)c;
				for(int a = 0; a < container.getComponentCount(); a++) fixBackgroundColor(container.getComponent(a));
			}
		}
	}
	
	/**
	 * Set once the window is hidden outside a preferences session and never cleared; after that
	 * getPlayback returns null.
	 */
	private boolean disposed = false;
	/**
	 * Count of open preference dialogs, raised around the blocking setVisible so componentHidden
	 * does not dispose the playbacks meanwhile.
	 */
	private int showingPreferences = 0;
	
	private Playback masterPlayback;
	
	protected FullScreenWindow window;

	/**
	 * Shared by the page playback (see getPlayback) and the background audio; toggleVolume sets it
	 * to 0 or 1.
	 */
	VolumeControl masterVolume = new VolumeControl();
	
	SmallErrorHandler errorHandler;
	
	/**
	 * Captured at construction and put back by setActive(false).
	 */
	AbstractDialogFactory originalDialogFactory;
	FeedbackManager originalFeedbackManager;
	
	private static final long serialVersionUID = 1L;
	
	public PixieFullScreenControlBar(PixieFrame frame, FullScreenWindow window, VisualCanvasPanel vcp) {
		super(frame, vcp);
		this.window = window;
		// Uses the buttons assigned in installUI, so they must exist by this point.
		updateControls();
		
		saveButton.addActionListener(buttonListener);
		playButton.addActionListener(buttonListener);
		pauseButton.addActionListener(buttonListener);
		
		vcp.addPropertyChangeListener(new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent evt) {
				if("VisualCanvas Property".equals(evt.getPropertyName())) updateControls();
			}
		});
		
		originalFeedbackManager = frame.getFeedbackManager();
		originalDialogFactory = AbstractDialogFactory.getGlobal();
		
		// Showing activates the bar. Hiding deactivates it and, unless preferences are open,
		// disposes both playbacks and marks the bar disposed.
		window.addComponentListener(new ComponentAdapter() {
			public void componentShown(ComponentEvent e) {
				setActive(true);
			}

			public void componentHidden(ComponentEvent e) {
				if(showingPreferences == 0) {
					
					Playback pb1 = getPlayback();
					Playback pb2 = getMasterPlayback();
					
					if(pb1 != null) pb1.dispose();
					if(pb2 != null) pb2.dispose();
					
					disposed = true;
				}
				setActive(false);
			}
		});
		
		masterVolume.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				updateControls();					
			}			
		});
		
		// Schedules the background sound from the current slideshow settings.
		refreshBackgroundAudio();
	}
	
	private boolean active = false;
	
	/**
	 * Calls with an unchanged value are ignored, so handlers are never added or removed twice.
	 */
	private void setActive(boolean b) {
		if(active == b) return;
		active = b;
		if(b) {
			frame.setFeedbackManager(feedbackManager);
			ErrorManager.addErrorHandler(errorHandler);
			AbstractDialogFactory.setGlobal(customDialogFactory);
		} else {
			frame.setFeedbackManager(originalFeedbackManager);
			AbstractDialogFactory.setGlobal(originalDialogFactory);
			ErrorManager.removeErrorHandler(errorHandler);
		}
	}
	
	private AudioEntry definedBackgroundAudio = null;
	/**
	 * A disabled background sound is treated as no file. An existing entry is kept when sound is
	 * enabled and MiscIO.equals matches it with the configured file; otherwise resetPage runs on
	 * the master playback and the entry is dropped. A new entry is scheduled at time 0. Looping
	 * stretches its duration to 100000 times its natural length, so a 30 s clip runs for 3,000,000
	 * s, about 34.7 days. Volume is master times settings volume, for example 1 × 0.6 = 0.6, and 0
	 * with the master volume muted.
	 */
	protected void refreshBackgroundAudio()
	{
		DocumentEditor docEditor = vcp.getDocumentEditor();
		
		VisualCanvasSlideShowSettings settings = SlideShowEditor.getSlideShowSettings(docEditor);
		
		File file = settings.getBackgroundSoundFile();
		boolean playAudio = settings.isUsingBackgroundSound();
		
		if(!playAudio) file = null;
		
		if(definedBackgroundAudio != null)
		{
			if(playAudio && MiscIO.equals(definedBackgroundAudio.getFile(), file, 16384L))
			{
				//don't need to redo the one thats' there..
				file = null;
			}
			else
			{
				getMasterPlayback().resetPage();
				definedBackgroundAudio = null;
			}
		}
		
		
		if(file != null) {
			definedBackgroundAudio = AudioUtilities.createAudioEntry(file, file.getName());
			if(definedBackgroundAudio != null) {
				
				definedBackgroundAudio.setLooping(settings.isLooping());
				if(definedBackgroundAudio.isLooping()) {
					definedBackgroundAudio.setDuration(definedBackgroundAudio.getNaturalDuration() * 100000d);
				}
				masterVolume.addChangeListener(new ChangeMasterAudioVolumeListener(definedBackgroundAudio));
				
				AudioScheduleItem item = new AudioScheduleItem(definedBackgroundAudio);
				getMasterPlayback().addScheduleItem(item, 0, false);
			}
		}
		if(definedBackgroundAudio != null)
		{
			definedBackgroundAudio.setVolume(masterVolume.get() * settings.getBackgroundSoundVolume());
		}
	}
	
	/**
	 * Pauses or resumes both playbacks together; the page playback is skipped once disposed.
	 */
	public void setPaused(boolean b) {	
		VisualPlayback playback = getPlayback();
		if(playback != null) playback.setPaused(b);
		
		Playback masterPlayback = getMasterPlayback();
		if(masterPlayback != null) masterPlayback.setPaused(b);
		
		updateControls();
	}
	
	/**
	 * getMasterPlayback creates the master playback on demand, so the answer comes from it.
	 */
	public boolean isPaused() {
		Playback masterPlayback = getMasterPlayback();
		if(masterPlayback != null) {
			return masterPlayback.isPaused();
		}
		
		VisualPlayback playback = getPlayback();
		if(playback != null) return playback.isPaused();
		return true;
	}
	
	/**
	 * Reapplies masterVolume on every call, so page audio follows the volume toggle.
	 */
	protected VisualPlayback getPlayback() {
		if(disposed) return null;
		VisualPlayback pb = VisualPlayback.get(frame, vcp);
		
		pb.setVolumeControl(masterVolume);
		
		return pb;
	}
	
	protected Playback getMasterPlayback() {
		if(masterPlayback == null) {
			masterPlayback = new Playback();
		}
		return masterPlayback;
	}
	
	/**
	 * The view buttons stay fixed on the show view. With no playback, paused counts as false, so
	 * the pause button is the one shown.
	 */
	protected void updateControls() {	
		super.updateControls();
		
		viewShowButton.setSelected(true);
		viewPageButton.setSelected(false);
		viewStoryboardButton.setSelected(false);
		
		VisualPlayback playback = getPlayback();
		boolean paused = playback == null ? false : playback.isPaused();

		pauseButton.setVisible(!paused);
		playButton.setVisible(paused);
		
		volumeButton.setSelected(masterVolume.get() > 0.5);
	}
	
	/**
	 * Builds the buttons, the navigation, preferences and volume actions, the key bindings and the
	 * layout.
	 */
	protected void installUI()
	{
		saveButton = frame.actions.makeToolbarButton(frame.actions.saveImage, false, true);								
		prefsButton = frame.actions.makeToolbarButton(frame.actions.slideshowPrefs, false, false);
		volumeButton = frame.actions.makeToolbarButton(frame.actions.volume, false, false);
		pauseButton = frame.actions.makeToolbarButton(frame.actions.slideshowPause, false, false);
		playButton = frame.actions.makeToolbarButton(frame.actions.slideshowPlay, false, false);
		
		feedbackManager= new SmallViewFeedbackManager();
		errorHandler = new SmallErrorHandler();
		
		// Moves to the next canvas; this does nothing at the last page or when no canvas is set.
		fullScreenNextAction = new AbstractAction(nextPageButton.getText(), nextPageButton.getIcon()) {
			private static final long serialVersionUID = 1L;
			public void actionPerformed(ActionEvent e) {
				VisualCanvas vc = vcp.getCanvas();
				if(vc != null) {
					VisualCanvas next = vc.getNextCanvas();
					if(next != null) vcp.setCanvas(next);
				}
			} 
		};
		
		fullScreenPreviousAction = new AbstractAction(previousPageButton.getText(), previousPageButton.getIcon()) {
			private static final long serialVersionUID = 1L;
			public void actionPerformed(ActionEvent e) {
				VisualCanvas vc = vcp.getCanvas();
				if(vc != null) {
					VisualCanvas previous = vc.getPreviousCanvas();
					if(previous != null) vcp.setCanvas(previous);
				}
			} 
		};
		
		showPrefsAction = new AbstractAction(prefsButton.getText(), prefsButton.getIcon()) {
			private static final long serialVersionUID = 1L;
			public void actionPerformed(ActionEvent e) {
				showPreferences();
			}
		};
		
		toggleVolumeAction = new AbstractAction(volumeButton.getText(), volumeButton.getIcon()) {
			private static final long serialVersionUID = 1L;
			public void actionPerformed(ActionEvent e) {
				toggleVolume();
			}
		};
		
		prefsButton.setAction(showPrefsAction);
		nextPageButton.setAction(fullScreenNextAction);
		previousPageButton.setAction(fullScreenPreviousAction);
		volumeButton.setAction(toggleVolumeAction);
		
		// The platform menu modifier: Ctrl on Windows, Command on macOS.
		int shortcutKeyMask = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();
		VisualCanvasPanel.defineAction(vcp, KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, shortcutKeyMask), fullScreenNextAction);
		VisualCanvasPanel.defineAction(vcp, KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, shortcutKeyMask), fullScreenPreviousAction);
		// Event.SHIFT_MASK is 1, the same bit as InputEvent.SHIFT_MASK, and it does not overlap
		// the Ctrl or Meta masks, so adding them combines Shift with the shortcut modifier.
		VisualCanvasPanel.defineAction(vcp, KeyStroke.getKeyStroke(KeyEvent.VK_PERIOD, Event.SHIFT_MASK + shortcutKeyMask), fullScreenNextAction);
		VisualCanvasPanel.defineAction(vcp, KeyStroke.getKeyStroke(KeyEvent.VK_COMMA, Event.SHIFT_MASK + shortcutKeyMask), fullScreenPreviousAction);
		VisualCanvasPanel.defineAction(vcp, KeyStroke.getKeyStroke(KeyEvent.VK_PERIOD, shortcutKeyMask), toggleVolumeAction);
		// Space toggles pause, except while a text box is being edited, so typing a space is not
		// taken as a command.
		VisualCanvasPanel.defineAction(vcp, KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, 0), new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				if(!vcp.isTextBoxInEditingMode()) setPaused(!isPaused());
			}
		});
		
		setLayout(new GridBagLayout());
		
		add(saveButton, 16, 4, false);
		add(prefsButton, 4, 16, false);
		
		addSeparator();
		
		add(viewLabel, 16, 24, false);
		add(viewPageButton, 4, 4, false);
		add(viewStoryboardButton, 4, 4, false);
		add(viewShowButton, 4, 0, false);				
		
		addSeparator();
		
		add(talkButton, 16, 4, false);
		add(volumeButton, 4, 4, false);
		add(feedbackManager, 16, 16, false);
		add(errorHandler, 16, 16, false);
		
		addGap();
		
		add(pageLabel, 16, 4, false);
		add(previousPageButton, 4, 4, false);
		add(playButton, 4, 4, false);
		add(pauseButton, 4, 4, false);
		add(nextPageButton, 4, 16, false);
		
		saveButton.setToolTipText(new LocalizedString.Basic("Pixie.fullscreen.saveTip"));
		saveButton.setText(new LocalizedString.Basic("Pixie.fullscreen.save"));
		setBorder(new PartialLineBorder(new Color(0x577DAE), true, false, false, false));
	}
	
	/**
	 * Any volume above 0.5 mutes it, and anything else sets full volume; for example 0.5 becomes
	 * 1.
	 */
	protected void toggleVolume() {
		float v = masterVolume.get();
		if(v > 0.5) {
			masterVolume.set(0f);
		} else {
			masterVolume.set(1f);
		}
	}

	/**
	 * Locks the whole document under a fresh transaction ID and returns silently if the locks
	 * cannot be taken. Edits go to a clone of the settings, so the document changes only on OK.
	 */
	protected void showPreferences() {		
		long transactionID = Action.ActionIDGenerator.nextLong();
		
		//acquire locks on everything, starting from the document root, for the whole session
		Collection<? extends DocumentNodeLock.LockProperties> locks = DocumentNodeLock.lockProperties(frame.getDocumentEditor().getDocument().getRoot());
		boolean acquired = frame.getActionManager().acquireLocks(transactionID, locks);
		if(!acquired) {
			//we couldn't acquire the necessary locks..
			return;
		}
				
		Inspector inspector = new Inspector(frame) {
			private static final long serialVersionUID = 1L;
			
			protected Editor[] createEditors() {
				return new Editor[0];
			}
		};
		
		HeaderLabelFactory headerLabelFactory = new HeaderLabelFactory() {
			public LocalizedLabel createHeader(LocalizedString text) {
				LocalizedLabel label = new LocalizedLabel(text);
				Color c = UIManager.getColor("Panel.background");
				if(c == null) c = Color.gray;
				// Header background is the panel colour darkened by 20 per channel, clamped at 0;
				// for example (238, 238, 238) becomes (218, 218, 218).
				c = new Color(Math.max(0, c.getRed() - 20), Math.max(0, c.getGreen() - 20), Math.max(0, c.getBlue() - 20));
				label.setBackground(c);
				label.setOpaque(true);
				label.setBorder(new EmptyBorder(3, 5, 3, 5));
				label.putClientProperty("standardize", Boolean.FALSE);
				label.putClientProperty("tintable", Boolean.FALSE);
				label.putClientProperty("JComponent.sizeVariant", "small");
				return label;
			}			
		};
		inspector.setHeaderLabelFactory(headerLabelFactory);
		
		DocumentEditor docEditor = vcp.getDocumentEditor();
		VisualCanvasSlideShowSettings oldSettings = SlideShowEditor.getSlideShowSettings(docEditor);
		VisualCanvasSlideShowSettings editableSettings = oldSettings.cloneSettings();
		
		SlideshowInspectorSheet sheet = new SlideshowInspectorSheet(frame, inspector, editableSettings);
		inspector.addSheet(sheet);
		
		inspector.updateSheet();
		sheet.updateEditors(true);
		
		// Width is the larger of the main inspector's maximum width and the sheet's preferred
		// width; height is fixed at 330.
		Dimension size = new Dimension(Math.max(frame.getInspector().getMaximumWidth(), sheet.getContents().getPreferredSize().width), 330);
		inspector.setPreferredSize(size);
		
		JPanel realContent = new JPanel(new GridBagLayout());
		DialogFooter footer = DialogFooter.createDialogFooter(new JComponent[0], DialogFooter.OK_CANCEL_OPTION,
																				DialogFooter.OK_OPTION, 1);
		
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 1;
		c.weighty = 1;
		c.fill = GridBagConstraints.BOTH;
		c.insets = new Insets(10, 10, 10, 10);
		realContent.add(inspector, c);
		
		c.gridy++;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.weighty = 0;
		realContent.add(footer, c);
				
		// While the bar is active this is customDialogFactory. Its setVisible blocks until the
		// dialog closes, so the footer's selection can be read right after.
		AbstractDialog dialog = AbstractDialogFactory.getGlobal().createDialog(window);
		dialog.getContentPane().add(realContent);
		dialog.pack();
		dialog.setLocationRelativeTo(null);
		showingPreferences++;
		try {
			dialog.setVisible(true);
		} finally {
			showingPreferences--;
		}
		
		// Any close other than OK, including Cancel or closing the frame, takes the release
		// branch. On OK the locks are released by the action hook, or by the catch if perform
		// throws LockedException.
		if(footer.getLastSelectedComponent() == footer.getButton(DialogFooter.OK_OPTION)) {
			// The editor is fetched again from vcp, so the action goes to the editor vcp holds
			// after the dialog closes.
			docEditor = vcp.getDocumentEditor();
			Action.InitiatingActionContext context= docEditor.getActionManager().newActionContext();
			try {
				Action action = new ReplaceSettingsSlideShowAction(context, editableSettings);
				
				// On success the hook releases the locks and reloads the background sound under
				// the new settings.
				action.addActionHook(new ActionHook() {
					public void run(Action.ActionContext context, Action action) {
						context.getDocumentEditor().getActionManager().releaseLocks(transactionID, locks);
						refreshBackgroundAudio();
					}
				});
				
				docEditor.getActionManager().perform(action);
			} catch (LockedException e) {
				e.printStackTrace();
				frame.getActionManager().releaseLocks(transactionID, locks);
			}
		} else {
			//release the locks now..
			frame.getActionManager().releaseLocks(transactionID, locks);
		}
	}
	
	/**
	 * Walks the component tree recursively: every JPanel gets the colour and becomes opaque, and
	 * other JComponents are only descended into.
	 */
	protected void setBackground(JComponent jc, Color background)
	{
		if(jc instanceof JPanel)
		{
			jc.setBackground(background);
			jc.setOpaque(true);
		}

		
		for(int a = 0; a < jc.getComponentCount(); a++)
		{
			if(jc.getComponent(a) instanceof JComponent)
			{
				setBackground((JComponent)jc.getComponent(a), background);
				
			}
		}
	}
	
}
