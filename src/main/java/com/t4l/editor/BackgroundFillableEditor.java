package com.t4l.editor;

import com.google.common.collect.Sets;
import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.awt.BackgroundFillable;
import com.t4l.awt.action.SetBackgroundFillAction;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.i18n.LocalizedMenu;
import com.t4l.i18n.LocalizedMenuItem;
import com.t4l.swing.SaveablePanel;
import com.t4l.swing.SimpleColorChooserPanel;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeUtils;
import com.t4l.util.Strings;

import java.awt.Color;
import java.awt.Paint;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Locale;
import java.util.Set;

import javax.swing.JMenu;

/**
 * Provides some useful implementations for setting/getting
 * whether a selection of objects are or are not background
 * filled, as well as allow users to change the color of each
 * selected object.
 */
public abstract class BackgroundFillableEditor extends Editor {
	/**
	 * Basic constructor.
	 */
	public BackgroundFillableEditor(ApplicationFrame appFrame) {
		super(appFrame);
	}

	/**
	 * This editor updates when the background fill of objects is changed.
	 *
	 * @see com.t4l.editor.Editor#getActionsRequiringUpdate()
	 */
	protected Set<? extends Class<? extends Action>> getActionsRequiringUpdate() {
		return Sets.newHashSet(SetBackgroundFillAction.class);
	}

	/**
	 * Returns true if this selection consists of objects that this editor
	 * accepts.
	 */
	public boolean acceptsSelection() {
		// Passes true, unlike the audio editor.
		return acceptsAllObjects(getSelectionModel().getSelection(), true);
	}

	/**
	 * Sets the background fill for the selected objects.
	 * 
	 * @param color The new fill color
	 * @param eventKey The event key passed on to the action
	 */
	public void setBackgroundFill(Color color, Object eventKey) {
		// Records the last requested color before the action runs, even if the action then fails.
		paint = color;
		try {
			// With no selected document editor, docEditor is null. The NullPointerException is
			// caught and printed, and the document is not changed.
			DocumentEditor docEditor = getDocumentManager().getSelectedDocumentEditor();
			SetBackgroundFillAction action = new SetBackgroundFillAction(
					docEditor.getActionManager().newActionContext(), selectionModel.getSelection(), color, eventKey);
			docEditor.getActionManager().perform(action);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Determine whether the background fill menu item(s) should be
	 * available to the user when this editor is active.
	 */
	public abstract boolean isMenuItemVisible();

	private LocalizedMenu myMenu;
	private LocalizedMenuItem turnOffItem, turnOnItem, chooseColorItem;
	private SimpleColorChooserPanel colorChooser;

	/**
	 * Adds a background fill submenu to the object menu.
	 */
	public void updateObjectMenu(JMenu objectMenu) {
		// Nothing is added, not even a separator, when either check fails.
		if (!isMenuItemVisible() || !shouldShow())
			return;

		if (objectMenu.getItemCount() > 0)
			objectMenu.addSeparator();

		// The menu and its items are built once and reused, so the listener is attached only once.
		// Adding it again on every update would fire each choice several times.
		if (myMenu == null) {
			myMenu = new LocalizedMenu("BackgroundFillableEditor.Menu");
			turnOffItem = new LocalizedMenuItem("BackgroundFillableEditor.TurnOff");
			turnOnItem = new LocalizedMenuItem("BackgroundFillableEditor.TurnOn");
			chooseColorItem = new LocalizedMenuItem("BackgroundFillableEditor.ChooseColor");

			ActionListener menuListener = new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					Object src = e.getSource();
					if (src == turnOffItem)
						setBackgroundFillActive(false);
					else if (src == turnOnItem)
						setBackgroundFillActive(true);
					else if (src == chooseColorItem) {
						if (colorChooser == null)
							colorChooser = new SimpleColorChooserPanel();

						Paint currentPaint = getBackgroundFill();
						// Gray is the starting color when nothing is selected or the fill is not a
						// plain Color.
						Color color = Color.gray;
						if (currentPaint instanceof Color)
							color = (Color) currentPaint;

						colorChooser.setColor(color);
						int result = colorChooser.showDialog(appFrame, Strings.Get("BackgroundFillableEditor.ColorChooser"));
						// The color is applied only when the dialog returns 1.
						if (result == SaveablePanel.SAVED)
							setBackgroundFill(colorChooser.getColor(), null);
					}
				}
			};

			turnOffItem.addActionListener(menuListener);
			turnOnItem.addActionListener(menuListener);
			chooseColorItem.addActionListener(menuListener);
		}

		objectMenu.add(myMenu);

		// The on/off item is chosen again each time, so the menu matches the lead object's current
		// state.
		myMenu.removeAll();
		if (isBackgroundFillActive()) {
			myMenu.add(turnOffItem);
		} else {
			myMenu.add(turnOnItem);
		}

		myMenu.add(chooseColorItem);
	}

