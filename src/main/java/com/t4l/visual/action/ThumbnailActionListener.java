/*
 * On each action-manager event whose source is a visual Action, finds the canvas of each changed
 * VisualComponent and clears its thumbnails when the action's last start is later than the
 * canvas's last default-tick thumbnail. Events from other sources and non-visual actions are
 * ignored.
 */
package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.ActionManagerEvent;
import com.t4l.action.ActionManagerListener;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.VisualComponent;

/**
 * Clears a canvas's thumbnails when a visual action that changed one of its
 * components started after the last thumbnail was made.
 */
public class ThumbnailActionListener implements ActionManagerListener {
	public void actionPerformed(ActionManagerEvent e) {
		final Object src = e.getSourceAction();
		if (src instanceof Action) {
			final Action action = (Action) src;
			if (!action.isVisual(e.getContext())) {
				return;
			}

			final Object obj[] = action.getChangedObjects(e.getContext(), false);
			for (int i = 0; i < obj.length; i++) {
				VisualCanvas vc = null;
				// Only VisualComponents supply a canvas; a VisualCanvasGroup leaves vc null, so it
				// is skipped.
				if (obj[i] instanceof VisualComponent) {
					vc = ((VisualComponent) obj[i]).getCanvas();
				} else if (obj[i] instanceof VisualCanvasGroup) {
				}

				if (vc != null) {
					long actionPerformed = action.getLastStarted();
					long thumbnailMade = vc
							.getLastThumbnailMade(VisualComponent.DEFAULT_TICK);
					// For example, a last start of 500 against a thumbnail time of 400 clears the
					// thumbnails; equal values keep them.
					if (actionPerformed > thumbnailMade) {
						vc.clearThumbnails();
					}
				}
			}
		}
	}
}
