/*
 * Keeps a shared Hashtable of export settings in step with Swing size and option controls for
 * exporting a Pixie3Document. Checkbox actions and spinner edits write into the table, then call
 * the subclass's updateControls, which calls updateBasicControls to copy the table back into the
 * widgets. The adjustingControls counter keeps those code-driven updates from re-entering the
 * listeners. Width and height fall back to the document's own size, and getSlideShowSettings turns
 * the table into publish settings.
 */
package com.t4l.ib.pixie.export;

import com.obberex.swing.io.IOLocation;
import com.obberex.swing.io.LocationPane;
import java.util.Hashtable;
import com.t4l.awt.InspectorGridBagLayout;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.i18n.LocalizedCheckBox;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.i18n.LocalizedSpinner;
import com.t4l.i18n.LocalizedString;
import com.t4l.io.location.AccessoryFactory;
import com.t4l.io.novel.NovelSavePaneUI;
import com.t4l.prefs.PreferenceManager;
import com.t4l.slideshow.VisualCanvasSlideShowSettings;
import com.t4l.slideshow.editor.SlideShowEditor;
import com.t4l.util.Strings;
import com.t4l.visual.Pixie3Document;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Comparator;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

abstract class ExporterControls implements AccessoryFactory
{
	
	//
	// Properties
	//
    public static final String KEY_HEIGHT = "height"; // Integer
    /**
     * Keys into the shared properties table; the trailing comments give the type each value is
     * cast to when read back.
     */
    public static final String KEY_WIDTH = "width"; // Integer
    public static final String KEY_DOCUMENT = "document"; // Pixie3Document
    public static final String KEY_CONSTRAIN = "constrain"; // Boolean
    public static final String KEY_AUTOHIDE_CONTROL_BAR = "autohide-control-bar"; // Boolean
    public static final String KEY_RATIO = "ratio"; // Double
    public static final String KEY_CUSTOM_SIZE = "custom-size"; // Boolean
    public static final String KEY_HIDE_STUDENT_NAME = "hide-student-name"; // Boolean
    
    //
    // Member Data
    //
    
    LocalizedLabel sizeLabel = new LocalizedLabel("PixieExportDialog.sizeLabel");
    LocalizedLabel widthLabel = new LocalizedLabel("PixieExportDialog.widthLabel");
    LocalizedLabel heightLabel = new LocalizedLabel("PixieExportDialog.heightLabel");
    LocalizedCheckBox constrainCheckbox = new LocalizedCheckBox("PixieExportDialog.constrainCheckbox");
    
    /**
     * Upper bound for both spinners, read from roaming preferences with 2000 as the default. It
     * must stay declared above the spinners, because field initializers run in order and the
     * models would otherwise be built with 0.
     */
    private int spinnerMax = PreferenceManager.roaming.getInt("pixieExportDialog.spinner.max", 2000);
    LocalizedSpinner widthSpinner = new LocalizedSpinner(new SpinnerNumberModel(1, 1, spinnerMax, 10), "PixieExportDialog.widthTip");
    LocalizedSpinner heightSpinner = new LocalizedSpinner(new SpinnerNumberModel(1, 1, spinnerMax, 10), "PixieExportDialog.heightTip");
    LocalizedCheckBox autohideCheckbox = new LocalizedCheckBox("PixieExportDialog.autohideCheckbox");
    LocalizedCheckBox hideStudentNameCheckbox = new LocalizedCheckBox("PixieProjectMenu.hideNameCheckBox");
    
    LocalizedCheckBox customSizeCheckbox = new LocalizedCheckBox("pixieExportDialog.customSizeCheckBox");
    
    /**
     * Nesting counter raised by updateBasicControls while it sets widget values; both listeners
     * return at once while it is above zero, so values set from code are not written back or
     * answered with another refresh.
     */
    protected int adjustingControls = 0;
    
    /**
     * Copies the new state of whichever of the four checkboxes fired into its Boolean key, then
     * refreshes all controls.
     */
    private ActionListener actionListener = new ActionListener()
    {
    	public void actionPerformed(ActionEvent e)
    	{
    		if(adjustingControls > 0)
    		{
    			return;
    		}
    		
    		if(e.getSource() == constrainCheckbox)
    		{
    			properties.put(KEY_CONSTRAIN, new Boolean(constrainCheckbox.isSelected()));
    		}
    		else if(e.getSource() == hideStudentNameCheckbox)
    		{
    			properties.put(KEY_HIDE_STUDENT_NAME, new Boolean(hideStudentNameCheckbox.isSelected()));
    		}
    		else if(e.getSource() == autohideCheckbox)
    		{
    			properties.put(KEY_AUTOHIDE_CONTROL_BAR, new Boolean(autohideCheckbox.isSelected()));
    		}
    		else if(e.getSource() == customSizeCheckbox)
    		{
    			properties.put(KEY_CUSTOM_SIZE, new Boolean(customSizeCheckbox.isSelected()));
    		}
    		
    		updateControls();
    	}
    };
    
