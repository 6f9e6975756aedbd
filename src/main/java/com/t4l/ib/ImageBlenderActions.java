/*
 * Builds every action of ImageBlender's menus and toolbars once per instance, as public final
 * fields, and assembles the Edit menu from them. The fields are made by the inherited makeAction
 * while the object is constructed, so they all exist before any menu is built. makeEditMenu then
 * wraps those same action objects in new menu items under the inherited lock, so a menu and a
 * toolbar built from one instance share the actions.
 */
package com.t4l.ib;

import com.t4l.OSTricks;
import com.t4l.i18n.LocalizedMenu;
import com.t4l.util.ActionList;

import java.awt.event.ActionListener;

import javax.swing.AbstractAction;

/**
 * The actions of ImageBlender's menus and toolbars. Each is made from the localization key
 * "ImageBlender." plus its field name, with an icon where the toolbar shows one; its events go
 * to the frame's action listener, which tells them apart by the action object.
 */
public class ImageBlenderActions extends ActionList {

	/**
	 * Java runs the field initializers below only after this super call returns, so each
	 * makeAction call can rely on whatever state the ActionList constructor set up.
	 */
	public ImageBlenderActions(final ActionListener actionListener) {
		super(actionListener);
	}

	/**
	 * Each key is a literal that repeats its field name; renaming a field does not change its key,
	 * so rename both together to keep them matched. A null second argument means the action gets
	 * no icon.
	 */
	public final AbstractAction addImage = makeAction("ImageBlender.addImage", "ib/resources/toolbarAddImage.png");
	public final AbstractAction addImageFile = makeAction("ImageBlender.addImageFile", null);
	public final AbstractAction addImageLibrary = makeAction("ImageBlender.addImageLibrary", null);
	public final AbstractAction addP4LImage = makeAction("ImageBlender.addP4LImage", null);
	/**
	 * Fields are kept in alphabetical order, which is also the order makeAction runs for them,
	 * since initializers run top to bottom.
	 */
	public final AbstractAction airbrushTool = makeAction("ImageBlender.airbrushTool", null);
	public final AbstractAction arrowTool = makeAction("ImageBlender.arrowTool", "ib/resources/toolbarArrow.png");
	/**
	 * Several tool names match a painting mode of ImageBlenderPreview, such as brushTool and
	 * BRUSH_MODE, floodTool and FLOOD_MODE, effectsTool and EFFECTS_MODE; nothing in this class
	 * connects an action to a mode.
	 */
	public final AbstractAction blenderTool = makeAction("ImageBlender.blenderTool", "ib/resources/toolbarBlender.png");
	public final AbstractAction brushTool = makeAction("ImageBlender.brushTool", "ib/resources/toolbarBrush.png");
	public final AbstractAction changeColorLoadSwatches = makeAction("ImageBlender.changeColorLoadSwatches", null);
	public final AbstractAction changeColorSaveSwatches = makeAction("ImageBlender.changeColorSaveSwatches", null);
	public final AbstractAction changeColorSwatches = makeAction("ImageBlender.changeColorSwatches", "ib/resources/toolbarSwatches.png");
	public final AbstractAction changeColorSwatchesAutumn = makeAction("ImageBlender.changeColorSwatchesAutumn", null);
	public final AbstractAction changeColorSwatchesComplementaryCurrent = makeAction("ImageBlender.changeColorSwatchesComplementaryCurrent", null);
	public final AbstractAction changeColorSwatchesComplementaryImage = makeAction("ImageBlender.changeColorSwatchesComplementaryImage", null);
	public final AbstractAction changeColorSwatchesDirt = makeAction("ImageBlender.changeColorSwatchesDirt", null);
	public final AbstractAction changeColorSwatchesFire = makeAction("ImageBlender.changeColorSwatchesFire", null);
	public final AbstractAction changeColorSwatchesGrass = makeAction("ImageBlender.changeColorSwatchesGrass", null);
	public final AbstractAction changeColorSwatchesPastels = makeAction("ImageBlender.changeColorSwatchesPastels", null);
	public final AbstractAction changeColorSwatchesPrimary = makeAction("ImageBlender.changeColorSwatchesPrimary", null);
	public final AbstractAction changeColorSwatchesSky = makeAction("ImageBlender.changeColorSwatchesSky", null);
	public final AbstractAction changeColorSwatchesWater = makeAction("ImageBlender.changeColorSwatchesWater", null);
	public final AbstractAction clear = makeAction("ImageBlender.clear", "ib/resources/toolbarClear.png");
	public final AbstractAction cloneTool = makeAction("ImageBlender.cloneTool", "ib/resources/toolbarClone.png");
	public final AbstractAction closeImage = makeAction("ImageBlender.closeImage", null);
	/**
	 * cut, copy, paste, undo and redo take icons without the toolbar prefix; with delete,
	 * duplicateSelection, selectAll, unselect and preferences they are the actions makeEditMenu
	 * uses.
	 */
	public final AbstractAction copy = makeAction("ImageBlender.copy", "ib/resources/copy.png");
	public final AbstractAction cropImage = makeAction("ImageBlender.cropImage", null);
	public final AbstractAction cut = makeAction("ImageBlender.cut", "ib/resources/cut.png");
	public final AbstractAction delete = makeAction("ImageBlender.delete", null);
	public final AbstractAction duplicateSelection = makeAction("ImageBlender.duplicateSelection", null);
	public final AbstractAction effectsTool = makeAction("ImageBlender.effectsTool", "ib/resources/toolbarEffects.png");
	public final AbstractAction eraserTool = makeAction("ImageBlender.eraserTool", "ib/resources/toolbarEraser.png");
	public final AbstractAction exportImage = makeAction("ImageBlender.exportImage", "ib/resources/toolbarExportPicture.png");
	public final AbstractAction eyedropperTool = makeAction("ImageBlender.eyedropperTool", "ib/resources/toolbarEyedropper.png");
	public final AbstractAction floodTool = makeAction("ImageBlender.floodTool", "ib/resources/toolbarFlood.png");
	public final AbstractAction gooTool = makeAction("ImageBlender.gooTool", "ib/resources/toolbarGoo.png");
	public final AbstractAction gradientTool = makeAction("ImageBlender.gradientTool", "ib/resources/toolbarGradient.png");
	public final AbstractAction handTool = makeAction("ImageBlender.handTool", "ib/resources/toolbarHand.png");
	public final AbstractAction lineTool = makeAction("ImageBlender.lineTool", "ib/resources/toolbarLine.png");
	public final AbstractAction lpDelete = makeAction("ImageBlender.lpDelete", null);
	public final AbstractAction lpDuplicate = makeAction("ImageBlender.lpDuplicate", null);
	public final AbstractAction lpNew = makeAction("ImageBlender.lpNew", null);
	public final AbstractAction magnifyTool = makeAction("ImageBlender.magnifyTool", "ib/resources/toolbarMagnify.png");
	public final AbstractAction newImage = makeAction("ImageBlender.newImage", "ib/resources/new.png");
	public final AbstractAction openImage = makeAction("ImageBlender.openImage", "ib/resources/open.png");
	public final AbstractAction openP4LImage = makeAction("ImageBlender.openP4LImage", null);
	public final AbstractAction openTemplate = makeAction("ImageBlender.openTemplate", null);
	public final AbstractAction pageOptions = makeAction("ImageBlender.pageOptions", null);
	public final AbstractAction paste = makeAction("ImageBlender.paste", "ib/resources/paste.png");
	/**
	 * Goes into the Edit menu only when not running on the Mac.
	 */
	public final AbstractAction preferences = makeAction("ImageBlender.preferences", null);
	public final AbstractAction print = makeAction("ImageBlender.print", "ib/resources/print.png");
	public final AbstractAction printAll = makeAction("ImageBlender.printAll", null);
	public final AbstractAction redo = makeAction("ImageBlender.redo", "ib/resources/redo.png");
	public final AbstractAction revert = makeAction("ImageBlender.revert", "ib/resources/toolbarRevert.png");
	public final AbstractAction saveImage = makeAction("ImageBlender.saveImage", "ib/resources/save.png");
	public final AbstractAction saveImageAs = makeAction("ImageBlender.saveImageAs", null);
	public final AbstractAction saveImageAsTemplate = makeAction("ImageBlender.saveImageAsTemplate", null);
	public final AbstractAction selectAll = makeAction("ImageBlender.selectAll", null);
	public final AbstractAction selectionTool = makeAction("ImageBlender.selectionTool", "ib/resources/toolbarSelection.png");
	public final AbstractAction shapesTool = makeAction("ImageBlender.shapesTool", "ib/resources/toolbarShapes.png");
	public final AbstractAction share = makeAction("ImageBlender.share", "ib/resources/toolbarShareP2.png");
	public final AbstractAction shareCurrentlyOpened = makeAction("ImageBlender.shareCurrentlyOpened", null);
	public final AbstractAction shareFromFolder = makeAction("ImageBlender.shareFromFolder", null);
	public final AbstractAction show = makeAction("ImageBlender.show", "ib/resources/toolbarShow.png");
	public final AbstractAction showDefault = makeAction("ImageBlender.showDefault", null);
	public final AbstractAction showSettings = makeAction("ImageBlender.showSettings", null);
	public final AbstractAction size = makeAction("ImageBlender.size", "ib/resources/toolbarSize.png");
	public final AbstractAction textTool = makeAction("ImageBlender.textTool", "ib/resources/toolbarText.png");
	public final AbstractAction undo = makeAction("ImageBlender.undo", "ib/resources/undo.png");
	public final AbstractAction unselect = makeAction("ImageBlender.unselect", null);