   /**
    * Updates the locale of this editor's menu items.
    * 
    * @param l Locale
    */
   public void updateEditorLocale(Locale l) {
      // Before the first menu update nothing is built, so there is nothing to relabel.
      if (myMenu != null) {
         myMenu.updateLocale(l);
         turnOffItem.updateLocale(l);
         turnOnItem.updateLocale(l);
         chooseColorItem.updateLocale(l);
      }
   }

	Runnable updateRunnable = new Runnable() {
		public void run() {
			updateComponents();
		}
	};

	Paint paint;

	/**
	 * Returns whether the lead background fillable has its background fill
	 * turned on; false if there is none.
	 */
	public boolean isBackgroundFillActive() {
		BackgroundFillable fillable = getLeadBackgroundFillable();
		if (fillable != null) {
			return fillable.isBackgroundFillActive();
		}
		return false;
	}

	/**
	 * Returns the background fill of the lead background fillable, or null
	 * if there is none.
	 */
	public Color getBackgroundFill() {
		BackgroundFillable fillable = getLeadBackgroundFillable();
		if (fillable != null) {
			return fillable.getBackgroundFill();
		}
		return null;
	}


	/**
	 * Turns the background fill of the selected background fillables on or off.
	 *
	 * @param active True to turn the background fill on
	 * @return true if the action was performed
	 */
	public boolean setBackgroundFillActive(boolean active) {
		try {
			DocumentEditor docEditor = getDocumentEditor();
			if (docEditor == null)
				return false;

			// Only BackgroundFillable objects are passed. Other selected nodes are ignored instead
			// of failing the action.
			DocumentNode[] selection = getBackgroundFillables();

			try {
				SetBackgroundFillAction action = new SetBackgroundFillAction(docEditor.getActionManager().newActionContext(), selection, active);
				docEditor.getActionManager().perform(action);
				return true;
			} catch (LockedException e) {
				// Cannot change the setting of specific items we happen to select
				return false;
			}
		} catch (java.lang.RuntimeException e) {
			return false;
		}
	}

	/**
	 * Returns all selected objects which implement the BackgroundFillable
	 * interface so that we may manipulate the visible background fill.
	 *
	 * @return The selected objects that we can manipulate background filled state on.
	 */
	public DocumentNode[] getBackgroundFillables() {
		DocumentNode[] selected = selectionModel.getSelection();
		return DocumentNodeUtils.isolateInstancesOf(selected, BackgroundFillable.class);
	}

	/**
	 * Returns the leading selection if it is a BackgroundFillable that this
	 * editor accepts; otherwise null.
	 *
	 * @return A representative BackgroundFillable (or null)
	 */
	public BackgroundFillable getLeadBackgroundFillable() {
		// Only the leading selection counts. A fillable elsewhere in the selection is ignored when
		// the lead is not fillable.
		DocumentNode lead = selectionModel.getLeadingSelection();
		if (lead instanceof BackgroundFillable) {
			// Also rejects fillables that a subclass's acceptsObject excludes.
			if (!acceptsObject(lead))
				return null;
			return (BackgroundFillable) lead;
		}

		return null;
	}
}
