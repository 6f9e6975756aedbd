package com.t4l.ib.pixie;

import com.t4l.doc.DocumentManager;
import com.t4l.doc.SelectionModel;
import com.t4l.ib.ImageBlenderEffectsPanel;

/**
 * Pixie's effects panel: the effects of ImageBlenderEffectsPanel, for the selected stickers and
 * pictures of a Pixie page; the page's main and background images take no effects.
 */
public class PixieEffectsPanel extends ImageBlenderEffectsPanel {
	private static final long serialVersionUID = 1L;

	public PixieEffectsPanel(PixieFrame frame, DocumentManager documentManager, SelectionModel selectionModel) {
		super(frame, documentManager, selectionModel);
	}

	@Override
	protected boolean hasVisualMembers() {
		Object[] selection = selectionModel.getSelection();
		// With no selection there is nothing for effects to act on.
		if (selection == null)
			return false;
		for (Object o : selection) {
			// One selected member that is neither the main nor the background image is enough to
			// offer effects.
			if (o instanceof com.t4l.visual.VisualMember && !Pixie.isMainImage(o) && !Pixie.isBackgroundImage(o))
				return true;
		}
		return false;
	}
}
