/*
 * Shows the canvases of a VisualCanvasGroup as a list of thumbnails, and overlays a small
 * play/stop button on each cell whose canvas has an audio file that SimpleAudioPlayer supports.
 * Renames, deletes and drag reorders become actions performed through the frame's ActionManager,
 * and ActionManager events for changed nodes repaint the matching row. Changes to selection,
 * hierarchy, size, position or model contents all lead to updateButtonDecorations, which places or
 * hides the button for each row. All buttons share one static audio player; lock transactions
 * taken before playback are kept in a static set that stopAllPlayback releases. Name editing holds
 * its own lock transaction from acquireNameEditingLocks until releaseNameEditingLocks.
 */
package com.t4l.visual.swing;

import com.google.common.collect.Sets;
import com.t4l.action.Action;
import com.t4l.action.ActionManager;
import com.t4l.action.ActionManagerEvent;
import com.t4l.action.ActionManagerListener;
import com.t4l.action.LockedException;
import com.t4l.action.RemoveAction;
import com.t4l.audio.AudioEntry;
import com.t4l.audio.SimpleAudioPlayer;
import com.t4l.awt.SimpleTextBox;
import com.t4l.collaboration.locking.DocumentNodeLock;
import com.t4l.collaboration.locking.Lock;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.doc.swing.Inspector;
import com.t4l.editor.Editor;
import com.t4l.error.ErrorManager;
import com.t4l.i18n.LocalizedButton;
import com.t4l.image.ImageFactory;
import com.t4l.image.ImageUtilities;
import com.t4l.swing.PaddedIcon;
import com.t4l.swing.ThumbnailComponent;
import com.t4l.swing.library.LibraryFileLabel;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeUtils;
import com.t4l.tree.action.ChangeOrderAction;
import com.t4l.util.BasicWeaklyReferencedChangeListener;
import com.t4l.util.Nameable;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.action.SetNameAction;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Random;
import java.util.Set;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.plaf.ListUI;

/**
 * A list that renders itself as a set of thumbnails
 * representing a VisualCanvasGroup.
 *
 */
public class VCGList extends VisualList {
	private static final long serialVersionUID = 1L;
    
    /**
     * A button that lets the user play/stop an audio clip that corresponds to
     * a single canvas.
     */
    static public class AudioButton extends LocalizedButton {
    	/**
    	 * Starts with the play icon and toggles playback on click. Because it listens to its own
    	 * "enabled" property, disabling it switches to the disabled play icon right away.
    	 */
    	public AudioButton() {
    		super("Pixie.storyboardPlayAudio");
    		setContentAreaFilled(false);
    		setBorderPainted(false);
    		setBorder(new EmptyBorder(0,0,0,0));
    		setIcon(playIcon);
    		this.addActionListener(actionListener);
    		this.addPropertyChangeListener("enabled", new PropertyChangeListener() {
				public void propertyChange(PropertyChangeEvent e) {
					updatePlayingProperty();
				}
    		});
    		setFocusPainted(false);
    		updatePlayingProperty();
    	}
    	/**
    	 * A disabled button does not consume the click: the event is converted to the parent's
    	 * coordinates and re-dispatched, so clicking an unselected cell's button reaches the list
    	 * beneath it. Selecting the cell then enables the button (see updateButtonDecorations).
    	 */
    	protected void processMouseEvent(MouseEvent e) {
    		if (!isEnabled()) {
    			e = javax.swing.SwingUtilities.convertMouseEvent(this,  e, this.getParent());
    			this.getParent().dispatchEvent(e);
    			return;
    		}
    		super.processMouseEvent(e);
    	}
    	/**
    	 * Motion events are forwarded the same way, so a drag that starts on a disabled button
    	 * still reaches the list.
    	 */
    	protected void processMouseMotionEvent(MouseEvent e) {
    		if (!isEnabled()) {
    			e = javax.swing.SwingUtilities.convertMouseEvent(this,  e, this.getParent());
    			this.getParent().dispatchEvent(e);
    			return;
    		}
    		super.processMouseMotionEvent(e);
    	}
    	private static final long serialVersionUID = 1L;
    	File audioFile = null;
    	/**
    	 * -1 means this button holds no lock transaction; the other value is the ID from a
    	 * successful startAudio, released by updatePlayingProperty once playback ends.
    	 */
    	long currentTransactionID = -1;
    	Collection<? extends Lock> currentLocksToPlayFile = null;
    	ActionManager currentActionManager = null;
    	/**
    	 * Registered on the shared player in startAudio, so player state changes reach
    	 * updatePlayingProperty, whose name it is given along with this button.
    	 */
    	ChangeListener audioPlayerChangeListener = new BasicWeaklyReferencedChangeListener<AudioButton>(this, "updatePlayingProperty");
    	