    private ChangeListener changeListener = new ChangeListener()
    {
    	public void stateChanged(ChangeEvent e)
    	{
    		if(adjustingControls > 0)
    		{
    			return;
    		}
    		
    		// -1 means no constraint. The first spinner edit captures the current width/height
    		// ratio and stores it, so later edits keep scaling from that same proportion instead
    		// of recomputing it from rounded values.
    		double ratio = -1;
    		if(properties.get(KEY_RATIO) == null)
    		{
    			ratio = (double)getWidth() / getHeight();
    			properties.put(KEY_RATIO, new Double(ratio));
    		}
    		else
    		{
    			ratio = ((Number)properties.get(KEY_RATIO)).doubleValue();
    		}
    		
    		// Only an explicit FALSE turns constraining off; a missing value counts as on, as
    		// updateBasicControls also shows it.
    		if(Boolean.FALSE.equals(properties.get(KEY_CONSTRAIN)))
    		{
    			ratio = -1;
    		}
    		
    		if(e.getSource() == widthSpinner)
    		{
    			properties.put(KEY_WIDTH, widthSpinner.getValue());
    			if(ratio != -1)
    			{
    				int width = ((Number)widthSpinner.getValue()).intValue();
    				// Example: ratio 1.5 and width 400 give 266.67, plus .5 is 267.17, truncated
    				// to 267.
    				int newHeight = (int)((width / ratio) + .5);
    				properties.put(KEY_HEIGHT, new Integer(newHeight));
    			}
    		}
    		else if(e.getSource() == heightSpinner)
    		{
    			properties.put(KEY_HEIGHT, heightSpinner.getValue());
    			if(ratio != -1)
    			{
    				int height = ((Number)heightSpinner.getValue()).intValue();
    				// Example: ratio 1.5 and height 300 give 450.5, truncated to 450.
    				int newWidth = (int)((ratio * height) + .5);
    				properties.put(KEY_WIDTH, new Integer(newWidth));
    			}
    		}
    		
    		// The derived dimension is only in the table until this refresh copies it into the
    		// other spinner; adjustingControls stops that set from looping back into this
    		// listener.
    		updateControls();
    	}
    };

    Comparator<LocalizedString.Basic> basicStringComparator = new Comparator<LocalizedString.Basic>()
    {
		public int compare(LocalizedString.Basic s1, LocalizedString.Basic s2)
		{
			return s1.compareTo(s2);
		}
    	
    };
    
    /**
     * Table shared with the caller and read and written by all controls here; it needs a
     * Pixie3Document under KEY_DOCUMENT before width, height or the preferred export size can be
     * read.
     */
    Hashtable properties;
	ApplicationFrame appFrame; 
    
	/**
	 * Both spinners share one change listener and all four checkboxes share one action listener.
	 * The constrain checkbox is hidden, so proportions follow its stored or default value.
	 */
	ExporterControls(ApplicationFrame appFrame, Hashtable properties)
    {
    	this.properties = properties;
    	this.appFrame = appFrame;
    	widthSpinner.addChangeListener(changeListener);
    	heightSpinner.addChangeListener(changeListener);
    	constrainCheckbox.addActionListener(actionListener);
    	hideStudentNameCheckbox.addActionListener(actionListener);
    	autohideCheckbox.addActionListener(actionListener);
    	customSizeCheckbox.addActionListener(actionListener);
	    
    	constrainCheckbox.setVisible(false);
    }
	
	abstract void doExport(ApplicationFrame appFrame);

	/**
	 * Returns no accessory panel; this object is passed as the factory to both save dialogs below,
	 * so a subclass can override this to add one.
	 */
	public JComponent createAccessory(LocationPane savePane)
	{
		return null;
	}
	
    /**
     * The chosen location is returned; callers treat null as a cancelled dialog.
     */
    IOLocation showSaveFileDialog(JFrame frame, String name, String suffix, File initialDirectory)
    {
        String title = Strings.Get("PixieExportDialog.fileDialogTitle");
        return NovelSavePaneUI.showDialog("publishDialog.type", 
        		frame, 
        		title, 
        		initialDirectory, 
        		name, 
        		suffix, 
        		this);
    }
    
    IOLocation showSaveFolderDialog(JFrame frame, String name, File initialDirectory)
    {
        String title = Strings.Get("PixieExportDialog.fileDialogTitle");
        return NovelSavePaneUI.showFolderDialog("publishDialog.type", 
        		frame, 
        		title, 
        		initialDirectory, 
        		name, 
        		this);
    }
    
	abstract String getType();
	
	abstract void install(InspectorGridBagLayout layout);
	
	abstract void updateControls();

