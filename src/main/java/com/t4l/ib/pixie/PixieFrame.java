package com.t4l.ib.pixie;

import com.t4l.Application;
import com.t4l.OSTricks;
import com.t4l.Tech4Learning;
import com.t4l.UserCancelledException;
import com.t4l.about.AboutDialogManager;
import com.t4l.action.ActionManager;
import com.t4l.action.ActionManagerEvent;
import com.t4l.action.ActionManagerListener;
import com.t4l.action.AddAction;
import com.t4l.action.CombinedAction;
import com.t4l.action.LockedException;
import com.t4l.action.NoChangeException;
import com.t4l.action.RemoveAction;
import com.t4l.audio.AudioUtilities;
import com.t4l.audio.tts.TTS;
import com.t4l.awt.AffineTransformUtils;
import com.t4l.awt.Guides;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.Repaintable;
import com.t4l.collaboration.CollaborationException;
import com.t4l.collaboration.CollaborationGroup;
import com.t4l.collaboration.CollaborationGroupListing;
import com.t4l.collaboration.CollaborationMessage;
import com.t4l.collaboration.CollaborationNetwork;
import com.t4l.collaboration.CollaborationUserNotApprovedException;
import com.t4l.collaboration.jms.JMSCollaborationDiscoveryNetworkFactory;
import com.t4l.collaboration.jms.impl.PrefsInetAddressFactory;
import com.t4l.collaboration.local.LocalCollaborationGroup;
import com.t4l.collaboration.local.LocalCollaborationNetwork;
import com.t4l.debug.BuildInfo;
import com.t4l.debug.DebugMenu;
import com.t4l.debug.Debugger;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.DocumentManager;
import com.t4l.doc.FileDocumentEditor;
import com.t4l.doc.RecentDocumentList;
import com.t4l.doc.RecentDocumentMenu;
import com.t4l.doc.SelectionListener;
import com.t4l.doc.SelectionModel;
import com.t4l.doc.SimpleDocumentEditor;
import com.t4l.doc.SimpleSelectionModel;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.doc.swing.DocumentWriter;
import com.t4l.doc.swing.Inspector;
import com.t4l.doc.swing.InspectorSheet;
import com.t4l.doc.swing.JoinCollaborationGroupJob;
import com.t4l.doc.swing.MultiFrameApplication;
import com.t4l.doc.swing.OpenDocumentJob;
import com.t4l.doc.swing.OpenFileJob;
import com.t4l.editor.Editor;
import com.t4l.error.ErrorManager;
import com.t4l.exit.ExitManager;
import com.t4l.i18n.LocalizedCheckBoxMenuItem;
import com.t4l.i18n.LocalizedMenu;
import com.t4l.i18n.LocalizedMenuItem;
import com.t4l.i18n.LocalizedString;
import com.t4l.ib.EffectsActions;
import com.t4l.ib.ImageBlender;
import com.t4l.ib.ImageBlenderDocumentParser;
import com.t4l.ib.ImageBlenderPreview;
import com.t4l.ib.pixie.collaboration.PixieCollaborationClient;
import com.t4l.ib.pixie.collaboration.PixieCollaborationHost;
import com.t4l.ib.pixie.collaboration.PixieCollaborationIcons;
import com.t4l.ib.pixie.collaboration.PixieCollaborationService;
import com.t4l.ib.pixie.collaboration.PixieCollaborationShowTeamPanel;
import com.t4l.ib.pixie.editors.PxColorObservableEditor;
import com.t4l.ib.pixie.editors.PxFlipEditor;
import com.t4l.ib.pixie.editors.PxFontEditor;
import com.t4l.ib.pixie.editors.PxGlueEditor;
import com.t4l.ib.pixie.editors.PxGrowEditor;
import com.t4l.ib.pixie.editors.PxSoundEditor;
import com.t4l.ib.pixie.editors.PxTextAlignmentEditor;
import com.t4l.ib.pixie.importPages.PixieImportPagesDialog;
import com.t4l.image.ImageUtilities;
import com.t4l.image.SimpleBatchConverter;
import com.t4l.io.CombinedFilenameFilter;
import com.t4l.io.FileManager;
import com.t4l.io.MiscFileDialog;
import com.t4l.io.MiscIO;
import com.t4l.io.NaturalFileComparator;
import com.t4l.io.ReadOnlyFile;
import com.t4l.io.ResourceMenuItem;
import com.t4l.io.location.CollaborationLocation;
import com.t4l.math.UnitConversion;
import com.t4l.net.ExtendedURL;
import com.t4l.prefs.Preference;
import com.t4l.prefs.PreferenceManager;
import com.t4l.prefs.general.ApplicationLibraryPreference;
import com.t4l.prefs.general.CoolWordsPreference;
import com.t4l.prefs.general.LibraryViewPreference;
import com.t4l.prefs.general.OnlineLibraryPreference;
import com.t4l.prefs.general.OpenDocumentPreference;
import com.t4l.prefs.general.PaintingPreference;
import com.t4l.prefs.general.PerformancePreference;
import com.t4l.prefs.general.PrintHandlingPreference;
import com.t4l.prefs.general.ScalingPreference;
import com.t4l.prefs.general.SoundAndVideoPreference;
import com.t4l.prefs.general.SpellCheckPreference;
import com.t4l.prefs.general.StickerPreference;
import com.t4l.prefs.general.TalkingInterfacePreference;
import com.t4l.prefs.general.TextBoxPreference;
import com.t4l.prefs.general.UIPreference;
import com.t4l.prefs.general.UndoLimitPreference;
import com.t4l.print.DocumentEditorPrintLayout;
import com.t4l.raster.filters.ImageFilter;
import com.t4l.raster.filters.Negative;
import com.t4l.slideshow.FullScreenWindow;
import com.t4l.slideshow.SlideShow;
import com.t4l.swing.ClickAction;
import com.t4l.swing.ImageButton;
import com.t4l.swing.MessageDialog;
import com.t4l.swing.ReflectionAction;
import com.t4l.swing.ResourceLabelListCellRenderer;
import com.t4l.swing.ScrollablePreview;
import com.t4l.swing.ShiftFocusAction;
import com.t4l.swing.SplashScreen;
import com.t4l.swing.SwingWorker;
import com.t4l.swing.TaskDescription;
import com.t4l.swing.library.DVCameraLibraryObject;
import com.t4l.swing.library.IOLocationLibraryObject;
import com.t4l.swing.library.LibraryPanel;
import com.t4l.swing.library.LibraryUtils;
import com.t4l.swing.library.ResourceObject;
import com.t4l.text.BasicElement;
import com.t4l.tree.Document;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeInterface;
import com.t4l.tree.DocumentNodeUtils;
import com.t4l.tree.TreePosition;
import com.t4l.util.ActionList;
import com.t4l.util.Strings;
import com.t4l.visual.ImageSelection;
import com.t4l.visual.Pixie3Document;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualMemberUtils;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualTable;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.action.ReplaceImageAction;
import com.t4l.visual.controls.MarqueeListener;
import com.t4l.visual.controls.PixieMarqueeListener;
import com.t4l.visual.controls.VisualComponentControls;
import com.t4l.visual.controls.VisualShapeControls;
import com.t4l.visual.controls.VisualTextControls;
import com.t4l.visual.netcast.VisualNetcast;
import com.t4l.visual.swing.VisualCanvasPanel;
import com.t4l.window.WindowManager;
import com.t4l.window.WindowMenu;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.obberex.awt.MouseTracker;
import com.obberex.print.PrintLayout;
import com.obberex.swing.DialogFooter;
import com.obberex.swing.QDialog;
import com.obberex.swing.io.IOLocation;
import java.awt.Color;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.URL;
import java.nio.channels.FileLock;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Vector;
import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.ButtonGroup;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.MouseInputAdapter;
import javax.swing.tree.DefaultTreeModel;
import org.apache.commons.collections.Closure;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.functors.InstanceofPredicate;
import org.apache.commons.collections.functors.NotPredicate;
import org.apache.commons.lang.ArrayUtils;

/**
 * Main window for the Pixie application.
 */
public class PixieFrame extends MultiFrameApplication {

	private static final long serialVersionUID = 1L;

	protected static final String REPEAT_PAGE_OPTION = "PixieFrame.repeatPage";
	protected static final String PRINT_BORDER_OPTION = "PixieFrame.printBorder";
	protected static final String HIDE_NAMES_OPTION = "PixieFrame.hideStudentNames";

	public static final String PIXIE_EXPORT_TYPE = "pixie";

	/**
	 * Shared by every PixieFrame in the process; created by initializeCollaborationNetwork and
	 * replaced by restartCollaborationNetwork, both static synchronized on this class.
	 */
	private static CollaborationNetwork collaborationNetwork;

	/**
	 * Cached batch converter dialog. showBatchConverter builds it once, and updateLocale sets it
	 * back to null so the next request rebuilds it with the new locale's strings.
	 */
	JDialog batchConverterDialog;

	public static final String KEY_PREVIEW = "PixiePreview";

	/**
	 * Created in the constructor and installed with setFeedbackManager; doSave also uses it to
	 * show an already running save task in a dialog.
	 */
	PixieFrameDialogFeedbackManager pixieFeedbackManager;
	PixieStatusBar statusBar;
	PixieMagnificationPanel magnificationPanel;
	PixieInspectorTabs inspectorTabs;

	private static final int SUPER_STICKER_SIZE = 512;
	private static final int LARGE_STICKER_SIZE = 256;
	private static final int MEDIUM_STICKER_SIZE = 128;
	private static final int SMALL_STICKER_SIZE = 64;

	public static final String ORIGINAL_TEXT_BOX_TEXT = "Double-click to add text";

	/**
	 * Which sheet the inspector shows. The value is stored as the root pane's inspectorMode client
	 * property rather than in a field, so a property change listener can follow every change.
	 */
	public enum InspectorMode {
		DEFAULT,
		LIBRARY,
		PAINT
	}

	public boolean canCopyCanvases() { return false; }

	@Override
	public Inspector getInspector() { return this.inspector; }

	public InspectorSheet getSlideshowInspectorSheet() { return this.slideshowInspectorSheet; }
	
	@Override
	public DefaultTreeModel getTreeModel() {
		return null;
	}

	@Override
	public void dropOverEmptyWorkspace(Object droppee) {
		if (droppee instanceof Image) {
			BufferedImage bufferedImage = ImageUtilities.createBufferedImage((Image)droppee);

			if (bufferedImage == droppee) {
				// Copy the dropped image into a new ARGB image instead of using it directly.
				BufferedImage instantiatedImage = ImageUtilities.createBufferedImage(
						bufferedImage.getWidth(), bufferedImage.getHeight(),
						BufferedImage.TYPE_INT_ARGB, true);
				Graphics2D g = instantiatedImage.createGraphics();
				g.drawImage(bufferedImage, 0, 0, null);
				g.dispose();
				bufferedImage.flush();
				bufferedImage = instantiatedImage;
			}

			VisualCanvas canvas = new VisualCanvas(Color.white, bufferedImage.getWidth(), bufferedImage.getHeight());
			canvas.add(new VisualImage(bufferedImage));
			Pixie3Document document = new Pixie3Document(canvas);
			document.setName(getNewDocumentName());
			
			loadDocument(document, null);
		}
	}

	/**
	 * Transient-value key. createDefaultDocument sets it to TRUE so that loadDocument(Object, ...)
	 * can recognise an untouched default document that may be replaced in place.
	 */
	private static String DEFAULT_EMPTY_DOC = "default empty doc";
	
	/**
	 * Built in the constructor with actionListener, so every action fires into that one
	 * dispatcher, which compares sources to these fields by identity.
	 */
	public PixieActions actions;
	public EffectsActions effects;

	PixieToolbar toolbar;

	/**
	 * Hosts the editor, library, paint tools and slideshow sheets; getInspector returns it, and
	 * keystroke and color actions look their editors up in its editor sheet.
	 */
	public PixieInspector inspector;
	
	/** Nonzero while the inspector and canvas modes are being synchronized, to avoid feedback loops */
	protected int adjustingModes=0;
	
	/**
	 * Created only after the first document has loaded. setInspectorMode(PAINT) therefore reaches
	 * it through invokeLater, and registerAccessibleKeystrokes reads its tool buttons.
	 */
	protected PixiePaintToolsSheet paintToolsSheet;
	protected InspectorSheet libraryInspectorSheet;
	protected SlideshowInspectorSheet slideshowInspectorSheet;
	
	/**
	 * Main panel component for APPLICATION_FRAME_SLIDE_MODE; the workspace container serves
	 * DEFAULT_APPLICATION_FRAME_MODE.
	 */
	protected PixieStoryboard storyboard;
	/**
	 * Its shouldShow result enables the Glue action in updateControls, and doGlue delegates to it.
	 */
	protected PxGlueEditor glueEditor;
	
	/**
	 * Content of the library inspector sheet; updateControls disables it when no document editor
	 * exists.
	 */
	PixieLibraryPanel libraryPanel;

	int canvasPtr = 0;
	/**
	 * Time in milliseconds of the last addText call that got past its half-second repeat guard.
	 */
	long lastAddedText = 0;

	/**
	 * File-backed editor for one Pixie3Document, tied to this frame's DocumentManager and to the
	 * roaming preferences. It adds revert confirmation and remembers the previous file for Save
	 * As. It writes through DocumentWriter while broadcasting save progress to the collaboration
	 * group.
	 */
	class PixieFileDocumentEditor extends FileDocumentEditor {

		public PixieFileDocumentEditor(Document document,
				SelectionModel selectionModel,
				ActionManager actionManager,
			      File savedFile, VisualCanvasPanel vcp) {
				super(document, PixieFrame.this.getDocumentManager(), selectionModel, actionManager, PreferenceManager.roaming, null, savedFile, vcp);
		}

		@Override
		public boolean save(TaskDescription task) {
			return super.save(task);
		}

		@Override
		public void revertFile(){
			File file = getSavedFile();
			boolean doIt = MessageDialog.showWarningDialog(
					PixieFrame.this, Strings.Get("PixieFrame.ConfirmRevert"), true);
			if (!doIt) return;

			if(file == null) {
				PixieFrame.this.closeProject();
				PixieFrame.this.loadDocument(null, null);
				return;
			}

			if(file != null){
				PixieFrame.this.load( new OpenFileJob(file, true));
			}
		}

		@Override
		public void reset(){
			super.reset();
			setDocument(this.getCanvas().getDocument());
		}

		@Override
		public File getLastSavedFile() {
			return lastSavedFile;
		}

		/**
		 * Previous saved file. doSaveAs and doSaveTemplate set it before clearing the saved file,
		 * and saveFile offers it as the dialog's starting file unless it is a temporary file.
		 */
		File lastSavedFile = null;

		@Override
		public void setLastSavedFile(File savedFile) {
			lastSavedFile = savedFile;
		}

		@Override
		public boolean saveFile(TaskDescription task){
			return saveFile(task, Tech4Learning.PIXIE_3_FILE);
		}
		
		/**
		 * Writes the document with the given extension and returns whether it was written. An
		 * existing saved file is reused only if its suffix equals ext and it is writable.
		 * Otherwise the user picks a file in a save dialog, the extension is forced onto the
		 * chosen name, and DocumentWriter writes it while the task reports progress. Cancelling
		 * returns false without an error; any other exception shows an error dialog and returns
		 * false.
		 */
		public boolean saveFile(TaskDescription task, String ext){
			File f = null;

			Pixie3Document doc = PixieFrame.this.getPixieDocument();

			try {
				boolean fullscreen = false;

				f = getSavedFile();
				// A saved file whose suffix differs from ext is dropped, so the user is asked for
				// a new file instead of the document being written under another format's name.
				if (f != null && !MiscIO.getSuffix(f).equals(ext)) {
					f = null;
				}
				
				// Read before any dialog, because the dialog path leaves full screen and the state
				// must be restored and recorded in the document afterwards.
				fullscreen = FullScreenWindow.isFullScreen();

				// Only a writable existing file skips the dialog; an existing file that cannot be
				// written goes down the dialog path as if there were none.
				if (f != null && f.canWrite()) {
					doc.getDocument().setValue("fullscreen", new Boolean(fullscreen));
				} else {
					// Any valid lock held on the current file is released and its channel closed
					// before a new file is chosen; the local reference ends up null on every path.
					FileLock surrenderFileLock = getFileLock();
					if (surrenderFileLock != null && surrenderFileLock.isValid()) {
						try {
							surrenderFileLock.release();
							surrenderFileLock.channel().close();
							surrenderFileLock = null;
						} catch (IOException e) {
							ErrorManager.println(e);
							surrenderFileLock = null;
						} finally {
							surrenderFileLock = null;
						}
					}

					// Temporary files are not offered as the dialog's starting point.
					File oldLastSavedFile = getLastSavedFile();
					if (oldLastSavedFile != null && FileManager.isTempFile(oldLastSavedFile)) {
						oldLastSavedFile = null;
					}

					// Suggested file name: the document name without any suffix, turned into a
					// valid file name.
					String name = MiscIO.getFileNameWithoutSuffix(doc.getName());
					name = MiscIO.makeValidFileName(name);

					String settingsDialogTitle = Strings.getDefaultStrings().getString("PixieFrame.SaveImageAs");
					// Templates get their own dialog title. MiscFileDialog keeps a default
					// directory per title, and the first template save starts in the My Activities
					// library folder.
					if (ext.equals(Tech4Learning.PIXIE_3_TEMPLATE)) {
						settingsDialogTitle = Strings.Get("PixieFrame.SaveAsActivity");
						
						if(MiscFileDialog.getDefaultDirectory(settingsDialogTitle) == null) {
							MiscFileDialog.setDefaultDirectory(settingsDialogTitle, LibraryUtils.getMyActivities());
						}
					}

					// Need to set final values for runInEventDispatchThread
					final File[] finalLastSavedFile = new File[1];
					// The Runnable writes the chosen file back through this one-element array. It
					// starts as the previous file, so the dialog opens there.
					finalLastSavedFile[0] = oldLastSavedFile;
					final String finalSettingsDialogTitle = settingsDialogTitle;
					final String finalName = name;

					if (fullscreen) {
						// Leave fullscreen while the file dialog is shown
						MiscAWT.runInEventDispatchThread(true, new Runnable() {
							public void run () {
								FullScreenWindow.dismissFullScreen();
							}
						});
					}
					
					// Record the fullscreen state in the document
					doc.getDocument().setValue("fullscreen", new Boolean(fullscreen));
					
					try {
						MiscAWT.runInEventDispatchThread(true, new Runnable()	{
							public void run() {
								// When this title has no remembered directory yet, it inherits the
								// directory of the general save dialog.
								if(MiscFileDialog.getDefaultDirectory(finalSettingsDialogTitle) == null){
									MiscFileDialog.setDefaultDirectory(finalSettingsDialogTitle, MiscFileDialog.getDefaultDirectory(Strings.Get("IO.DefaultSaveFileDialogTitle")));
								}

								finalLastSavedFile[0] = MiscFileDialog.saveFileDialog(finalLastSavedFile[0],
										PixieFrame.this, finalSettingsDialogTitle, finalName, ext, false);
							}
						});

						// A null result means no file was chosen, which is turned into
						// UserCancelledException below.
						File chosenFile = finalLastSavedFile[0];

						// Any existing file at the chosen path is overwritten by the writer
						// below, as on the plain save path.

						if (chosenFile == null) throw new UserCancelledException();

						f = chosenFile;
					} finally {
						// The finally block restores full screen whether the user chose a file or
						// cancelled.
						if (fullscreen) {
							// Restore full screen canvas
							MiscAWT.runInEventDispatchThread(true, new Runnable() {
								public void run () {
									PixieFrame.this.enterFullscreen();
								}
							});
						}
					}
							
				}

				// Forces the extension onto the name: for an extension x, a chosen 'story.png'
				// becomes 'story.x' in the same folder, and 'story' becomes 'story.x'.
				if (!MiscIO.getSuffix(f).equals(ext)) {
					f = new File(f.getParent(), MiscIO.getFileNameWithoutSuffix(f.getName()) + "." + ext);
				}

				// Kept so that a template save can put the document's name back after writing.
				String prevName = doc.getName();

				// A task passed in by the caller is only displayed; otherwise a new, displayed
				// save task is created.
				if (task == null) {
					task = PixieFrame.this.createSaveTask(true);
				} else {
					PixieFrame.this.showTaskDescription(task);
				}

				// Relays progress to the collaboration group as SAVE_UPDATE messages, so other
				// members can follow the save. While the save runs a message goes out at most once
				// per 250 ms, but a finished or cancelled task is always reported. The queue state
				// ID is captured on the first event and stored on the task.
				task.addPropertyChangeListener(new PropertyChangeListener() {

					String queueID = null;
					long lastMessage = -1;

					public void propertyChange(PropertyChangeEvent evt) {
						TaskDescription task = (TaskDescription) evt.getSource();

						if (queueID == null) {
							queueID = getActionManager().getQueueStateID();
							task.setValue("queueID", queueID);
						}

						if (task.isFinished() || task.isCancelled() || System.currentTimeMillis() - lastMessage > 250) {
							lastMessage = System.currentTimeMillis();
							CollaborationMessage.CollaborationSaveMessage message = new CollaborationMessage.CollaborationSaveMessage(getCollaborationGroup().getSelf(), null, "SAVE_UPDATE", null, task);
							try {
								getCollaborationGroup().sendMessage(message);
							} catch (CollaborationException e) {
								e.printStackTrace();
							}
						}
					}
				});

				task.setIndeterminate(false);

				// save
				DocumentWriter dw = new DocumentWriter();
				dw.write(f, task, doc, true);

				// A template save leaves the editor's saved file and dirty state untouched. The
				// name is restored and the template flag cleared, so a later plain Save still
				// targets the document's own file.
				if (isTemplate()) {
					doc.setName(prevName);
					task.finish();
					setTemplate(false); // this template is no more
					return true;
				}

				// Order after writing: record the new file, let the action manager mark the
				// current state as saved, add the file to the recent list, refresh the title and
				// end the task. The document takes the file's base name last.
				setSavedFile(f);
				getActionManager().savePerformed();

				RecentDocumentList.get().documentOpened(
						getSavedFile(), System.currentTimeMillis());

				PixieFrame.this.updateFrameTitle();
				task.finish();

				String newName = MiscIO.getFileNameWithoutSuffix(f.getName());
				doc.setName(newName);

				return true;

			} catch (UserCancelledException e) {
				// If a file had already been chosen or reused before the cancel, it stays recorded
				// as the saved file.
				if (task != null) {
					task.finish();
				}

				if (f != null) {
					setSavedFile(f);
				}

				return false;
			} catch (Exception e) {
				if (task != null) {
					task.finish();
				}

				setSavedFile(f);
				ErrorManager.showErrorDialog(
						Strings.getDefaultStrings().getString("PixieFrame.AnErrorOccurredWhileSaving") +
						e.getLocalizedMessage());
				ErrorManager.println(e);

				return false;
			}

		}

	}