    	/**
    	 * Switching to a different file stops all playback, not only this button's. The
    	 * transaction ID is reset to -1 even for the same file, so its locks are released only
    	 * through allPlaybackLocks in stopAllPlayback. updateButtonDecorations calls this on every
    	 * refresh.
    	 */
    	public void setFile(File file, Collection<? extends Lock> locksToPlayFile, ActionManager mgr) {
    		if (audioFile != null && !audioFile.equals(file))
    			stopAudio();
    		this.audioFile = file;
    		this.currentTransactionID = -1;
    		this.currentLocksToPlayFile = locksToPlayFile;
    		this.currentActionManager = mgr;
    	}
    	public File getFile() {
    		return this.audioFile;
    	}
    	
    
    	
    	/**
    	 * Counts as playing only when the shared player exists, is playing, and holds this very
    	 * File object (compared with ==, not equals). Otherwise this button's transaction locks
    	 * are released once and the ID reset. The disabled icon wins over both playing states.
    	 * Exceptions are printed and swallowed so icon updates never throw.
    	 */
    	private void updatePlayingProperty() {
    		try {
    			if (audioPlayer != null && audioPlayer.isPlaying() && audioPlayer.getFile() == audioFile)
    				isPlaying = true;
    			else {
    				isPlaying = false;
    				if (currentTransactionID != -1) {
						currentActionManager.releaseLocks(currentTransactionID, currentLocksToPlayFile);
						currentTransactionID = -1;
    				}
    			}
    			if (!isEnabled())
    				setIcon(playDisabledIcon);
    			else if (isPlaying) {
    				setIcon(stopIcon);
    				setPressedIcon(stopPressedIcon);
    			}
    			else {
    				setIcon(playIcon);
    				setPressedIcon(playPressedIcon);
    			}
    		} catch (Exception e) {
    			e.printStackTrace();
    		}
    	}
    	
    	public boolean isPlaying() {
    		return isPlaying;
    	}
    	boolean isPlaying;
    	
    	/**
    	 * With no player yet, the value is only stored; startAudio applies it to the next player
    	 * it creates.
    	 */
    	public void setPlaybackVolume(float volume) {
    		if (this.volume != volume) {
    			this.volume = volume;
    			if (audioPlayer != null) {
    				audioPlayer.setVolume(volume);
    			}
    		}
    	}
    	public float getPlaybackVolume() {
    		// Reads the level back from the live player, so the stored value follows any change
    		// made there.
    		if (audioPlayer != null)
    			this.volume = audioPlayer.getVolume();
    		return volume;
    	}
    	float volume = 1;
    		
