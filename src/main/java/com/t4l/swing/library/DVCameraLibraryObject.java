/*
 * Presents a DV camera capture panel as one container entry in a LibraryPanel. The constructor
 * wraps DVCapturePanel so that a snapshot takes the current capture file through getObject and
 * passes it to the library's fileSelected under the localized title. The missing and tested
 * checks, and starting or stopping the preview, are passed straight to the capture panel. A label,
 * created on first request, shows the title with a fixed icon preview.
 */
package com.t4l.swing.library;

import com.t4l.Cancellable;
import com.t4l.animation.DVCapturePanel;
import com.t4l.i18n.LocalizedMenuItem;
import com.t4l.image.ImageUtilities;
import com.t4l.io.FileManager;
import com.t4l.io.ReadOnlyFile;
import com.t4l.swing.ResourceLabel;
import com.t4l.swing.SortedListModel;
import com.t4l.util.Strings;

import java.awt.Dimension;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Comparator;

import javax.swing.JPanel;

public class DVCameraLibraryObject implements ResourceObject {

	LibraryPanel library;
	DVCapturePanel capturePanel;

	/**
	 * Shows both the snapshot and the freeze controls.
	 */
	public DVCameraLibraryObject(LibraryPanel library, Dimension size) {
		this(library, size, true, true);
	}
	
	public DVCameraLibraryObject(LibraryPanel library, Dimension size, boolean showSnapshot, boolean showFreeze) {
		this.library = library;
		// The anonymous subclass links the panel back to the library, so a snapshot is reported as
		// a file selection.
		capturePanel = new DVCapturePanel(library.getApplicationFrame(), size, showSnapshot, showFreeze) {
			public void doSnapshot() {
				Object cap = DVCameraLibraryObject.this.getObject();
				// A null capture file is skipped, so fileSelected never receives null from here.
				if (cap != null)
					DVCameraLibraryObject.this.library.fileSelected(DVCameraLibraryObject.this.getName(), cap, null);
			}
		};
	}

	public String getLibraryKey() {
		return LibraryPanel.KEY_DVCAMERA;
	}

	public JPanel getPanel() {
		return capturePanel;
	}

	public int getChildCount() {
		return 0;
	}

	DVCameraLibraryFileLabel libraryFileLabel;
	/**
	 * Built on the first call and cached, so every later call returns the same label.
	 */
	public ResourceLabel getResourceLabel() {
		if (libraryFileLabel == null)
			libraryFileLabel = new DVCameraLibraryFileLabel(this);
		return libraryFileLabel;
	}
	
	class DVCameraLibraryFileLabel extends ResourceLabel implements LibraryResourceLabel {
		DVCameraLibraryObject lo;
		BufferedImage preview;

		public DVCameraLibraryFileLabel(DVCameraLibraryObject lo) {
			this.lo = lo;
			setText(lo.getName());
			// The preview is the bundled camera icon scaled to fit 128x128, not a frame from the
			// camera.
			BufferedImage bi = ImageUtilities.createBufferedImage(DVCameraLibraryObject.class.getResource("resources/cameraLibraryIcon.png"));
			preview = ImageUtilities.createScaledImage(bi, 128, 128, true, true);
		}

		public Object getObject() {
			return lo.getObject();
		}

		public BufferedImage getPreview() {
			return preview;
		}

		protected boolean _isContainer() {
			return lo.isResourceContainer();
		}

		/**
		 * Always reports updated and never refreshes its icon, because the preview is fixed in the
		 * constructor.
		 */
		public boolean isUpdated() {
			return true;
		}

		public boolean updateIcon() {
			return false;
		}

		public ResourceObject getLibraryObject() {
			return lo;
		}

		/**
		 * Empty body, so mouse events passed here are ignored.
		 */
		public void dispatchEvent(MouseEvent me) {
		}

		public LocalizedMenuItem[] getContextualMenuItems() {
			return null;
		}

		public boolean isDraggable() {
			return false;
		}
	}

	public String getName() {
		return Strings.Get("DVCameraLibraryObject.Title");
	}

	public Object getObject() {
		return capturePanel.getCaptureFile();
	}

	public static boolean isCameraCapture(Object object) {
		// True only for a ReadOnlyFile that FileManager treats as temporary and whose path
		// contains "capture"; a file with the same name outside temp storage fails the check.
		return (object instanceof ReadOnlyFile) && FileManager.isTempFile((File)object) && (((File)object).getPath().indexOf("capture") != -1);
	}

	public ResourceObject getParentObject() {
		return null;
	}

	public Comparator getSortOrderForChildren() {
		return null;
	}

	public int getWeight() {
		return weight;
	}

	public boolean isResourceContainer() {
		// Claims to be a container even though listChildren and searchChildren return null.
		return true;
	}

	public ResourceObject[] listChildren(SortedListModel listModel, Cancellable cancelable) {
		return null;
	}

	public ResourceObject[] searchChildren(String query, SortedListModel listModel, boolean recursive, boolean exactMatchesOnly, Cancellable cancellable) {
		return null;
	}

	/**
	 * Sort weight, 0 until setWeight changes it.
	 */
	int weight = 0;
	
	public void setWeight(int weight) {
		this.weight = weight;
	}

	public boolean isMissing() {
		return capturePanel.isMissing();
	}
	
	public boolean isTested() {
		return capturePanel.isTested();
	}
	
	public void startPreviewing() {
		capturePanel.startPreviewing();
	}
	
	public void stopPreviewing() {
		capturePanel.stopPreviewing();
	}
}
