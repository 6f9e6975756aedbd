/*
 * Exports the document as a Flash slide show: it shows only the shared size and option controls,
 * asks for a destination folder on the event dispatch thread, and passes the frame's canvases and
 * the resulting settings to SitePublisher.publishSlideshowSWF.
 */
package com.t4l.ib.pixie.export;

import com.obberex.swing.io.IOLocation;
import java.util.Hashtable;
import com.t4l.UserCancelledException;
import com.t4l.awt.InspectorGridBagLayout;
import com.t4l.awt.MiscAWT;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.export.SitePublisher;
import com.t4l.slideshow.VisualCanvasSlideShowSettings;
import com.t4l.util.Strings;
import com.t4l.visual.Pixie3Document;

class FlashExporterControls extends ExporterControls
{
	FlashExporterControls(ApplicationFrame appFrame, Hashtable properties)
	{
		super(appFrame, properties);
	}
	
	String getType()
	{
		return Strings.Get("PixieExportDialog.type.flash");
	}
	
    void install(InspectorGridBagLayout layout)
    {
        super.installBasicControls(layout);
    }

    void updateControls()
    {
        super.updateBasicControls();
    }

    void doExport(final ApplicationFrame appFrame)
    {
		// One-element array lets the anonymous Runnable, which can only capture final locals, hand
		// the chosen folder back to this method.
		final IOLocation[] dest = new IOLocation[] {null};
		MiscAWT.runInEventDispatchThread(true, new Runnable()
		{

			public void run()
			{
				Pixie3Document doc = getDocument();
	
				dest[0] = showSaveFolderDialog(appFrame, doc.getName(), null);

			}
			
		});
		
		
		
		// A null folder counts as a cancel and stops with UserCancelledException before anything
		// is published.
		if(dest[0] == null)
		{
			throw new UserCancelledException();
		}

		
		SitePublisher publisher = new SitePublisher(appFrame, "pixie");
		VisualCanvasSlideShowSettings settings = getSlideShowSettings();
		publisher.publishSlideshowSWF(null, null, appFrame.getCanvases(), dest[0], settings);
    }	
}