	/** The Edit menu: undo and redo, the clipboard, delete and duplicate, selection, and (off the Mac) the preferences. */
	public LocalizedMenu makeEditMenu() {
		// Declared outside the block so it can be returned after the lock is released.
		LocalizedMenu editMenu;
		// Builds under the lock ActionList provides, so this runs one at a time with any other
		// code holding the same lock.
		synchronized (synchronizationLock) {
			// A new menu on every call; its title key uses the ImageBlenderActions prefix rather
			// than ImageBlender like the actions.
			editMenu = new LocalizedMenu("ImageBlenderActions.Edit");
			// The second makeMenuItem argument is false for every item here except preferences.
			editMenu.add(makeMenuItem(this.undo, false));
			editMenu.add(makeMenuItem(this.redo, false));
			editMenu.addSeparator();
			editMenu.add(makeMenuItem(this.cut, false));
			editMenu.add(makeMenuItem(this.copy, false));
			editMenu.add(makeMenuItem(this.paste, false));
			editMenu.add(makeMenuItem(this.delete, false));
			editMenu.add(makeMenuItem(this.duplicateSelection, false));
			editMenu.add(makeMenuItem(this.selectAll, false));
			editMenu.add(makeMenuItem(this.unselect, false));
			// On the Mac preferences is left out, and its separator with it, so the menu never
			// ends in a separator.
			if (!OSTricks.usingMac) {
				editMenu.addSeparator();
				editMenu.add(makeMenuItem(this.preferences, true));
			}
		}
		// The menu is not kept here, so each call yields a separate menu over the same shared
		// actions.
		return editMenu;
	}
}