    	/**
    	 * Only one player exists for every button, so starting one clip first stops any clip
    	 * another button started.
    	 */
    	private static SimpleAudioPlayer audioPlayer;

    	
		ActionListener actionListener = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (isPlaying())
					stopAudio();
				else
					startAudio();
			}
		};
		
    	
    	/**
    	 * Can be called from event dispatch thread.
    	 */
    	public void startAudio() {
    		// setFile must have supplied a file. The check runs on the calling thread, before
    		// anything is scheduled.
    		if (audioFile == null)
    			throw new NullPointerException();
    		
    		// start playback later on the event dispatch thread
    		Runnable r = new Runnable() {
    			public void run() {
    				try {
    					// stopAudio nulls the shared player, so the null check below normally gets
    					// a fresh player for this file.
    					stopAudio();
    					
    					// we are using a static audio player so that only one
    					// can run at a time, and we are going to pretend that we
    					// are protecting it from access across multiple threads
    					// (although we are not really - if this is called from the EQ
    					// then well we are screwed).
    					synchronized (AudioButton.class) {
    						// aquire locks to prevent the document from changing
    						long transactionID = new Random().nextLong();
   
    						// If another transaction holds these locks, playback is skipped
    						// entirely; the finally block still refreshes the icon to "play".
    						boolean hasLock = currentActionManager.acquireLocks(transactionID, currentLocksToPlayFile);
    						if (!hasLock) {
    							// this is best effort only - if someone WANTS to play an audio file
    							// they can.  if someone is editing pixel data while it is being played
    							// they can... 
    							return;
    						}
    						currentTransactionID = transactionID;
    						// Recorded so stopAllPlayback can release this transaction even when a
    						// different button triggers the stop.
    						allPlaybackLocks.add(new PlaybackLock(currentActionManager, transactionID, currentLocksToPlayFile));
    						
    						if (audioPlayer == null)
    							audioPlayer = SimpleAudioPlayer.getAudioPlayer(audioFile);
    						// The listener is attached before start, so the change to playing
    						// updates this button's icon.
    						audioPlayer.addChangeListener(audioPlayerChangeListener);
    						audioPlayer.setFile(audioFile);
    						audioPlayer.setVolume(volume);
    						audioPlayer.start();
    						
    					}
    				} catch (Throwable e) {
    					e.printStackTrace();
    					} finally {
        					// Runs whether playback started, the lock was refused or an exception
        					// occurred, so the icon always matches the player.
        					updatePlayingProperty();
        				}
    			}
    		};
    		javax.swing.SwingUtilities.invokeLater(r);
    	}

    	
    	/**
    	 * Can be called from any thread.
    	 */
    	public void stopAudio() {
    		// Delegates to the static stop, so it ends the shared player and releases every
    		// recorded playback transaction.
    		stopAllPlayback();
    	}
    		

    	
    	/**
    	 * Locks held by an active playback, released when playback stops.
    	 */
    	static class PlaybackLock {
    		private final ActionManager am;
    		private final long transactionID;
    		private final Collection<? extends Lock> locks;
    		public PlaybackLock(ActionManager am, long transactionID, Collection<? extends Lock> locks) {
    			this.am = am;
    			this.transactionID = transactionID;
    			this.locks = locks;
    		}
    	}
    	/**
    	 * Shared by all buttons, and read and written only while holding the AudioButton.class
    	 * monitor.
    	 */
    	static Set<PlaybackLock> allPlaybackLocks = Sets.newHashSet();
    	
    	/**
    	 * Can be called from any thread.
    	 */
    	public static void stopAllPlayback() {
    		// Exceptions from stop or dispose are ignored, so the player is always nulled and the
    		// lock loop below still runs. Every recorded transaction is released and the set
    		// cleared, so a later stop releases nothing twice.
    		synchronized (AudioButton.class) {
    			if (audioPlayer != null)
    				try {
    					audioPlayer.stop();
    					audioPlayer.dispose();
    					audioPlayer.removeAllChangeListeners();
    				} catch (Exception e) {
    					// ignore - we can't really do much if the this fails but if we dont catch it the
    					// PlaybackLocks wont get released
    				} finally {
    					audioPlayer = null;
    				}
    			// release all locks.
    			for (PlaybackLock playbackLock : allPlaybackLocks)
    				playbackLock.am.releaseLocks(playbackLock.transactionID, playbackLock.locks);
    			allPlaybackLocks.clear();
    		}
    	}
    }
    
    /**
     * Loaded once, from resources found relative to LibraryFileLabel. The normal and pressed icons
     * use the same image with the 2-pixel padding moved to opposite sides, so pressing shifts the
     * image by 2 pixels while the icon size stays the same.
     */
    static BufferedImage playImage = ImageUtilities.createBufferedImage(LibraryFileLabel
			.class.getResource("resources/buttonLibraryPlay.png"));
    static BufferedImage playDisabledImage = ImageUtilities.createBufferedImage(LibraryFileLabel
			.class.getResource("resources/buttonLibraryPlayUnselected.png"));
    static BufferedImage stopImage = ImageUtilities.createBufferedImage(LibraryFileLabel
			.class.getResource("resources/buttonLibraryStop.png"));
    static Icon playIcon = new PaddedIcon(new ImageIcon(playImage), 0, 0, 2, 2);
    static Icon playDisabledIcon = new PaddedIcon(new ImageIcon(playDisabledImage), 0, 0, 2, 2);
    static Icon stopIcon = new PaddedIcon(new ImageIcon(stopImage), 0, 0, 2, 2);
    static Icon playPressedIcon = new PaddedIcon(new ImageIcon(playImage), 2, 2, 0, 0);
    static Icon stopPressedIcon = new PaddedIcon(new ImageIcon(stopImage), 2, 2, 0, 0);
    
    ApplicationFrame frame;
    protected boolean deletable = true;
    protected JPopupMenu popup = new JPopupMenu();
    VisualThumbnailComponent rendererComponent;
    ImageFactory myImageFactory = null;

    VisualCanvasGroup parentGroup;
    
    /**
     * The frame's selection model delegate goes to VisualList. Every listener added here funnels
     * into updateButtonDecorations, so the buttons follow selection, layout and hierarchy changes.
     */
    public VCGList(ApplicationFrame applicationFrame, VisualCanvasGroup theGroup) {
    
		// getView is static so it can run inside the super call; a null group yields a null model.
		super(getView(theGroup), applicationFrame.getSelectionModelDelegate());
		
		frame = applicationFrame;
		popup.setInvoker(this);
		
		parentGroup = theGroup;
		
		setCellRenderer(new ThumbnailRenderer(applicationFrame
						.getDocumentEditor(), this));
			
		adjustingGroup = 0;
	
		setBackground(javax.swing.UIManager.getColor("Panel.background"));
		setOpaque(true);
		// Drops made in this list end up in drop, which reorders the group.
		setDragEnabled(true);
		// fixed cell width so cells need not be measured one by one
		setFixedCellWidth(100);
		
		// Repaints rows whose canvases are changed by performed actions.
		applicationFrame.getActionManager().addActionListener(actionListener);
		
		addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				updateButtonDecorations();
			}
		});
		addHierarchyListener(new HierarchyListener() {
			public void hierarchyChanged(HierarchyEvent event) {
				// Deferred to a later event, so the update runs after the hierarchy change
				// completes; buttons are only placed while the list isShowing().
				javax.swing.SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						updateButtonDecorations();
					}
				});
			}
		});
		this.addComponentListener(new ComponentAdapter() {
			public void componentMoved(ComponentEvent e) {
				updateButtonDecorations();
			}
			public void componentResized(ComponentEvent e) {
				updateButtonDecorations();
			}
		});

	}

    /**
     * Off the event dispatch thread, it re-posts itself and returns. The first loop covers each
     * model row. The second covers buttons left over from a larger earlier model: shrinking from 5
     * rows to 3 updates indices 3 and 4, which find no canvas and are hidden.
     */
    protected final void updateButtonDecorations() {
    	if (!javax.swing.SwingUtilities.isEventDispatchThread()) {
    		javax.swing.SwingUtilities.invokeLater(new Runnable() {
    			public void run() {
    				updateButtonDecorations();
    			}
    		});
    		return;
    	}
    	
    	for (int a= 0; a < getModel().getSize(); a++)
    		updateButtonDecorations(a);
    	for (int a= getModel().getSize(); a < audioButtons.size(); a++)
    		updateButtonDecorations(a);
    }
	
    /**
     * Buttons are keyed by row index, not by canvas, so a button is reused for whatever canvas
     * sits at that row. Buttons are never removed, only hidden.
     */
    private Hashtable<Integer, AudioButton> audioButtons = new Hashtable<Integer, AudioButton>();
	
	/**
	 * Created lazily and added as a hidden child of the list, so it paints over the cell once
	 * updateButtonDecorations shows it.
	 */
	protected AudioButton getAudioButton(int index) {
		Integer key = new Integer(index);
		AudioButton button = audioButtons.get(key);
		if (button == null) {
			button = new AudioButton();
			audioButtons.put(key, button);
			button.setVisible(false);
			this.add(button);
		}
		return button;
	}
	
    
    /**
     * The button goes at the bottom-left corner of the thumbnail image, 7 pixels out on each side.
     * Example: a cell at (0,100) with image bounds (10,10,80,60) and a 20x20 button gives x =
     * 0+10-7 = 3 and y = 100+10+60-20+7 = 157. Playback locks the canvas's "Canvas.Sound"
     * property, and the button is enabled only for selected rows.
     */
    protected void updateButtonDecorations(int cellIndex) {

    	AudioButton button = getAudioButton(cellIndex);
    	
    	VisualCanvas vc = cellIndex < getModel().getSize() ? (VisualCanvas)getModel().getElementAt(cellIndex) : null;
    	AudioEntry audio = vc == null ? null : vc.getAudioEntry();
    	File audioFile = audio == null ? null : audio.getFile();
    	boolean supportedAudio = audioFile != null && SimpleAudioPlayer.supportsFile(audioFile);
    	if (supportedAudio && isShowing()) {
        	Rectangle r = getCellBounds(cellIndex, cellIndex);
	    	ThumbnailComponent.ThumbnailLayout
	    		layout = rendererComponent.getThumbnailLayout(r.width, r.height, vc
						.getWidth(), vc.getHeight());
	    	Dimension pref = button.getPreferredSize();
	    	button.setBounds(r.x + layout.imageBounds.x - 7, r.y + layout.imageBounds.y + layout.imageBounds.height 
	    			- pref.height + 7, pref.width, pref.height);
	    	
	    	if (!button.isVisible())
	    		button.setVisible(true);
	    	button.setFile(audio.getFile(), DocumentNodeLock.lockProperties("Canvas.Sound", vc), frame.getActionManager());
	    	button.setEnabled(this.isSelectedIndex(cellIndex));
    	} else {
    		button.setVisible(false);
    	}
    	
    	// Runs once per row, so a full refresh triggers this layout pass once for every cell.
    	validate();
    	revalidate();
    	invalidate();
    }

    public int getIndexOfCanvas(VisualCanvas vc) {
    	return parentGroup.getIndexOfCanvas(vc);
    }
     
    /**
     * Draws nothing; the audio controls are real child components placed by
     * updateButtonDecorations.
     */
    protected void paintDecorations(Graphics2D g, JComponent c, Object picture,
			Rectangle thumbnailBounds, Rectangle2D textBoundsRectangle) {
	}
	
    static float hue = 0;
    
	public VisualCanvasGroup getVisualCanvasGroup() {
	    return parentGroup;
	}
	
	public void setVisualCanvasGroup(VisualCanvasGroup group) {
	    // A null group gets an EmptyListModel, so this path never leaves the list with a null
	    // model. adjustingGroup stays raised while the model is swapped.
	    adjustingGroup++;
	    this.parentGroup = group;
	    if (group == null)
	    	setModel(new EmptyListModel());
	    else
	    	setModel(group.getListModelView());
	    adjustingGroup--;
	}
	
	private int adjustingGroup = 0;

	@Override
	public void setModel(ListModel model) {
		// The listener is created on the first call rather than in a field initializer, so it
		// exists whenever setModel runs. It is moved from the old model to the new one, so only
		// the current model's changes rebuild the decorations.
		if (listDataListener == null) {
			listDataListener =  new ListDataListener() {
				public void contentsChanged(ListDataEvent e) {
					updateButtonDecorations();
				}
				public void intervalAdded(ListDataEvent e) {
					contentsChanged(e);
				}
				public void intervalRemoved(ListDataEvent e) {
					contentsChanged(e);
				}
			};
		}
		ListModel oldModel = this.getModel();
		if (oldModel != null)
			oldModel.removeListDataListener(listDataListener);
		super.setModel(model);
		if (model != null)
			model.addListDataListener(listDataListener);
	}
	private ListDataListener listDataListener;
	
	/**
	 * For visual actions and renames, each changed DocumentNode is climbed to its direct child of
	 * parentGroup, and that row is repainted. Example: a changed shape inside the canvas at row 2
	 * climbs to that canvas, giving repaintCell(2). Nodes outside the group reach null and are
	 * ignored. When parentGroup is null, the climb stops at the root and the check below skips the
	 * repaint. Either branch repaints the same row.
	 */
	ActionManagerListener actionListener = new ActionManagerListener() {
		public void actionPerformed(ActionManagerEvent e) {
			Object src = e.getSourceAction();
			if (src instanceof Action) {
				Action action = (Action)src;
				if (action.isVisual(e.getContext()) || action instanceof SetNameAction) {
					Object[] changedObjects = action.getChangedObjects(e.getContext(), false);
					for (int i = 0; i < changedObjects.length; i++) {
						if (changedObjects[i] instanceof DocumentNode) {
							// find the direct child of the group that contains the changed node
							DocumentNode n = (DocumentNode)changedObjects[i];
							while (n != null && n.getParent() != parentGroup) n = n.getParent();
							if (n != null) {
								DocumentNode t = n; 
								while (t instanceof VisualCanvasGroup) t = t.getChildAt(0);
								if (VCGList.this.parentGroup != null) {
									if (t instanceof VisualCanvas) {
										// we will repaint the entire bounds
										repaintCell(parentGroup.getIndex(n));
									} else {
										repaintCell(parentGroup.getIndex(n));
										
									}
								}
							}
						}
					}
				}
			}
		}
	};
				
	
	
	/**
	 * Values are copied into the existing pad, so the caller's Insets object is not kept; the
	 * getter likewise returns a new copy.
	 */
	public void setThumbnailInsets(Insets insets) {
	    this.pad.left = insets.left;
	    this.pad.right = insets.right;
	    this.pad.top = insets.top;
	    this.pad.bottom = insets.bottom;
	}
	
	public Insets getThumbnailInsets() {
		return new Insets(pad.top, pad.left, pad.bottom, pad.right);
	}
	
	Insets pad = new Insets(10, 10, 10, 10);
	
    private static ListModel getView(VisualCanvasGroup theGroup) {
    	if (theGroup == null)
    		return null;
    	return theGroup.getListModelView();
    }

	@Override
	public Rectangle getNameFieldBounds(int index) {
	    // from the offset where the thumbnail was drawn	
	    if (rendererComponent.lastTextOffset < 0)
	    	return super.getNameFieldBounds(index);
	    ListUI ui = getUI();
	    Rectangle r = ui.getCellBounds(this, index, index);
	    r.y += rendererComponent.lastTextOffset;
	    r.height = 18;
	    return r;
	}
	
	Font nameFieldFont = new Font("Default", Font.PLAIN, 11);
	
	/**
	 * The same 11-point plain font is used for every index.
	 */
	@Override
	public Font getNameFieldFont(int index) {
		return nameFieldFont;
	}
	
	/**
	 * Null or empty names are ignored. The rename runs as a SetNameAction on the frame's
	 * ActionManager; if the node is locked, the stack trace is printed and the name stays
	 * unchanged.
	 */
	public void setName(String newName, int index) {
		if (newName == null || newName.length() == 0) return;
		
		DocumentEditor docEditor = frame.getDocumentEditor();
		ActionManager actionManager = frame.getActionManager();
		if (docEditor != null && actionManager != null) {
			try {
				DocumentNode node = (DocumentNode)getModel().getElementAt(index);
				SetNameAction action = new SetNameAction(docEditor
						.getActionManager().newActionContext(), new DocumentNode[] { node }, newName, null);
				actionManager.perform(action);
			} catch (LockedException e) {
				e.printStackTrace();
			}
		}
	}

	public void setDeletable(boolean b) {
		deletable = b;
	}
	
	public boolean isDeletable() {
		return deletable;
	}

   
    
	/**
	 * Does nothing here.
	 */
	public void setNameFieldVisible(boolean b) {
	}
	
    /**
     * Does nothing when not deletable. Before removing, it scans upward from the row above the
     * lead selection for the first row that is not selected, and selects that row once the removal
     * is done. Example: rows 2 and 3 selected, lead 3: row 2 is skipped and row 1 is chosen. If no
     * such row exists (lead 0), no selection is set.
     */
    public void delete(int [] indices) {
		if (!isDeletable()) return;
		DocumentNode [] nodes = new DocumentNode[indices.length];
		
		ListModel model = getModel();
		for (int a=0; a<indices.length; a++)
			nodes[a] = (DocumentNode) model.getElementAt(indices[a]);
		
		DocumentEditor docEditor = frame.getDocumentEditor();
		ActionManager actionManager = frame.getActionManager();
		if (docEditor != null && actionManager != null) {
			try {
				RemoveAction removeAction = new RemoveAction(actionManager.newActionContext(), nodes);
				
				for (int r = getLeadSelectionIndex()-1; r >= 0; r--)
				{
					DocumentNode t = (DocumentNode) getModel().getElementAt(r);
				
					DocumentNode[] array = new DocumentNode[] { t };
					if (!docEditor.getSelectionModel().contains(array)) {
						removeAction.setSelectionAfterAction(array);
						break;
					}
				}
				actionManager.perform(removeAction); 
			} catch (IllegalArgumentException e) {
				ErrorManager.println(e);
			} catch (LockedException e) {
				e.printStackTrace();
			}
		}
    }
	
	/**
	 * Dragged objects that are not DocumentNodes are filtered out before the ChangeOrderAction.
	 * The insertion index counts positions as if the dragged rows were already removed. A locked
	 * document leaves the order unchanged.
	 */
	public void drop(Object[] draggedObjects, int dropIndex) {
		DocumentEditor docEditor = frame.getDocumentEditor();
		ActionManager actionManager = frame.getActionManager();
		if (docEditor != null && actionManager != null) {
			DocumentNode[] draggedDocObjects = DocumentNodeUtils
					.isolateDocumentNodes(draggedObjects);
			// constrain insertion index (it is legal, for example, for an index
			// to come back as the last slide in the un-indexed group...but that
			// is not what we want)
			// the insertion index might be semi-stable here but what counts is
			// that it is stable at the time the drop action is performed at the
			// model layer.  that is why we have to perform the following verification
			// at the model layer

			int insertionIndex = determineInsertionIndex(draggedObjects, dropIndex);
			try {
				ChangeOrderAction changeOrder = new ChangeOrderAction(actionManager.newActionContext(), 
						4,	draggedDocObjects, insertionIndex);
				actionManager.perform(changeOrder);
			} catch (LockedException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Counts the rows before dropIndex that are not being dragged. Example: rows A,B,C,D,E,
	 * dragging B and D with dropIndex 4: rows A and C count, giving 2, which is the slot before E
	 * in the remaining list A,C,E. Membership uses equals and hashCode through the HashSet.
	 */
	protected int determineInsertionIndex(Object[] draggedObjects, int dropIndex) {
		Set<Object> draggedCanvases = new HashSet<Object>(Arrays.asList(draggedObjects));
		ListModel model = getModel();
		int index = 0;
		for (int i = 0; i < dropIndex; i++)
			if (!draggedCanvases.contains(model.getElementAt(i)))
				index++;
		return index;
	}
	 
	/**
	 * The menu is rebuilt on every call from each inspector editor that accepts the node. It
	 * returns false when there is no event, no row, or no item was added, and in that case shows
	 * nothing.
	 */
	public boolean showPopup(MouseEvent e, int index) {
		Inspector inspector = frame.getInspector();
		if (e != null && index != -1) {
			popup.removeAll();

			DocumentNode obj = (DocumentNode) getModel().getElementAt(index);
			Editor[] editors = inspector.getEditorInspectorSheet().getEditors();
			for (int i = 0; i < editors.length; i++) {
				if (editors[i].acceptsObject(obj)) {
					editors[i].updateContextualMenu(popup, obj, new Point(0, 0));
				}
			}

			if (popup.getComponentCount() == 0) {
				return false;
			} else {
				Point p = e.getPoint();
				popup.show(this, p.x, p.y);
			}
			return true;
		}
		return false;
	}
	
	/**
	 * Fills the image with black and draws centered white "Empty group." text inset 3 pixels on
	 * every side. The text box is created on the first call and reused, with only its bounds
	 * changing per size.
	 */
	protected BufferedImage createEmptyGroupThumbnail(Dimension d) {
		if (emptyGroupText == null) {
			emptyGroupText = new SimpleTextBox("Default", 12.0f, "Empty group.", Color.white, true);
			emptyGroupText.setHorizontalAlignment(0.5f);
			emptyGroupText.setVerticalAlignment(0.5f);
		}
		BufferedImage bi = ImageUtilities.checkoutImage(d.width, d.height, BufferedImage.TYPE_INT_ARGB, true);
		Graphics2D g = bi.createGraphics();
		g.setColor(Color.black);
		g.fillRect(0, 0, d.width, d.height);
		emptyGroupText.setBounds(new Rectangle(3, 3, d.width-6, d.height-6));
		emptyGroupText.draw(g, false, false);
		g.dispose();
		return bi;
	}
	private SimpleTextBox emptyGroupText;
	
	/**
	 * -1 means no name-editing locks are held; otherwise this is the transaction ID whose locks
	 * transactionLocks holds.
	 */
	long transactionID = -1;
	Collection<? extends Lock> transactionLocks;
	
	@Override
	protected boolean acquireNameEditingLocks(Nameable target) {
		// should we just not bother???  what about the scenario where this canvas
		// is being used in the exploratorium?
		if (transactionID != -1) return true;
		long newTransactionId = new Random().nextLong();
		Collection<? extends Lock> newTransactionLocks = DocumentNodeLock.lockProperties((DocumentNode)target);
		boolean locksOK = frame.getActionManager().acquireLocks(newTransactionId, newTransactionLocks);
		if (locksOK) {
			transactionID = newTransactionId;
			transactionLocks = newTransactionLocks;
		} else {
			// this really should not happen - we should ensure that actions
			// acquire locks on the thread that calls newActionContext, rather
			// than when the action is actually executed (via the thread that
			// processes the action queue).
			return false;
		}
		return true;
	}
		
	@Override
	protected void releaseNameEditingLocks() {
		if (transactionID != -1) {
			frame.getActionManager().releaseLocks(transactionID, transactionLocks);
			transactionID = -1;
			transactionLocks = null;
		}
	}

	/**
	 * This class is used when VisualCanvasGroups are allowed to be null
	 */
	private static class EmptyListModel implements ListModel {
		public void addListDataListener(ListDataListener l) {}
		public Object getElementAt(int index) { return null; }
		public int getSize() {  return 0; } 
		public void removeListDataListener(ListDataListener l) {}
	}
}
