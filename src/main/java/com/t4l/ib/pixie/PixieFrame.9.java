package com.t4l.ib.pixie;
import com.t4l.OSTricks;
import com.t4l.Tech4Learning;
import com.t4l.UserCancelledException;
import com.t4l.action.ActionManagerEvent;
import com.t4l.action.ActionManagerListener;
import com.t4l.action.AddAction;
import com.t4l.action.LockedException;
import com.t4l.action.NoChangeException;
import com.t4l.action.RemoveAction;
import com.t4l.collaboration.CollaborationException;
import com.t4l.collaboration.CollaborationMessage;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.FileDocumentEditor;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.doc.swing.MultiFrameApplication;
import com.t4l.error.ErrorManager;
import com.t4l.ib.pixie.collaboration.PixieCollaborationClient;
import com.t4l.ib.pixie.collaboration.PixieCollaborationService;
import com.t4l.ib.pixie.editors.PxGlueEditor;
import com.t4l.image.ImageUtilities;
import com.t4l.io.MiscIO;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.MessageDialog;
import com.t4l.swing.ScrollablePreview;
import com.t4l.swing.TaskDescription;
import com.t4l.swing.library.LibraryPanel;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.visual.Pixie3Document;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.action.ReplaceImageAction;
import com.t4l.visual.swing.VisualCanvasPanel;
import com.t4l.window.WindowManager;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.util.Vector;
import javax.swing.SwingUtilities;

public class PixieFrame extends MultiFrameApplication {
	PixieFrameDialogFeedbackManager pixieFeedbackManager;
	protected PxGlueEditor glueEditor;
	private static final int OPEN_FRAME_LIMIT;

	PixieCollaborationService collaborationService;
	
