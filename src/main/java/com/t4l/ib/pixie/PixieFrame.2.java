package com.t4l.ib.pixie;

import com.obberex.awt.MouseTracker;
import com.t4l.action.ActionManager;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.DocumentManager;
import com.t4l.doc.SelectionModel;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.doc.swing.MultiFrameApplication;
import com.t4l.i18n.LocalizedMenuItem;
import com.t4l.ib.ImageBlenderPreview;
import com.t4l.io.MiscIO;
import com.t4l.prefs.PreferenceManager;
import com.t4l.raster.filters.ImageFilter;
import com.t4l.raster.filters.Negative;
import com.t4l.slideshow.FullScreenWindow;
import com.t4l.slideshow.SlideShow;
import com.t4l.swing.ImageButton;
import com.t4l.swing.ScrollablePreview;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.controls.PixieMarqueeListener;
import com.t4l.visual.swing.VisualCanvasPanel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.io.File;
import java.net.URL;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.SwingUtilities;
import javax.swing.event.MouseInputAdapter;

public class PixieFrame extends MultiFrameApplication {
	PixieMagnificationPanel magnificationPanel;

	public enum InspectorMode {
		DEFAULT, LIBRARY, PAINT
	}

	public PixieActions actions;
	public PixieInspector inspector;

	protected PixiePaintToolsSheet paintToolsSheet;

	long lastAddedText = 0;

	LocalizedMenuItem guidesClearItem;

