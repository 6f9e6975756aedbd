/*
 * Declares the program's named actions as public final fields, each built by the inherited
 * makeAction from a localization key and an icon resource path, and builds an Edit menu from a
 * subset of them. The constructor hands the ActionListener to the superclass, and the field
 * initializers run only after that superclass constructor returns, in declaration order.
 * getResourceFilePath returns a fixed resource path. makeEditMenu assembles its menu while holding
 * the inherited synchronizationLock, and seven flags choose which groups of items appear.
 */
package com.t4l.ib.pixie;

import com.t4l.OSTricks;
import com.t4l.i18n.LocalizedMenu;
import com.t4l.util.ActionList;

import java.awt.event.ActionListener;

import javax.swing.AbstractAction;

/**
 * Standard set of actions for Pixie.
 */
@SuppressWarnings("serial")
public class PixieActions extends ActionList {

	/**
	 * Field initializers below run after this super call, so every makeAction call sees the
	 * superclass already set up with this listener.
	 */
	public PixieActions(final ActionListener actionListener) {
		super(actionListener);
	}

	public final AbstractAction newDoc = makeAction("ImageBlender.newImage", "ib/resources/new.png");

	/**
	 * newDoc, newLandscapeDoc and newPortraitDoc pass the same key and icon path, so whatever
	 * those arguments decide comes out the same for all three; code can only tell them apart by
	 * which field it uses.
	 */
	public final AbstractAction newLandscapeDoc = makeAction("ImageBlender.newImage",
			"ib/resources/new.png");

	public final AbstractAction newPortraitDoc = makeAction("ImageBlender.newImage",
			"ib/resources/new.png");

	public final AbstractAction openImage = makeAction("ImageBlender.openImage",
			"ib/resources/open.png");

	public final AbstractAction saveImage = makeAction("ImageBlender.saveImage",
			"ib/resources/save.png");

	/**
	 * Several actions, such as this one, pass null instead of an icon path to makeAction.
	 */
	public final AbstractAction saveImageAsTemplate = makeAction("Pixie.saveAsTemplate", null);

	public final AbstractAction exportImage = makeAction("PixieProjectMenu.imageMenuItem",
			"ib/pixie/resources/toolbarImages.png");

	public final AbstractAction exportDocument = makeAction("PixieProjectMenu.exportMenuItem",
			"ib/resources/toolbarExportPicture.png");

	public final AbstractAction print = makeAction("Pixie.print", "ib/resources/print.png");

	public final AbstractAction showFromFolder = makeAction("ImageBlender.showFromFolder",
			"ib/resources/toolbarShow.png");

	public final AbstractAction copy = makeAction("ImageBlender.copy", "ib/resources/copy.png");

	public final AbstractAction cut = makeAction("ImageBlender.cut", "ib/resources/cut.png");

	public final AbstractAction paste = makeAction("ImageBlender.paste", "ib/resources/paste.png");

	public final AbstractAction undo = makeAction("ImageBlender.undo", "ib/resources/undo.png");

	public final AbstractAction closeImage = makeAction("ImageBlender.closeImage", null);

	public final AbstractAction delete = makeAction("ImageBlender.delete", null);

	public final AbstractAction duplicateCanvas = makeAction("ImageBlender.duplicateCanvas", null);

	public final AbstractAction preferences = makeAction("ImageBlender.preferences", null);

	public final AbstractAction redo = makeAction("ImageBlender.redo", "ib/resources/redo.png");

	public final AbstractAction saveImageAs = makeAction("ImageBlender.saveImageAs", null);

	public final AbstractAction saveCopyAs = makeAction("Pixie.saveCopyAs", null);

	public final AbstractAction selectAll = makeAction("ImageBlender.selectAll", null);

	public final AbstractAction unselect = makeAction("ImageBlender.unselect", null);

	/**
	 * Returns a constant, so the result does not depend on field initialization order even though
	 * it is declared among the fields.
	 */
	public String getResourceFilePath() {
		return "com/t4l/ib/pixie/resources/actionlist";
	}

	public final AbstractAction libraryInspectorView = makeAction("Pixie.libraryInspectorView",
			"ib/pixie/resources/toolbarStickers.png");