	/**
	 * When performAction is false the action is only built and returned for the caller to perform
	 * or combine.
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
			// The empty image goes back to the pool in every case, including after the action was
			// returned, so the action must not depend on keeping that buffer.
			ImageUtilities.checkinImage(emptyImage);
			emptyImage = null;
		}
		return null;
	}
	
	public void deleteSelection(boolean fromKey) {
		DocumentNode[] obj = getDocumentEditor().getSelectionModel().getSelection();
		
		int canvasCount = 0;
		int nodeCount = 0;

		// The main image, the background image and the name text box are dropped from the
		// selection, so they are never deleted; a canvas is counted only if it survived this
		// filter.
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
		
		// An empty or fully protected selection deletes nothing.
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
		// Deleting every page takes a separate path, so the document is never left with zero
		// canvases; otherwise the superclass deletion handles the selection.
		boolean deletingAllPages = (canvasCount == getPixieDocument().getPixiePageGroup().getCanvasCount());
		if (deletingAllPages) { 
			try {
				RemoveAction r = new RemoveAction(getDocumentEditor().getActionManager().newActionContext(), obj);
				getDocumentEditor().getActionManager().perform(r);
				// The wait of up to 60000 ms lets the removal finish before the replacement page
				// is added, so the new page is never caught by the removal.
				getDocumentEditor().getActionManager().waitForAction(r.getActionID(), 60000);
				// The replacement blank page is named as page 1 and added with transparent mode.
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

	public boolean getMediaLibraryDefaultState(String key) {
		return (key == LibraryPanel.KEY_CLIPART) ||
		               (key == LibraryPanel.KEY_MEDIASERVER) ||
					   (key == LibraryPanel.KEY_ITUNES) ||
					   (key == LibraryPanel.KEY_DVCAMERA) ||
					   (key == LibraryPanel.KEY_PICS4LEARNING) || 
					   (key == LibraryPanel.KEY_NETTREKKER);
	}
	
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
	
	public void doSave(TaskDescription taskDescription) {
		FileDocumentEditor docEditor = getDocumentEditor();
		boolean canSave = canSave(docEditor);
		
		// With nothing to save, the call returns early: with no task, the wait cursor shows for
		// about 400 ms; with a task, the task is finished and a SAVE_UPDATE message is sent so the
		// collaboration group sees it closed.
		if (!canSave) {
			if (taskDescription == null) {
				Cursor waitCursor = Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);
				block(waitCursor);
				// The sleep runs off the Swing thread, and unBlock is posted back with
				// invokeLater, because Swing components must be touched only on the event thread.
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

		// A collaborator that does not own the group checks whether a save for this task is
		// already active; if so, it only shows that task and does not start another save.
		if (!this.getCollaborationGroup().isSelfOwned()) {
			TaskDescription activeTask = ((PixieCollaborationClient) collaborationService).getSaveTask(taskDescription);
			if (activeTask != null) {
				activeTask.addPropertyChangeListener(new PropertyChangeListener() {
					public void propertyChange(PropertyChangeEvent e) {
						// A local cancel is forwarded only while the shared task is still live, so
						// a task already cancelled is not cancelled twice.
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
			// On the owner, a queued task with the same queueID means a save of this same
			// action-queue state is already running, so its dialog is shown instead of saving
			// again.
			String myQueueID = taskDescription.getValue("queueID");
			TaskDescription [] tasks = getTaskDescriptions();
			for (int i = 0; i < tasks.length; i++) {
				if (myQueueID.equals(tasks[i].getValue("queueID"))) {
					pixieFeedbackManager.showSaveTaskInDialog(tasks[i]);
					return;
				}
			}
		}

		// Only the owner writes the file; a non-owner asks the owner with a DO_SAVE message.
		if (!this.getCollaborationGroup().isSelfOwned()) {
			doCollaborationSave(taskDescription);
			return;
		}

		final TaskDescription saveTask = taskDescription;

		// The save runs on a new thread so the user interface thread is not blocked while writing.
		final Thread t = new Thread() {
			public void run() {
				_doSave(saveTask);
			}
		};
		
		t.start();
	}

	// Whether the document in this editor can be saved.
	public static boolean canSave(FileDocumentEditor docEditor) {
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

	private TaskDescription createSaveTask(boolean show) {
		String note = Strings.Get("PixieFrame.WritingFile");
		String title = Strings.Get("PixieFrame.SavingDocument");
		TaskDescription saveTask;
		if (show)
			saveTask = createTaskDescription(note, title);
		else 
			saveTask = new TaskDescription(note, title);
		// The collaborator ID and queue state ID are stored on the task so a duplicate save of the
		// same state can be found by queueID.
		saveTask.setValue("collaboratorID", this.getCollaboratorID());
		String queueID = getActionManager().getQueueStateID();
		saveTask.setValue("queueID", queueID);
		return saveTask;
	}
	
	public String getCollaboratorID() {
		return this.getCollaborationGroup().getSelf().getCollaboratorID();
	}
	
	private void doSaveAs(final boolean isSaveAsCopy) {
		final Thread saveAsThread = new Thread() {
			public void run() {
				lockButtons();
				unselectControls();
				try {
					PixieFileDocumentEditor docEditor = (PixieFileDocumentEditor)getDocumentEditor();
					File prevSavedFile = docEditor.getSavedFile(); // save the existing file
					docEditor.setLastSavedFile(prevSavedFile);
					// Clearing the saved file makes save() ask for a new location; the previous
					// file is restored for a copy, or when the dialog was cancelled, so the
					// document keeps pointing at its old file.
					docEditor.setSavedFile(null); // set to null so we get the 'save file' dialog
					try { docEditor.save();
					} catch (UserCancelledException ucex) { }
					// A non-owner is left with no saved file.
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
					// The template flag and the saved file are restored in the finally block, so
					// the document stays a normal document even if the template save fails or is
					// cancelled.
					docEditor.setTemplate(true);
					docEditor.setSavedFile(null); // set to null so we get the 'save file' dialog
					// The large-preview flag is transient and lasts only for this template save;
					// it is cleared again in the outer finally block.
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
	
	protected void doAddPage(final ApplicationFrame.CanvasAdditionMode mode) {
		VisualCanvasPanel vcp = getVisualCanvasPanel();
		final ScrollablePreview.WorkspaceMode lastModeBeforeAddingPage = vcp.getMode();
		// The listener restores the workspace mode that was active before the page was added, then
		// removes itself at the first AddAction, so it runs only once.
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
		
		this.getSelectionModel().setSelection(new DocumentNode [] { next });
	}

	private void doPrevPage() {
		VisualCanvas current = getCanvas();
		if (current == null) return;
		VisualCanvasGroup group = current.getCanvasGroup();
		VisualCanvas prev = group.getPreviousCanvas(current);
		
		this.getSelectionModel().setSelection(new DocumentNode [] { prev });
	}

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

	private void doDuplicateCanvas(VisualCanvas canvas, int index) {
		VisualCanvasPanel vcp = getVisualCanvasPanel();
		if (vcp != null) vcp.setMode(VisualCanvasPanel.DEFAULT_MODE);
		// An index of -1 means the selected editor's index; the copy goes right after it.
		if (index == -1) index = getDocumentManager().getSelectedDocumentEditorIndex();
		
		// insert it after at the index of the one 
		// we are duplicating
		addDuplicateCanvas(canvas, index+1);		
	}
	
	public void addDuplicateCanvas(VisualCanvas canvas, int index) {
		VisualCanvas duplicate = (VisualCanvas)canvas.cloneNode();
		int ctr = 0;
		int d = getDocumentManager().getDocumentEditorCount();
		String cname = canvas.getName();
		// Copies of a copy reuse the original's name, so names do not grow as in "A Copy Copy".
		if (canvas.getTransientValue("duplicate.canvas.original.name") != null) {
			cname = (String)canvas.getTransientValue("duplicate.canvas.original.name");
		} else {
			duplicate.setTransientValue("duplicate.canvas.original.name", cname);
		}
		String dupName = cname+" "+Strings.Get("PixieFrame.DuplicateImage");
		boolean nameset = false;
		// The first try uses the plain name, and later tries add a counter starting at 2, for
		// example "Page Copy", then "Page Copy 2" and "Page Copy 3", until no editor has that
		// name.
		while (!nameset) {
			String testName = dupName;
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
		// Stored preferences are clamped to at least 1, so a zero or negative width, height or
		// page count never reaches document creation.
		int width = Math.max(PreferenceManager.roaming.getInt("pixie.defaultWidth", 1024), 1);
		int height = Math.max(PreferenceManager.roaming.getInt("pixie.defaultHeight", 768), 1);
		int pageCount = Math.max(PreferenceManager.roaming.getInt("pixie.defaultPageCount", 1), 1);
		doNewDocument(width, height, pageCount);
	}

	private void doNewDocument(int width, int height, int pageCount) {
		
		WindowManager.preparingDialog();

		// New documents are refused once the open-frame limit is reached.
		if (count() >= OPEN_FRAME_LIMIT) {
			MessageDialog.showErrorDialog(this, Strings.Get("Pixie.overflow"));
			return;
		}
		
		Pixie3Document doc = this.createDefaultDocument(width, height, pageCount);
		// An empty frame takes the new document itself; otherwise a new frame is opened for it.
		if (getCanvas() == null) { // then this PixieFrame doesn't have a current Document
			loadDocument(doc, null);
		} else {
			new PixieFrame(doc);
		}
	}

}