	ActionListener actionListener = new ActionListener() {
		long lastActionCalled = 0;
		Object lastActionSource;

		public void actionPerformed(ActionEvent e) {
			Object source = e.getSource();
			long currentTime = System.currentTimeMillis();
			// The same source firing again within 500 ms is ignored, so a double-click or a
			// repeated keystroke on one control runs its command only once.
			if (source == lastActionSource) {
				if (currentTime - lastActionCalled < 500) {
					return;
				}
			}

			// Events that arrive while a mouse button is held are dropped without recording a
			// source or time, so the same control can fire normally once the button is released.
			if (MouseTracker.isButtonPressed()) {
				System.out
						.println("an event was triggered while the mouse was pressed: "
								+ e);
				return;
			}
			lastActionSource = source;
			lastActionCalled = currentTime;

			// Plain buttons are mapped to their Action so the comparisons below, made against the
			// shared actions, match both menu items and toolbar buttons. ImageButtons are left as
			// they are because they carry their own image address.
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

			// With no document open, the selection and action managers stay null, so undo and redo
			// depend on a document being open.
			if (documentManager.getSelectedDocumentEditorIndex() != -1) {
				selectionModel = documentManager.getSelectedDocumentEditor()
						.getSelectionModel();
				actionManager = documentManager.getSelectedDocumentEditor()
						.getActionManager();
			}

			// Sounds are stopped before any command runs, including commands that only change the
			// view.
			stopSounds();

			if (source instanceof ImageButton) {
				try {
					// The button's "src" client property is read as a URL. The image is downloaded
					// to a file and opened as a new document, named after the button text without
					// its suffix.
					final String address = (String) ((ImageButton) e
							.getSource()).getClientProperty("src");

					final URL url = new URL(address);
					File temp = MiscIO.downloadURL(url, null, null);
					VisualImage vi = new VisualImage(temp, null);
					String name = ((ImageButton) e.getSource()).getText();

					name = MiscIO.getFileNameWithoutSuffix(name);
					vi.setName(name);

					loadDocument(vi, null, "Unknown", null);
					// The new document is forced dirty because it has no saved file of its own
					// yet. Any failure in this download and load is only printed.
					getDocumentManager().getSelectedDocumentEditor()
							.getActionManager().setForcedDirty(true);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			} else if (source == actions.talk) {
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
				// Full screen is left first, and any open marquee edit is committed before the
				// storyboard mode is switched in, so pending marquee changes are kept. Controls
				// are refreshed only when full screen was actually left.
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
				// Landscape uses the larger of the stored width and height as the width. For
				// example, a 600x800 setting gives 800x600. Portrait below swaps them, giving
				// 600x800.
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
	 * Stores the mode as a root pane client property and returns false when it is unchanged, so
	 * the sheet is not rebuilt. A null mode throws.
	 */
	public boolean setInspectorMode(InspectorMode inspectorMode) {
		if (inspectorMode == null)
			throw new NullPointerException();
		InspectorMode lastMode = getInspectorMode();
		if (lastMode != null && lastMode.equals(inspectorMode))
			return false;
		getRootPane().putClientProperty("inspectorMode", inspectorMode);
		inspector.updateSheet();
		// The library and paint inspectors only apply to the default frame mode, so choosing
		// either one leaves any other frame mode.
		if ((inspectorMode.equals(InspectorMode.LIBRARY) || inspectorMode
				.equals(InspectorMode.PAINT))
				&& !"DEFAULT_APPLICATION_FRAME_MODE".equals(getMode()))
			setMode("DEFAULT_APPLICATION_FRAME_MODE");

		if (InspectorMode.PAINT.equals(inspectorMode)) {
			// Picking the default paint tool is deferred until after the current event and the
			// sheet update are done.
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					paintToolsSheet.selectDefaultPaintTool();
				}
			});
		}

		return true;
	}

	public InspectorMode getInspectorMode() {
		return (InspectorMode) getRootPane().getClientProperty("inspectorMode");
	}

	/**
	 * Any marquee or paint mode is reset first. The slide show dialog opens later on the event
	 * thread, with an empty array when there are no canvases. The Thread is used only as a
	 * Runnable and is never started.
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
	 * Maximum number of open documents, read from roaming preferences, with a default of 50.
	 */
	protected int getOpenDocumentLimit() {
		return PreferenceManager.roaming.getInt("tab.limit", 50);
	}

	private void setSprayMode() {
		PixiePreview preview = (PixiePreview) getVisualCanvasPanel();
		getSelectionModel().setSelection(null);
		// Switches to the default mode first, with false passed, before entering stamp mode, so
		// spray always ends up in stamp mode from a known state.
		preview.setMode(ScrollablePreview.DEFAULT_MODE, false);
		preview.setMode(PixiePreview.STAMP_MODE);
	}

	private boolean lockedWindow = false;

	/**
	 * While attached to the glass pane, this listener consumes every mouse event, so clicks do not
	 * reach the window's controls.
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
	 * The flag keeps the listener from being added twice. Repeated locks still need only one
	 * unlock.
	 */
	public void lockButtons() {
		if (lockedWindow)
			return;
		lockedWindow = true;
		getGlassPane().addMouseListener(mouseEventConsumer);
		getGlassPane().addMouseMotionListener(mouseEventConsumer);
	}

	public void unlockButtons() {
		lockedWindow = false;
		getGlassPane().removeMouseListener(mouseEventConsumer);
		getGlassPane().removeMouseMotionListener(mouseEventConsumer);
	}

	/**
	 * Applies a negative filter to every visual member in the current selection and marks each one
	 * dirty. Other selected objects are skipped, and nothing happens when no document is open.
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

	public void addText() {
		// A second call within 500 ms of the last one is ignored, so one gesture never adds two
		// text boxes. The time is recorded before the center is checked, so a call that fails
		// still blocks the next 500 ms.
		long currentTime = System.currentTimeMillis();
		if (currentTime - lastAddedText < 500) {
			return;
		}
		lastAddedText = System.currentTimeMillis();

		Point2D desiredCenter = getCenterForNewTextBox();
		if (desiredCenter == null) {
			return;
		}
		VisualTextBox t = new VisualTextBox("Double-click to add text", true);
		add(t, desiredCenter, 0, true);
		// Returns to the default mode after adding the box, so the new text box can be selected
		// and edited right away.
		getVisualCanvasPanel().setMode(ScrollablePreview.DEFAULT_MODE);
	}

}
