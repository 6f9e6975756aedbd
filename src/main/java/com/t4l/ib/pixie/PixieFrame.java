package com.t4l.ib.pixie;

import com.t4l.Tech4Learning;
import com.t4l.UserCancelledException;
import com.t4l.action.ActionManager;
import com.t4l.awt.MiscAWT;
import com.t4l.collaboration.CollaborationException;
import com.t4l.collaboration.CollaborationMessage;
import com.t4l.collaboration.CollaborationNetwork;
import com.t4l.doc.FileDocumentEditor;
import com.t4l.doc.RecentDocumentList;
import com.t4l.doc.SelectionModel;
import com.t4l.doc.swing.DocumentWriter;
import com.t4l.doc.swing.Inspector;
import com.t4l.doc.swing.InspectorSheet;
import com.t4l.doc.swing.MultiFrameApplication;
import com.t4l.doc.swing.OpenFileJob;
import com.t4l.error.ErrorManager;
import com.t4l.ib.EffectsActions;
import com.t4l.ib.pixie.editors.PxGlueEditor;
import com.t4l.image.ImageUtilities;
import com.t4l.io.FileManager;
import com.t4l.io.MiscFileDialog;
import com.t4l.io.MiscIO;
import com.t4l.prefs.PreferenceManager;
import com.t4l.slideshow.FullScreenWindow;
import com.t4l.swing.MessageDialog;
import com.t4l.swing.TaskDescription;
import com.t4l.swing.library.LibraryUtils;
import com.t4l.tree.Document;
import com.t4l.util.Strings;
import com.t4l.visual.Pixie3Document;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualImage;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.nio.channels.FileLock;
import javax.swing.JDialog;
import javax.swing.tree.DefaultTreeModel;

public class PixieFrame extends MultiFrameApplication {

	private static final long serialVersionUID = 1L;

	protected static final String REPEAT_PAGE_OPTION = "PixieFrame.repeatPage";
	protected static final String PRINT_BORDER_OPTION = "PixieFrame.printBorder";
	protected static final String HIDE_NAMES_OPTION = "PixieFrame.hideStudentNames";

	public static final String PIXIE_EXPORT_TYPE = "pixie";

	private static CollaborationNetwork collaborationNetwork;

	JDialog batchConverterDialog;

	public static final String KEY_PREVIEW = "PixiePreview";

	PixieFrameDialogFeedbackManager pixieFeedbackManager;
	PixieStatusBar statusBar;
	PixieMagnificationPanel magnificationPanel;
	PixieInspectorTabs inspectorTabs;

	private static final int SUPER_STICKER_SIZE = 512;
	private static final int LARGE_STICKER_SIZE = 256;
	private static final int MEDIUM_STICKER_SIZE = 128;
	private static final int SMALL_STICKER_SIZE = 64;

	public static final String ORIGINAL_TEXT_BOX_TEXT = "Double-click to add text";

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

			// When the conversion returned the dropped object itself, its pixels are copied into a
			// fresh ARGB image and the original is flushed, so the new document does not draw from
			// the dropped image.
			if (bufferedImage == droppee) {
				// Copy the dropped image into a new ARGB image instead of using it directly.
				BufferedImage instantiatedImage = ImageUtilities.createBufferedImage(
						bufferedImage.getWidth(), bufferedImage.getHeight(),
						BufferedImage.TYPE_INT_ARGB, true);
				Graphics2D g = (Graphics2D) instantiatedImage.createGraphics();
				g.drawImage(bufferedImage, 0, 0, null);
				g.dispose();
				bufferedImage.flush();
				bufferedImage = instantiatedImage;
			}

			// The canvas size always matches the dropped image, with a white background behind it.
			VisualCanvas canvas = new VisualCanvas(Color.white, bufferedImage.getWidth(), bufferedImage.getHeight());
			canvas.add(new VisualImage(bufferedImage));
			Pixie3Document document = new Pixie3Document(canvas);
			document.setName(getNewDocumentName());
			
