package com.t4l.ib.pixie;

import com.t4l.Tech4Learning;
import com.t4l.UserCancelledException;
import com.t4l.action.ActionManager;
import com.t4l.audio.AudioUtilities;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.Repaintable;
import com.t4l.collaboration.CollaborationGroup;
import com.t4l.collaboration.local.LocalCollaborationGroup;
import com.t4l.doc.RecentDocumentMenu;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.doc.swing.MultiFrameApplication;
import com.t4l.doc.swing.OpenDocumentJob;
import com.t4l.error.ErrorManager;
import com.t4l.ib.ImageBlenderDocumentParser;
import com.t4l.ib.pixie.editors.PxSoundEditor;
import com.t4l.io.CombinedFilenameFilter;
import com.t4l.io.MiscFileDialog;
import com.t4l.io.MiscIO;
import com.t4l.io.NaturalFileComparator;
import com.t4l.io.ReadOnlyFile;
import com.t4l.net.ExtendedURL;
import com.t4l.prefs.PreferenceManager;
import com.t4l.slideshow.FullScreenWindow;
import com.t4l.swing.MessageDialog;
import com.t4l.swing.ScrollablePreview;
import com.t4l.swing.TaskDescription;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeInterface;
import com.t4l.util.Strings;
import com.t4l.visual.Pixie3Document;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualTable;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.netcast.VisualNetcast;
import com.t4l.visual.swing.VisualCanvasPanel;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.io.FilenameFilter;
import java.net.URL;
import java.util.Arrays;
import java.util.Vector;
import javax.swing.SwingUtilities;
import org.apache.commons.lang.ArrayUtils;

public class PixieFrame extends MultiFrameApplication {

	private static String DEFAULT_EMPTY_DOC = "default empty doc";
	public PixieInspector inspector;

