package com.t4l.i18n;

import java.awt.LayoutManager;
import java.util.Locale;

import javax.swing.JPanel;

/**
 * A panel that passes a change of language on to the components inside it.
 */
public class LocalizedPanel extends JPanel implements Localizable {
	private static final long serialVersionUID = 1L;

	public LocalizedPanel() {
		super();
	}

	public LocalizedPanel(LayoutManager layout) {
		super(layout);
	}

	/** Updates the components inside (unless Localization.update is already doing so). */
	public void updateLocale(Locale l) {
		// A direct call still reaches the children; the check keeps them from being updated twice.
		if (!Localization.isUpdating(this))
			Localization.updateChildren(this, l);
	}
}