	LocalizedMenuItem guidesClearItem;

	/**
	 * Single dispatcher for every action built with it. It resolves the event source, then
	 * compares it by identity against each action and calls the matching handler.
	 */
	ActionListener actionListener = new ActionListener() {
		// Repeat guard: the same source firing again within 500 ms is ignored. For example, a
		// button pressed at t=1000 and again at t=1300 runs once; a second press at t=1600 runs
		// again, since the ignored event does not move lastActionCalled.
		long lastActionCalled = 0;
		Object lastActionSource;

		public void actionPerformed(ActionEvent e) {
			Object source = e.getSource();
			long currentTime = System.currentTimeMillis();
			if (source == lastActionSource) {
				if (currentTime - lastActionCalled < 500) {
					return;
				}
			}

			// Events that arrive while a mouse button is held are dropped, and they do not reset
			// the repeat guard.
			if (MouseTracker.isButtonPressed()) {
				System.out
						.println("an event was triggered while the mouse was pressed: "
								+ e);
				return;
			}
			lastActionSource = source;
			lastActionCalled = currentTime;

			// Buttons are resolved to their Action, so a toolbar button and its menu item reach
			// the same branch. ImageButtons stay the source because their branch reads their
			// client properties.
			if (!(source instanceof ImageButton) && source instanceof AbstractButton) {
				Action action = ((AbstractButton) source).getAction();
				if (action != null)
					source = action;
			}

			VisualCanvas canvas = getCanvas();
			PixiePreview preview = (PixiePreview) getVisualCanvasPanel();
			ActionManager actionManager = null;
			SelectionModel selectionModel = null;
			DocumentManager documentManager = getDocumentManager();

			// Undo and redo use these; with no selected editor both stay null.
			if (documentManager.getSelectedDocumentEditorIndex() != -1) {
				selectionModel = documentManager.getSelectedDocumentEditor()
						.getSelectionModel();
				actionManager = documentManager.getSelectedDocumentEditor()
						.getActionManager();
			}

			// Every dispatched action first stops any playing sounds.
			stopSounds();

			// ImageButton: downloads the URL stored in its src client property and opens the file
			// as a new document named after the button text without its suffix. The editor is
			// forced dirty because the content has no saved file. Failures are only printed.
			if (source instanceof ImageButton) {
				try {
					final String address = (String) ((ImageButton) e
							.getSource()).getClientProperty("src");

					final URL url = new URL(address);
					File temp = MiscIO.downloadURL(url, null, null);
					VisualImage vi = new VisualImage(temp, null);
					String name = ((ImageButton) e.getSource()).getText();

					name = MiscIO.getFileNameWithoutSuffix(name);
					vi.setName(name);

					loadDocument(vi, null, "Unknown", null);
					getDocumentManager().getSelectedDocumentEditor()
							.getActionManager().setForcedDirty(true);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			} else if (source == actions.talk) {
				// Toggles the talking-interface preference that PixieSelectionModel reads when it
				// speaks selected items.
				boolean b = PreferenceManager.roaming.getBoolean(
						"application.talking", false);
				PreferenceManager.roaming.setBoolean("application.talking", !b);
			} else if (source == actions.zoomIn) {
				magnificationPanel.zoomIn();
			} else if (source == actions.zoomOut) {
				magnificationPanel.zoomOut();
			} else if (source == actions.zoomToFit) {
				preview.setZoom("ZOOM TO FIT");
			} else if (source == actions.zoomToActual) {
				preview.setZoom("ZOOM TO 100");
			} else if (source == actions.myK12ShareItem) {
				showMyK12ShareDialog();
			} else if (source == actions.batchConverter) {
				showBatchConverter();
			} else if (source == actions.addText) {
				addText();

			} else if (source == actions.unselect) {
				unselect();
			} else if (source == actions.importPages) {
				importPages(null);
			} else if (source == actions.showFromFolder) {
				doSlideShowFromFolder(preview);
			} else if (source == actions.viewStoryboard) {
				// Storyboard: leaves full screen, commits any pending marquee edit, switches to
				// slide mode with the default inspector, and refreshes controls if full screen was
				// left.
				boolean fs = FullScreenWindow.isFullScreen();
				if (fs) {
					FullScreenWindow.dismissFullScreen();
				}
				VisualCanvasPanel vcp = getVisualCanvasPanel();
				if (vcp != null && vcp.getMode() == VisualCanvasPanel.MARQUEE_MODE) {
					PixieMarqueeListener l = PixieMarqueeListener.get(vcp,
							PixieMarqueeListener.class);
					l.commitChanges(true);
				}
				setMode("APPLICATION_FRAME_SLIDE_MODE");
				setInspectorMode(PixieFrame.InspectorMode.DEFAULT);
				if (fs)
					updateControls();

			} else if (source == actions.viewPage) {
				boolean fs = FullScreenWindow.isFullScreen();
				if (fs) {
					FullScreenWindow.dismissFullScreen();
				}
				setMode("DEFAULT_APPLICATION_FRAME_MODE");
				if (fs)
					updateControls();
			} else if (source == actions.viewShow) {
				enterFullscreen();
			} else if (source == actions.libraryInspectorView) {
				setInspectorMode(InspectorMode.LIBRARY);
			} else if (source == actions.defaultInspectorView) {
				setInspectorMode(InspectorMode.DEFAULT);
			} else if (source == actions.paintInspectorView) {
				setInspectorMode(InspectorMode.PAINT);
			} else if (source == actions.undo) {
				actionManager.undo();
			} else if (source == actions.redo) {
				actionManager.redo();
			} else if (source == actions.paste) {
				paste();
			} else if (source == actions.selectAll) {
				selectAll();
			} else if (source == actions.duplicateSelection) {
				doDuplicateSelection();
			} else if (source == actions.glue) {
				doGlue();
			} else if (source == actions.unselect) {
				unselect();
			} else if (source == actions.delete) {
				delete(false);
			} else if (source == actions.copy) {
				copy();
			} else if (source == actions.cut) {
				cut();
			} else if (source == guidesClearItem) {
				doClearGuides();
			} else if (source == actions.arrowTool) {
				// Arrow and marquee tools keep the selection. Brush, flood, eraser and shapes
				// clear it before switching the canvas panel mode.
				if (preview != null) {
					preview.setMode(ScrollablePreview.DEFAULT_MODE);
				}
			} else if (source == actions.selectionTool) {
				if (preview != null) {
					preview.setMode(VisualCanvasPanel.MARQUEE_MODE);
				}
			} else if (source == actions.brushTool) {
				if (preview != null) {
					getSelectionModel().setSelection(null);
					preview.setMode(ImageBlenderPreview.BRUSH_MODE);
				}
			} else if (source == actions.floodTool) {
				if (preview != null) {
					getSelectionModel().setSelection(null);
					preview.setMode(ImageBlenderPreview.FLOOD_MODE);
				}
			} else if (source == actions.sprayTool) {
				setSprayMode();
			} else if (source == actions.eraserTool) {
				if (preview != null) {
					getSelectionModel().setSelection(null);
					preview.setMode(ImageBlenderPreview.ERASER_MODE);
				}
			} else if (source == actions.shapesTool) {
				if (preview != null) {
					getSelectionModel().setSelection(null);
					preview.setMode(ImageBlenderPreview.SHAPES_MODE);
				}

			} else if (source == actions.saveImage) {
				doSave(null);
			} else if (source == actions.addPage) {
				doAddPage(ApplicationFrame.CanvasAdditionMode.MODE_DEFAULT);

			} else if (source == actions.nextPage) {
				doNextPage();
			} else if (source == actions.prevPage) {
				doPrevPage();
			} else if (source == actions.firstPage && canvas != null) {
				showPage(canvas.getCanvasGroup().getFirstCanvas());
			} else if (source == actions.lastPage && canvas != null) {
				showPage(canvas.getCanvasGroup().getLastCanvas());
			} else if (source == actions.saveImageAs) {
				doSaveAs(false);
			} else if (source == actions.saveCopyAs) {
				doSaveAs(true);
			} else if (source == actions.saveImageAsTemplate) {
				doSaveTemplate();
			} else if (source == actions.openImage) {
				doOpen();
			} else if (source == actions.closeImage) {
				doClose();
			} else if (source == actions.newDoc) {
				doNewDocument();
			} else if (source == actions.newLandscapeDoc) {
				// New Landscape uses the larger stored dimension as width, New Portrait as height.
				// With 768 by 1024 stored, landscape is 1024x768 and portrait 768x1024.
				int max = Math.max(PixieNewDocumentSubpanel.globalWidth,
						PixieNewDocumentSubpanel.globalHeight);
				int min = Math.min(PixieNewDocumentSubpanel.globalWidth,
						PixieNewDocumentSubpanel.globalHeight);
				doNewDocument(max, min, PixieNewDocumentSubpanel.globalPages);
			} else if (source == actions.newPortraitDoc) {
				int max = Math.max(PixieNewDocumentSubpanel.globalWidth,
						PixieNewDocumentSubpanel.globalHeight);
				int min = Math.min(PixieNewDocumentSubpanel.globalWidth,
						PixieNewDocumentSubpanel.globalHeight);
				doNewDocument(min, max, PixieNewDocumentSubpanel.globalPages);
			} else if (source == actions.print) {
				doPrint();
			} else if (source == actions.preferences) {
				doPreferences();
			} else if (source == actions.exportImage) {
				doImageExport();
			} else if (source == actions.exportDocument) {
		    doExport();
			} else if (source == actions.startOver) {
				doRevert();
			} else if (source == actions.duplicateCanvas) {
				// Duplicates the current page; -1 asks doDuplicateCanvas to use the selected
				// editor index.
				doDuplicateCanvas(canvas, -1);
			} else if (source == actions.publishCollaborationGroup) {
				doPublishToCollaborationGroup();
			} else if (source == actions.chooseCollaborationGroup) {
				doChooseCollaborationGroup();
			} else if (source == actions.unpublishCollaborationGroup) {
				doUnpublishCollaborationGroup();
			} else if (source == actions.disconnectCollaborationGroup) {
				doDisconnectCollaborationGroup();
			} else if (source == actions.showTeam) {
				doCollaborationBlock();
			} else if (source == actions.resyncCollaborationGroup) {
				doResyncCollaborationGroup();
		}
		}
	};

	/**
	 * Stores the mode as the root pane's inspectorMode client property and returns false when it
	 * is already current. The property change reaches the listener from buildDefaultOptionsPanel,
	 * which resets the canvas tool for DEFAULT and LIBRARY. Library and paint modes are only used
	 * in page view, so the frame leaves storyboard mode for them. PAINT selects the default paint
	 * tool later, on the event queue.
	 */
	public boolean setInspectorMode(InspectorMode inspectorMode) {
		// A null mode is rejected outright.
		if (inspectorMode == null)
			throw new NullPointerException();
		InspectorMode lastMode = getInspectorMode();
		if (lastMode != null && lastMode.equals(inspectorMode))
			return false;
		getRootPane().putClientProperty("inspectorMode", inspectorMode);
		inspector.updateSheet();
		if ((inspectorMode.equals(InspectorMode.LIBRARY) || inspectorMode
				.equals(InspectorMode.PAINT))
				&& !"DEFAULT_APPLICATION_FRAME_MODE".equals(getMode()))
			setMode("DEFAULT_APPLICATION_FRAME_MODE");

		if (InspectorMode.PAINT.equals(inspectorMode)) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					paintToolsSheet.selectDefaultPaintTool();
				}
			});
		}

		return true;
	}

	public InspectorMode getInspectorMode() {
		// Null until the first setInspectorMode call puts the property on the root pane.
		return (InspectorMode) getRootPane().getClientProperty("inspectorMode");
	}

	/**
	 * The Thread object is never started: invokeLater runs its run method on the event dispatch
	 * thread as a plain Runnable. When no document is open, the picture viewer receives an empty
	 * page array.
	 */
	private void doSlideShowFromFolder(PixiePreview preview) {
		if (preview != null) {
			preview.setMode(ScrollablePreview.DEFAULT_MODE);
			unselectControls();
		}
		Thread t = new Thread() {
			public void run() {
				VisualCanvas[] canvases = getCanvases();
				if (canvases == null)
					canvases = new VisualCanvas[0];
				SlideShow.showDialog(PixieFrame.this, Strings
						.Get("PixieFrame.PictureViewer"), canvases, false);
			}
		};
		SwingUtilities.invokeLater(t);
	}

	private void doImageExport() {
		PixieImageOptions pio = new PixieImageOptions(this);
		pio.showDialog(this);
	}

	private void doExport(){
	     PixieExportOptions pio = new PixieExportOptions(this);
	     pio.showDialog(this);
	}

	private void doPreferences() {
		showPreferences();
	}

	/**
	 * Open document cap taken from the tab.limit preference, default 50.
	 */
	protected int getOpenDocumentLimit() {
		return PreferenceManager.roaming.getInt("tab.limit", 50);
	}

	/**
	 * Resets to the default tool, passing false as the second argument, before entering stamp
	 * mode.
	 */
	private void setSprayMode() {
		PixiePreview preview = (PixiePreview) getVisualCanvasPanel();
		getSelectionModel().setSelection(null);
		preview.setMode(ScrollablePreview.DEFAULT_MODE, false);
		preview.setMode(PixiePreview.STAMP_MODE);
	}

	/**
	 * True while the glass pane swallows mouse input; it stops lockButtons from adding the
	 * consumer twice.
	 */
	private boolean lockedWindow = false;

	/**
	 * Consumes every mouse and mouse-motion event delivered to the glass pane while the window is
	 * locked.
	 */
	private MouseInputAdapter mouseEventConsumer = new MouseInputAdapter() {
		public void mouseClicked(MouseEvent e) {
			e.consume();
		}

		public void mouseDragged(MouseEvent e) {
			e.consume();
		}

		public void mouseEntered(MouseEvent e) {
			e.consume();
		}

		public void mouseExited(MouseEvent e) {
			e.consume();
		}

		public void mouseMoved(MouseEvent e) {
			e.consume();
		}

		public void mousePressed(MouseEvent e) {
			e.consume();
		}

		public void mouseReleased(MouseEvent e) {
			e.consume();
		}
	};

	/**
	 * Blocks mouse input to the window during long operations. unlockButtons must follow, usually
	 * in a finally block, because a second lockButtons call returns early while the flag is set.
	 */
	public void lockButtons() {
		if (lockedWindow)
			return;
		lockedWindow = true;
		getGlassPane().addMouseListener(mouseEventConsumer);
		getGlassPane().addMouseMotionListener(mouseEventConsumer);
	}

	/**
	 * Removing a listener that was never added does nothing in AWT, so this can run
	 * unconditionally.
	 */
	public void unlockButtons() {
		lockedWindow = false;
		getGlassPane().removeMouseListener(mouseEventConsumer);
		getGlassPane().removeMouseMotionListener(mouseEventConsumer);
	}

	/**
	 * Applies a Negative image filter to every selected VisualMember and marks each one dirty.
	 * Other nodes are skipped, and the change is applied directly rather than through the action
	 * manager.
	 */
	public void setFilter() {
		DocumentEditor docEditor = getDocumentEditor();

		if (docEditor == null)
			return;

		Object[] selection = docEditor.getSelectionModel().getSelection();
		ImageFilter[] filter = { new Negative() };

		for (int i = 0; i < selection.length; i++) {
			if (selection[i] instanceof VisualMember) {
				VisualMember vm = (VisualMember) selection[i];
				vm.setImageFilter(filter);
				vm.setDirty(true);
			}
		}

	}

	/**
	 * Half-second repeat guard, like actionListener's, so a keystroke and a menu click that arrive
	 * close together add only one box.
	 */
	public void addText() {
		long currentTime = System.currentTimeMillis();
		if (currentTime - lastAddedText < 500) {
			return;
		}
		lastAddedText = System.currentTimeMillis();

		// Null means there is no page, or an unused text box near the center has been selected
		// instead of adding another.
		Point2D desiredCenter = getCenterForNewTextBox();
		if (desiredCenter == null) {
			return;
		}
		VisualTextBox t = new VisualTextBox("Double-click to add text", true);
		add(t, desiredCenter, 0, true);
		getVisualCanvasPanel().setMode(ScrollablePreview.DEFAULT_MODE);
	}

	@Override
	protected Point2D getCenterForNewTextBox() {
		if(getCanvas() == null) {
			return null;
		}
		Point2D desiredCenter = getCanvas().getCenter();
		// An unused box within 50 units of the page center is reused: it becomes the leading
		// selection, and returning null tells addText not to add a new box.
		VisualTextBox tb = getUnusedTextBoxNear(desiredCenter, 50);
		if(tb == null) {
			return desiredCenter;
		}
		getSelectionModel().setLeadingSelection(tb);
		return null;
	}

	@Override
	public ImageBlenderDocumentParser getDocumentParser() {
		return new ImageBlenderDocumentParser();
	}

	/**
	 * Selects the page's children except its main image, background image and name text box. The
	 * canvas content panel then gets focus so key commands reach the selection.
	 */
	@Override
	protected void selectAllObjects() {
		Vector<Object> v = new Vector<Object>();
		VisualCanvasPanel vcp = getVisualCanvasPanel();
		VisualCanvas canvas = getCanvas();

		for (int index = 0; index < canvas.getChildCount(); index++) {
			Object child = canvas.getChildAt(index);
			if(!Pixie.isMainImage(child) && !Pixie.isBackgroundImage(child)
					&& !VisualTextBox.isNameTextBox(child)) {
				v.add(child);
			}
		}

		getSelectionModel().setSelection(v.toArray(new DocumentNode[v.size()]));
		vcp.getContentPanel().requestFocus();
	}

	/**
	 * add rasterizes netcast and table members into images instead of inserting them as they are.
	 */
	public boolean isMemberSupported(VisualMember member) {
		if((member instanceof VisualNetcast) || (member instanceof VisualTable)) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Walks the member and all its descendants, hiding both scroll bars of every VisualScrollPane;
	 * returning true keeps the walk going.
	 */
	protected void filterUnsupportedFeatures(VisualMember member) {
		member.accept(new DocumentNodeInterface.Visitor() {
			@Override
			public boolean visit(DocumentNode node) {
				if(node instanceof VisualScrollPane) {
					((VisualScrollPane) node).setHorizontalScrollBarVisible(false);
					((VisualScrollPane) node).setVerticalScrollBarVisible(false);
				}
				return true;
			}
		});
	}

	/**
	 * Prepares members before the superclass inserts them. Type 1, which pasteObjects uses, skips
	 * import scaling and clip-art marking; other types scale by the preference. Each member is
	 * rasterized if unsupported, loses its scroll bars, and is unlocked, made non-cloneable and
	 * unprotected. The tool then returns to the default mode.
	 */
	@Override
	public void add(VisualMember[] members, Point2D loc, int type,
			boolean center, boolean resize, boolean transparent,
			TaskDescription taskDescription) {
		// Read before anything is inserted, so the check reflects the page as it was.
		VisualComponent mainImage = Pixie.getMainImage(getCanvas());

		if(type != 1) {
			setImportScale(members);
		}

		for (int index = 0; index < members.length; index++) {
			// convert any non-supported object to an image
			if(!isMemberSupported(members[index])) {
				// Replaces the array slot, so the caller's array sees the rasterized image too.
				members[index] = rasterizeVisualMember(members[index]);
			}

			filterUnsupportedFeatures(members[index]);

			members[index].setLocked(false);
			members[index].setCloneable(false);
			members[index].setProtected(false);
			fix(members[index], type);

			// if the page already has a main image, added members do not
			// become the new main image
			if(mainImage != null) {
				members[index].setValue("main image", null);
			}
		}

		getVisualCanvasPanel().setMode(ScrollablePreview.DEFAULT_MODE);

		super.add(members, loc, type, center, resize, transparent,
				taskDescription);
	}

	/**
	 * Recursively marks every VisualGroup in the member's subtree as clip art unless addType is 1.
	 * Every child is cast to VisualMember.
	 */
	protected void fix(VisualMember member, int addType) {
		if((member instanceof VisualGroup) && (addType != 1)) {
			((VisualGroup) member).setClipArt(true);
		}

		for (int index = 0; index < member.getChildCount(); index++) {
			fix((VisualMember) member.getChildAt(index), addType);
		}
	}

	/**
	 * Scales the imported members to the size chosen in the preferences.
	 */
	public void setImportScale(Object[] members) {
		// image.scaling.saved picks the target length of the longest side: 0 leaves members
		// unchanged, 2 (the default) gives 128, 3 gives 64, 4 gives 512, and any other value gives
		// 256.
		int skey = PreferenceManager.roaming.getInt(
				"image.scaling.saved", 2);

		if(skey == 0) {
			return;
		}

		int max = 256;

		if(skey == 2) {
			max = 128;
		} else if(skey == 3) {
			max = 64;
		} else if(skey == 4) {
			max = 512;
		}

		for (int i = 0; i < members.length; i++) {
			if(members[i] instanceof VisualMember) {
				VisualMember member = (VisualMember) members[i];

				// Scroll panes and text boxes keep their size, and so do locked members.
				if((member instanceof VisualScrollPane)
						|| (member instanceof VisualTextBox)) {
					continue;
				}

				double ratio = 1;
				boolean locked = member.isLocked();

				if(locked) {
					continue;
				}

				Rectangle2D mbounds = member.getBounds();

				// Scales up or down so the longer side equals max, keeping the top-left corner.
				// With max 128, a 512x256 member gets ratio 0.25 and becomes 128x64; a 40x20
				// member gets ratio 3.2 and also becomes 128x64.
				ratio = max / Math.max(mbounds.getWidth(), mbounds.getHeight());
				mbounds.setFrame(mbounds.getX(), mbounds.getY(), mbounds
						.getWidth()
						* ratio, mbounds.getHeight() * ratio);
				member.setBounds(mbounds);
			}
		}
	}

	public Repaintable getRepaintable() {
		if(getVisualCanvasPanel() == null) {
			return null;
		}
		return getVisualCanvasPanel().getRepaintable();
	}

	/**
	 * Each pasted member is first fitted to the current page, then centered on it.
	 */
	@Override
	public void layoutPastedObjects(VisualMember[] members) {
		VisualCanvas canvas = getCanvas();
		for (int index = 0; index < members.length; index++) {
			fitMemberOnCanvas(canvas, members[index]);
			canvas.center(members[index]);
		}
	}

	/**
	 * Any full screen window already open is closed before the current page is shown full screen.
	 */
	protected void enterFullscreen() {
		FullScreenWindow.dismissFullScreen();
		VisualCanvasPanel vcp = getVisualCanvasPanel();
		VisualCanvas startCanvas = vcp.getCanvas();

		vcp.showFullScreen(startCanvas, VisualCanvasPanel.DEFAULT_MODE);
	}

	/**
	 * Pastes clipboard content in two passes. The first counts pages and members and converts
	 * unknown objects into VisualMember arrays; the second gathers the results for add or
	 * addCanvas. A canvas group, an object that cannot be converted, or a mix of pages and members
	 * shows an error and pastes nothing. Null entries are skipped.
	 */
	@Override
	public void pasteObjects(Object[] obj) {
		int canvasCtr = 0;
		int memberCtr = 0;

		for (int index = 0; index < obj.length; index++) {
			if(obj[index] == null) {
				continue;
			}

			if((obj[index] instanceof VisualCanvasGroup)) {
				MessageDialog
						.showErrorDialog(
								this,
								com.t4l.util.Strings
										.getDefaultStrings()
										.getString(
												"PixieFrame.CannotPaste")); //$NON-NLS-1$
				return;
			} else if((obj[index] instanceof VisualCanvas)) {
				canvasCtr++;
			} else if((obj[index] instanceof VisualMember)) {
				memberCtr++;
			} else if((obj[index] instanceof VisualMember[])) {
				memberCtr += ((VisualMember[]) obj[index]).length;
			} else {
				// Unknown content is converted here, scaled by the import preference and laid out
				// on the page. The slot then holds the resulting array, or null if conversion
				// failed.
				Object oldObject = obj[index];

				obj[index] = null;

				try {
					VisualMember[] m = VisualMember
							.createVisualMember(oldObject, null);
					obj[index] = m;

					setImportScale(m);

					layoutPastedObjects(m);

					memberCtr += m.length;
				} catch(Exception e) {
					ErrorManager.println(e);
				}

				if(obj[index] == null) {
					System.err.println("Unsupported object class: " + //$NON-NLS-1$
							oldObject.getClass().getName());
					MessageDialog
							.showErrorDialog(
									this,
									com.t4l.util.Strings
											.getDefaultStrings()
											.getString(
													"PixieFrame.CannotReadClipboard")); //$NON-NLS-1$
					return;
				}
			}
		}

		if((memberCtr == 0) && (canvasCtr == 0)) {
			return;
		}

		// A paste holding both pages and page objects is refused as a whole.
		if((memberCtr != 0) && (canvasCtr != 0)) {
			System.err
					.println("Cannot paste both page objects and pages at the same time (what goes where?  I'm not sure.)\n" + //$NON-NLS-1$
							"memberCtr = " + memberCtr + " canvasCtr = " + //$NON-NLS-1$ //$NON-NLS-2$
							canvasCtr);
			MessageDialog
					.showErrorDialog(
							this,
							com.t4l.util.Strings
									.getDefaultStrings()
									.getString(
											"PixieFrame.CannotPasteClipboard")); //$NON-NLS-1$
			return;
		}

		// memberCtr is reused as the write index; arrays are flattened into the result in
		// clipboard order.
		if(memberCtr > 0) {
			VisualMember m[] = new VisualMember[memberCtr];

			memberCtr = 0;
			for (int index = 0; index < obj.length; index++) {
				if((obj[index] instanceof VisualMember)) {
					m[memberCtr++] = (VisualMember) obj[index];
				} else if((obj[index] instanceof VisualMember[])) {
					VisualMember[] array = (VisualMember[]) obj[index];
					for (int j = 0; j < array.length; j++) {
						m[memberCtr++] = array[j];
					}
				}
			}

			// Type 1 skips add's import scaling, which converted content already received in the
			// first pass.
			add(m, null, 1, false, false, false);
		}

		if(canvasCtr > 0) {
			VisualCanvas[] canvases = new VisualCanvas[canvasCtr];

			canvasCtr = 0;
			for (int index = 0; index < obj.length; index++) {
				if(obj[index] instanceof VisualCanvas) {
					canvases[canvasCtr++] = (VisualCanvas) obj[index];
				}
			}

			addCanvas(canvases,
					ApplicationFrame.CanvasAdditionMode.MODE_DEFAULT, true);
		}
	}

	/**
	 * New pages go into the document's page group.
	 */
	@Override
	protected VisualCanvasGroup getNewCanvasDestination() {
		return getPixieDocument().getPixiePageGroup();
	}

	/**
	 * Stops at the document limit before the dialog is shown. If the dialog returns null, the
	 * one-element array still passes open(Object[])'s empty check, and the loader thread skips the
	 * null entry because null matches none of its instanceof tests.
	 */
	public void open() {
		int count = getDocumentManager().getDocumentEditorCount();
		if(count >= getDocumentManager().getDocumentLimit()) {
			getDocumentManager().documentLimitExceeded();
			return;
		}

		CombinedFilenameFilter filter = new CombinedFilenameFilter(Tech4Learning
				.getGraphicImageFileFilter(), Tech4Learning
				.getPixie3FileFilter(), Tech4Learning.getSupportedFilesText());
		File file = MiscFileDialog.openFileDialog(null, this, filter, Strings.Get("PixieFrame.OpenImage"), Strings.Get("PixieFrame.PixieFiles")); //$NON-NLS-1$

		open(new Object[] { file });
	}

	/**
	 * Loads dropped or chosen objects on a background thread named 'loading objects'. A
	 * VisualMember entry is opened at once and ends the loop. Files are collected, directories
	 * expand to their image files, and ExtendedURLs are downloaded into ReadOnlyFiles that carry
	 * the link's name. All collected files then go to open(File[]) together. An empty or null
	 * array throws UserCancelledException on the caller's thread.
	 */
	public void open(final Object[] nfcArray) {
		if(ArrayUtils.isEmpty(nfcArray)) {
			throw new UserCancelledException();
		}
		Runnable loadObjects = new Runnable() {
			public void run() {
				Vector<File> openList = new Vector<File>();
				TaskDescription td = null;
				for (int index = 0; index < nfcArray.length; index++) {
					Object nfcObject = nfcArray[index];
					// td exists only after a URL has been seen, so progress is shown only for
					// downloads.
					if(td != null) {
						td.setMaximum(nfcArray.length);
						td.setProgress(index);
					}
					if(nfcObject instanceof VisualMember) {
						loadDocument(nfcObject, null, "", td);
						return;
					} else if(nfcObject instanceof File) {
						File f = (File) nfcObject;
						if(MiscIO.isDirectory(f, false)) {
							File[] list = f
									.listFiles((FilenameFilter) Tech4Learning
											.getGraphicImageFileFilter());
							Arrays.sort(list,
									new NaturalFileComparator(true));
							for (int i = 0; i < list.length; i++) {
								boolean isFile = list[i].isFile();
								boolean isHidden = list[i].isHidden();
								boolean canRead = list[i].canRead();
								// Only regular, visible, readable files are kept; subfolders are
								// not descended into.
								if(isFile && !isHidden && canRead) {
									openList.add(list[i]);
								}
							}
						} else {
							openList.add(f);
						}
					} else if(nfcObject instanceof ExtendedURL) {
						URL url = ((ExtendedURL) nfcObject).getURL();
						String name = ((ExtendedURL) nfcObject).getName();
						if(name == null) {
							name = MiscIO.getFileName(url);
						}
						if(td == null) {
							td = createTaskDescription(
									"",
									Strings
											.Get("ApplicationFrame.OpeningDocumentTitle"));
						}
						td
								.setNote(Strings.Get(
										"IO.DownloadingFileMessageColon", name));
						td.setProgress(0);
						File f = null;
						try {
							f = MiscIO.downloadURL(url, null, td);
						} catch(Exception e) {
							// A download error is printed only if the task was not cancelled.
							if(!td.isCancelled()) {
								e.printStackTrace();
							}
						} finally {
							td.checkCancellation();
							td.setProgress(0);
						}
						if(f != null) {
							ReadOnlyFile loadedFile = new ReadOnlyFile(f);
							loadedFile.setName(name);
							openList.add(loadedFile);
						}
					}
				}
				if(td != null) {
					td.setProgress(0);
					td.finish();
				}
				if(openList.size() > 0) {
					open(openList.toArray(new File[openList.size()]));
				}
			}
		};
		Thread t = new Thread(loadObjects, "loading objects"); //$NON-NLS-1$
		t.start();
	}

	/**
	 * Set by open(File[]). loadDocument auto-plays a page sound only when exactly one file is
	 * being opened.
	 */
	int openingFilesCount = 0;
	RecentDocumentMenu recentDocMenu;

	@Override
	public void open(File[] files) {
		openingFilesCount = 0;
		if(files != null)
			openingFilesCount = files.length;

		super.open(files);
	}

	/**
	 * Only files whose suffix the graphic image filter or the Pixie 3 filter accepts are passed
	 * on; other files and null are ignored without a message.
	 */
	@Override
	public void openDocument(File file) {
		String suffix = file == null ? null : MiscIO.getSuffix(file);
		if(file != null
				&& (Tech4Learning.getGraphicImageFileFilter().acceptsExtension(suffix) || Tech4Learning
						.getPixie3FileFilter().acceptsExtension(suffix)))
			super.openDocument(file);
	}

	/**
	 * Only Pixie 2 files, Pixie 3 files and files the graphic image filter accepts go into the
	 * recent document list.
	 */
	@Override
	public boolean isFileAddedToRecentDocuments(Object obj, File file) {
		String suffix = MiscIO.getSuffix(file);
		if(!(suffix.equalsIgnoreCase(Tech4Learning.PIXIE_2_FILE)
				|| suffix.equalsIgnoreCase(Tech4Learning.PIXIE_3_FILE) || Tech4Learning
				.getGraphicImageFileFilter().accept(file.getParentFile(),
						file.getName())))
			return false;
		else
			return true;
	}

	/**
	 * Reverting jobs skip the document limit because loadDocument replaces the current document
	 * for them instead of adding another.
	 */
	@Override
	public void load(OpenDocumentJob job) {
		if(!job.isReverting()) {
			// if we don't have room for a new document return
			int count = getDocumentManager().getDocumentEditorCount();
			if(count >= getDocumentManager().getDocumentLimit()) {
				getDocumentManager().documentLimitExceeded();

				return;
			}
		}
		super.load(job);

	}

	/**
	 * Turns obj into a Pixie3Document and decides where it opens. Reverting, or replacing an
	 * untouched default document, loads it into this window after closeProject. If this window
	 * already holds a document, a new PixieFrame is created, subject to the limit; an empty window
	 * loads it directly. Returns false on cancellation or when the limit is reached.
	 */
	@Override
	public boolean loadDocument(Object obj, final OpenDocumentJob job,
			String creator, TaskDescription cancellable) {
		final String name = job == null ? null : job.getName();

		final Pixie3Document newDocument = createPixie3Document(obj, name);

		if(cancellable != null && cancellable.isCancelled())
			return false;

		Pixie3Document currentDoc = getPixieDocument();
		// Untouched means: flagged by createDefaultDocument, not dirty, no performed actions, the
		// only editor, in page view, and on a local collaboration group.
		boolean documentUntouched = false;
		if(currentDoc != null) {
			Boolean b = (Boolean) currentDoc
				.getTransientValue(DEFAULT_EMPTY_DOC);
		
			if(b != null) {
				documentUntouched = b.booleanValue();
				ActionManager actionManager = getDocumentEditor()
						.getActionManager();
				CollaborationGroup collabGroup = getCollaborationGroup();
				boolean isLocal = collabGroup instanceof LocalCollaborationGroup;
		
				documentUntouched = documentUntouched
						&& !actionManager.isDirty()
						&& actionManager.getPerformedActionCount() == 0
						&& getDocumentManager().getDocumentEditorCount() == 1
						&& "DEFAULT_APPLICATION_FRAME_MODE".equals(getMode()) //$NON-NLS-1$
						&& isLocal;
			}
		}

		// Reverting, or replacing an untouched empty default document, reuses this window; a null
		// job, as passed for VisualMember input from open(Object[]), counts as not reverting.
		if((job != null && job.isReverting()) || documentUntouched) { // also load it on the
														// current window
			closeProject();
			loadDocument(newDocument, job);
		} else {
			if(currentDoc != null) {
				// if we don't have room for a new document return
				int count = getDocumentManager().getDocumentEditorCount();
				if(count >= getDocumentManager().getDocumentLimit()) {
					getDocumentManager().documentLimitExceeded();
					return false; // indicate that we didn't really open the
					// file
				}
				// True is returned as soon as frame creation is handed to
				// runInEventDispatchThread; the new frame also joins the job's collaboration
				// group.
				MiscAWT.runInEventDispatchThread(false, new Runnable() {
					public void run() {
						PixieFrame frame = new PixieFrame(newDocument, job);
						if(job != null)
							frame.setCollaborationGroup(job
								.getCollaborationGroup());
					}
				});

				return true;
			} else {
				loadDocument(newDocument, job);
			}
		}
		boolean shouldPlay = PreferenceManager.roaming
				.getBoolean("image.soundplay", true);//$NON-NLS-1$
		// openingFilesCount is the size of the last open(File[]) batch, so when 3 files are opened
		// together none of them auto-plays. A revert never plays.
		if((job == null || !job.isReverting()) && shouldPlay && openingFilesCount == 1) {
			VisualCanvas canvas = newDocument.getPixiePageGroup().getCanvas(0);
			Object audioValue = canvas.getValue(AudioUtilities.KEY_AUDIO);
			if(audioValue != null) {
				PixiePreview preview = (PixiePreview) getVisualCanvasPanel();
				// Without a canvas panel this returns false, even though the document was loaded.
				if(preview == null) {
					return false;
				}

				preview.setMode(ScrollablePreview.DEFAULT_MODE);
				Runnable r = new Runnable() {
					public void run() {
						PxSoundEditor px = inspector.getSoundEditor();
						if(px != null)
							px.playSound();
					}
				};

				SwingUtilities.invokeLater(r);
			}
		}
		return true;
	}
	
	/**
	 * Wraps loadable objects in a document. Documents pass through; canvases and canvas groups are
	 * wrapped; a VisualImage becomes the main image of a page sized to it; any other VisualMember
	 * is first painted into an image. Other types print a message and return null, which
	 * loadDocument(Pixie3Document, ...) treats like a request for a default document.
	 */
	private Pixie3Document createPixie3Document (Object info, String suggestedName)
	{
		Pixie3Document document = null;
		
		if (info instanceof Pixie3Document)
		{
			document = (Pixie3Document) info;
		}
		else if (info instanceof VisualCanvas)
		{
			VisualCanvas canvas = (VisualCanvas) info;
			document = new Pixie3Document (canvas);
			document.setName (canvas.getName ());
		}
		else if (info instanceof VisualCanvasGroup)
		{
			VisualCanvasGroup group = (VisualCanvasGroup) info;
			document = new Pixie3Document (group.getAllCanvases ());
			document.setName (group.getName ());
		}
		else if (info instanceof VisualImage)
		{
			// Create a document whose canvas bounds are defined by the image bounds
			
			VisualImage image = (VisualImage) info;
			Rectangle2D imageBounds = image.getBounds ();
			VisualCanvas canvas = new VisualCanvas (Color.white, (int) imageBounds.getWidth (), (int) imageBounds.getHeight ());
			// Fit the image to the canvas
			Rectangle2D canvasBounds = new Rectangle2D.Double (0, 0, imageBounds.getWidth (), imageBounds.getHeight ());
			// Maps the image's current bounds onto the page rectangle at the origin: an image at
			// (30,40) sized 200x100 ends up at (0,0), filling the 200x100 page.
			AffineTransform transform = AffineTransformUtils.createTransform (imageBounds, canvasBounds);
			image.setTransform (transform);
			if (suggestedName != null)
			{
				// The job's name, when present, names the page; the document itself still takes
				// the image's name.
				canvas.setName (suggestedName);
			}
			else
			{
				canvas.setName (image.getName ());
			}
			// Mark the image as the page's main image.
			image.setValue ("main image", Boolean.TRUE);
			canvas.add (image, true);
			image.resampleCachedPreview (true);
			
			document = new Pixie3Document (canvas);
			document.setName (image.getName ());
		}
		else if (info instanceof VisualMember)
		{
			// Render this component into an image
			BufferedImage image = MiscAWT.paint (new Object[] { info }, null, false, false, true);

			// Create a document whose canvas bounds are defined by the image bounds
			
			VisualImage image2 = new VisualImage (image);
			Rectangle2D imageBounds = image2.getBounds ();
			VisualCanvas canvas = new VisualCanvas (Color.white, (int) imageBounds.getWidth (), (int) imageBounds.getHeight ());
			// Fit the image to the canvas
			Rectangle2D canvasBounds = new Rectangle2D.Double (0, 0, imageBounds.getWidth (), imageBounds.getHeight ());
			AffineTransform transform = AffineTransformUtils.createTransform (imageBounds, canvasBounds);
			image2.setTransform (transform);
			if (suggestedName != null)
			{
				canvas.setName (suggestedName);
			}
			else
			{
				// Shares the static counter with getNewDocumentName, which bumps it again below.
				// With the counter at 0, the page becomes 'Untitled' and the document 'Untitled
				// 2', in the current locale's wording.
				emptyCanvasCounter ++;
				if (emptyCanvasCounter < 2)
				{
					canvas.setName (Strings.Get ("PixieFrame.Untitled"));
				}
				else
				{
					canvas.setName (Strings.Get ("PixieFrame.Untitled") + " " + emptyCanvasCounter);
				}
			}
			// Mark the image as the page's main image.
			image2.setValue ("main image", Boolean.TRUE);
			canvas.add (image2, true);
			image2.resampleCachedPreview (true);
			
			document = new Pixie3Document (canvas);
			document.setName (getNewDocumentName ());
		}
		else
		{
			System.err.println ("Trying to load object of type " + info.getClass ());
		}
		return document;
	}

	/**
	 * Process-wide count used by every frame to number untitled names.
	 */
	static int emptyCanvasCounter = 0;
	//view menu
	LocalizedCheckBoxMenuItem viewPageItem;
	LocalizedCheckBoxMenuItem viewStoryboardItem;
	LocalizedCheckBoxMenuItem viewFullscreenItem;
	LocalizedCheckBoxMenuItem rulersItem;
	LocalizedCheckBoxMenuItem guidesItem;
	LocalizedCheckBoxMenuItem guidesLockItem;
	LocalizedCheckBoxMenuItem guidesSnapItem;
	
	//Menus
	PixieProjectMenu projectMenu;
	LocalizedMenu unitsMenu;
	LocalizedCheckBoxMenuItem percentsMenuItem;
	LocalizedCheckBoxMenuItem inchesMenuItem;
	LocalizedCheckBoxMenuItem pixelsMenuItem;
	LocalizedCheckBoxMenuItem centimetersMenuItem;
	LocalizedMenu fileMenu;
	
	/**
	 * After the superclass update, every page is relocalized, the batch converter dialog is
	 * dropped so it is rebuilt with the new strings, and the project menu updates.
	 */
	@Override
	public void updateLocale (Locale locale)
	{
		super.updateLocale (locale);

		// Canvases get localized, too
		VisualCanvas[] canvases = getCanvases ();
		for (int i = 0; canvases != null && i < canvases.length; i ++)
		{
			canvases[i].updateLocale (locale);
		}
		
		batchConverterDialog = null;
		
		projectMenu.updateLocale (locale);

		System.out.println ("updating Pixie locale to " + locale);
	}


	/**
	 * Raised for the duration of updateControls and lowered in its finally block.
	 */
	int adjustingControls = 0;

	
	/**
	 * Recomputes the enabled, visible and selected state of every action and menu item from the
	 * current editor, selection, mode and collaboration group. It then asks the paint tools,
	 * status bar, magnification panel, inspector tabs and project menu to update, and refreshes
	 * the title. With no document, every derived value falls back to false or empty.
	 */
	@Override
	public void updateControls ()
	{
		adjustingControls ++;
		try
		{
			// Derive commonly needed variables
	
			FileDocumentEditor docEditor = getDocumentEditor ();
			SelectionModel selectionModel = docEditor == null ? null : docEditor.getSelectionModel ();
			ActionManager actionManager = docEditor == null ? null : docEditor.getActionManager ();
			VisualCanvasPanel vcp = getVisualCanvasPanel ();
			DocumentNode[] selection = selectionModel == null ? new DocumentNode[0] : selectionModel.getSelection ();
			CollaborationGroup collabGroup = getCollaborationGroup ();
			Pixie3Document doc = getPixieDocument ();
	
			// Collaboration state is one of three: a local group, a network group owned by this
			// user, or a network group owned by someone else. All three are false when no editor
			// exists.
			boolean isLocal = docEditor != null && collabGroup instanceof LocalCollaborationGroup;
			boolean isNetworkedAndMine = docEditor != null && collabGroup != null && !isLocal && getCollaborationGroup ().getOwner ().equals (getCollaborationGroup ().getSelf ());
			boolean isNetworkedAndShared = docEditor != null && collabGroup != null && !isLocal && !isNetworkedAndMine;
			
			boolean isDirty = actionManager == null ? false : actionManager.isDirty ();
			boolean canUndo = actionManager == null ? false : actionManager.canUndo ();
			boolean canRedo = actionManager == null ? false : actionManager.canRedo ();

			boolean slideShow = isInSlideShow ();
			
			// ///// File menu
	
			boolean docOpen = docEditor != null;

			actions.saveImage.setEnabled (docOpen);
			actions.saveImageAs.setEnabled (docOpen);
			actions.saveCopyAs.setEnabled (docOpen);
			actions.saveImageAsTemplate.setEnabled (docOpen);

			actions.exportImage.setEnabled (docOpen);
			actions.exportDocument.setEnabled (docOpen);
	
			actions.print.setEnabled (docOpen);

			if (fileMenu != null)
			{
				// Collaboration items are visible only when collaboration is enabled and they fit
				// the group state. With a non-local group, Save Copy As replaces Save As in the
				// menu.
				boolean allowsCollab = isCollaborationEnabled ();
				
				actions.publishCollaborationGroup.setEnabled (allowsCollab && isLocal);
				actions.unpublishCollaborationGroup.setEnabled (allowsCollab && isNetworkedAndMine);
				actions.disconnectCollaborationGroup.setEnabled (allowsCollab && isNetworkedAndShared);
				actions.resyncCollaborationGroup.setEnabled (allowsCollab && isNetworkedAndShared);
				MiscAWT.setVisible (fileMenu, actions.publishCollaborationGroup, allowsCollab && isLocal);
				MiscAWT.setVisible (fileMenu, actions.unpublishCollaborationGroup, allowsCollab && isNetworkedAndMine);
				MiscAWT.setVisible (fileMenu, actions.disconnectCollaborationGroup, allowsCollab && isNetworkedAndShared);
				MiscAWT.setVisible (fileMenu, actions.chooseCollaborationGroup, allowsCollab);
				MiscAWT.setVisible (fileMenu, actions.showTeam, allowsCollab && isNetworkedAndMine);
				MiscAWT.setVisible (fileMenu, actions.resyncCollaborationGroup, allowsCollab && isNetworkedAndShared);
				
				boolean showSaveCopyAs = allowsCollab && ! isLocal;
				MiscAWT.setVisible (fileMenu, actions.saveImageAs, ! showSaveCopyAs);
				MiscAWT.setVisible (fileMenu, actions.saveCopyAs, showSaveCopyAs);
			}
			
			
			actions.showTeam.setEnabled (isNetworkedAndMine);

			boolean allowCloseAndDuplicate = docEditor != null;

			actions.closeImage.setEnabled (allowCloseAndDuplicate);
			actions.duplicateCanvas.setEnabled (allowCloseAndDuplicate);

			// /////Edit menu
	
			boolean isOnlyPageSelected = selection.length == 1 && selection[0] instanceof VisualCanvas && doc != null && doc.getPixiePageGroup ().getCanvasCount () == 1;
			
			boolean isLocked = false;
			
			boolean canDelete = docEditor != null && ! isOnlyPageSelected;
			boolean canCopy = docEditor != null;
			boolean canSelectAll = docEditor != null;
			boolean canDuplicate = false;
			boolean canUnselect = false;
			boolean canStartOver = false;
			boolean canPaste = false;
			boolean canUseLibrary = docEditor != null;
			boolean canGlue = false;

			// Start Over needs unsaved changes and a local group.
			canStartOver = isDirty && isLocal;
			canPaste = docEditor != null;
			canGlue = glueEditor == null ? false : glueEditor.shouldShow ();
				
			// Outside marquee mode, a selected main image, background or name box disables delete,
			// and any other node enables unselect and duplicate. A locked or protected member also
			// disables delete.
			if (vcp != null && vcp.getMode () != PixiePreview.MARQUEE_MODE)
			{
				for (int i = 0; i < selection.length; i ++)
				{
					if (Pixie.isMainImage (selection[i]) || Pixie.isBackgroundImage (selection[i]) || VisualTextBox.isNameTextBox (selection[i]))
					{
						canDelete = false;
					}
					else
					{
						canUnselect = true;
						canDuplicate = true;
					}

					if (! isLocked && selection[i] instanceof VisualMember)
					{
						if (((VisualMember) selection[i]).isLocked ())
						{
							isLocked = true;
							canDelete = false;
						}
						if (((VisualMember) selection[i]).isProtected ())
						{
							canDelete = false;
						}
					}
				}
			}
			else if (vcp != null && vcp.getMode () == VisualCanvasPanel.MARQUEE_MODE)
			{
				// In marquee mode the pixel selection decides delete, duplicate, copy and
				// unselect, and Select All stays available.
				MarqueeListener marquee = VisualComponentControls.get (vcp, MarqueeListener.class);
				boolean hasSelection = marquee.hasSelection ();
				canDelete = hasSelection;
				canDuplicate = hasSelection;
				canCopy = hasSelection;
				canUnselect = hasSelection;
				canSelectAll = true;
			}
	
			// The windowModified and Window.documentFile properties carry the dirty flag and the
			// saved file, which is null when unsaved.
			getRootPane ().putClientProperty ("windowModified", new Boolean (isDirty));
			File file = docEditor == null ? null : docEditor.getSavedFile ();
			getRootPane ().putClientProperty ("Window.documentFile", file);
	
			actions.copy.setEnabled (canCopy);
			actions.cut.setEnabled (canDelete);
			actions.delete.setEnabled (canDelete);
			actions.duplicateSelection.setEnabled (canDuplicate);
	
			actions.glue.setEnabled (canGlue);
			actions.selectAll.setEnabled (canSelectAll);
			actions.unselect.setEnabled (canUnselect);
	
			actions.undo.setEnabled (canUndo);
			actions.redo.setEnabled (canRedo);

			actions.paste.setEnabled (canPaste);
			actions.startOver.setEnabled (canStartOver);
			if (libraryPanel != null)
			{
				libraryPanel.setEnabled (canUseLibrary);
			}
			
			// //// View menu
			
			VisualCanvas vc = getCanvas ();
			
			boolean showDocumentViewItems = true;
			if (slideShow || vc == null)
			{
				showDocumentViewItems = false;
			}
	
			boolean isPageMode = "DEFAULT_APPLICATION_FRAME_MODE".equals (getMode ());
			boolean isStoryboardMode = "APPLICATION_FRAME_SLIDE_MODE".equals (getMode ());
	
			// The shared J shortcut sits only on the view item that is not current, so pressing it
			// switches between page and storyboard.
			viewPageItem.setSelected (isPageMode);
			if (isPageMode)
			{
				viewPageItem.setAccelerator (null);
			}
			else
			{
				viewPageItem.setAccelerator (KeyStroke.getKeyStroke (KeyEvent.VK_J, ActionList.shortcutKeyMask));
			}
	
			viewStoryboardItem.setSelected (isStoryboardMode);
			if (isStoryboardMode)
			{
				viewStoryboardItem.setAccelerator (null);
			}
			else
			{
				viewStoryboardItem.setAccelerator (KeyStroke.getKeyStroke (KeyEvent.VK_J, ActionList.shortcutKeyMask));
			}
	
			viewFullscreenItem.setEnabled (doc != null);
			viewFullscreenItem.setSelected (FullScreenWindow.isFullScreen ());
			
			// ///// Ruler menu
	
			rulersItem.setEnabled (showDocumentViewItems && docEditor != null);
			rulersItem.setSelected (areRulersVisible ());
			
			// With no page, the Pixels item is shown as selected.
			UnitConversion.Unit units = vc == null ? UnitConversion.Unit.PIXELS : vc.getUnits ();
			pixelsMenuItem.setSelected (units == UnitConversion.Unit.PIXELS);
			percentsMenuItem.setSelected (units == UnitConversion.Unit.PERCENTAGE);
			inchesMenuItem.setSelected (units == UnitConversion.Unit.INCHES);
			centimetersMenuItem.setSelected (units == UnitConversion.Unit.CENTIMETERS);
			
			// Guide items need a page that has guides, outside the slideshow; clearing guides also
			// needs them shown and unlocked.
			Guides guides = vc == null ? null : vc.getGuides ();
			boolean guidesActive = guidesItem.isSelected ();
			boolean guidesLocked = guidesLockItem.isSelected ();
			boolean guidesExist = guides != null && guides.getGuidesCount () > 0;
			
			guidesClearItem.setEnabled (showDocumentViewItems && guidesActive && ! guidesLocked && guidesExist);
			guidesLockItem.setEnabled (showDocumentViewItems && guidesActive && guidesExist);
			guidesSnapItem.setEnabled (showDocumentViewItems && guidesActive && guidesExist);
			guidesItem.setEnabled (showDocumentViewItems && guidesExist);
			unitsMenu.setEnabled (showDocumentViewItems && areRulersVisible ());

			// Checkbox states follow the page's guides. A change here fires viewMenuItemListener,
			// which writes the same values back to the guides.
			if (guides != null)
			{
				guidesItem.setSelected (guides.areVisible ());
				guidesLockItem.setSelected (guides.areLocked ());
				guidesSnapItem.setSelected (guides.isGuideSnapOn ());
			}
	
			// //// Document editors
			
			boolean isEditView = "DEFAULT_APPLICATION_FRAME_MODE".equals (getMode ());
	
			actions.importPages.setEnabled (docEditor != null);

			actions.addPage.setEnabled (docEditor != null);
			actions.addText.setEnabled (docEditor != null && isEditView);
			
			if (paintToolsSheet != null)
			{
				paintToolsSheet.updateControls ();
			}
			
			if (statusBar != null)
			{
				statusBar.updateControls ();
			}

			if (magnificationPanel != null)
			{
				magnificationPanel.updateControls ();
			}
				
			if (inspectorTabs != null)
			{
				inspectorTabs.updateControls ();
			}
			
			if (projectMenu != null)
			{
				projectMenu.updateControls ();
			}
			
			updateFrameTitle ();
		}
		finally
		{
			adjustingControls --;
		}
	}
	
	
	@Override
	public boolean usesMagnificationSlider ()
	{
		return false;
	}
	
	
	/**
	 * Stops every sound through the inspector's sound editor, when it has one.
	 */
	public void stopSounds ()
	{
		// Stop all sounds
		PxSoundEditor soundEditor = inspector.getSoundEditor ();
		if (soundEditor != null)
		{
			soundEditor.stopAll ();
		}
	}
	
	
	/**
	 * Stops sounds, clears the canvas panel's own selection, and ends editing of the leading text
	 * box, looking inside a scroll pane's first child. Without a canvas panel it stops after the
	 * sounds.
	 */
	public void unselectControls ()
	{
		stopSounds ();
		
		// Unselect children
		VisualCanvasPanel vcp = getVisualCanvasPanel ();
		if (vcp == null)
			return;
		vcp.unselect ();
		Object obj = getSelectionModel ().getLeadingSelection ();
		if (obj instanceof VisualScrollPane)
		{
			obj = ((VisualScrollPane) obj).getChildAt (0);
		}
		if (obj instanceof VisualTextBox && ((VisualTextBox) obj).isEditing ())
		{
			VisualTextBox textBox = (VisualTextBox) obj;
			if (textBox.isEditing ())
			{
				setTextBoxEditing (textBox, false);
			}
		}
		vcp.repaint ();
	}
	

	/**
	 * In the slideshow every page is selected. Otherwise a non-default tool switches to marquee,
	 * and the canvas panel's own select-all wins if it handles the request. If it does not, the
	 * page's children except the main image, background and name box are selected and the tool
	 * returns to default.
	 */
	@Override
	public void selectAll ()
	{
		if (isInSlideShow ())
		{
			// Select all slides
			Pixie3Document doc = getPixieDocument ();
			VisualCanvas[] canvases = doc.getPixiePageGroup ().getAllCanvases ();
			getSelectionModel ().setSelection (canvases);
		}
		else
		{
			VisualCanvasPanel vcp = getVisualCanvasPanel ();
			if (vcp != null)
			{
				if (vcp.getMode () != ScrollablePreview.DEFAULT_MODE)
				{
					vcp.setMode (VisualCanvasPanel.MARQUEE_MODE);
				}
				if (vcp.selectAll ())
				{
					return;
				}
			}
	
			// Performed if there was no marquee
			VisualCanvas vc = getCanvas ();
			if (vc != null)
			{
				Vector<Object> children = new Vector<Object> ();
				for (int i = 0; i < vc.getChildCount (); i ++)
				{
					Object child = vc.getChildAt (i);
					if (! Pixie.isMainImage (child) && ! Pixie.isBackgroundImage (child) && ! VisualTextBox.isNameTextBox (child))
					{
						children.add (child);
					}
				}
				DocumentEditor docEditor = getDocumentEditor ();
				docEditor.getSelectionModel ().setSelection (children.toArray (new DocumentNode[children.size ()]));
				vcp.getContentPanel ().requestFocus ();
				vcp.setMode (ScrollablePreview.DEFAULT_MODE);
			}
		}
	}
	
	/**
	 * Null when no document is open.
	 */
	@Override
	public VisualCanvas[] getCanvases() {
		Pixie3Document doc = getPixieDocument();
		if (doc == null)
			return null;
		return doc.getAllCanvases();
	}

	/**
	 * The canvas panel gets the first chance and may handle the duplication itself. In storyboard
	 * mode the selected pages are cloned and inserted after the last page of the sorted selection
	 * in one undoable AddAction. On a page, selected objects are duplicated with an offset of 20
	 * units in x and y.
	 */
	public void duplicateSelection() {
		VisualCanvasPanel vcp = getVisualCanvasPanel();
		if (vcp != null && vcp.duplicateSelection() == true)
			return;

		if ("APPLICATION_FRAME_SLIDE_MODE".equals(getMode())) {
			DocumentEditor docEditor = getDocumentEditor();
			SelectionModel model = docEditor.getSelectionModel();
			Object currentLead = model.getLeadingSelection();
			DocumentNode[] toDuplicate =
				DocumentNodeUtils.filterRootObjects(model.getSelection());
			VisualCanvas[] canvases =
				DocumentNodeUtils.filterObjects(VisualCanvas.class, toDuplicate);
			canvases = DocumentNodeUtils.filterObjects(VisualCanvas.class,
					DocumentNodeUtils.sort(canvases));
			if (canvases.length == 0) {
				return;
			}
			// the copies are inserted after the last selected page
			TreePosition position =
				TreePosition.forSibling(canvases[canvases.length-1]);
			VisualCanvas[] newCanvases = new VisualCanvas[canvases.length];
			VisualCanvas newLeadingSelection = null;
			for (int i=0;i<canvases.length;i++) {
				newCanvases[i] = (VisualCanvas)canvases[i].cloneNode();
				if(toDuplicate[i] == currentLead) newLeadingSelection = newCanvases[i];
			}
			if(newLeadingSelection == null) newLeadingSelection = newCanvases[0];
			try {
				AddAction addAction = new AddAction(docEditor.getActionManager().newActionContext(),
						position, newCanvases, false, 2);
				docEditor.getActionManager().perform(addAction);
			} catch (LockedException e) {
				e.printStackTrace();
			}
		} else {
			DocumentEditor docEditor = getDocumentEditor();
			if (docEditor != null && vcp != null)
				vcp.duplicateSelection(docEditor, 20.0, 20.0);
		}
	}
	
    /**
     * Clears the marquee selection when the canvas panel has a marquee listener; does nothing
     * without an editor.
     */
    public void unselectMarqueeSelection() {
    	DocumentEditor docEditor = getDocumentEditor();
    	if (docEditor == null) return;
    	VisualCanvasPanel vcp = getVisualCanvasPanel();

    	MarqueeListener ml = VisualComponentControls.get(vcp, MarqueeListener.class);
    	if (ml != null) ml.unselect();
    }

	/**
	 * The editor document's root is cast to Pixie3Document; returns null without an editor or
	 * document.
	 */
	public Pixie3Document getPixieDocument() {

		DocumentEditor docEditor = getDocumentEditor();
		if (docEditor == null)
			return null;

		Document doc = docEditor.getDocument();
		if (doc == null)
			return null;
		
		return (Pixie3Document)doc.getRoot();
	}

	/**
	 * New pages copy the current page's size and are numbered after the existing pages: with 3
	 * pages, the new one gets index 4. Without a page, the pixie.defaultWidth/Height preferences
	 * (1024x768 by default) and index 1 are used.
	 */
	@Override
	public VisualCanvas createDefaultCanvas() {
		VisualCanvas currentCanvas = getCanvas();
		int width;
		int height;
		int index;
		if (currentCanvas == null) {
			width = PreferenceManager.roaming.getInt("pixie.defaultWidth", 1024);
			height = PreferenceManager.roaming.getInt("pixie.defaultHeight", 768);
			index = 1;
		}
		else {
			width = currentCanvas.getWidth();
			height = currentCanvas.getHeight();
			index = getPixieDocument().getPixiePageGroup().getChildCount() + 1;
		}
		return createDefaultCanvas(width, height, index);
	}


	public VisualCanvas createDefaultCanvas(int width, int height, int pageIndex) {
		VisualCanvas canvas = new VisualCanvas(Color.white, width, height);
		Pixie.getMainImage(canvas);
		canvas.setName(getPageName(pageIndex));
		return canvas;
	}

	@Override
	protected boolean isMultiplePageSizeSupported() {
		return true;
	}

	/**
	 * The localized defaultPageName followed by a space and the index.
	 */
	private String getPageName(int pageIndex) {
		return Strings.Get("defaultPageName") + " " + pageIndex;
	}

	/**
	 * Increments the shared counter. The first call returns the plain Untitled string and later
	 * calls append the count, so the third call anywhere in the process gives 'Untitled 3' in the
	 * current locale.
	 */
	private String getNewDocumentName() {
		emptyCanvasCounter ++;
		if (emptyCanvasCounter < 2)
			return Strings.Get("PixieFrame.Untitled");

		return Strings.Get("PixieFrame.Untitled") + " " + emptyCanvasCounter;
	}

	/**
	 * Selection model that keeps the main image selected when nothing else is, speaks selected
	 * items while the talking interface is on, and leaves paint mode when text is selected.
	 */
	class PixieSelectionModel extends SimpleSelectionModel{
		long lastSpokenID = -1;

		public PixieSelectionModel() {}

		@Override
		public boolean setSelection(DocumentNode[] nodes){
			VisualCanvas canvas = getCanvas();
			// an empty selection or a background image selects the page's main image instead
			if (canvas != null) {
				if (nodes == null || nodes.length == 0 || nodes[0] == null)
					nodes = new DocumentNode[] { Pixie.getMainImage(canvas) };
				for (int i=0;i<nodes.length;i++) {
					if(Pixie.isBackgroundImage(nodes[i]))
						nodes[i] = Pixie.getMainImage(canvas);
				}
			}
			
			// Speech happens only in page view with the default tool, for a single VisualMember
			// that is not the main image, and only when its ID differs from the last one spoken.
			// Text boxes and text bubbles speak their text, other members their name. Any other
			// selection resets the ID, so the same item is spoken again next time.
			if (PreferenceManager.roaming.getBoolean("application.talking", false)) {
				boolean good_mode = getVisualCanvasPanel() != null && getVisualCanvasPanel().getMode() == ScrollablePreview.DEFAULT_MODE && getMode() != "APPLICATION_FRAME_SLIDE_MODE";
				if (good_mode && nodes.length==1 && !Pixie.isMainImage(nodes[0]) && nodes[0] instanceof VisualMember) {
					VisualMember m = (VisualMember) nodes[0];
					
					if( lastSpokenID != m.getID()) {
						String text = m.getName();
						if(m instanceof VisualTextBox) {
							text = ((VisualTextBox)m).getText();
						}
						if (VisualMemberUtils.isTextOrTextBubble(m)) {
							VisualTextBox vtb = VisualMemberUtils.getTextBox(m);
							if (vtb != null)
								text = vtb.getText();
						}
						
						lastSpokenID = m.getID();
						
						TTS.stop();
						TTS.setText(text);
						TTS.start();
					}
				} else {
					lastSpokenID = -1;
				}
			}
			// Selecting text while in paint mode switches the inspector back to the default sheet.
			if(nodes.length ==  1 && nodes[0] instanceof VisualMember){
				VisualMember m = (VisualMember) nodes[0];
				if((m instanceof VisualTextBox || VisualMemberUtils.isTextOrTextBubble(m)) && InspectorMode.PAINT.equals(getInspectorMode()))
					setInspectorMode(InspectorMode.DEFAULT);
			}
			boolean changed = super.setSelection(nodes);
			// With the selection debug mask on, each change prints the document tree and a stack
			// trace to stderr.
			if (changed && Debugger.getMask(Debugger.Mask.SELECTION)){
				TreePosition.println(canvas.getDocument(), System.err);
				Thread.dumpStack();
			}
			return changed;
			
		}
		@Override
		public void addObjects(DocumentNode[] nodes) {
			VisualCanvas canvas = getCanvas();
			
			super.addObjects(nodes);
			if (Debugger.getMask(Debugger.Mask.SELECTION)){
				TreePosition.println(canvas.getDocument(), System.err);
				Thread.dumpStack();
			}
		}
		@Override
		public void removeObjects(DocumentNode[] nodes) {
			VisualCanvas canvas = getCanvas();
			
			super.removeObjects(nodes);
			if (Debugger.getMask(Debugger.Mask.SELECTION)){
				TreePosition.println(canvas.getDocument(), System.err);
				Thread.dumpStack();
			}
		}
		
    }

	public PixieFrame(Pixie3Document doc) {
		this(doc,null);
	}

	/**
	 * Builds the window in this order: global drawing flags, actions, inspector, library panel,
	 * toolbar and menu bar, library sheet and side panels. Then come the first document, the
	 * layout, the storyboard and the paint/slideshow sheets, display, listeners, project menu,
	 * keystrokes and the collaboration network. registerAccessibleKeystrokes needs the paint tool
	 * buttons and inspector editors, so it runs near the end.
	 */
	public PixieFrame(Pixie3Document doc, OpenDocumentJob job) {
		super("Pixie");
		
		boolean isDebugging = Debugger.isDebugging();
		
		pixieFeedbackManager = new PixieFrameDialogFeedbackManager(this);
		setFeedbackManager( pixieFeedbackManager );
		
		long start = System.currentTimeMillis();

		// These static switches change behaviour for every visual object in the process, not only
		// this window.
		VisualScrollPane.SCROLL_LOCK = true;
		VisualMember.ALWAYS_ACCEPT_CHILDREN = true;
		BasicElement.TRANSFORM_FILLS = true;
		VisualTextBox.ALLOWS_ALL_TRANSFORMS = false;
		LibraryUtils.CREATE_MY_ACTIVITIES_FOLDER = true;
		LibraryUtils.initialize(this,PixieRegistrar.global.getCode());
		if(!OSTricks.usingMac)
			Tech4Learning.frameIconImage = Tech4Learning.getImage("ib/pixie/resources/pixieFrame.png");
		if(!OSTricks.usingMac)
			setIconImage(Tech4Learning.frameIconImage);

		// Actions must exist before initializeMenuBar, which builds menu items from them.
		actions = new PixieActions(actionListener);
		effects = new EffectsActions(actionListener);
		
		// Swing itself takes no action when the close button is pressed.
		setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);

		if (isDebugging) start = System.currentTimeMillis();

		if (isDebugging) System.out.println("PixieFrame PixieActions: " + (System.currentTimeMillis() - start));

		if (isDebugging) start = System.currentTimeMillis();
    	
		inspector = new PixieInspector(this);
		if (isDebugging) System.out.println("PixieFrame Inspector: " + (System.currentTimeMillis() - start));
		if (isDebugging) start = System.currentTimeMillis();
		SplashScreen.setDisplayText(Strings.getDefaultStrings().getString("PixieFrame.BuildingEffects"));

		if (isDebugging) System.out.println("PixieFrame Effects Panel: " + (System.currentTimeMillis() - start));
		if (isDebugging) start = System.currentTimeMillis();
		SplashScreen.setDisplayText(Strings.getDefaultStrings().getString("PixieFrame.BuildingLibrary"));
		
		libraryPanel = new PixieLibraryPanel(this);

		if (isDebugging) System.out.println("PixieFrame Library Panel: " + (System.currentTimeMillis() - start));
		if (isDebugging) start = System.currentTimeMillis();
			
		SplashScreen.setDisplayText(Strings.getDefaultStrings().getString("PixieFrame.BuildingToolbars"));

		toolbar = new PixieToolbar(this);
		
		if (isDebugging) System.out.println("PixieFrame Toolbar: " + (System.currentTimeMillis() - start));
		if (isDebugging) start = System.currentTimeMillis();
		
		initializeMenuBar();
		
		if (Debugger.isDebugging())
			System.out.println("Main Frame initializeMenuBar:" + (System.currentTimeMillis() - start));
		if (Debugger.isDebugging())
			start = System.currentTimeMillis();
		
		buildDefaultOptionsPanel(isDebugging);

		Container contents = getContentPane();
		contents.setLayout(new GridBagLayout());
		GridBagConstraints gbc = new GridBagConstraints();
		inspectorTabs = new PixieInspectorTabs(this);
		statusBar = new PixieStatusBar(this, null);
		magnificationPanel = new PixieMagnificationPanel(this);
    	glueEditor = new PxGlueEditor(this);
		
		if (isDebugging) start = System.currentTimeMillis();
		// Loads the document before the layout is built. paintToolsSheet does not exist yet, which
		// is why setInspectorMode reaches it only through invokeLater.
		loadDocument(doc, job);
		if (isDebugging) System.out.println("PixieFrame addCanvas: " + (System.currentTimeMillis() - start));
		if (isDebugging) start = System.currentTimeMillis();
		// Two-column grid: the left column holds toolbar, main panel and status bar, the right
		// column inspector tabs, inspector and magnification panel. Only the main panel and
		// inspector rows stretch vertically, and only the left column stretches horizontally.
		gbc.fill = GridBagConstraints.BOTH;
		gbc.gridheight = 1;
		gbc.gridwidth = 1;
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.insets=new Insets(0,0,0,0);
		gbc.weighty = 0;
		gbc.weightx = 0;
		contents.add(toolbar, gbc);
		gbc.weightx = 1;
		gbc.gridy ++;
		gbc.weighty = 1;
		contents.add(getMainPanel(), gbc);
		gbc.gridy ++;
		gbc.weighty = 0;
		contents.add(statusBar, gbc);

		gbc.gridx = 1;
		gbc.gridy = 0;
		gbc.weightx = 0;
		contents.add(inspectorTabs, gbc);
		gbc.gridy ++;
		gbc.weighty = 1;
		contents.add(inspector, gbc);
		gbc.gridy ++;
		gbc.weighty = 0;
		contents.add(magnificationPanel, gbc);
		
		
		// The main panel switches between the workspace and the storyboard by application mode
		// name.
		addMainPanelComponent(workspaceContainer, "DEFAULT_APPLICATION_FRAME_MODE");
	    storyboard = new PixieStoryboard(this);
	    addMainPanelComponent(storyboard, "APPLICATION_FRAME_SLIDE_MODE");

	    paintToolsSheet = new PixiePaintToolsSheet(this);
	    inspector.addSheet(paintToolsSheet);
	    
	    slideshowInspectorSheet = new SlideshowInspectorSheet(this);
	    inspector.addSheet(slideshowInspectorSheet);


		if (isDebugging) System.out.println("PixieFrame Layout: " + (System.currentTimeMillis() - start));
		if (isDebugging) start = System.currentTimeMillis();

	    checkLibraryPanel();
	    
		if (isDebugging) System.out.println("PixieFrame CheckLibrary: " + (System.currentTimeMillis() - start));
		if (isDebugging) start = System.currentTimeMillis();

		pack();
		
		// setVisible acts only on the event dispatch thread, so a frame built on another thread is
		// packed but not shown.
		setVisible(true);

		if (isDebugging) System.out.println("PixieFrame Pack: " + (System.currentTimeMillis() - start));
		if (isDebugging) start = System.currentTimeMillis();

		getVisualShapeControls().setActive(false);
	    updateControls();
	    getContentPane().setBackground( ImageBlender.LIGHT_BLUE);

		// Document manager changes restore the tool mode, and refresh controls when a canvas panel
		// appears or goes away.
		getDocumentManager().addChangeListener(docManagerChangeListener);
		
		// validateSelection may change the selection itself; the counter guards against re-entry
		getSelectionModelDelegate().addChangeListener(new SelectionListener() {
			int adjusting = 0;
			@Override
			public void selectionChanged(SelectionModel selectionModel,
					DocumentNode[] oldSelection, DocumentNode[] newSelection) {
				if(adjusting > 0) return;
				adjusting ++;
				try {
					validateSelection();
				} finally{
					adjusting --;
				}
			}
		});
		setMode( "DEFAULT_APPLICATION_FRAME_MODE");

		projectMenu = new PixieProjectMenu(this, toolbar.projectButton);
		if (isDebugging) System.out.println("PixieFrame Complete: " + (System.currentTimeMillis() - start));
		
		registerAccessibleKeystrokes();
		// Static and guarded by the network field, so only the first frame creates the network.
		initializeCollaborationNetwork();
	}
    
	// disables the menu bar of a PixieFrame while a modal dialog of it is in front
	static private ChangeListener modalDialogListener = new ChangeListener() {

		// The one menu bar currently disabled; a modal dialog of another frame re-enables it
		// before that frame's bar is disabled.
		private JMenuBar disabledJmenuBar = null;

		// When the foremost window is anything other than a visible modal dialog of a PixieFrame,
		// the disabled bar is re-enabled, and a PixieFrame in front recomputes its controls.
		public void stateChanged(ChangeEvent e) {
			Window src = WindowManager.getForemostWindow();
			if (src instanceof Dialog && ((Dialog)src).isVisible()
					&& ((Dialog)src).isModal()
					&& ((Dialog)src).getParent() instanceof PixieFrame ) {
				
				if (disabledJmenuBar != null)
					disabledJmenuBar.setEnabled(true);
				
				disabledJmenuBar = ((PixieFrame)((Dialog)src).getParent()).getJMenuBar();
                disabledJmenuBar.setEnabled(false);
				
			} else if (disabledJmenuBar != null) {
				disabledJmenuBar.setEnabled(true);
				disabledJmenuBar = null;
				
				if (src instanceof PixieFrame) {
					((PixieFrame) src).updateControls();

				}
			}
		}
		
	};


	/**
	 * Both preferences default to true; either one set to false turns collaboration off.
	 */
	public static boolean isCollaborationEnabled() {
		return PreferenceManager.roaming.getBoolean("collaboration.available", true) && 
				PreferenceManager.roaming.getBoolean("collaboration.enabled", true);
	}

	/**
	 * Closes every network group through closeAllCollaborationGroups, stops the old network, then
	 * builds a new one. Errors while stopping are logged, and the network is replaced anyway.
	 */
	public static synchronized void restartCollaborationNetwork() {
		if (collaborationNetwork != null) {
			try {
				closeAllCollaborationGroups();
				collaborationNetwork.stop();
			} catch (CollaborationException e) {
				ErrorManager.println(e);
			}
			collaborationNetwork = null;
		}

		// initialize will start the new network
		// including some fallback logic to local network
		// if failure...
		initializeCollaborationNetwork();
	}

	/**
	 * Tries a JMS discovery network when collaboration is enabled and none exists yet. If that
	 * fails, or no network exists afterwards for any reason, a LocalCollaborationNetwork is
	 * started instead.
	 */
	private static synchronized void initializeCollaborationNetwork() {
		if (isCollaborationEnabled() && collaborationNetwork == null)
			try {
				collaborationNetwork = new JMSCollaborationDiscoveryNetworkFactory().createDiscoveryNetwork("pixiediscovery",
						new PrefsInetAddressFactory(PreferenceManager.roaming));
				collaborationNetwork.start();
			} catch (Exception exc) {
				ErrorManager.println(exc);
				collaborationNetwork = null;
			}
		if (collaborationNetwork == null) {
			try {
				System.out.println("Using local collaboration network");
				collaborationNetwork = new LocalCollaborationNetwork();
				collaborationNetwork.start();
			} catch (Exception exc) {
				ErrorManager.println(exc);
			}
		}
	}

	/**
	 * Binds window-wide shortcuts on the content pane. Ctrl+Shift+1..6 move focus between toolbar,
	 * inspector tabs, workspace, inspector, status bar and magnification. Menu-key shortcuts add
	 * pages and text, pick paint tools and toggle bold, italic and underline. Ctrl+Alt and
	 * Ctrl+Alt+Shift keys resize, flip, align and set paint colors. Each keystroke also serves as
	 * its own action key, and numpad digits map to the same key as the top-row digits.
	 */
	@SuppressWarnings("serial")
	private void registerAccessibleKeystrokes() {

		JComponent contentComponent = (JComponent) getContentPane();
		InputMap inputMap = contentComponent.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
		ActionMap actionMap = contentComponent.getActionMap();

		final int controlShiftMask = InputEvent.CTRL_MASK | InputEvent.SHIFT_MASK;
		final int controlAltShiftMask = InputEvent.ALT_MASK | InputEvent.CTRL_MASK | InputEvent.SHIFT_MASK;
		final int controlAltMask = InputEvent.ALT_MASK | InputEvent.CTRL_MASK;

		// jump to toolbar
		KeyStroke keyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_1, controlShiftMask);
		inputMap.put(keyStroke, keyStroke);
		actionMap.put(keyStroke, new ShiftFocusAction(toolbar));

		// numpad
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_NUMPAD1, controlShiftMask), keyStroke);

		// jump to tab list
		keyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_2, controlShiftMask);
		inputMap.put(keyStroke, keyStroke);
		actionMap.put(keyStroke, new ShiftFocusAction(inspectorTabs));

		// numpad
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_NUMPAD2, controlShiftMask), keyStroke);

		// visual canvas
		keyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_3, controlShiftMask);
		inputMap.put(keyStroke, keyStroke);
		actionMap.put(keyStroke, new ShiftFocusAction(workspaceContainer));

		// numpad
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_NUMPAD3, controlShiftMask), keyStroke);

		// inspector
		keyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_4, controlShiftMask);
		inputMap.put(keyStroke, keyStroke);
		actionMap.put(keyStroke, new ShiftFocusAction(inspector));

		// numpad
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_NUMPAD4, controlShiftMask), keyStroke);

		// status bar
		keyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_5, controlShiftMask);
		inputMap.put(keyStroke, keyStroke);
		actionMap.put(keyStroke, new ShiftFocusAction(statusBar));
		// numpad
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_NUMPAD5, controlShiftMask), keyStroke);

		// magnification
		keyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_6, controlShiftMask);
		inputMap.put(keyStroke, keyStroke);
		actionMap.put(keyStroke, new ShiftFocusAction(magnificationPanel));
		// numpad
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_NUMPAD6, controlShiftMask), keyStroke);

		// ADD PAGE
		String addPageShortcut = Strings.Get("Pixie.addPageNewShortcut");
		// Localized shortcut letter (its first character only), with a fixed letter as fallback
		// when the string is missing.
		char addPageChar = addPageShortcut == null ? 'N' : addPageShortcut.charAt(0);
		keyStroke = KeyStroke.getKeyStroke(addPageChar, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask());

		inputMap.put(keyStroke, keyStroke);
		actionMap.put(keyStroke, new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				// Respects the action's enabled state, which updateControls keeps current.
				if (actions.addPage.isEnabled()) {
					doAddPage(ApplicationFrame.CanvasAdditionMode.MODE_DEFAULT);
				}
			}
		});

		// ADD TEXT
		String addTextShortcut = Strings.Get("PixieFrame.addTextShortcut");
		char addTextChar = addTextShortcut == null ? 'T' : addTextShortcut.charAt(0);
		keyStroke = KeyStroke.getKeyStroke(addTextChar, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask());
		inputMap.put(keyStroke, keyStroke);
		actionMap.put(keyStroke, new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				if (actions.addText.isEnabled()) {
					addText();
				}
			}
		});

		// FONT

		// increase font
		Editor fontEditor = inspector.getEditorInspectorSheet().getEditors(PxFontEditor.class)[0];
		// Each lookup takes the first editor of that class from the editor sheet, so the sheet
		// must already contain one.
		Editor growEditor = inspector.getEditorInspectorSheet().getEditors(PxGrowEditor.class)[0];

		keyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_PERIOD, controlAltShiftMask);
		inputMap.put(keyStroke, keyStroke);
		// ReflectionAction receives two target/method pairs: the font editor's increase method and
		// the grow editor's increase method.
		actionMap.put(keyStroke, new ReflectionAction(fontEditor, "increaseFontSize", growEditor, "increaseSelectionSize"));

		// decrease font
		keyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_COMMA, controlAltShiftMask);
		inputMap.put(keyStroke, keyStroke);
		actionMap.put(keyStroke, new ReflectionAction(fontEditor, "decreaseFontSize", growEditor, "decreaseSelectionSize"));

		// FLIP
		Editor flipEditor = inspector.getEditorInspectorSheet().getEditors(PxFlipEditor.class)[0];
		keyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_COMMA, controlAltMask);
		inputMap.put(keyStroke, keyStroke);
		actionMap.put(keyStroke, new ReflectionAction(flipEditor, "flipHorizontal"));

		keyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_PERIOD, controlAltMask);
		inputMap.put(keyStroke, keyStroke);
		actionMap.put(keyStroke, new ReflectionAction(flipEditor, "flipVertical"));

		// COLORS

		// 1
		keyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_1, controlAltShiftMask);
		inputMap.put(keyStroke, keyStroke);
		// Ctrl+Alt+Shift with a digit sets the color editor's paint to a fixed color.
		actionMap.put(keyStroke, new SetColorAction(new Color(0xFF, 0x00, 0x00)));
		// numpad
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_NUMPAD1, controlAltShiftMask), keyStroke);

		// 2
		keyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_2, controlAltShiftMask);
		inputMap.put(keyStroke, keyStroke);
		actionMap.put(keyStroke, new SetColorAction(new Color(0xFF, 0x7A, 0x00)));
		// numpad
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_NUMPAD2, controlAltShiftMask), keyStroke);

		// 3
		keyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_3, controlAltShiftMask);
		inputMap.put(keyStroke, keyStroke);
		actionMap.put(keyStroke, new SetColorAction(new Color(0xFF, 0xF5, 0x00)));
		// numpad
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_NUMPAD3, controlAltShiftMask), keyStroke);

		// 4
		keyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_4, controlAltShiftMask);
		inputMap.put(keyStroke, keyStroke);
		actionMap.put(keyStroke, new SetColorAction(new Color(0x00, 0xFF, 0x00)));
		// numpad
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_NUMPAD4, controlAltShiftMask), keyStroke);

		// 5
		keyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_5, controlAltShiftMask);
		inputMap.put(keyStroke, keyStroke);
		actionMap.put(keyStroke, new SetColorAction(new Color(0x00, 0xFF, 0xFF)));
		// numpad
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_NUMPAD5, controlAltShiftMask), keyStroke);

		// 6
		keyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_6, controlAltShiftMask);
		inputMap.put(keyStroke, keyStroke);
		actionMap.put(keyStroke, new SetColorAction(new Color(0x00, 0x01, 0xFF)));
		// numpad
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_NUMPAD6, controlAltShiftMask), keyStroke);

		// 7
		keyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_7, controlAltShiftMask);
		inputMap.put(keyStroke, keyStroke);
		actionMap.put(keyStroke, new SetColorAction(new Color(0xFA, 0x00, 0xFF)));
		// numpad
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_NUMPAD7, controlAltShiftMask), keyStroke);

		// 8
		keyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_8, controlAltShiftMask);
		inputMap.put(keyStroke, keyStroke);
		actionMap.put(keyStroke, new SetColorAction(new Color(0xDB, 0xAF, 0x59)));
		// numpad
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_NUMPAD8, controlAltShiftMask), keyStroke);

		// 9
		keyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_9, controlAltShiftMask);
		inputMap.put(keyStroke, keyStroke);
		actionMap.put(keyStroke, new SetColorAction(new Color(0xFF, 0xFF, 0xFF)));
		// numpad
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_NUMPAD9, controlAltShiftMask), keyStroke);

		// 0
		keyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_0, controlAltShiftMask);
		inputMap.put(keyStroke, keyStroke);
		actionMap.put(keyStroke, new SetColorAction(new Color(0x00, 0x00, 0x00)));
		// numpad
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_NUMPAD0, controlAltShiftMask), keyStroke);

		// set pixie tools
		keyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_1, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask());
		inputMap.put(keyStroke, keyStroke);
		// The menu key with a digit clicks the matching paint tool button, so the same listeners
		// run as for a mouse click.
		actionMap.put(keyStroke, new ClickAction(paintToolsSheet.arrowButton, false));
		// numpad
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_NUMPAD1, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()), keyStroke);

		keyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_2, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask());
		inputMap.put(keyStroke, keyStroke);
		actionMap.put(keyStroke, new ClickAction(paintToolsSheet.selectionButton, false));
		// numpad
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_NUMPAD2, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()), keyStroke);

		keyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_3, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask());
		inputMap.put(keyStroke, keyStroke);
		actionMap.put(keyStroke, new ClickAction(paintToolsSheet.eraserButton, false));
		// numpad
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_NUMPAD3, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()), keyStroke);

		keyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_4, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask());
		inputMap.put(keyStroke, keyStroke);
		actionMap.put(keyStroke, new ClickAction(paintToolsSheet.shapesButton, false));
		// numpad
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_NUMPAD4, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()), keyStroke);

		keyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_5, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask());
		inputMap.put(keyStroke, keyStroke);
		actionMap.put(keyStroke, new ClickAction(paintToolsSheet.sprayButton, false));
		// numpad
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_NUMPAD5, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()), keyStroke);

		keyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_6, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask());
		inputMap.put(keyStroke, keyStroke);
		actionMap.put(keyStroke, new ClickAction(paintToolsSheet.pencilButton, false));
		// numpad
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_NUMPAD6, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()), keyStroke);

		keyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_7, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask());
		inputMap.put(keyStroke, keyStroke);
		actionMap.put(keyStroke, new ClickAction(paintToolsSheet.penButton, false));
		// numpad
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_NUMPAD7, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()), keyStroke);

		keyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_8, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask());
		inputMap.put(keyStroke, keyStroke);
		actionMap.put(keyStroke, new ClickAction(paintToolsSheet.crayonButton, false));
		// numpad
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_NUMPAD8, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()), keyStroke);

		keyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_9, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask());
		inputMap.put(keyStroke, keyStroke);
		actionMap.put(keyStroke, new ClickAction(paintToolsSheet.threeDButton, false));
		// numpad
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_NUMPAD9, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()), keyStroke);

		keyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_0, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask());
		inputMap.put(keyStroke, keyStroke);
		actionMap.put(keyStroke, new ClickAction(paintToolsSheet.floodButton, false));
		// numpad
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_NUMPAD0, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()), keyStroke);

		// MISC FONT

		// TOGGLE BOLD
		String toggleBoldShortcut = Strings.Get("PixieFrame.toggleBoldShortcut");
		char toggleBoldChar = toggleBoldShortcut == null ? 'B' : toggleBoldShortcut.charAt(0);
		keyStroke = KeyStroke.getKeyStroke(toggleBoldChar, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask());
		inputMap.put(keyStroke, keyStroke);
		actionMap.put(keyStroke, new ReflectionAction(fontEditor, "toggleBold"));

		// TOGGLE ITALIC
		String toggleItalicShortcut = Strings.Get("PixieFrame.toggleItalicShortcut");
		char toggleItalicChar = toggleItalicShortcut == null ? 'I' : toggleItalicShortcut.charAt(0);
		keyStroke = KeyStroke.getKeyStroke(toggleItalicChar, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask());
		inputMap.put(keyStroke, keyStroke);
		actionMap.put(keyStroke, new ReflectionAction(fontEditor, "toggleItalic"));

		// TOGGLE UNDERLINE
		String toggleUnderlineShortcut = Strings.Get("PixieFrame.toggleUnderlineShortcut");
		char toggleUnderlineChar = toggleUnderlineShortcut == null ? 'U' : toggleUnderlineShortcut.charAt(0);
		keyStroke = KeyStroke.getKeyStroke(toggleUnderlineChar, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask());
		inputMap.put(keyStroke, keyStroke);
		actionMap.put(keyStroke, new ReflectionAction(fontEditor, "toggleUnderline"));

		// TOGGLE ALIGNMENTS

		Editor textEditor = inspector.getEditorInspectorSheet().getEditors(PxTextAlignmentEditor.class)[0];

		// left
		keyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_OPEN_BRACKET, controlAltMask);
		inputMap.put(keyStroke, keyStroke);
		actionMap.put(keyStroke, new ReflectionAction(textEditor, "setLeftAlignment"));

		// right
		keyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_CLOSE_BRACKET, controlAltMask);
		inputMap.put(keyStroke, keyStroke);
		actionMap.put(keyStroke, new ReflectionAction(textEditor, "setRightAlignment"));

		// center
		keyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SLASH, controlAltMask);
		inputMap.put(keyStroke, keyStroke);
		actionMap.put(keyStroke, new ReflectionAction(textEditor, "setCenterAlignment"));
	}

	/**
	 * Routes a wrapped action into actionListener by firing an event whose source is that action,
	 * so the identity checks there match it.
	 */
	class WrapperAction extends AbstractAction {
		AbstractAction action;

		public WrapperAction(AbstractAction action) {
			this.action = action;
		}

		public void actionPerformed(ActionEvent e) {
			// generate action event
			actionListener.actionPerformed(new ActionEvent(action, 0, action.toString()));
		}
	}

	/**
	 * Looks the color editor up on each key press rather than at construction.
	 */
	class SetColorAction extends AbstractAction {
		private static final long serialVersionUID = 1L;
		Color color;

		public SetColorAction(Color color) {
			this.color = color;
		}

		public void actionPerformed(ActionEvent e) {
			PxColorObservableEditor editor = (PxColorObservableEditor) inspector.getEditorInspectorSheet().getEditors(
					PxColorObservableEditor.class)[0];
			editor.setPaint(color);
		}
	}

	/**
	 * Only the page and storyboard mode names are supported.
	 */
	@Override
	public boolean supportsMode(String mode) {
		return "APPLICATION_FRAME_SLIDE_MODE".equals(mode) || "DEFAULT_APPLICATION_FRAME_MODE".equals(mode);
	}

	/**
	 * Entering storyboard resets the tool to default. Other modes focus the canvas content later
	 * on the event thread. validateSelection runs now and again after the focus change, so pages
	 * and objects are swapped to suit the new mode.
	 */
	@Override
	protected void updateMode(String oldMode, String newMode) {
		if ("APPLICATION_FRAME_SLIDE_MODE".equals(newMode)) {
			VisualCanvasPanel visualCanvasPanel = getVisualCanvasPanel();
			if (visualCanvasPanel != null)
				visualCanvasPanel.setMode(ScrollablePreview.DEFAULT_MODE);
			validateSelection();
		} else {
			MiscAWT.runInEventDispatchThread(false, new Runnable() {
				public void run() {
					// request focus
					if (getVisualCanvasPanel() != null)
						getVisualCanvasPanel().getContentPanel().requestFocusInWindow();
					else
						requestFocusInWindow();

					validateSelection();
				}
			});
		}
		validateSelection();
		updateControls();
	}
	/**
	 * Set to a client in loadDocument and replaced in setCollaborationGroup: a host when this user
	 * owns the group, a client otherwise. doSave reads it.
	 */
	PixieCollaborationService collaborationService;
		
	/**
	 * Adjusts the selection to the view. Outside storyboard mode, and always in full screen,
	 * selected pages become their main image; in storyboard mode selected objects become their
	 * page; name text boxes always become their page's main image. Duplicates are then removed
	 * keeping the first occurrence, so two objects on page 2 become one page 2 entry, and the
	 * selection is reset only when something was replaced.
	 */
	protected void validateSelection()
	{
		SelectionModel model = getSelectionModel();
		if(model == null) return;
		DocumentNode[] selection = model.getSelection();
		boolean fix=false;
		boolean slideshow;
		if(FullScreenWindow.isFullScreen())
		{
			slideshow=false;
		}else slideshow="APPLICATION_FRAME_SLIDE_MODE".equals(getMode());
		for(int a=0; a<selection.length; a++)
		{
			if(!slideshow&&selection[a] instanceof VisualCanvas)
			{
				//outside slideshow mode, a selected page is replaced by its main image
				VisualCanvas canvas = (VisualCanvas)selection[a];
				selection[a]=Pixie.getMainImage(canvas);
				fix=true;
			}else if(slideshow&&selection[a] instanceof VisualMember)
			{
				VisualMember member = (VisualMember)selection[a];
				selection[a]=member.getCanvas();
				fix=true;
			}
			if(VisualTextBox.isNameTextBox(selection[a]))
			{
				VisualTextBox vtb = (VisualTextBox)selection[a];
				VisualCanvas canvas = vtb.getCanvas();
				selection[a]=Pixie.getMainImage(canvas);
				fix=true;
			}
		}
		if(fix)
		{
			Vector<DocumentNode> list = new Vector<DocumentNode>();
			for(int a=0; a<selection.length; a++) if(!list.contains(selection[a])) list.add(selection[a]);
			selection=list.toArray(new DocumentNode[list.size()]);
			model.setSelection(selection);
		}
	}

	/**
	 * Adds the inspectorMode listener and the library sheet to the inspector. The listener resets
	 * the canvas tool to default for DEFAULT and LIBRARY modes; adjustingModes keeps the canvas
	 * panel's own mode listener from calling back into it.
	 */
	private void buildDefaultOptionsPanel(boolean isDebugging)
	{
		long start = System.currentTimeMillis();
		
		getRootPane().addPropertyChangeListener("inspectorMode", new PropertyChangeListener()
		{
			public void propertyChange(PropertyChangeEvent evt)
			{
				VisualCanvasPanel vcp = getVisualCanvasPanel();
				if(vcp==null)return;
				InspectorMode mode = getInspectorMode();
				if(mode.equals(InspectorMode.DEFAULT)||mode.equals(InspectorMode.LIBRARY))
					if(adjustingModes==0)
					{
						adjustingModes++;
						try
						{
							vcp.setMode(ScrollablePreview.DEFAULT_MODE);
						}finally
						{
							adjustingModes--;
						}
					}
			}
		});
				
		// Library sheet: shows libraryPanel only in LIBRARY mode and reuses the editor sheet's
		// menu.
		this.libraryInspectorSheet=new InspectorSheet()
		{
			public JPanel getContents()
			{
				return libraryPanel;
			}
			
			public String getName()
			{
				return "library";
			}
			
			public void populateMenu(JMenu menu)
			{
				PixieFrame.this.getInspector().getEditorInspectorSheet().populateMenu(menu);
			}
			
			public boolean shouldShow()
			{
				return InspectorMode.LIBRARY.equals(PixieFrame.this.getInspectorMode());
			}
			@Override
			public void updateLocale(Locale l)
			{
				libraryPanel.updateLocale(l);
			}
		};
		inspector.addSheet(libraryInspectorSheet);
		if(isDebugging) System.out.println("PixieFrame Options: "+(System.currentTimeMillis()-start));
		if(isDebugging) start=System.currentTimeMillis();
	}
	
	/**
	 * Calls made off the event dispatch thread are ignored entirely; showing also runs
	 * checkLibraryPanel.
	 */
	@Override
	public void setVisible(boolean b)
	{
		if(SwingUtilities.isEventDispatchThread())
		{
			if(b)checkLibraryPanel();
			
			super.setVisible(b);
		}
	}
	
	/** Creates a new document with the given page size and number of pages */
	protected Pixie3Document createDefaultDocument(int width, int height, int pageCount)
	{
		// Pages are numbered from 1, and each page after the first is cached as it is added. The
		// transient flag marks the result as an untouched default document for
		// loadDocument(Object, ...).
		VisualCanvas canvas = createDefaultCanvas(width, height,1);
		
		Pixie3Document doc = new Pixie3Document(canvas);
		for(int a=1; a<pageCount; a++)
		{
			VisualCanvas newCanvas = createDefaultCanvas(width, height, a+1);
			doc.getPixiePageGroup().add(newCanvas);
			newCanvas.cache();
		}
		
		doc.setName(getNewDocumentName());
		doc.setTransientValue(DEFAULT_EMPTY_DOC, Boolean.TRUE);
		return doc;
	}
		
	/**
	 * Builds the editor stack for doc in this frame: a PixieSelectionModel, an ActionManager on
	 * the job's collaboration group or a new local one, a PixieCollaborationClient, a
	 * PixieFileDocumentEditor and a PixiePreview. It then registers the editor, selects the first
	 * page and sets the inspector mode from preferences. A null doc becomes a default document
	 * from the pixie.default* preferences, each at least 1. Returns false when the document
	 * manager has no room.
	 */
	public boolean loadDocument(Pixie3Document doc, OpenDocumentJob job)
	{
		if(!getDocumentManager().canAddDocumentEditor())
		{
			return false;
		}
		
		String name = null;
		
		if(doc==null) {
			int width = Math.max(PreferenceManager.roaming.getInt("pixie.defaultWidth",1024),1);
			int height = Math.max(PreferenceManager.roaming.getInt("pixie.defaultHeight",768),1);
			int pageCount = Math.max(PreferenceManager.roaming.getInt("pixie.defaultPageCount",1),1);
			doc=createDefaultDocument(width, height, pageCount);

		}
		
		if (name == null && doc != null) {
			name = doc.getName();
		}

		PixieFileDocumentEditor documentEditor = null;
		
		SelectionModel selectionModel = new PixieSelectionModel();
		CollaborationGroup collaborationGroup=null;
		if(job!=null)
			collaborationGroup = job.getCollaborationGroup();
		if(collaborationGroup==null)
			collaborationGroup=new LocalCollaborationGroup();
		ActionManager actionManager = new ActionManager(collaborationGroup);
		File file = job==null?null:job.getFile();
		collaborationService = new PixieCollaborationClient(this, collaborationGroup);
		documentEditor = new PixieFileDocumentEditor(doc.getDocument(), selectionModel,
				actionManager, file,
				null
				);
		
		//If this came off a job with a writable file
		if (job!=null&&job.getFile() != null&&job.getFile().canWrite()) {
			documentEditor.setSavedFile(job.getFile());
			documentEditor.setName(doc.getName());
		}
		//give the editor the document's name even if it doesnt have a file associated w/ it
		if (name != null) {
			documentEditor.setName(name);
		}

		//mark capture images dirty, we have unsaved data
		if(file != null && DVCameraLibraryObject.isCameraCapture(file))
		{
			documentEditor.getActionManager().setForcedDirty(true);
		}

		actionManager.setDocumentEditor(documentEditor);
		// After each action, a finished AddAction by this user returns the tool to default unless
		// it produced a pixel selection, and the selection is cleaned of nodes from another
		// document.
		actionManager.addActionListener(new ActionManagerListener()
		{
			@Override
			public void actionPerformed(ActionManagerEvent e)
			{
				resetModeForAddAction(e);
				validateSelectionAfterAction();
			}
			public void resetModeForAddAction(ActionManagerEvent e)
			{
				com.t4l.action.Action src = e.getSourceAction();
				if(src instanceof CombinedAction)
				{
					com.t4l.action.Action[] t = ((CombinedAction)src).getActions();
					for(int a=0; a<t.length; a++)
						process(t[a], e.isSelfAction());
				}else {
					process(src, e.isSelfAction());
				}
				
			}
			private void process(com.t4l.action.Action a, boolean isSelfAction)
			{
				// Only this user's own finished AddActions count; additions reported with
				// isSelfAction false leave the local tool alone.
				if(isSelfAction
						&&(a instanceof AddAction)
						&&((AddAction)a).getState()
							==com.t4l.action.Action.ActionState.STATE_FINISHED
						)
				{
					boolean marquee=false;
					
					Object[] t = ((AddAction)a).getSelectionAfterAction(getActionManager().getActionContext());
					for(int i=0; i<t.length; i++)
						if(t[i] instanceof ImageSelection)marquee=true;
					if(!marquee)
						getVisualCanvasPanel().setMode(ScrollablePreview.DEFAULT_MODE);
					
				}
			}
			// When the shown page belongs to another document, the document's first page is
			// selected. Otherwise selected nodes from other documents are dropped, and the
			// selection is reset only if any were found.
			private void validateSelectionAfterAction() {
				if (getPixieDocument() == null)
					return;
				Document currentDocument = getPixieDocument().getDocument();
				if (getCanvas().getDocument() != currentDocument) {
					getSelectionModel().setSelection(new DocumentNode[] {getPixieDocument().getCanvas(0)});
				} else {
					//drop selected nodes that no longer belong to the current document
					DocumentNode[] oldSelection = getSelectionModel().getSelection();
					List<DocumentNode> newSelection = Lists.newArrayList();
					boolean needToReset = false;
					for (DocumentNode node : oldSelection) {
						if (node.getDocument() != currentDocument) {
							needToReset = true;
						} else {
							newSelection.add(node);
						}
					}
					if (needToReset) {
						getSelectionModel().setSelection(newSelection.toArray(new DocumentNode[] {}));
					}
				}
			}
			
		});

		// The preview is created before registration; if the manager refuses the editor, false is
		// returned.
		final PixiePreview preview = new PixiePreview(this, documentEditor, true);
		if (!getDocumentManager().addDocumentEditor(documentEditor)) {
			return false;
		}
		getDocumentManager().setSelectedDocumentEditor(documentEditor);
		getDocumentManager().getRootFrame().requestFocus();
		preview.addPropertyChangeListener(vcpPropertyListener);
		
		VisualCanvas firstPage = doc.getPixiePageGroup().getCanvas(0);
		documentEditor.setRepaintable(preview.getRepaintable());
		selectionModel.setSelection(new DocumentNode[]{firstPage});
	        
		actionManager.setDocumentEditor(documentEditor);
		

		// The Open Document preference chooses the starting sheet: stickers gives library,
		// painting gives paint, and pageEditing (the default) gives default. Any other value
		// leaves the mode as it is.
		String pref = PreferenceManager.roaming.getString("Preference.OpenDocument.options","pageEditing");

		if ("stickers".equals(pref)) {
			setInspectorMode(InspectorMode.LIBRARY);
					
		} else if ("painting".equals(pref)) {
			setInspectorMode(InspectorMode.PAINT);
		} else if ("pageEditing".equals(pref)) {
			setInspectorMode(InspectorMode.DEFAULT);
			
		}
		// The group resumes only after the editor, listeners and selection are in place.
		collaborationGroup.resume();
		
		return true;
	}
	
	/**
	 * Whether there was no canvas panel when the controls were last updated
	 */
	boolean menuLastState = false;

	/**
	 * Restores lastMode on the new canvas panel when it is set, and refreshes controls only when a
	 * canvas panel appears or disappears, not on every switch.
	 */
	ChangeListener docManagerChangeListener = new ChangeListener() {

		public void stateChanged(ChangeEvent e)
		{
			VisualCanvasPanel vcp = getVisualCanvasPanel();

			if (vcp != null && lastMode != null) {
				vcp.setMode(lastMode);
			}

			if (((vcp == null) != menuLastState)) {
				menuLastState = (vcp == null);
				updateControls();
			}
		}
	};
	
	
	/** the last mode we were in before we switched to another document */
	ScrollablePreview.WorkspaceMode lastMode =null;
	
	/**
	 * Keeps the inspector in step with the tool: entering the default tool sets the DEFAULT
	 * inspector unless the inspector listener caused the change. Leaving the eyedropper for the
	 * default tool skips the refresh; any other mode change refreshes controls, paint tools and
	 * editors on the event thread.
	 */
	PropertyChangeListener vcpPropertyListener = new java.beans.PropertyChangeListener()
	{
		/**
		 * a vc panel property has changed, update what we're doing to stay in sync
		 */
		public void propertyChange(PropertyChangeEvent e)
		{
			VisualCanvasPanel vcp = getVisualCanvasPanel();
			if (vcp == null) return;

			String name = e.getPropertyName();
			if (name.equals("mode")) {
				if (e.getNewValue().equals(VisualCanvasPanel.DEFAULT_MODE)) {
					if (adjustingModes == 0) {
						adjustingModes++;
						try {
							setInspectorMode(InspectorMode.DEFAULT);
						} finally {
							adjustingModes--;
						}
					}
				}

				boolean enteringDefaultModeFromEyedropper = VisualCanvasPanel.EYEDROPPER_MODE.equals(e
						.getOldValue())
						&& VisualCanvasPanel.DEFAULT_MODE
								.equals(e.getNewValue());
				if (!enteringDefaultModeFromEyedropper)
				{
					MiscAWT.runInEventDispatchThread(false, new Runnable() {

						public void run() {
							updateControls();
							paintToolsSheet.updateControls();
							inspector.getEditorInspectorSheet().updateEditors(true);
						}

					});
				}
			}
		}
	};
	
	public void importPages(IOLocation location) {
		PixieImportPagesDialog.showImportDialog(this, location);
	}
	
	public PreferenceManager getPreferenceManager() {
		return PreferenceManager.roaming;
	}
	
	JMenuBar menuBar = new JMenuBar();
	
	LocalizedMenu editMenu;
	LocalizedMenu viewMenu;
	//view menu items
	LocalizedMenuItem nextPageItem;
	LocalizedMenuItem previousPageItem;
	
	/**
	 * Handles the ruler, guide and unit checkboxes for the current page; does nothing without both
	 * a page and a canvas panel.
	 */
	ItemListener viewMenuItemListener = new ItemListener() {

		public void itemStateChanged(ItemEvent e) {
			VisualCanvasPanel vcp = getVisualCanvasPanel();
			VisualCanvas vc = getCanvas();
			
			if (vc == null || vcp == null)
				return;
			if (e.getSource() == rulersItem) {
				setRulersVisible(rulersItem.isSelected());
			}
					else if (e.getSource() == guidesItem) {
						vc.getGuides().setVisible(guidesItem.isSelected());
					}
					else if (e.getSource() == guidesLockItem) {
						vc.getGuides().setLocked(guidesLockItem.isSelected());
					}
					else if (e.getSource() == guidesSnapItem) {
						vc.getGuides().setGuideSnapOn(guidesSnapItem.isSelected());
					}
					else if (e.getSource() == pixelsMenuItem) {
						// Only the unit item being checked acts; the event from unchecking is
						// ignored.
						if (pixelsMenuItem.getState()) {
							vc.setUnits(UnitConversion.Unit.PIXELS);
							vcp.setRulerUnits(UnitConversion.Unit.PIXELS);
						}
					}
					else if (e.getSource() == inchesMenuItem) {
						if (inchesMenuItem.getState()) {
							// Inches and centimeters set a resolution so the page fits within 11
							// by 8.5 units, taking the larger of the two ratios. For 1024x768 that
							// is max(1024/11, 768/8.5) = max(93.1, 90.4) = 93.1.
							vc.setResolution(Math.max(Math.max(vc.getWidth(),vc.getHeight())/11.0f,
									Math.min(vc.getWidth(), vc.getHeight())/8.5f));
							vc.setUnits(UnitConversion.Unit.INCHES);
							vcp.setRulerUnits(UnitConversion.Unit.INCHES);
						}
					}
					else if (e.getSource() == percentsMenuItem) {
						if (percentsMenuItem.getState()) {
							vc.setUnits(UnitConversion.Unit.PERCENTAGE);
							vcp.setRulerUnits(UnitConversion.Unit.PERCENTAGE);
						}
					}
					else if (e.getSource() == centimetersMenuItem) {
						if (centimetersMenuItem.getState()) {
							vc.setResolution(Math.max(Math.max(vc.getWidth(),vc.getHeight())/11.0f,
									Math.min(vc.getWidth(), vc.getHeight())/8.5f));
							vc.setUnits(UnitConversion.Unit.CENTIMETERS);
							vcp.setRulerUnits(UnitConversion.Unit.CENTIMETERS);
						}
					}
					
					updateControls();
					vcp.repaint();
		}
		
	};
	LocalizedMenu zoomMenu;
	LocalizedMenuItem zoomInMenuItem;
	LocalizedMenuItem zoomOutMenuItem;
	LocalizedMenu pageMenu;
    LocalizedMenuItem closeItem;
    /**
     * Read once when the class loads, from pixie.document.limit (default 5); doNewDocument
     * compares count() against it.
     */
    private static final int OPEN_FRAME_LIMIT;
    
    static {
        // The modal dialog listener is registered only when OSTricks.usingMac is true.
        if (OSTricks.usingMac) {
            WindowManager.addWindowChangeListener(modalDialogListener);
        }
        OPEN_FRAME_LIMIT = PreferenceManager.roaming.getInt("pixie.document.limit", 5);
    }
    
    /**
     * Rows for the ruler context menu: the rulers item alone, then the four guide items.
     */
    public JMenuItem[][] getRulerContextualMenuItems() {
        JMenuItem[][] array = new JMenuItem[][] {
            new JMenuItem[] { rulersItem },
            new JMenuItem[] { guidesItem, guidesSnapItem, guidesLockItem, guidesClearItem }
        };
        return array;
    }

    public boolean useDefaultObjectMenu() {
        return false;
    }
    
    /**
     * Created on first request and cached in objectMenu.
     */
    public LocalizedMenu getObjectMenu() {
        if (objectMenu == null) {
            objectMenu = new LocalizedMenu("PixieFrame.ObjectMenu");
        }
        return objectMenu;
    }
    
    /**
     * Builds the File, Edit, View, Object, Window and Help menus from the actions and installs the
     * bar. Collaboration items are always added; updateControls shows or hides them by state.
     */
    protected void initializeMenuBar(){

        pageMenu = new LocalizedMenu("PixieFrame.PageMenu");
        fileMenu = new LocalizedMenu("PixieFrame.FileMenu");

        menuBar.add(fileMenu);
        JMenuItem newItem = actions.makeMenuItem(actions.newDoc, false);
        // The menu key with N adds a page in Pixie (registerAccessibleKeystrokes), so New shows none.
        newItem.setAccelerator(null);
        fileMenu.add(newItem);
        fileMenu.add(actions.makeMenuItem(actions.openImage, true));
        fileMenu.add(actions.makeMenuItem(actions.startOver, false));

        closeItem = actions.makeMenuItem(actions.closeImage, false);
        fileMenu.add(closeItem);

        // The separator depends only on collaboration.available; the items' visibility is decided
        // later in updateControls.
        if (PreferenceManager.roaming.getBoolean("collaboration.available", true)) {
            fileMenu.addSeparator();
        }
        fileMenu.add(actions.makeMenuItem(actions.publishCollaborationGroup, true));
        fileMenu.add(actions.makeMenuItem(actions.unpublishCollaborationGroup, true));
        fileMenu.add(actions.makeMenuItem(actions.chooseCollaborationGroup, true));
        fileMenu.add(actions.makeMenuItem(actions.disconnectCollaborationGroup, true));
        fileMenu.add(actions.makeMenuItem(actions.resyncCollaborationGroup, false));
        fileMenu.add(actions.makeMenuItem(actions.importPages, true));
        fileMenu.add(actions.makeMenuItem(actions.showTeam, true));

        fileMenu.addSeparator();
        fileMenu.add(actions.makeMenuItem(actions.saveImage, false));
        fileMenu.add(actions.makeMenuItem(actions.saveImageAs, true));
        fileMenu.add(actions.makeMenuItem(actions.saveCopyAs, true));
        fileMenu.add(actions.makeMenuItem(actions.saveImageAsTemplate, true));
        fileMenu.addSeparator();
        
        fileMenu.add(actions.makeMenuItem(actions.print, true));
        fileMenu.add(actions.makeMenuItem(actions.exportDocument, true));
        fileMenu.add(actions.makeMenuItem(actions.exportImage, true));

        fileMenu.addSeparator();
        fileMenu.add(actions.makeMenuItem(actions.myK12ShareItem, true));
        fileMenu.add(actions.makeMenuItem(actions.batchConverter, true));
        fileMenu.add(actions.makeMenuItem(actions.showFromFolder, true));

        // The Exit item appears only when ExitManager supplies an action.
        Action exitAction = ExitManager.addExitHandler();
        if (exitAction != null) {
            LocalizedMenuItem exitMenuItem = new LocalizedMenuItem(exitAction, "exit");
            
            fileMenu.addSeparator();
            fileMenu.add(exitMenuItem);
        }
        
        if (OSTricks.usingMac)
            PreferenceManager.addPreferenceHandler();

        editMenu = actions.makeEditMenu();

        
        viewMenu = new LocalizedMenu("PixieFrame.ViewMenu");

        rulersItem = new LocalizedCheckBoxMenuItem("PixieFrame.ShowRulers");
        guidesItem = new LocalizedCheckBoxMenuItem("PixieFrame.ShowGuides");
        guidesLockItem = new LocalizedCheckBoxMenuItem("PixieFrame.LockGuides");
        guidesSnapItem = new LocalizedCheckBoxMenuItem("PixieFrame.SnapToGuides");
        guidesClearItem = new LocalizedMenuItem("PixieFrame.ClearGuides");

        nextPageItem = actions.makeMenuItem(actions.nextPage, false);
        previousPageItem = actions.makeMenuItem(actions.prevPage, false);

        unitsMenu = new LocalizedMenu("PixieFrame.RulerUnitsMenu");
        percentsMenuItem = new LocalizedCheckBoxMenuItem("percentMenuItem");
        pixelsMenuItem = new LocalizedCheckBoxMenuItem("pixelsMenuItem");
        inchesMenuItem = new LocalizedCheckBoxMenuItem("inchesMenuItem");
        centimetersMenuItem = new LocalizedCheckBoxMenuItem("centimetersMenuItem");
        
        unitsMenu.add(percentsMenuItem);
        unitsMenu.add(pixelsMenuItem);
        unitsMenu.add(inchesMenuItem);
        unitsMenu.add(centimetersMenuItem);

        rulersItem.addItemListener(viewMenuItemListener);
        guidesItem.addItemListener(viewMenuItemListener);
        guidesSnapItem.addItemListener(viewMenuItemListener);
        guidesLockItem.addItemListener(viewMenuItemListener);
        centimetersMenuItem.addItemListener(viewMenuItemListener);
        pixelsMenuItem.addItemListener(viewMenuItemListener);
        inchesMenuItem.addItemListener(viewMenuItemListener);
        percentsMenuItem.addItemListener(viewMenuItemListener);

        // This adds the zoom menus and the separator
        zoomMenu = new LocalizedMenu("Pixie.zoomMenu");
        zoomInMenuItem = actions.makeMenuItem(actions.zoomIn, false);
        zoomOutMenuItem = actions.makeMenuItem(actions.zoomOut, false);
        zoomMenu.add(zoomInMenuItem);
        zoomMenu.add(zoomOutMenuItem);
        zoomMenu.addSeparator();
        zoomMenu.add(actions.makeMenuItem(actions.zoomToActual, false));
        zoomMenu.add(actions.makeMenuItem(actions.zoomToFit, false));
        viewMenu.add(zoomMenu);
        
        viewMenu.addSeparator();
        viewMenu.add(rulersItem);
        viewMenu.add(unitsMenu);
        viewMenu.addSeparator();
        viewMenu.add(guidesItem);
        viewMenu.add(guidesSnapItem);
        viewMenu.add(guidesLockItem);
        viewMenu.add(guidesClearItem);
        viewMenu.addSeparator();
        viewMenu.add(nextPageItem);
        viewMenu.add(previousPageItem);
        viewMenu.addSeparator();
        JMenu popupUIMenu = UIPreference.createMenu();
        // adding an item to the view menu removes it from the popup menu
        while (popupUIMenu.getItemCount() > 0) {
            viewMenu.add(popupUIMenu.getItem(0));
        }
        // Items moved over from the UI preference menu are routed to actionListener.
        MiscAWT.addActionListener(viewMenu, actionListener);
        viewMenu.addSeparator();

        viewPageItem = actions.makeMenuItem(actions.viewPage, false, -1, LocalizedCheckBoxMenuItem.class);
        viewStoryboardItem = actions.makeMenuItem(actions.viewStoryboard, false, -1, LocalizedCheckBoxMenuItem.class);
        viewFullscreenItem = actions.makeMenuItem(actions.viewShow, false, -1, LocalizedCheckBoxMenuItem.class);
        viewMenu.add(viewPageItem);
        viewMenu.add(viewStoryboardItem);
        viewMenu.add(viewFullscreenItem);

        // Page, storyboard and full screen are mutually exclusive checkboxes.
        ButtonGroup viewGroup = new ButtonGroup();
        viewGroup.add(viewPageItem);
        viewGroup.add(viewStoryboardItem);
        viewGroup.add(viewFullscreenItem);

        // these items are handled by the item listener instead
        rulersItem.removeActionListener(actionListener);
        guidesItem.removeActionListener(actionListener);
        guidesSnapItem.removeActionListener(actionListener);
        guidesLockItem.removeActionListener(actionListener);
        
        //menubar
        menuBar.add(editMenu);
        menuBar.add(viewMenu);
        
        //the object menu
        objectMenu = getObjectMenu();
        menuBar.add(objectMenu);

        menuBar.add(WindowMenu.createJMenu(this));
        
        LocalizedMenu helpMenu = new LocalizedMenu("PixieFrame.Help");
       ResourceMenuItem r = null;
        if(OSTricks.usingWindows){
            r = new ResourceMenuItem(Strings.getDefaultStrings(), "PixieFrame.PixieHelp","PixieFrame.HelpPathWindows") ;
        }else {
             r = new ResourceMenuItem(Strings.getDefaultStrings(), "PixieFrame.PixieHelp","PixieFrame.HelpPath") ;
        }
        
        helpMenu.add(r);
        
        r=new ResourceMenuItem(Strings.getDefaultStrings(), "PixieFrame.menuHomePage","PixieFrame.menuHomePageURL") ;
        helpMenu.add(r);
        
        r = createCheckForUpdatesMenuItem("PX",(int)Application.getApplicationMajorVersion(), Application.getApplicationVersion());
        helpMenu.add(r);
        
        helpMenu.addSeparator();
        LocalizedString aboutText = new LocalizedString.Basic(Strings.getDefaultStrings(), "PixieFrame.Version", 
                new String[]{Float.toString(Application.getApplicationVersion()), BuildInfo.buildNumber}); 
        LocalizedMenuItem aboutItem = AboutDialogManager.createAboutMenuItem(this, Tech4Learning.class.getResource("ib/pixie/resources/pixieAbout.png"), 
                PixieRegistrar.global, "PixieFrame.AboutPixieEllipsis", "PixieFrame.AboutPixie", 
                aboutText, Application.SPLASH_SCREEN_TEXT_COLOR, Color.white);
        if(aboutItem!=null){
            helpMenu.add(aboutItem);
            helpMenu.addSeparator();
        }
        
        r=new ResourceMenuItem(Strings.getDefaultStrings(), "Recipes4Success","Recipes4SuccessURL") ;
        helpMenu.add(r);
        
        menuBar.add(helpMenu);
        
        //add debug menu when needed
        new DebugMenu(menuBar);
        
        // Runs before the bar is installed, so item states are already right when it first
        // appears.
        updateControls();

        setJMenuBar(menuBar);
    }

    public boolean isDirty(){
        return false;
    }
    
    /**
     * Update the user interface to reflect changes in preferences.
     */
    protected void handlePreferencesUpdate()
    {
       
        // Refreshes the inspector sheets and the library after preference changes, and has each
        // text control update its focused text box.
        inspector.updateSheet();
        libraryPanel.update();
        libraryPanel.populateList(null, true);
        checkLibraryPanel();

        DocumentEditor docEditor = getDocumentEditor();
        VisualTextControls[] textControls = VisualTextControls.get(docEditor);
        for (VisualTextControls v : textControls) {
            v.updateFocusedTextBox();
        }
        
    }
    
    /**
     * Get the collection of Preference objects that will be installed.
     */
    protected Collection<Preference> getDefinedPreferences() {
        // Starts from the general preferences and removes print handling and undo limit. It
        // adjusts spell check, the text box font range (14 to 300), the application library name
        // and the online library clip-art key, then adds Pixie's own preferences.
        Vector<Preference> prefs = makeGeneralPrefs(this);
        
        // Remove the print handling preference
        CollectionUtils.filter(prefs, new NotPredicate(new InstanceofPredicate(PrintHandlingPreference.class)));

        try {
            // Undo limit preferences are collected during the walk and removed after it, not while
            // iterating.
            Vector<Preference> toRemove = new Vector();
            CollectionUtils.forAllDo(prefs, new Closure() {
                public void execute(Object o) {
                    if (o instanceof UndoLimitPreference) {
                        toRemove.add((Preference)o);
                    }
                    if (o instanceof SpellCheckPreference) {
                        ((SpellCheckPreference)o).setInlineEnabledByDefault(false);
                    }
                    if (o instanceof TextBoxPreference) {
                        ((TextBoxPreference)o).setFontSliderRange(14.0F, 300.0F);
                    }
                    if (o instanceof ApplicationLibraryPreference) {
                        Preference pref = (ApplicationLibraryPreference)o;
                        pref.setName(Strings.Get("Pixie.Preference.ApplicationMedia"));
                    }
                    if (o instanceof OnlineLibraryPreference) {
                        OnlineLibraryPreference p = (OnlineLibraryPreference)o;
                        p.getOnlineResourcesCheckBox().setKey("Pixie.Preference.Library.ClipArt");
                    }
                }
            });
            prefs.removeAll(toRemove);

            prefs.add(new OpenDocumentPreference());
            prefs.add(new TalkingInterfacePreference());
            prefs.add(new PaintingPreference());
            prefs.add(new StickerPreference());
            prefs.add(new ScalingPreference());
            prefs.add(new CoolWordsPreference());

            prefs.add(new PerformancePreference(1));
            prefs.add(new SoundAndVideoPreference(AudioUtilities.VALUE_QUALITY_MED, true, true));
        }
        catch (Exception e) {
            // log and keep the preferences gathered so far
            ErrorManager.println(e);
        }
        
        return prefs;
    }

    private void checkLibraryPanel(){
        Runnable r = new Runnable(){
            @Override
            public void run(){
            }
        };
        if( SwingUtilities.isEventDispatchThread() ){
            r.run();
        } else {
            SwingUtilities.invokeLater(r);
        }
    }

    /**
     * Looked up by key from the selected editor; null without one.
     */
    public VisualShapeControls getVisualShapeControls() {
        DocumentEditor docEditor = getDocumentManager().getSelectedDocumentEditor();
        if (docEditor != null) {
            return (VisualShapeControls)docEditor.get("visual shape controls", null);
        }
        else {
            return null;
        }
    }
	
	/**
	 * Builds a ReplaceImageAction that swaps the page's main image for a transparent image of the
	 * same pixel size, performs it when asked, and returns it. The blank image comes from the
	 * image pool and is checked back in on every exit. Returns null when the action is locked or
	 * the replacement changes nothing.
	 */
	protected ReplaceImageAction clearMainImage(boolean performAction) {
		VisualCanvas canvas = getCanvas();
		VisualImage vi = Pixie.getMainImage(canvas);
		DocumentEditor docEditor = getDocumentEditor();


		Dimension d = vi.getImageSize();
		BufferedImage emptyImage = ImageUtilities.checkoutImage(d.width, d.height, BufferedImage.TYPE_INT_ARGB, true);

		try {
			ReplaceImageAction action = new ReplaceImageAction(docEditor.getActionManager().newActionContext(),
			 								vi, emptyImage,
			 								new Rectangle(d.width, d.height));
			
			if (performAction)
				docEditor.getActionManager().perform(action);
			return action;
		} catch (LockedException e) {
			e.printStackTrace();
			return null;
		} catch (NoChangeException e) {
		} finally {
			ImageUtilities.checkinImage(emptyImage);
			emptyImage = null;
		}
		return null;
	}
	
	/**
	 * Drops main images, backgrounds and name boxes from the selection and reselects the rest.
	 * When the remaining page count equals the document's page count, the pages are removed in one
	 * action, waiting up to 60 seconds for it, and a new blank page with index 1 is added.
	 * Otherwise the superclass deletes.
	 */
	public void deleteSelection(boolean fromKey) {
		DocumentNode[] obj = getDocumentEditor().getSelectionModel().getSelection();
		
		int canvasCount = 0;
		int nodeCount = 0;

		for (int i = 0; i < obj.length; i++) {
			if (Pixie.isMainImage(obj[i]) || Pixie.isBackgroundImage(obj[i]) || VisualTextBox.isNameTextBox(obj[i]))
				obj[i] = null;
			if (obj[i] != null) {
				nodeCount++;
			}
			if (obj[i] instanceof VisualCanvas) {
				canvasCount++;
			}
		}
		
		if (nodeCount == 0)
			return;
		
		{
			DocumentNode [] newList = new DocumentNode [nodeCount];
			nodeCount = 0;
			for (int i = 0; i < obj.length; i++) {
				if (obj[i] != null) {
					newList[nodeCount++] = obj[i];
				}
			}
			getSelectionModel().setSelection(newList);
		}
		boolean deletingAllPages = (canvasCount == getPixieDocument().getPixiePageGroup().getCanvasCount());
		if (deletingAllPages) { 
			try {
				RemoveAction r = new RemoveAction(getDocumentEditor().getActionManager().newActionContext(), obj);
				getDocumentEditor().getActionManager().perform(r);
				getDocumentEditor().getActionManager().waitForAction(r.getActionID(), 60000);
				VisualCanvas newBlankPage = createDefaultCanvas();
				newBlankPage.setName(getPageName(1));
				addCanvas(newBlankPage, ApplicationFrame.CanvasAdditionMode.MODE_TRANSPARENT, true);
			}
			catch (LockedException ex) {
			}
		} else {
			super.deleteSelection(fromKey);
		}
	}

	/**
	 * Keys are compared by reference, so only the LibraryPanel constants themselves match; an
	 * equal string built elsewhere returns false.
	 */
	public boolean getMediaLibraryDefaultState(String key) {
		return (key == LibraryPanel.KEY_CLIPART) ||
		               (key == LibraryPanel.KEY_MEDIASERVER) ||
					   (key == LibraryPanel.KEY_ITUNES) ||
					   (key == LibraryPanel.KEY_DVCAMERA) ||
					   (key == LibraryPanel.KEY_PICS4LEARNING) || 
					   (key == LibraryPanel.KEY_NETTREKKER);
	}
	
	/**
	 * Library source keys in display order. My Pictures is left out and iPhoto added when
	 * OSTricks.usingMac is true.
	 */
	public String [] getMediaLibraryKeys() {
		Vector<String> v = new Vector<String>();
		v.add(LibraryPanel.KEY_MYDOCUMENTS);
		if (!OSTricks.usingMac) {
			v.add(LibraryPanel.KEY_MYPICTURES);
		}
		v.add(LibraryPanel.KEY_CLIPART);
		v.add(LibraryPanel.KEY_PHOTOS);
		v.add(LibraryPanel.KEY_PICS4LEARNING);
		if (OSTricks.usingMac) {
			v.add(LibraryPanel.KEY_IPHOTO);
		}
		v.add(LibraryPanel.KEY_ITUNES);
		v.add(LibraryPanel.KEY_MEDIASERVER);
		v.add(LibraryPanel.KEY_NETTREKKER);
		v.add(LibraryPanel.KEY_DVCAMERA);
		v.add(LibraryPanel.KEY_CAMERA);
		return v.toArray(new String[v.size()]);
	}
	
	/**
	 * Saves the current document. With nothing to save, either a 400 ms wait cursor is shown or a
	 * given task is finished and announced to the group. A save already running for this state is
	 * shown instead of starting another. Group members send a DO_SAVE request to the owner; the
	 * owner writes on a new thread through _doSave.
	 */
	public void doSave(TaskDescription taskDescription) {
		FileDocumentEditor docEditor = getDocumentEditor();
		boolean canSave = canSave(docEditor);
		
		if (!canSave) {
			if (taskDescription == null) {
				Cursor waitCursor = Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);
				block(waitCursor);
				// Sleeps 400 ms, then unblocks on the event thread, so a save with nothing to
				// write still shows brief visible feedback.
				Thread unblock = new Thread("unblock") {
					public void run() {
						try { sleep(400);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								unBlock();
							}
						});
					}
				};
				unblock.start();
			} else {
				taskDescription.finish();
				CollaborationMessage.CollaborationSaveMessage cancelMsg = new CollaborationMessage.CollaborationSaveMessage(
						getCollaborationGroup().getSelf(), null, "SAVE_UPDATE", null, taskDescription);
				try {
					getCollaborationGroup().sendMessage(cancelMsg);
				} catch (CollaborationException e) {
					e.printStackTrace();
				}
			}
			return;
		}
	
		if (taskDescription == null) {
			taskDescription = createSaveTask(false);
		}

		// For a member, the client may already track a save for this task. Its dialog is shown,
		// and if the user cancels it locally, a SAVE_UPDATE tells the owner.
		if (!this.getCollaborationGroup().isSelfOwned()) {
			TaskDescription activeTask = ((PixieCollaborationClient) collaborationService).getSaveTask(taskDescription);
			if (activeTask != null) {
				activeTask.addPropertyChangeListener(new PropertyChangeListener() {
					public void propertyChange(PropertyChangeEvent e) {
						if ("cancelled".equals(e.getPropertyName())) {
							// If the cancelled task is still listed as a member of the active group
							// we need to send a cancel message so the collaboration owner can find it and cancel
							// it.
							TaskDescription task = (TaskDescription)e.getSource();
							TaskDescription abstractTask = ((PixieCollaborationClient) collaborationService).getSaveTask(task);
							if (abstractTask != null) {
								if (!abstractTask.isCancelled() && task.isCancelled()) {
									// send save cancel task
									CollaborationMessage.CollaborationSaveMessage cancelMsg = new CollaborationMessage.CollaborationSaveMessage(
											getCollaborationGroup().getSelf(), null, "SAVE_UPDATE", null, task);
									try {
										getCollaborationGroup().sendMessage(cancelMsg);
									} catch (CollaborationException ex) {
										ex.printStackTrace();
									}
								}
							}
						}
					}
				});
				pixieFeedbackManager.showSaveTaskInDialog(activeTask);
				showTaskDescription(activeTask);
				return;
			}
		} else {
			// For the owner, a running task with the same queue ID means this state is already
			// being saved.
			String myQueueID = taskDescription.getValue("queueID");
			TaskDescription [] tasks = getTaskDescriptions();
			for (int i = 0; i < tasks.length; i++) {
				if (myQueueID.equals(tasks[i].getValue("queueID"))) {
					pixieFeedbackManager.showSaveTaskInDialog(tasks[i]);
					return;
				}
			}
		}

		if (!this.getCollaborationGroup().isSelfOwned()) {
			doCollaborationSave(taskDescription);
			return;
		}

		final TaskDescription saveTask = taskDescription;

		final Thread t = new Thread() {
			public void run() {
				_doSave(saveTask);
			}
		};
		
		t.start();
	}

	// Whether the document in this editor can be saved.
	public static boolean canSave(FileDocumentEditor docEditor) {
		// True when there are unsaved changes, when there is no saved file, or when the saved
		// file's suffix is neither Pixie 2 nor Pixie 3.
		boolean canSave = docEditor.getActionManager().isDirty();
		File savedFile = docEditor.getSavedFile();
		if (savedFile == null) {
			canSave = true;
		} else {
			String suffix = MiscIO.getSuffix(savedFile);
			if (!suffix.equalsIgnoreCase(Tech4Learning.PIXIE_2_FILE) && !suffix.equalsIgnoreCase(Tech4Learning.PIXIE_3_FILE)) {
				//if its not pixie we can save for sure.
				canSave = true;
			}
		}
		return canSave;
	}

	/**
	 * Asks the group owner to save by sending DO_SAVE with the task, then shows the task locally;
	 * send errors are only printed.
	 */
	private void doCollaborationSave(TaskDescription saveTask) {
		try {
			CollaborationMessage.CollaborationSaveMessage saveMsg = new CollaborationMessage.CollaborationSaveMessage(
					getCollaborationGroup().getSelf(), null, "DO_SAVE", null, saveTask);
			getCollaborationGroup().sendMessage(saveMsg);
			showTaskDescription(saveTask);
		} catch (CollaborationException e) {
			e.printStackTrace();
		}
	}

	/**
	 * show decides whether the frame creates and displays the task. Either way the task carries
	 * this user's collaborator ID and the current queue state ID, which doSave matches against
	 * running tasks.
	 */
	private TaskDescription createSaveTask(boolean show) {
		String note = Strings.Get("PixieFrame.WritingFile");
		String title = Strings.Get("PixieFrame.SavingDocument");
		TaskDescription saveTask;
		if (show)
			saveTask = createTaskDescription(note, title);
		else 
			saveTask = new TaskDescription(note, title);
		saveTask.setValue("collaboratorID", this.getCollaboratorID());
		String queueID = getActionManager().getQueueStateID();
		saveTask.setValue("queueID", queueID);
		return saveTask;
	}
	
	public String getCollaboratorID() {
		return this.getCollaborationGroup().getSelf().getCollaboratorID();
	}
	
	/**
	 * Runs on a new thread with the window locked. The saved file is cleared so save() asks for a
	 * file, with the old file as the dialog's start. Afterwards a member's editor keeps no saved
	 * file, and a copy or a cancelled dialog restores the previous file; a real Save As keeps the
	 * new one.
	 */
	private void doSaveAs(final boolean isSaveAsCopy) {
		final Thread saveAsThread = new Thread() {
			public void run() {
				lockButtons();
				unselectControls();
				try {
					PixieFileDocumentEditor docEditor = (PixieFileDocumentEditor)getDocumentEditor();
					File prevSavedFile = docEditor.getSavedFile(); // save the existing file
					docEditor.setLastSavedFile(prevSavedFile);
					docEditor.setSavedFile(null); // set to null so we get the 'save file' dialog
					try { docEditor.save();
					} catch (UserCancelledException ucex) { }
					if (!docEditor.getCollaborationGroup().isSelfOwned()) {
						docEditor.setSavedFile(null); // reset to null.
					} else if (isSaveAsCopy || docEditor.getSavedFile() == null) {
						// reset to existing file, we just want to do a copy
						docEditor.setSavedFile(prevSavedFile);
					}					
				} catch (Exception ex) {
					ex.printStackTrace();
				} finally {
					unlockButtons();
				}
			}
		};
		saveAsThread.start();
	}

	/**
	 * Same pattern for templates: the template flag and saved file are set for the write and
	 * restored in finally, and the current page carries export.large.preview while the save runs.
	 */
	private void doSaveTemplate() {
		final Thread t = new Thread() {
			public void run() {
				lockButtons();
				unselectControls();
				try {
					PixieFileDocumentEditor docEditor = (PixieFileDocumentEditor)getDocumentEditor();
					File prevSavedFile = docEditor.getSavedFile(); // save the existing file
					boolean wasTemplate = docEditor.isTemplate();
					docEditor.setLastSavedFile(prevSavedFile);
					docEditor.setTemplate(true);
					docEditor.setSavedFile(null); // set to null so we get the 'save file' dialog
					getCanvas().setTransientValue("export.large.preview", Boolean.TRUE);
					try { docEditor.saveFile(null, Tech4Learning.PIXIE_3_TEMPLATE);
					} catch (UserCancelledException ucex) {
					} finally {
						docEditor.setTemplate(wasTemplate);
						docEditor.setSavedFile(prevSavedFile); // reset back to what the file was
					}					
				} catch (Exception ex) {
					ex.printStackTrace();
				} finally {
					getCanvas().setTransientValue("export.large.preview", null);
					unlockButtons();
				}
			}
		};
		t.start();
	}
	
	/**
	 * Remembers the current tool mode and restores it when the next AddAction is reported; the
	 * listener removes itself after that first AddAction.
	 */
	protected void doAddPage(final ApplicationFrame.CanvasAdditionMode mode) {
		VisualCanvasPanel vcp = getVisualCanvasPanel();
		final ScrollablePreview.WorkspaceMode lastModeBeforeAddingPage = vcp.getMode();
		ActionManagerListener resetPaintToolActionListener = new ActionManagerListener() {
			public void actionPerformed(ActionManagerEvent event) {
				if (event.getSourceAction() instanceof AddAction) {
					getVisualCanvasPanel().setMode(lastModeBeforeAddingPage);
					getActionManager().removeActionListener(this);
				}
			}
		};
		getActionManager().addActionListener(resetPaintToolActionListener);
		addCanvas(mode, true);
	}

	private void doNextPage() {
		VisualCanvas current = getCanvas();
		if (current == null) return;
		VisualCanvasGroup group = current.getCanvasGroup();
		VisualCanvas next = group.getNextCanvas(current);
		
		showPage(next);
	}

	private void doPrevPage() {
		VisualCanvas current = getCanvas();
		if (current == null) return;
		VisualCanvasGroup group = current.getCanvasGroup();
		VisualCanvas prev = group.getPreviousCanvas(current);
		
		showPage(prev);
	}

	/**
	 * While this frame's story is shown full screen, the show's view turns to the page and its
	 * playback selects the page here too; otherwise the page is selected here.
	 */
	private void showPage(VisualCanvas page) {
		FullScreenWindow show = FullScreenWindow.getFullScreenWindow();
		if (show != null && show.getOwner() == this) {
			((VisualCanvasPanel) show.getContentPane().getComponent(0)).setCanvas(page);
		} else {
			getSelectionModel().setSelection(new DocumentNode [] { page });
		}
	}

	/**
	 * Errors from the limit check or dialog are logged; the window is always unlocked and its
	 * controls refreshed.
	 */
	private void doOpen() {
		  lockButtons();
		  unselectControls();
		  try {
			  open();
		  } catch (Exception ex) {
		  	ErrorManager.println(ex);
		  } finally {
		  	unlockButtons();
		  	updateControls();
		  }
	}

	private void doRevert() {
			lockButtons();
			unselectControls();
			try {
				getDocumentEditor().revert();
			} catch (IOException e) {
				ErrorManager.println(e);
			} finally {
				unlockButtons();
			}
	}

	private void doDuplicateSelection() {
		duplicateSelection();
	}

	private void doGlue() {
		try {
			glueEditor.glue();
		} catch (LockedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * -1 stands for the selected editor index; the copy is requested one position after it.
	 */
	private void doDuplicateCanvas(VisualCanvas canvas, int index) {
		VisualCanvasPanel vcp = getVisualCanvasPanel();
		if (vcp != null) vcp.setMode(VisualCanvasPanel.DEFAULT_MODE);
		if (index == -1) index = getDocumentManager().getSelectedDocumentEditorIndex();
		
		// insert it after at the index of the one 
		// we are duplicating
		addDuplicateCanvas(canvas, index+1);		
	}
	
	/**
	 * Clones the page and names it after the source page plus the localized duplicate word, adding
	 * a number when the name matches an open editor's name: first the bare name, then ' 2', ' 3'
	 * and so on. The source page's name is stored in a transient value, so duplicating a copy
	 * builds on the first page's name.
	 */
	public void addDuplicateCanvas(VisualCanvas canvas, int index) {
		VisualCanvas duplicate = (VisualCanvas)canvas.cloneNode();
		int ctr = 0;
		int d = getDocumentManager().getDocumentEditorCount();
		String cname = canvas.getName();
		if (canvas.getTransientValue("duplicate.canvas.original.name") != null) {
			cname = (String)canvas.getTransientValue("duplicate.canvas.original.name");
		} else {
			duplicate.setTransientValue("duplicate.canvas.original.name", cname);
		}
		String dupName = cname+" "+Strings.Get("PixieFrame.DuplicateImage");
		boolean nameset = false;
		while (!nameset) {
			String testName = dupName;
			// ctr is 0 on the first pass, so the bare name is tried first; the second try appends
			// 2.
			if (ctr++ >= 1) testName += " "+ctr;
			boolean hit = false;
			for (int i = 0; i < d; i++) {
				if (getDocumentManager().getDocumentEditor(i).getName().equals(
						testName)) {
					hit = true;
					break;
				}
			}
			if (!hit) {
				dupName = testName;
				nameset = true;
				break;
			}
		}
		duplicate.setName(dupName);
		addCanvas(duplicate, ApplicationFrame.CanvasAdditionMode.MODE_DEFAULT, true);
	}

	private void doNewDocument() {
		int width = Math.max(PreferenceManager.roaming.getInt("pixie.defaultWidth", 1024), 1);
		int height = Math.max(PreferenceManager.roaming.getInt("pixie.defaultHeight", 768), 1);
		int pageCount = Math.max(PreferenceManager.roaming.getInt("pixie.defaultPageCount", 1), 1);
		doNewDocument(width, height, pageCount);
	}

	/**
	 * Refuses when count() has reached OPEN_FRAME_LIMIT. Reuses this window when it shows no page;
	 * otherwise the document opens in a new PixieFrame.
	 */
	private void doNewDocument(int width, int height, int pageCount) {
		
		WindowManager.preparingDialog();

		if (count() >= OPEN_FRAME_LIMIT) {
			MessageDialog.showErrorDialog(this, Strings.Get("Pixie.overflow"));
			return;
		}
		
		Pixie3Document doc = this.createDefaultDocument(width, height, pageCount);
		if (getCanvas() == null) { // then this PixieFrame doesn't have a current Document
			loadDocument(doc, null);
		} else {
			new PixieFrame(doc);
		}
	}
	
	/**
	 * Keeps the window locked while the print dialog is open; errors are printed, and controls are
	 * refreshed afterwards.
	 */
	private void doPrint() { 
		lockButtons(); 
		try { 
			PrintLayout printLayout = new DocumentEditorPrintLayout(getDocumentEditor());
			int m = 36; // half-inch margins
			printLayout.setInsets(new Insets(m,m,m,m)); 
			printLayout.setInnerPadding(18);
			PixiePrintDialog options = new PixiePrintDialog(this, getDocumentEditor(), printLayout);
			options.pack(); 
			options.setLocationRelativeTo(null); 
			options.setVisible(true); 
		} catch(Exception ex) { 
			ex.printStackTrace(); 
		} finally { 
			unlockButtons();
			updateControls();
		} 
	}

	/**
	 * Locked guides are left alone.
	 */
	private void doClearGuides() {
		VisualCanvasPanel vcp = getVisualCanvasPanel(); 
		if(vcp == null || vcp.getGuides().areLocked()) return; 
		vcp.clearGuides(); 
	}
	
	/**
	 * Null without an editor.
	 */
	public CollaborationGroup getCollaborationGroup() {
		if(getDocumentEditor() == null) return null;
		return getDocumentEditor().getCollaborationGroup();
	}
	
	/**
	 * Switches the editor's group. Without an editor, the given group is closed and dropped. A
	 * different group first stops the current service and closes the old group, then installs a
	 * host service if this user owns the new group and a client otherwise. Passing the current
	 * group changes nothing.
	 */
	public void setCollaborationGroup(CollaborationGroup group) {
		if(getDocumentEditor() == null){
			try {
				group.close();
			} catch (CollaborationException e) {
				e.printStackTrace();
			}
			return;
		}
		CollaborationGroup oldGroup = getDocumentEditor().getCollaborationGroup();
		if(oldGroup != group) {
			if(oldGroup!=null){
				collaborationService.stop();
				try {
					oldGroup.close();
				} catch (CollaborationException e) {
					ErrorManager.println(e);
				}
			}
			getDocumentEditor().setCollaborationGroup(group);
			updateControls();
			if(group.isSelfOwned()){
				collaborationService = new PixieCollaborationHost(this, group);
			} else {
				collaborationService = new PixieCollaborationClient(this, group);
			}
		}
	}
	
	/**
	 * Publishes on a background thread. An unsaved document must be saved first: a response of 0
	 * stops, and if the document still has unsaved changes afterwards a warning is shown. Then an
	 * icon is chosen, and the document is published under the editor's name with the application
	 * name and version; the returned group replaces the local one.
	 */
	private void doPublishToCollaborationGroup(){
		unselectControls();
		
		new Thread(){
			public void run(){
				// step 1: save
				if(canSave(getDocumentEditor())){
					int r = MessageDialog.showQuestionDialog(PixieFrame.this, Strings.Get("Pixie.PublishCollaborationGroup.Save"),
							3, Strings.Get("Pixie.PublishCollaborationGroup.SaveTitle"), 
							"Pixie.PublishCollaborationGroup.SaveDialogKey");
					if(r == 0) return;
					_doSave(null);
				}
				if(canSave(getDocumentEditor())){
					MessageDialog.showErrorDialog(
							PixieFrame.this, 
							Strings.Get("Pixie.PublishCollaborationGroup.SaveRequiredWarning")); 
					return;
				}
				
				// step 2: get name
				String publishName = getDocumentEditor().getName();
				
				// step 3: get group icon
				String previousIcon = (String) getPixieDocument().getValue("collaboration.icon");
				String icon = PixieCollaborationIcons.showChooseIconDialog(
						PixieFrame.this, 
						publishName, 
						previousIcon); 
				// A null icon throws UserCancelledException, ending the thread before anything is
				// published.
				if(icon==null) throw new UserCancelledException();
				getPixieDocument().setValue("collaboration.icon", icon);
				
				// step 4: publish to collaboration network
				try {
					CollaborationGroup group = collaborationNetwork.publish(
							publishName, 
							icon, 
							Pixie.getApplicationName(), 
							Float.toString(Pixie.getApplicationVersion()));
					setCollaborationGroup(group);
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					updateControls();
				}
			}
		}.start();		
	}
	
	public static CollaborationNetwork getCollaborationNetwork(){
		return collaborationNetwork;
	}
	
	/**
	 * Lists the groups available for the current version, or shows a message when there are none.
	 * Otherwise a modal dialog shows them as icons, and a selection joins through
	 * joinCollaborationGroup, either directly from the list or after OK.
	 */
	private void doChooseCollaborationGroup() { 
		// if there are any collaboration groups available, list them and allow user to choose one
		List<? extends CollaborationGroupListing> listings = null;
		try {
			listings = Lists.newArrayList(Iterables.filter(collaborationNetwork.listAvailableGroups(),Pixie.getCurrentVersionPredicate()));
		} catch (Exception e) {
			e.printStackTrace();
		}
		if(listings == null || listings.size()==0){
			MessageDialog.showMessageDialog(
				this, 
				Strings.Get("Pixie.JoinCollaborationGroupDialog.NoneAvailable"), 
				Strings.Get("Pixie.JoinCollaborationGroupDialog.Title"));
			return;
		}
		
		JPanel collaborationJoinPanel = new JPanel(new GridBagLayout());
		
		DialogFooter footer = DialogFooter.createDialogFooter(DialogFooter.OK_CANCEL_OPTION, 1);
		
		final QDialog d = new QDialog(
			this, 
			Strings.Get("Pixie.JoinCollaborationGroupDialog.Title"), 
			null,
			collaborationJoinPanel, 
			footer,
			true);
		
		// Library panel restricted to listing: no dragging, browsing, searching, camera or iPhoto,
		// and every file suffix accepted.
		LibraryPanel collaborationJoinLibraryPanel = new LibraryPanel(this){  

			private static final long serialVersionUID = 1L;

			protected boolean allowDraggingFolders() {
				return false;
			}

			protected boolean allowDVCamera() {
				return false;
			}
			
			protected boolean allowIPhoto(){
				return false;
			}

			protected FilenameFilter getSupportedFilenameFilter() {
				return null; // accept all
			}

			public boolean isFileSuffixSupported(String trimmedSuffix) {
				return true; // accept all
			}

			protected boolean allowDragging() {
				return false;
			}

			protected void itemSelected(Point2D location) {
				IOLocationLibraryObject label = (IOLocationLibraryObject) getList().getSelectedValue();
				if(label==null) return;
				d.dispose();
				CollaborationLocation collabLoc = (CollaborationLocation)label.getIOLocation();
				
				// now check and see if this is a collaboration group that we already have open
				((PixieFrame)frame).joinCollaborationGroup(collabLoc.getCollaborationGroupListing());
				
			}
			
			protected boolean allowBrowsing() {
				return false;
			}

			protected boolean allowSearching() {
				return false;
			}
		};
		
		ResourceObject lo = new IOLocationLibraryObject(new CollaborationLocation.Directory(getCollaborationNetwork(), Pixie.getCurrentVersionPredicate()));
		projectMenu.createLibraryPanel(collaborationJoinPanel, collaborationJoinLibraryPanel, lo, null, false);
		ResourceLabelListCellRenderer renderer = new ResourceLabelListCellRenderer.Columns(
			LibraryViewPreference.Mode.icon, //icon only 
			3, 
			collaborationJoinLibraryPanel.getList());	
		renderer.setShowAddHotspot(ResourceLabelListCellRenderer.HotspotOption.off);
		collaborationJoinLibraryPanel.getList().setCellRenderer(renderer);
		collaborationJoinPanel.setPreferredSize(new Dimension(400, 400));
		collaborationJoinPanel.setMinimumSize(new Dimension(400, 400));
		d.setMinimumSize(new Dimension(400, 400));
	
		d.pack();
		d.setLocationRelativeTo(this);
		d.show();
		
		// After the modal dialog closes, OK joins the selected group; with nothing selected it
		// does nothing.
		if(footer.getLastSelectedComponent() == footer.getButton(DialogFooter.OK_OPTION))
		{
			IOLocationLibraryObject label = (IOLocationLibraryObject) collaborationJoinLibraryPanel.getList().getSelectedValue();
			if(label==null) return;
			d.dispose();
			CollaborationLocation collabLoc = (CollaborationLocation)label.getIOLocation();
			
			joinCollaborationGroup(collabLoc.getCollaborationGroupListing());
		}
	
	}
	
	
	/**
	 * A group already open in some window is brought to the front instead of being joined twice.
	 * Otherwise a SwingWorker joins in the background with an indeterminate task. When it
	 * finishes, it loads the group as a document or reports denial or timeout; a cancelled task
	 * ends silently.
	 */
	protected void joinCollaborationGroup(final CollaborationGroupListing listing) {
		try {
			DocumentEditor existingEditor = WindowManager.getDocumentEditorByCollaborationGroupID(listing.getGroupID());
			if(existingEditor != null) {
				bringEditorToFront(existingEditor);
				return;
			}
			SwingWorker worker = new SwingWorker() { 
				Exception ex; 
				TaskDescription td; 
				
				public Object construct() { 
					td = createTaskDescription(
							Strings.Get("Pixie.JoinCollaborationGroup.RequestingText", listing.getGroupName()), 
							Strings.Get("Pixie.JoinCollaborationGroup.RequestingTitle"));
					td.setIndeterminate(true);
					try { 
						return collaborationNetwork.join(listing, td);
					} catch (CollaborationException e) {
						ex = e;
					}
					return null;
				} 
			  
				public void finished() { 
					if(td.isCancelled()) return; 
					td.finish(); 
					CollaborationGroup group = (CollaborationGroup) get();
					if(group!=null){
						try {
							JoinCollaborationGroupJob job = new JoinCollaborationGroupJob(group, false);
							load(job);
						} catch (CollaborationException e) {
							e.printStackTrace();
						}
					} else if(ex != null){
						if(ex instanceof CollaborationUserNotApprovedException.Denied){
							MessageDialog.showMessageDialog(
								PixieFrame.this, 
								Strings.Get("Pixie.JoinCollaborationGroup.RequestDeniedText", listing.getGroupName()), 
								Strings.Get("Pixie.JoinCollaborationGroup.RequestDeniedTitle"));
						} else if(ex instanceof CollaborationUserNotApprovedException.TimedOut){
							MessageDialog.showMessageDialog(
								PixieFrame.this, 
								Strings.Get("Pixie.JoinCollaborationGroup.RequestTimedOutText", listing.getGroupName()), 
								Strings.Get("Pixie.JoinCollaborationGroup.RequestTimedOutTitle"));
						} else { //general exception
							ex.printStackTrace();
						}
					}
				} 
	  		};
	  		worker.start();
			
		} catch (Exception e) {
			ErrorManager.println(e); 
		} 
	}
	
	/**
	 * Called by restartCollaborationNetwork. Each PixieFrame with a non-local group either
	 * unpublishes it, when this user owns it, or switches to a local group and closes.
	 */
	static void closeAllCollaborationGroups() {
		List<Frame> allFrames = Arrays.asList(ApplicationFrame.getFrames());
		for(PixieFrame pixieFrame: Iterables.filter(allFrames, PixieFrame.class)){
			CollaborationGroup collaborationGroup = pixieFrame.getCollaborationGroup();
			if(collaborationGroup !=null && !collaborationGroup.isLocal()){
				if(collaborationGroup.isSelfOwned()){
					pixieFrame.doUnpublishCollaborationGroup();
				} else {
					pixieFrame.setCollaborationGroup(new LocalCollaborationGroup());
					pixieFrame.doClose();
				}
			}
		}
		
	}

	/**
	 * Closes the group and swaps in a new local one; errors are logged, and controls are refreshed
	 * either way.
	 */
	private void doUnpublishCollaborationGroup() {
		unselectControls();		
		try{
			getDocumentEditor().getCollaborationGroup().close();
			setCollaborationGroup(new LocalCollaborationGroup());
		} catch (Exception e){
			ErrorManager.println(e);
		} finally {
			updateControls();
		}
	}

	/**
	 * Shows the team panel with an OK footer, centered on screen.
	 */
	private void doCollaborationBlock() {	
		PixieCollaborationShowTeamPanel blockPanel = new PixieCollaborationShowTeamPanel(this);
		DialogFooter footer = DialogFooter.createDialogFooter(DialogFooter.OK_OPTION, 2);
		String title = Strings.Get("Pixie.showTeam.dialogTitle");
		QDialog dialog = new QDialog(this, title);
		dialog.setContent(blockPanel);
		dialog.setFooter(footer);
		dialog.pack();
		dialog.setLocationRelativeTo(null);
		dialog.setVisible(true);
	}
	
	/**
	 * Only members resync: the group pauses while a JoinCollaborationGroupJob built with true
	 * reloads it. On failure the group advances to null and resumes.
	 */
	private void doResyncCollaborationGroup() {
		CollaborationGroup group = getCollaborationGroup();
		if(!group.isSelfOwned()){
			try{				
				group.pause();
				JoinCollaborationGroupJob job = new JoinCollaborationGroupJob(group, true); 	
				load(job);
			} catch(CollaborationException e) {
				group.advanceTo(null);
				group.resume();
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Responses 1 and 2 both leave the group for a new local one, reset the editor and close the
	 * window; 2 also saves first. Any other response keeps the connection.
	 */
	private void doDisconnectCollaborationGroup(){
		unselectControls();		

		String dialogText = Strings.Get("PixieFrame.Collaboration.SaveLocalCopyMessage");
		int response=MessageDialog.showQuestionDialog(this, dialogText, 1);		

		if(response==1 || response==2){
			setCollaborationGroup(new LocalCollaborationGroup());
			
			getDocumentEditor().reset();
			
			if(response==2){
				_doSave((TaskDescription)null);
			}
			doClose();
		}
	}
	
	public boolean supportsTabbedDocuments() {
		return false; 
	}
	
	/**
	 * Detaches the page from the canvas panel before removing all editors, then repaints.
	 */
	protected void closeProject() {
		VisualCanvasPanel vcp = getVisualCanvasPanel();
		if (vcp != null) {
			vcp.setCanvas(null);
		}
		
		unselectControls();  
		documentManager.removeAllDocumentEditors();
		this.repaint(); 
	}
	
	/**
	 * Saves synchronously on the calling thread with mouse input blocked; exceptions are printed.
	 * doSave and doPublishToCollaborationGroup call it from their own threads.
	 */
	public void _doSave(TaskDescription taskDescription) {
		lockButtons();
		try {
			SimpleDocumentEditor docEditor = getDocumentEditor();
			docEditor.save(taskDescription);
		} catch(Exception e) {
			e.printStackTrace(); 
		} finally { 
			unlockButtons();
		}
	}
	
	/**
	 * Creates the dialog on first use; later calls show the cached dialog again.
	 */
	private void showBatchConverter(){
		if(batchConverterDialog == null){
			batchConverterDialog = SimpleBatchConverter.makeDialog(
				this, Strings.getDefaultStrings().getString("PixieFrame.BatchConverter"), 
				new LocalizedString.Basic(Strings.getDefaultStrings(), "PixieFrame.WelcomeToBatchConverter"));
		} else {
			batchConverterDialog.setVisible(true);
		}
	}
}