	public final AbstractAction defaultInspectorView = makeAction("Pixie.defaultInspectorView",
			"ib/pixie/resources/toolbarOptions.png");

	public final AbstractAction paintInspectorView = makeAction("Pixie.paintInspectorView",
			"ib/pixie/resources/toolbarPalette.png");

	public final AbstractAction arrowTool = makeAction("Pixie.arrowTool",
			"ib/pixie/resources/pixiePointer.png");

	public final AbstractAction selectionTool = makeAction("Pixie.selectionTool",
			"ib/pixie/resources/pixieSelection.png");

	public final AbstractAction brushTool = makeAction("Pixie.brushTool",
			"ib/pixie/resources/pixiePaintbrush.png");

	public final AbstractAction shapesTool = makeAction("Pixie.shapesTool",
			"ib/pixie/resources/pixieShape.png");

	public final AbstractAction floodTool = makeAction("Pixie.floodTool",
			"ib/pixie/resources/pixieFlood.png");

	public final AbstractAction sprayTool = makeAction("Pixie.sprayTool",
			"ib/pixie/resources/paintSpray.png");

	public final AbstractAction smudgeTool = makeAction("Pixie.smudgeTool", null);

	public final AbstractAction eraserTool = makeAction("Pixie.eraserTool",
			"ib/pixie/resources/pixieEraser.png");

	public final AbstractAction textTool = makeAction("Pixie.textTool", "ib/pixie/resources/pixieText.png");

	public final AbstractAction batchConverter = makeAction("Pixie.batchConverter", null);

	public final AbstractAction startOver = makeAction("Pixie.startOver", "ib/resources/toolbarClear.png");

	public final AbstractAction showTeam = makeAction("Pixie.showTeam",
			"ib/pixie/resources/projectsShowTeam.png");

	public final AbstractAction resyncCollaborationGroup = makeAction("Pixie.resyncCollaborationGroup", null);

	public final AbstractAction chooseCollaborationGroup = makeAction("Pixie.chooseCollaborationGroup",
			"ib/pixie/resources/projectsJoinTeam.png");

	public final AbstractAction publishCollaborationGroup = makeAction("Pixie.publishCollaborationGroup",
			"ib/pixie/resources/projectsShareTeam.png");

	public final AbstractAction importPages = makeAction("Pixie.importPages",
			"ib/pixie/resources/projectsImportPages.png");

	public final AbstractAction disconnectCollaborationGroup = makeAction("Pixie.disconnectCollaborationGroup",
			"ib/pixie/resources/projectsLeaveTeam.png");

	public final AbstractAction unpublishCollaborationGroup = makeAction("Pixie.unpublishCollaborationGroup",
			"ib/pixie/resources/projectsStopTeam.png");

	public final AbstractAction addPage = makeAction("Pixie.addPage", "ib/pixie/resources/toolbarNewPage.png");

	public final AbstractAction addText = makeAction("Pixie.addText", "ib/pixie/resources/toolbarText.png");

	public final AbstractAction nextPage = makeAction("Pixie.nextPage", "ib/pixie/resources/statusNext.png");

	public final AbstractAction prevPage = makeAction("Pixie.prevPage",
			"ib/pixie/resources/statusPrevious.png");

	public final AbstractAction firstPage = makeAction("Pixie.firstPage", null);

	public final AbstractAction lastPage = makeAction("Pixie.lastPage", null);

	public final AbstractAction talk = makeAction("Pixie.talk", "ib/pixie/resources/statusTalk.png");

	public final AbstractAction glue = makeAction("Pixie.glue", "ib/pixie/resources/toolbarGlue.png");

	public final AbstractAction viewPage = makeAction("Pixie.viewPage", "ib/pixie/resources/viewPage.png");

	public final AbstractAction viewStoryboard = makeAction("Pixie.viewStoryboard",
			"ib/pixie/resources/viewStoryboard.png");

	public final AbstractAction viewShow = makeAction("Pixie.viewShow", "ib/pixie/resources/viewShow.png");

	public final AbstractAction zoomIn = makeAction("Pixie.zoomIn", "ib/pixie/resources/statusZoomIn.png");