	@Override
	protected Point2D getCenterForNewTextBox() {
		if(getCanvas() == null) {
			return null;
		}
		Point2D desiredCenter = getCanvas().getCenter();
		// If an unused text box lies within 50 units of the center it is selected instead, and
		// null tells the caller not to create a new one.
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

	@Override
	protected void selectAllObjects() {
		Vector<Object> v = new Vector<Object>();
		VisualCanvasPanel vcp = getVisualCanvasPanel();
		VisualCanvas canvas = getCanvas();

		for (int index = 0; index < canvas.getChildCount(); index++) {
			Object child = canvas.getChildAt(index);
			// The main image, background image and name text box are excluded so select-all cannot
			// move or delete them.
			if(!Pixie.isMainImage(child) && !Pixie.isBackgroundImage(child)
					&& !VisualTextBox.isNameTextBox(child)) {
				v.add(child);
			}
		}

		getSelectionModel().setSelection(v.toArray(new DocumentNode[v.size()]));
		vcp.getContentPanel().requestFocus();
	}

	public boolean isMemberSupported(VisualMember member) {
		// Netcasts and tables are not supported and are rasterized when added.
		if((member instanceof VisualNetcast) || (member instanceof VisualTable)) {
			return false;
		} else {
			return true;
		}
	}

	protected void filterUnsupportedFeatures(VisualMember member) {
		member.accept(new DocumentNodeInterface.Visitor() {
			@Override
			public boolean visit(DocumentNode node) {
				// Scroll bars are hidden on every scroll pane in the tree; returning true keeps
				// the visit going into children.
				if(node instanceof VisualScrollPane) {
					((VisualScrollPane) node).setHorizontalScrollBarVisible(false);
					((VisualScrollPane) node).setVerticalScrollBarVisible(false);
				}
				return true;
			}
		});
	}

	@Override
	public void add(VisualMember[] members, Point2D loc, int type,
			boolean center, boolean resize, boolean transparent,
			TaskDescription taskDescription) {
		VisualComponent mainImage = Pixie.getMainImage(getCanvas());

		// Pasted members (type 1) keep their size; other additions are scaled to the preference.
		if(type != 1) {
			setImportScale(members);
		}

		for (int index = 0; index < members.length; index++) {
			// convert any non-supported object to an image
			if(!isMemberSupported(members[index])) {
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

	protected void fix(VisualMember member, int addType) {
		// Groups added by means other than paste are marked as clip art at every nesting level.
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
		// A preference of 0 disables import scaling entirely; the default of 2 gives 128.
		int skey = PreferenceManager.roaming.getInt(
				"image.scaling.saved", 2);

		if(skey == 0) {
			return;
		}

		// Any key other than 2, 3 or 4 falls back to 256, including 1.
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

				// Scroll panes and text boxes keep their size because scaling them would distort
				// text layout rather than an image.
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

				// Integer max divided by a double width gives a fractional ratio, so members are
				// scaled both up and down until the longer side equals max. A 256x64 image with
				// max 128 gets ratio 0.5 and becomes 128x32. A zero-width, zero-height member
				// gives an infinite or NaN ratio.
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

	@Override
	public void layoutPastedObjects(VisualMember[] members) {
		VisualCanvas canvas = getCanvas();
		for (int index = 0; index < members.length; index++) {
			fitMemberOnCanvas(canvas, members[index]);
			canvas.center(members[index]);
		}
	}

	protected void enterFullscreen() {
		// Any open full-screen window is dismissed first so only one is shown.
		FullScreenWindow.dismissFullScreen();
		VisualCanvasPanel vcp = getVisualCanvasPanel();
		VisualCanvas startCanvas = vcp.getCanvas();

		vcp.showFullScreen(startCanvas, VisualCanvasPanel.DEFAULT_MODE);
	}

	@Override
	public void pasteObjects(Object[] obj) {
		int canvasCtr = 0;
		int memberCtr = 0;

		for (int index = 0; index < obj.length; index++) {
			if(obj[index] == null) {
				continue;
			}

			// Pasting a page group is refused outright, before any counting.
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
				// Anything not already a page or member is converted to members; on success the
				// array slot is replaced so the second pass picks it up.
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

				// A slot still null here means conversion failed, so the whole paste is abandoned.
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

		// Pages and page objects cannot be mixed in one paste because there is no single
		// destination for both.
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

		if(memberCtr > 0) {
			VisualMember m[] = new VisualMember[memberCtr];

			// The counter is reused as the fill index; it ends equal to the size counted in the
			// first pass.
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

			// Type 1 marks a paste, which skips import scaling in add and clip-art marking in fix,
			// since converted members were already scaled above.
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

	@Override
	protected VisualCanvasGroup getNewCanvasDestination() {
		return getPixieDocument().getPixiePageGroup();
	}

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

	public void open(final Object[] nfcArray) {
		// An empty or null selection, such as a cancelled file dialog, is reported as a user
		// cancellation.
		if(ArrayUtils.isEmpty(nfcArray)) {
			throw new UserCancelledException();
		}
		// Directory listing and URL downloads run off the calling thread so a slow download does
		// not block the UI.
		Runnable loadObjects = new Runnable() {
			public void run() {
				Vector<File> openList = new Vector<File>();
				TaskDescription td = null;
				for (int index = 0; index < nfcArray.length; index++) {
					Object nfcObject = nfcArray[index];
					if(td != null) {
						td.setMaximum(nfcArray.length);
						td.setProgress(index);
					}
					if(nfcObject instanceof VisualMember) {
						// A VisualMember is loaded straight away and ends the whole run, so
						// remaining entries and the collected open list are dropped.
						loadDocument(nfcObject, null, "", td);
						return;
					} else if(nfcObject instanceof File) {
						File f = (File) nfcObject;
						if(MiscIO.isDirectory(f, false)) {
							// Only graphic image files in a directory are taken, sorted in natural
							// order so numbered files open in sequence; Pixie documents inside a
							// folder are skipped.
							File[] list = f
									.listFiles((FilenameFilter) Tech4Learning
											.getGraphicImageFileFilter());
							Arrays.sort(list,
									new NaturalFileComparator(true));
							for (int i = 0; i < list.length; i++) {
								boolean isFile = list[i].isFile();
								boolean isHidden = list[i].isHidden();
								boolean canRead = list[i].canRead();
								// Hidden, unreadable or nested directory entries are skipped
								// silently.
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
							if(!td.isCancelled()) {
								e.printStackTrace();
							}
						} finally {
							// Cancellation is checked even after a failed download so a cancelled
							// task stops the loop instead of continuing to the next entry.
							td.checkCancellation();
							td.setProgress(0);
						}
						if(f != null) {
							// The download is wrapped read-only and given the original name so it
							// is not saved back over the temporary file.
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

	int openingFilesCount = 0;
	RecentDocumentMenu recentDocMenu;

	@Override
	public void open(File[] files) {
		// The count is reset on every call so a null array leaves it at zero and sound auto-play
		// is skipped.
		openingFilesCount = 0;
		if(files != null)
			openingFilesCount = files.length;

		super.open(files);
	}

	@Override
	public void openDocument(File file) {
		// Files whose suffix is neither an image nor a Pixie 3 document are ignored without any
		// message.
		String suffix = file == null ? null : MiscIO.getSuffix(file);
		if(file != null
				&& (Tech4Learning.getGraphicImageFileFilter().acceptsExtension(suffix) || Tech4Learning
						.getPixie3FileFilter().acceptsExtension(suffix)))
			super.openDocument(file);
	}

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

	@Override
	public void load(OpenDocumentJob job) {
		// A revert replaces the current document, so it is not counted against the document limit.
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

	@Override
	public boolean loadDocument(Object obj, final OpenDocumentJob job,
			String creator, TaskDescription cancellable) {
		final String name = job == null ? null : job.getName();

		final Pixie3Document newDocument = createPixie3Document(obj, name);

		if(cancellable != null && cancellable.isCancelled())
			return false;

		Pixie3Document currentDoc = getPixieDocument();
		boolean documentUntouched = false;
		if(currentDoc != null) {
			// Only documents tagged with this transient value count as the empty default; an
			// untagged document never qualifies for reuse.
			Boolean b = (Boolean) currentDoc
				.getTransientValue(DEFAULT_EMPTY_DOC);
		
			if(b != null) {
				documentUntouched = b.booleanValue();
				ActionManager actionManager = getDocumentEditor()
						.getActionManager();
				CollaborationGroup collabGroup = getCollaborationGroup();
				boolean isLocal = collabGroup instanceof LocalCollaborationGroup;
		
				// The empty default document is only replaced in place when nothing has been done
				// to it, it is the sole editor, the frame is in its default mode and no remote
				// collaboration is active.
				documentUntouched = documentUntouched
						&& !actionManager.isDirty()
						&& actionManager.getPerformedActionCount() == 0
						&& getDocumentManager().getDocumentEditorCount() == 1
						&& "DEFAULT_APPLICATION_FRAME_MODE".equals(getMode()) //$NON-NLS-1$
						&& isLocal;
			}
		}

		// Reverting, or replacing an untouched empty default document, reuses this window; job is
		// dereferenced here, so a null job, as passed for VisualMember input from open(Object[]),
		// throws.
		if(job.isReverting() || documentUntouched) { // also load it on the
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
				// The new frame is built on the event dispatch thread because loading may run on
				// the background loader thread.
				MiscAWT.runInEventDispatchThread(false, new Runnable() {
					public void run() {
						PixieFrame frame = new PixieFrame(newDocument, job);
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
		// The page sound auto-plays only when exactly one file was opened, so opening a batch
		// stays silent.
		if(!job.isReverting() && shouldPlay && openingFilesCount == 1) {
			VisualCanvas canvas = newDocument.getPixiePageGroup().getCanvas(0);
			Object audioValue = canvas.getValue(AudioUtilities.KEY_AUDIO);
			if(audioValue != null) {
				PixiePreview preview = (PixiePreview) getVisualCanvasPanel();
				if(preview == null) {
					// Without a canvas panel the sound cannot be played, so this reports false
					// even though the document loaded.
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

				// Playback is deferred so the inspector's sound editor is ready after the mode
				// change.
				SwingUtilities.invokeLater(r);
			}
		}
		return true;
	}

}
