/*
 * Builds the new-project panel: landscape and portrait buttons, optional width and height
 * spinners, and a page-count spinner. The spinner values live in static fields seeded from roaming
 * preferences, so every instance shares them. A spinner change writes its field, and then
 * updateControls copies all three fields back into the spinners. Pressing an orientation button
 * hides the enclosing window and forwards the request to the frame's action listener as the
 * matching new-document action.
 */
package com.t4l.ib.pixie;

import com.t4l.Tech4Learning;
import com.t4l.awt.InspectorGridBagLayout;
import com.t4l.i18n.LocalizedButton;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.i18n.LocalizedSpinner;
import com.t4l.i18n.LocalizedString;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.ToolbarButton;

import java.awt.GridBagLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class PixieNewDocumentSubpanel extends JPanel {
	
	private static final long serialVersionUID = 1L;

	public static final BufferedImage LANDSCAPE_IMAGE= Tech4Learning.getImage("ib/pixie/resources/projectsNewLandscape.png");
	public static final BufferedImage PORTRAIT_IMAGE= Tech4Learning.getImage("ib/pixie/resources/projectsNewPortrait.png");
	
	public static final ImageIcon LANDSCAPE_ICON= new ImageIcon(LANDSCAPE_IMAGE);
	public static final ImageIcon PORTRAIT_ICON= new ImageIcon(PORTRAIT_IMAGE);
	
	/**
	 * Each default is read from roaming preferences and raised to at least 1, so a stored zero or
	 * negative value becomes 1.
	 */
	public static int globalWidth= Math.max(
			PreferenceManager.roaming.getInt("pixie.defaultWidth",1024),1);
	
	public static int globalHeight= Math.max(
			PreferenceManager.roaming.getInt("pixie.defaultHeight",768),1);

	public static int globalPages= Math.max(
			PreferenceManager.roaming.getInt("pixie.defaultPageCount",1),1);
	
	  LocalizedLabel orientationLabel=
		new LocalizedLabel(new LocalizedString.Basic("PixieProjectMenu.NewProject.OrientationLabel"));
	  LocalizedButton landscapeButton=
		new ToolbarButton(LANDSCAPE_ICON, "PixieProjectMenu.NewProject.Landscape");
	  LocalizedButton portraitButton=
		new ToolbarButton(PORTRAIT_ICON, "PixieProjectMenu.NewProject.Portrait");
	  LocalizedLabel pagesLabel=
		new LocalizedLabel(new LocalizedString.Basic("PixieProjectMenu.NewProject.PagesLabel"));
	  /**
	   * Pages range from 1 to 50 in steps of 1; width and height below range from 1 to 2048 in
	   * steps of 10.
	   */
	  LocalizedSpinner pagesSpinner=
		new LocalizedSpinner(new SpinnerNumberModel(1, 1, 50, 1),
				"PixieProjectMenu.NewProject.PagesTip");
	  
	  LocalizedLabel sizeLabel= 
		  new LocalizedLabel(new LocalizedString.Basic("PixieProjectMenu.NewProject.SizeLabel"));
	  
	  LocalizedSpinner widthSpinner=
		  new LocalizedSpinner(new SpinnerNumberModel(1024, 1, 2048, 10),
				  "PixieProjectMenu.NewProject.WidthTip");
	  
	  LocalizedSpinner heightSpinner=
		  new LocalizedSpinner(new SpinnerNumberModel(768, 1, 2048, 10),
				  "PixieProjectMenu.NewProject.HeightTip");

	PixieFrame pixieFrame;
	ChangeListener changeListener= new ChangeListener() {
		public void stateChanged(ChangeEvent e) {
			// Returns while updateControls is setting spinner values, because those setValue calls
			// fire this listener again and would otherwise recurse.
			if (adjustingControls > 0) return;
			
			if (e.getSource() == widthSpinner) {
				globalWidth= ((Number)widthSpinner.getValue()).intValue();
			} else if (e.getSource() == heightSpinner) {
				globalHeight= ((Number)heightSpinner.getValue()).intValue();
			} else if(e.getSource() == pagesSpinner) {
				globalPages= ((Number)pagesSpinner.getValue()).intValue();
			}
			
			updateControls();
		}
	};
	
	ActionListener actionListener= new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			if (adjustingControls > 0) return;
			
			// The enclosing window is hidden first, before the frame is asked to open the new
			// document.
			Window w= SwingUtilities.getWindowAncestor(PixieNewDocumentSubpanel.this);
			w.setVisible(false);
			
			if (e.getSource() == portraitButton) {
				// The forwarded event's source is the frame's action object rather than the
				// button, with "portrait" or "landscape" as its command.
				pixieFrame.actionListener.actionPerformed(new ActionEvent(
						pixieFrame.actions.newPortraitDoc,0,"portrait"));
			} else if (e.getSource() == landscapeButton) {
				pixieFrame.actionListener.actionPerformed(new ActionEvent(
						pixieFrame.actions.newLandscapeDoc,0,"landscape"));
			}
		}
	};
	
	
	/**
	 * Holds the width spinner, an "x" label and the height spinner bundled as one component, so
	 * that updateControls can show or hide them together.
	 */
	JComponent widthAndHeightControls= null;
	
	/**
	 * Above zero while updateControls runs; both listeners ignore events during that time.
	 */
	private int adjustingControls = 0;
	
	public PixieNewDocumentSubpanel(PixieFrame pixieFrame) {
		super(new GridBagLayout());
		this.pixieFrame = pixieFrame;
		
		widthAndHeightControls= InspectorGridBagLayout.bundle(
				new JComponent[]{widthSpinner,new JLabel("x"),heightSpinner});
		
		InspectorGridBagLayout layout= new InspectorGridBagLayout(this);
		
		LocalizedLabel header= new LocalizedLabel("PixieProjectMenu.NewProject.Header");
		header.setBorder(new EmptyBorder(0,0,8,0)); // Top, left, bottom, right
		layout.addRow(header,2,true);
		layout.addSeparator();
		// Rows are added from top to bottom: header, separator, orientation buttons, size, pages,
		// then a trailing gap.
		layout.addRow(null, new JComponent[]{landscapeButton, portraitButton});
		layout.addRow(null, new JComponent[]{sizeLabel, widthAndHeightControls});
		layout.addRow(null, new JComponent[]{pagesLabel, pagesSpinner});
		layout.addGap();
		
		landscapeButton.addActionListener(actionListener);
		portraitButton.addActionListener(actionListener);
		widthSpinner.addChangeListener(changeListener);
		heightSpinner.addChangeListener(changeListener);
		pagesSpinner.addChangeListener(changeListener);
		
		// Loads the current shared values and the size-controls preference into the new spinners.
		updateControls();
	}
	
	public void updateControls() {
		adjustingControls++;
		try {
			widthSpinner.setValue(new Integer(globalWidth));
			heightSpinner.setValue(new Integer(globalHeight));
			pagesSpinner.setValue(new Integer(globalPages));

			// The size row is hidden unless this roaming preference is true; it defaults to false.
			boolean showSize= PreferenceManager.roaming.getBoolean(
					"Pixie.newProject.sizeControls",false);
			
			widthAndHeightControls.setVisible(showSize);
			sizeLabel.setVisible(showSize);
			
		} finally {
			adjustingControls--;
		}
	}
}
