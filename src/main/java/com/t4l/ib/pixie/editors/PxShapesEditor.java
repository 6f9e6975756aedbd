/*
 * Adapts the inherited shapes editor for Pixie. The constructor hides the shape label. The
 * overridden hooks give the scroll pane a height, supply the three toggle buttons with Pixie text
 * keys, icons and a gradient UI, and name the shapes directory and the premade snippet files.
 */
package com.t4l.ib.pixie.editors;

import com.obberex.plaf.GradientButtonUI;
import com.t4l.Tech4Learning;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.i18n.LocalizedString;
import com.t4l.i18n.LocalizedToggleButton;
import com.t4l.ib.editors.IBShapesEditor;
import com.t4l.io.MiscIO;
import com.t4l.prefs.general.UIPreference;

import java.io.File;

import javax.swing.Icon;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;

/**
 * Overrides the IB Shape editor to provide Pixie icons and shapes.
 */
public class PxShapesEditor extends IBShapesEditor
{
	

	public PxShapesEditor(ApplicationFrame appFrame)
	{
		super(appFrame);
		
		shapeLabel.setVisible(false);
		
	}

	/**
	 * Small screens get a shorter scroll pane.
	 */
	protected int getPreferredScrollPaneHeight(JScrollPane scrollPane)
	{
		// 180 pixels normally and 120 on small screens.
		int preferredHeight = 180;
		if (UIPreference.isSmallScreen()) preferredHeight = 120;
		return preferredHeight;
	}
	
	protected JToggleButton createFilledButton()
	{
		// The three button factories share one pattern: a localized label key, a Pixie resource
		// icon and a GradientButtonUI.
		LocalizedString text = new LocalizedString.Basic("PixieShapesEditor.Filled");				
		Icon icon = Tech4Learning.getIcon("ib/pixie/resources/panelShapeFilled.png");
							
		LocalizedToggleButton button = new LocalizedToggleButton(text, icon);
		button.setUI(new GradientButtonUI());
		return button;
	}
	
	protected JToggleButton createAngledButton()
	{
		LocalizedString text = new LocalizedString.Basic("PixieShapesEditor.Spin");				
		Icon icon = Tech4Learning.getIcon("ib/pixie/resources/panelShapeSpin.png");
							
		LocalizedToggleButton button = new LocalizedToggleButton(text, icon);
		button.setUI(new GradientButtonUI());
		return button;
	}
	
	protected JToggleButton createDashedButton()
	{
		LocalizedString text = new LocalizedString.Basic("PixieShapesEditor.Dash");				
		Icon icon = Tech4Learning.getIcon("ib/pixie/resources/panelShapeDashed.png");
							
		LocalizedToggleButton button = new LocalizedToggleButton(text, icon);
		button.setUI(new GradientButtonUI());
		return button;
	}
	
	protected File getShapesDirectory()
	{
		// Shapes are looked up in the "Pixie 3 Shapes" media directory.
		return MiscIO.getMediaDirectory("Pixie 3 Shapes");
	}
	
	
	protected String[] getPremadeSnippets()
	{
		// Nine snippet file names: four line and arrow styles, then five shapes.
		return new String[] 
		    	          	   { "plain_line.snippet",	"plain_arrow.snippet",
		    	          	     "plain_arrow_2tip.snippet", "plain_wavy_line.snippet", 
		    	      	   
		    	      	   		// shapes
		    	      	   		"circle.snippet",	"square.snippet",	"triangle.snippet",
		    	      	   		"diamond.snippet",	"star.snippet"
		    	          	   
		    	          	   };
	}



}
