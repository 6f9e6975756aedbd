package com.t4l.ib;

import com.t4l.error.ErrorManager;
import com.t4l.prefs.Preference;
import com.t4l.prefs.PreferenceDialog;
import com.t4l.prefs.general.DrawingShapePreference;
import com.t4l.prefs.general.OpenDocumentPreference;
import com.t4l.prefs.general.ScalingPreference;
import com.t4l.prefs.general.UIPreference;
import com.t4l.prefs.general.UndoLimitPreference;

import java.awt.Component;
import java.awt.Frame;
import java.util.ArrayList;
import java.util.List;

/**
 * ImageBlender's preferences dialog: the general preferences that apply to it, shown on tabs.
 */
public class ImageBlenderPrefs {

	private final PreferenceDialog dialog;

	public ImageBlenderPrefs(Frame owner) {
		List<Preference> prefs = new ArrayList<Preference>();
		prefs.add(new UIPreference());
		prefs.add(new OpenDocumentPreference());
		prefs.add(new DrawingShapePreference());
		prefs.add(new ScalingPreference());
		prefs.add(new UndoLimitPreference());
		dialog = new PreferenceDialog(owner, prefs);
	}

	/** Shows the stored values in the dialog; a preference that fails to load is logged. */
	public void load() {
		try {
			dialog.load();
		} catch (Exception e) {
			// A failure is logged and not thrown, so the caller goes on with whatever values the
			// dialog then holds.
			ErrorManager.println(e);
		}
	}

	/**
	 * Shows the dialog and waits until it is closed.
	 * @param reloadIfCancelled whether the stored values are shown again when the dialog was
	 * closed without saving, so the dialog next opens with them
	 * @param saveIfNotSaved whether the values shown are saved even when the dialog was closed
	 * without saving
	 */
	public void showDialog(Component parent, String title, boolean reloadIfCancelled, boolean saveIfNotSaved) {
		dialog.showDialog(parent, title);
		// A dialog saved by the user needs neither step. With both flags set, saving wins and no
		// reload happens.
		if (!dialog.isSaved()) {
			if (saveIfNotSaved)
				dialog.save();
			else if (reloadIfCancelled)
				load();
		}
	}
}