			loadDocument(document, null);
		}
	}

	private static String DEFAULT_EMPTY_DOC = "default empty doc";
	
	public PixieActions actions;
	public EffectsActions effects;

	PixieToolbar toolbar;

	public PixieInspector inspector;
	
	protected int adjustingModes = 0;
	
	protected PixiePaintToolsSheet paintToolsSheet;
	protected InspectorSheet libraryInspectorSheet;
	protected SlideshowInspectorSheet slideshowInspectorSheet;
	
	protected PixieStoryboard storyboard;
	protected PxGlueEditor glueEditor;
	
	PixieLibraryPanel libraryPanel;

	int canvasPtr = 0;
	long lastAddedText = 0;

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

			// With no saved file there is nothing to reload from disk, so the project is closed
			// and a new empty document is loaded instead.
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
			// After reset the editor is pointed back at the document now held by its canvas.
			setDocument(this.getCanvas().getDocument());
		}

		@Override
		public File getLastSavedFile() {
			return lastSavedFile;
		}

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
		 * Returns true on a completed save and false on cancel or error; a null task gets a new
		 * save task created for it.
		 */
		public boolean saveFile(TaskDescription task, String ext){
			File f = null;

			Pixie3Document doc = PixieFrame.this.getPixieDocument();

			try {
				boolean fullscreen = false;

				f = getSavedFile();
				// A saved file with a different suffix, such as one saved in another format, is
				// not reused; clearing f sends the save through the file dialog.
				if (f != null && !MiscIO.getSuffix(f).equals(ext)) {
					f = null;
				}
				
				fullscreen = FullScreenWindow.isFullScreen();

				// Only an existing writable file of the right type is overwritten silently; an
				// unwritable file also falls through to the dialog.
				if (f != null && f.canWrite()) {
					doc.getDocument().setValue("fullscreen", new Boolean(fullscreen));
				} else {
					// The lock held on the current file is released and its channel closed before
					// a new target is chosen. The finally block drops the reference even when
					// release or close fails.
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

					File oldLastSavedFile = getLastSavedFile();
					// Temp files are never offered as the starting point of the save dialog.
					if (oldLastSavedFile != null && FileManager.isTempFile(oldLastSavedFile)) {
						oldLastSavedFile = null;
					}

					String name = MiscIO.getFileNameWithoutSuffix(doc.getName());
					name = MiscIO.makeValidFileName(name);

					String settingsDialogTitle = Strings.getDefaultStrings().getString("PixieFrame.SaveImageAs");
					if (ext.equals(Tech4Learning.PIXIE_3_TEMPLATE)) {
						settingsDialogTitle = Strings.Get("PixieFrame.SaveAsActivity");
						
						if(MiscFileDialog.getDefaultDirectory(settingsDialogTitle) == null) {
							MiscFileDialog.setDefaultDirectory(settingsDialogTitle, LibraryUtils.getMyActivities());
						}
					}

					// Need to set final values for runInEventDispatchThread
					final File[] finalLastSavedFile = new File[1];
					finalLastSavedFile[0] = oldLastSavedFile;
					final String finalSettingsDialogTitle = settingsDialogTitle;
					final String finalName = name;

					// The file dialog runs on the event thread, waiting for it to return, and
					// fullscreen is left first so the dialog can be shown.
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
								if(MiscFileDialog.getDefaultDirectory(finalSettingsDialogTitle) == null){
									MiscFileDialog.setDefaultDirectory(finalSettingsDialogTitle, MiscFileDialog.getDefaultDirectory(Strings.Get("IO.DefaultSaveFileDialogTitle")));
								}

								finalLastSavedFile[0] = MiscFileDialog.saveFileDialog(finalLastSavedFile[0],
										PixieFrame.this, finalSettingsDialogTitle, finalName, ext, false);
							}
						});

						File chosenFile = finalLastSavedFile[0];

						// Any existing file at the chosen path is deleted before writing, so the
						// writer always starts from a missing file.
						if (chosenFile != null)
							chosenFile.delete();

						// A null choice means the dialog was dismissed; the catch below finishes
						// the task and returns false without showing an error.
						if (chosenFile == null) throw new UserCancelledException();

						f = chosenFile;
					} finally {
						// Fullscreen is restored whether the dialog succeeded, was cancelled or
						// threw.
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

				if (!MiscIO.getSuffix(f).equals(ext)) {
					// Force the requested suffix: a dialog result such as "pic.png" with ext "px3"
					// becomes "pic.px3" in the same directory.
					f = new File(f.getParent(), MiscIO.getFileNameWithoutSuffix(f.getName()) + "." + ext);
				}

				String prevName = doc.getName();

				if (task == null) {
					task = PixieFrame.this.createSaveTask(true);
				} else {
					PixieFrame.this.showTaskDescription(task);
				}

				// Progress is broadcast to the collaboration group at most once per 250 ms, but
				// finish and cancel events are always sent so peers see the final state.
				task.addPropertyChangeListener(new PropertyChangeListener() {

					String queueID = null;
					long lastMessage = -1;

					public void propertyChange(PropertyChangeEvent evt) {
						TaskDescription task = (TaskDescription) evt.getSource();

						// The queue state ID is captured once, on the first progress event, and
						// attached to the task.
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

				// A template save keeps the document's previous name and does not record the file
				// as saved or recent; the template flag is cleared after the first save.
				if (isTemplate()) {
					doc.setName(prevName);
					task.finish();
					setTemplate(false); // this template is no more
					return true;
				}

				// Saved file, action manager, recent list and title are updated only after the
				// write returns without throwing.
				setSavedFile(f);
				getActionManager().savePerformed();

				RecentDocumentList.get().documentOpened(
						getSavedFile(), System.currentTimeMillis());

				PixieFrame.this.updateFrameTitle();
				task.finish();

				// The document takes the new file's base name, such as "pic" for "pic.px3".
				String newName = MiscIO.getFileNameWithoutSuffix(f.getName());
				doc.setName(newName);

				return true;

			} catch (UserCancelledException e) {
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

				// f may still be null here if the failure happened before a file was chosen.
				setSavedFile(f);
				ErrorManager.showErrorDialog(
						Strings.getDefaultStrings().getString("PixieFrame.AnErrorOccurredWhileSaving") +
						e.getLocalizedMessage());
				ErrorManager.println(e);

				return false;
			}

		}

	}

}