	public final AbstractAction zoomOut = makeAction("Pixie.zoomOut", "ib/pixie/resources/statusZoomOut.png");

	public final AbstractAction zoomToFit = makeAction("Pixie.zoomToFit", null);

	public final AbstractAction zoomToActual = makeAction("Pixie.zoomToActual", null);

	public final AbstractAction project = makeAction("Pixie.project", "ib/pixie/resources/toolbarProjects.png");

	/**
	 * The field name differs from its key: duplicateSelection is built from the key Pixie.clone,
	 * and the Edit menu lists it in the duplicate slot.
	 */
	public final AbstractAction duplicateSelection = makeAction("Pixie.clone",
			"ib/pixie/resources/toolbarClone.png");

	/**
	 * Shares its icon path with defaultInspectorView but has its own key under Pixie.fullscreen.
	 */
	public final AbstractAction slideshowPrefs = makeAction("Pixie.fullscreen.preferences",
			"ib/pixie/resources/toolbarOptions.png");

	public final AbstractAction volume = makeAction("Pixie.fullscreen.volume",
			"ib/pixie/resources/fullscreenVolume.png");

	public final AbstractAction slideshowPlay = makeAction("Pixie.fullscreen.play",
			"ib/pixie/resources/fullscreenPlay.png");

	public final AbstractAction slideshowPause = makeAction("Pixie.fullscreen.pause",
			"ib/pixie/resources/fullscreenPause.png");

	public final AbstractAction myK12ShareItem = makeAction("Pixie.myK12ShareMenuItem", null);

	// ////////////////////////////////////////////////////////////////////////
	// Menu created from actions.

	public LocalizedMenu makeEditMenu() {
		// Passes true for all seven flags, so the result has undo, redo, the clipboard group,
		// delete, duplicate, the selection pair and, when OSTricks.usingMac is false, preferences.
		return makeEditMenu(true, true, true, true, true, true, true);
	}

	public LocalizedMenu makeEditMenu(boolean includeUndo, boolean includeRedo,
			boolean includeClipboard, boolean includeDelete, boolean includeDuplicate,
			boolean includeSelect, boolean includeSettings) {
		LocalizedMenu editMenu = null;
		// Menu creation and every makeMenuItem call run while holding the inherited
		// synchronizationLock, so all the items for one menu are made under a single hold of the
		// lock.
		synchronized (synchronizationLock) {
			editMenu = new LocalizedMenu("ImageBlenderActions.Edit");
			// Items appear in a fixed order: undo, redo, separator, clipboard group, delete,
			// duplicate, select all, unselect, then optional preferences.
			if (includeUndo)
				editMenu.add(makeMenuItem(this.undo, false));
			if (includeRedo)
				editMenu.add(makeMenuItem(this.redo, false));

			// This separator is added whatever the flags say: makeEditMenu(false, false, true,
			// false, false, false, false) produces a separator followed by cut, copy, paste and
			// glue.
			editMenu.addSeparator();

			if (includeClipboard) {
				editMenu.add(makeMenuItem(this.cut, false));
				editMenu.add(makeMenuItem(this.copy, false));
				editMenu.add(makeMenuItem(this.paste, false));
				// Glue is grouped with the clipboard items, so includeClipboard controls four
				// entries rather than three.
				editMenu.add(makeMenuItem(this.glue, false));
			}
			if (includeDelete)
				editMenu.add(makeMenuItem(this.delete, false));
			if (includeDuplicate)
				editMenu.add(makeMenuItem(this.duplicateSelection, false));

			// selectAll and unselect are added or left out together.
			if (includeSelect) {
				editMenu.add(makeMenuItem(this.selectAll, false));
				editMenu.add(makeMenuItem(this.unselect, false));
			}

			// Preferences appears in the Edit menu only when includeSettings is true and
			// OSTricks.usingMac is false, after its own separator.
			if (includeSettings && !OSTricks.usingMac) {
				editMenu.addSeparator();
				// This is the only item made with true as the second makeMenuItem argument; every
				// other item here passes false.
				editMenu.add(makeMenuItem(this.preferences, true));
			}
		}

		return editMenu;
	}
}