	/**
	 * The finally block lowers the counter even if a read throws, since a counter left raised
	 * would silence both listeners from then on.
	 */
	void updateBasicControls()
	{
    	adjustingControls++;
    	try
    	{
	    	int width = getWidth();
	    	int height = getHeight();
	    	int widthMin = ((Number)((SpinnerNumberModel)widthSpinner.getModel()).getMinimum()).intValue();
	    	int widthMax = ((Number)((SpinnerNumberModel)widthSpinner.getModel()).getMaximum()).intValue();
	    	int heightMin = ((Number)((SpinnerNumberModel)heightSpinner.getModel()).getMinimum()).intValue();
	    	int heightMax = ((Number)((SpinnerNumberModel)heightSpinner.getModel()).getMaximum()).intValue();
	    	// Clamps into the spinner range: a stored width of 3000 with range 1 to 2000 shows
	    	// 2000, while the table keeps 3000 because the listener is blocked.
	    	int widthValue = Math.min(
	    			widthMax, 
	    			Math.max(
	    					width, 
	    					widthMin));
	    	int heightValue = Math.min(
	    			heightMax, 
	    			Math.max(
	    					height, 
	    					heightMin));
	    	
	    	boolean customSize = isCustomSizeActive();
	    	if(widthSpinner.isEnabled() != customSize)
	    	{
	    		widthSpinner.setEnabled(customSize);
	    	}
	    	if(heightSpinner.isEnabled() != customSize)
	    	{
	    		heightSpinner.setEnabled(customSize);
	    	}
	    	
	    	if(customSize)
	    	{
		    	widthSpinner.setValue(new Integer(widthValue));
		    	heightSpinner.setValue(new Integer(heightValue));
	    	}
	    	else
	    	{
	    		// Without a custom size the spinners show the document's preferred export size
	    		// rather than the stored values.
	    		Dimension d = getDocument().getPreferredExportSize();
		    	widthSpinner.setValue(new Integer(d.width));
		    	heightSpinner.setValue(new Integer(d.height));
	    	}
	    	
	 
	    	autohideCheckbox.setSelected(isAutohideActive());
	    	customSizeCheckbox.setSelected(customSize);
	    	// A missing constrain flag shows as checked, matching the change listener's rule.
	    	Boolean b = (Boolean)properties.get(KEY_CONSTRAIN);
	    	if(b == null)
	    	{
	    		b = Boolean.TRUE;
	    	}
	    	constrainCheckbox.setSelected(b.booleanValue());
	    	
	    	b = (Boolean)properties.get(KEY_HIDE_STUDENT_NAME);
	    	if(b == null)
	    	{
	    		b = Boolean.FALSE;
	    	}
	    	hideStudentNameCheckbox.setSelected(b.booleanValue());
     	}
    	finally
    	{
    		adjustingControls--;
    	}
	}

	Pixie3Document getDocument()
	{
		return (Pixie3Document)properties.get(KEY_DOCUMENT);
	}
	
	int getWidth()
	{
		Number n = (Number)properties.get(KEY_WIDTH);
		if(n != null)
		{
			return n.intValue();
		}
		return getDocument().getWidth();
	}

	boolean isHideStudentName()
	{
		Boolean b = (Boolean)properties.get(KEY_HIDE_STUDENT_NAME);
		if(b != null)
		{
			return b.booleanValue();
		}
		return false;
	}

	boolean isAutohideActive()
	{
		Boolean b = (Boolean)properties.get(KEY_AUTOHIDE_CONTROL_BAR);
		if(b != null)
		{
			return b.booleanValue();
		}
		return false;
	}

    boolean isCustomSizeActive()
    {
		Boolean b = (Boolean)properties.get(KEY_CUSTOM_SIZE);
		if(b != null)
		{
			return b.booleanValue();
		}
		return false;
    }

	int getHeight()
	{
		Number n = (Number)properties.get(KEY_HEIGHT);
		if(n != null)
		{
			return n.intValue();
		}
		return getDocument().getHeight();
	}
	
    void installBasicControls(InspectorGridBagLayout layout)
    {
		layout.addRow(null, customSizeCheckbox, false);
		layout.addRow(widthLabel, widthSpinner, false);
		layout.addRow(heightLabel, heightSpinner, false);
		layout.addRow(null, constrainCheckbox, false);
		layout.addRow(null, autohideCheckbox, false);
    	layout.addRow(null, hideStudentNameCheckbox, false);
    }
    
    VisualCanvasSlideShowSettings getSlideShowSettings()
    {
    	DocumentEditor docEditor = appFrame.getDocumentEditor();
		VisualCanvasSlideShowSettings settings = SlideShowEditor.getSlideShowSettings(docEditor);
		settings = settings.cloneSettings();
		// Dimensions are overridden only when custom size is on and its checkbox is visible;
		// otherwise the editor's dimensions stay.
		if(isCustomSizeActive() && customSizeCheckbox.isVisible())
		{
			settings.setDimensions(new Dimension(getWidth(), getHeight()));
		}
		settings.setHideStudentName(isHideStudentName());
		settings.setAutohideControlBar(isAutohideActive());
		return settings;
    }
	
}
