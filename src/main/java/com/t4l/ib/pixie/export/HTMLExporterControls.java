/*
 * Exports the document as an HTML slide show into a chosen folder, using the shared size and
 * option controls. It adds a zip checkbox to the save dialog through createAccessory; that
 * checkbox writes KEY_ZIPPED into the same properties table and is disabled and cleared while the
 * dialog's current location is a K12ShareLocation. doExport asks for the folder on the event
 * dispatch thread and passes the canvases and settings to SitePublisher.publishHTMLSlideshow.
 */
package com.t4l.ib.pixie.export;

import com.obberex.swing.io.IOLocation;
import com.obberex.swing.io.LocationPane;
import java.util.Hashtable;
import com.t4l.UserCancelledException;
import com.t4l.awt.InspectorGridBagLayout;
import com.t4l.awt.MiscAWT;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.export.SitePublisher;
import com.t4l.i18n.LocalizedCheckBox;
import com.t4l.io.location.cloud.K12ShareLocation;
import com.t4l.slideshow.VisualCanvasSlideShowSettings;
import com.t4l.util.Strings;
import com.t4l.visual.Pixie3Document;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class HTMLExporterControls extends ExporterControls
{
    /**
     * Extra Boolean key in the shared table; a missing value reads as not zipped.
     */
    public static final String KEY_ZIPPED = "zip"; // Boolean
    
    HTMLExporterControls(ApplicationFrame appFrame, Hashtable properties)
    {
    	super(appFrame, properties);
    }
    
	String getType()
	{
		return Strings.Get("PixieExportDialog.type.html");
	}
    /**
     * Returns an HTMLAccessory, since the HTML exporter has a "zip this up in a zip
     * file" checkbox.
     */
	public JComponent createAccessory(LocationPane locationPane)
    {
		return new HTMLAccessory(locationPane);
    }
    
    /**
     * Save-dialog panel holding just the zip checkbox, in one cell anchored west that takes all
     * extra space.
     */
    class HTMLAccessory extends JPanel
    {
    	LocalizedCheckBox zipCheckbox = new LocalizedCheckBox("PixieExportDialog.zipCheckbox");
    	
    	ActionListener actionListener = new ActionListener()
    	{
    		public void actionPerformed(ActionEvent e)
    		{
    			setZipped(zipCheckbox.isSelected());
    		}
    	};
    	
    	LocationPane locationPane;
    	public HTMLAccessory(LocationPane locPane)
    	{
    		super(new GridBagLayout());
    		setOpaque(false);
    		zipCheckbox.setOpaque(false);
    		
    		locationPane = locPane;
    		
    		GridBagConstraints c = new GridBagConstraints();
    		
    		c.gridx = 0;
    		c.gridy = 0;
    		c.weightx = 1;
    		c.weighty = 1;
    		c.anchor = GridBagConstraints.WEST;
    		
    		add(zipCheckbox, c);
    		
    		// The stored flag is shown before the listener is added; setSelected from code fires
    		// no action event anyway, so the table changes only when the user clicks.
    		zipCheckbox.setSelected(isZipped());
    		zipCheckbox.addActionListener(actionListener);
    		
    		// Re-checks the location each time the dialog's location history changes, and once
    		// below for the starting location.
    		locPane.getLocationHistory().addChangeListener(new ChangeListener()
    		{
    			public void stateChanged(ChangeEvent e)
    			{
    				updateLocation();
    			}
    		});
    		
    		updateLocation();
    	}
    	
    	private void updateLocation()
    	{
    		IOLocation loc = locationPane.getLocationHistory().getLocation();
    		// Zipping is not offered for K12Share locations
    		zipCheckbox.setEnabled(!(loc instanceof K12ShareLocation));
    		// Only the display is cleared for a K12Share location; the stored flag stays, so
    		// moving to another location shows it checked again.
    		zipCheckbox.setSelected(isZipped() && zipCheckbox.isEnabled());
    	}
    	
    }
    
    /**
     * Returns true if we should zip files before exporting to HTML.
     */
    public boolean isZipped()
    {
    	Boolean b = (Boolean)properties.get(KEY_ZIPPED);
    	if(b == null)
    		return false;
    	
    	return b;
    }
    
    /**
     * Sets whether we should zip files before exporting to HTML.
     */
    public void setZipped(boolean b)
    {
    	properties.put(KEY_ZIPPED, new Boolean(b));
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
		// Same folder prompt as the Flash exporter: the Runnable fills the one-element array, and
		// null means cancel.
		final IOLocation[] dest = new IOLocation[] {null};
		MiscAWT.runInEventDispatchThread(true, new Runnable()
		{

			public void run()
			{
				Pixie3Document doc = getDocument();
	
				dest[0] = showSaveFolderDialog(appFrame, doc.getName(), null);

			}
			
		});
		
		
		
		if(dest[0] == null)
		{
			throw new UserCancelledException();
		}
    	
		SitePublisher publisher = new SitePublisher(appFrame, "pixie");
		VisualCanvasSlideShowSettings settings = getSlideShowSettings();
		// Size, student-name and control-bar choices arrive through getSlideShowSettings; the
		// canvases come from the frame.
		publisher.publishHTMLSlideshow(null, null, appFrame.getCanvases(), dest[0], settings);
    }

}
