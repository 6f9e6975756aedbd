/*
 * Loads a fixed set of project icon images from class resources once, when the class initializes,
 * and hands them out by name. It also offers a modal dialog for picking one of them. The static
 * block fills an insertion-ordered image map and a parallel map of Swing icons under the same file
 * names, so name lists come out in the order the images were added. Lookups of unknown names fall
 * back to a question-mark image. The dialog keeps the current pick in state that every button
 * listener updates, and returns that pick only when OK closed it.
 */
package com.t4l.ib.pixie.collaboration;

import com.obberex.swing.DialogFooter;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.t4l.ib.pixie.PixieFrame;
import com.t4l.image.ImageUtilities;
import com.t4l.swing.ScaledIcon;
import com.t4l.swing.ToolbarButton;
import com.t4l.util.Strings;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class PixieCollaborationIcons {

	/**
	 * Returned by getIconImage for any name not present in the images map, including null.
	 */
	private static final BufferedImage questionImage = ImageUtilities.createBufferedImage(PixieCollaborationIcons.class.getResource("resources/questionMark.png"));
	public static final String QUESTION_ICON = "question";
	
	/**
	 * LinkedHashMap keeps insertion order, which getDefinedIconNames and the dialog's button grid
	 * rely on; icons is used only for lookup.
	 */
	private static Map<String,BufferedImage> images = new LinkedHashMap<String, BufferedImage>();
	private static Map<String,ImageIcon> icons = new HashMap<String, ImageIcon>();
	
	static {
		// The 50 names below exactly fill the 5 by 10 button grid built in showChooseIconDialog;
		// each name is both the resource file name and the map key.
		addImage("Id-Icons_0001_Puzzle.png");
		addImage("Id-Icons_0002_Pinwheel.png");
		addImage("Id-Icons_0003_Moon.png");
		addImage("Id-Icons_0004_Soccer-2.png");
		addImage("Id-Icons_0005_Skate.png");
		addImage("Id-Icons_0006_Basketball.png");
		addImage("Id-Icons_0007_Tennis.png");
		addImage("Id-Icons_0008_Football.png");
		addImage("Id-Icons_0009_Baseball.png");
		addImage("Id-Icons_0010_Soccer.png");
		addImage("Id-Icons_0011_Apple.png");
		addImage("Id-Icons_0012_Strawberry.png");
		addImage("Id-Icons_0013_Banana.png");
		addImage("Id-Icons_0014_Plant-3.png");
		addImage("Id-Icons_0015_Plant-2.png");
		addImage("Id-Icons_0016_Plant-1.png");
		addImage("Id-Icons_0018_Clock.png");
		addImage("Id-Icons_0019_Circuit.png");
		addImage("Id-Icons_0020_Rainbow.png");
		addImage("Id-Icons_0022_Marble.png");
		addImage("Id-Icons_0023_Earth.png");
		addImage("Id-Icons_0024_Light.png");
		addImage("Id-Icons_0025_Gears.png");
		addImage("Id-Icons_0026_Car3.png");
		addImage("Id-Icons_0027_Car2.png");
		addImage("Id-Icons_0028_Car.png");
		addImage("Id-Icons_0029_Lolly.png");
		addImage("Id-Icons_0030_Cupcake.png");
		addImage("Id-Icons_0031_Peppers.png");
		addImage("Id-Icons_0032_Dragon.png");
		addImage("Id-Icons_0033_Mouth.png");
		addImage("Id-Icons_0035_C-Pencil.png");
		addImage("Id-Icons_0036_Pencil.png");
		addImage("Id-Icons_0037_Paint-Brush.png");
		addImage("Id-Icons_0038_Roller.png");
		addImage("Id-Icons_0039_Pen.png");
		addImage("Id-Icons_0040_Lighthouse.png");
		addImage("Id-Icons_0041_Merry-Horse.png");
		addImage("Id-Icons_0042_Butterfly.png");
		addImage("Id-Icons_0045_Fish.png");
		addImage("Id-Icons_0046_Mouse.png");
		addImage("Id-Icons_0047_Bunny.png");
		addImage("Id-Icons_0048_Horse.png");
		addImage("Id-Icons_0049_Eagle.png");
		addImage("Id-Icons_0050_Lion.png");
		addImage("Id-Icons_0051_Hippo.png");
		addImage("Id-Icons_0052_Cat.png");
		addImage("Id-Icons_0053_Pug.png");
		addImage("Id-Icons_0054_Panda.png");
		addImage("Id-Icons_0055_frog.png");
		
	}

	/**
	 * Writes the loaded image and an ImageIcon wrapping it under the same key, so images and icons
	 * hold the same set of names.
	 */
	private static void addImage(String name) {
		BufferedImage action = ImageUtilities.createBufferedImage(PixieCollaborationIcons.class.getResource("resources/" + name));
		images.put(name, action);
		icons.put(name, new ImageIcon(action));
	}
	
	/**
	 * Returns a new list copy, so callers may change it without affecting the maps.
	 */
	public static List<String> getDefinedIconNames() {
		return Lists.newArrayList(images.keySet());
	}
	
	
	/**
	 * Unknown names yield the shared question-mark image instead of null.
	 */
	public static BufferedImage getIconImage(String iconName) {
		if(images.containsKey(iconName))
			return images.get(iconName);
		return questionImage;
	}

	/**
	 * Blocks until the modal dialog closes, because setVisible on a modal JDialog does not return
	 * before then.
	 */
	public static String showChooseIconDialog(PixieFrame pixieFrame, String projectName, String currentIcon) {

		DialogFooter dialogFooter = DialogFooter.createDialogFooter(DialogFooter.OK_CANCEL_OPTION, 1);
		final JDialog dialog = new JDialog(pixieFrame, true);
		Container content = dialog.getContentPane();

		content.setLayout(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.insets = new Insets(8, 8, 8, 8);

		List<String> names = PixieCollaborationIcons.getDefinedIconNames();
		
		// An unknown or null current icon is replaced by a random defined one; for example
		// Math.random() of 0.37 times 50 names gives 18.5, truncated to index 18.
		if(!names.contains(currentIcon)) {
			// select a random icon
			int iconIndex = (int) (Math.random() * names.size());
			currentIcon = names.get(iconIndex);
		}
		
		// One-element array used as a mutable holder, because the anonymous listeners can only
		// capture final locals.
		final String[] selectedIcon = new String[] {
			currentIcon
		};
		
		final JLabel label = new JLabel(new ScaledIcon(icons.get(currentIcon), 64));
		label.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(10, 30, 0, 0), BorderFactory.createLineBorder(Color.black)));
		c.gridx = 0;
		c.gridy = 0;
		c.anchor = GridBagConstraints.WEST;
		content.add(label, c);
		c.gridx = 1;
		c.weightx = 2;
		c.anchor = GridBagConstraints.WEST;
		c.fill = GridBagConstraints.HORIZONTAL;
		content.add(new JLabel(Strings.Get("PixieCollaborationIcons.SharedAs", projectName)), c);
		
		JPanel changeIconPanel = new JPanel(new GridBagLayout());
		c.gridx = 0;
		c.gridy = 1;
		c.weighty = 1;
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.fill = GridBagConstraints.BOTH;
		content.add(changeIconPanel, c);
		// The same constraints object is reused, so each row inherits earlier settings; the footer
		// keeps gridx 0 and the REMAINDER width set for the row above.
		c.gridy = 2;
		c.weighty = 0;
		c.anchor = GridBagConstraints.WEST;
		c.fill = GridBagConstraints.HORIZONTAL;
		content.add(dialogFooter, c);

		c = new GridBagConstraints();
		c.insets = new Insets(2, 2, 2, 2);
		c.gridx = 0;
		c.gridy = 0;
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.anchor = GridBagConstraints.WEST;
		changeIconPanel.add(new JLabel(Strings.Get("PixieCollaborationIcons.ChangeIcon")), c);

		
		JPanel buttonPanel = new JPanel(new GridLayout(5, 10));
		c.gridy = 1;
		c.anchor = GridBagConstraints.NORTH;
		c.fill = GridBagConstraints.BOTH;
		changeIconPanel.add(buttonPanel, c);
		

		final Map<String,ToolbarButton> buttons = Maps.newHashMap();
		
		for(final String iconName : PixieCollaborationIcons.getDefinedIconNames()) {

			ToolbarButton t = new ToolbarButton(new ScaledIcon(icons.get(iconName), 32), null);
			t.setPreferredSize(new Dimension(38, 38));
			t.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// Clicking swaps the preview, records the choice and moves the highlight;
					// validate lays out the changed label again.
					label.setIcon(new ScaledIcon(icons.get(iconName), 64));
					selectedIcon[0] = iconName;
					updateButtonBorders(buttons, iconName);
					dialog.validate();
				}
			});
			
			// Keyed by icon name so updateButtonBorders can find the button to highlight.
			buttons.put(iconName, t);
			
			buttonPanel.add(t);
		}
		
		// Highlights the starting choice before the dialog is shown.
		updateButtonBorders(buttons, currentIcon);
		
		dialog.pack();
		dialog.setLocationRelativeTo(pixieFrame);
		dialog.setTitle(Strings.Get("PixieCollaborationIcons.Title"));
		dialog.setResizable(false);
		dialog.setVisible(true);
		// Only a close through the OK button returns the selection; any other last-selected
		// component gives null.
		if(dialogFooter.getLastSelectedComponent()==dialogFooter.getButton(DialogFooter.OK_OPTION)) {
			return selectedIcon[0];
		}
		return null;
	}

	/**
	 * Expects buttons to hold an entry for every defined icon name; the matching button gets a
	 * 2-pixel black border, and every other button has its border removed and unpainted.
	 */
	private static void updateButtonBorders( final Map<String, ToolbarButton> buttons, String iconName) {
		for(String innerIconName : PixieCollaborationIcons.getDefinedIconNames()) {
			JButton b = buttons.get(innerIconName);
			if(innerIconName.equals(iconName)) {
				b.setBorder(BorderFactory.createLineBorder(Color.black, 2));
				b.setBorderPainted(true);
			} else {
				b.setBorder(null);
				b.setBorderPainted(false);
			}
		}
	}
}
