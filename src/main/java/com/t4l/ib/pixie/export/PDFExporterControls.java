/*
 * Offers PDF export with the shared basic controls but no size settings. doExport asks for a "pdf"
 * destination on the event thread, then passes the document's canvases, the slide-show settings
 * and, when student names are to be hidden, a HideStudentNameFilter to SitePublisher.publishPDF.
 */
package com.t4l.ib.pixie.export;

import com.obberex.swing.io.IOLocation;
import java.util.Hashtable;
import com.t4l.UserCancelledException;
import com.t4l.awt.InspectorGridBagLayout;
import com.t4l.awt.MiscAWT;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.export.ExportableFilter;
import com.t4l.export.HideStudentNameFilter;
import com.t4l.export.SitePublisher;
import com.t4l.slideshow.VisualCanvasSlideShowSettings;
import com.t4l.util.Strings;
import com.t4l.visual.Pixie3Document;

class PDFExporterControls extends ExporterControls {
		
	PDFExporterControls(ApplicationFrame appFrame, Hashtable properties) {
		super(appFrame, properties);
		autohideCheckbox.setVisible(false);
		customSizeCheckbox.setVisible(false);
	}
	
	String getType() {
		return Strings.Get("PixieExportDialog.type.pdf");
	}
	
	void install(InspectorGridBagLayout layout) {
		super.installBasicControls(layout);
	}
	
	/**
	 * The hiding comes after updateBasicControls, so these four controls stay hidden whatever that
	 * call sets.
	 */
	void updateControls() {
		super.updateBasicControls();
		widthSpinner.setVisible(false);
		widthLabel.setVisible(false);
		heightSpinner.setVisible(false);
		heightLabel.setVisible(false);
	};

	void doExport(final ApplicationFrame appFrame) {
		final IOLocation[] dest = new IOLocation[] {null};
		MiscAWT.runInEventDispatchThread(true, new Runnable() {
			public void run() {
				Pixie3Document doc = getDocument();
				dest[0] = showSaveFileDialog(appFrame, doc.getName(), "pdf", null);
			}
		});
		// A cancelled save dialog throws UserCancelledException to the caller before anything is
		// published.
		if (dest[0]==null) throw new UserCancelledException();
		
		Pixie3Document doc = getDocument();
		SitePublisher publisher = new SitePublisher(appFrame, "pixie");

		// The filter stays null when student names are shown.
		ExportableFilter filter = null;
		if (isHideStudentName()) {
			filter = new HideStudentNameFilter();
		}

		VisualCanvasSlideShowSettings settings = getSlideShowSettings(); 
		
		publisher.publishPDF(null, null, doc.getCanvases(), dest[0], filter, settings);
	}
}
