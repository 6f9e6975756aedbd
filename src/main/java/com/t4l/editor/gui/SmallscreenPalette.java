/*
 * Builds a compact, one-row palette: the primary swatches sit side by side, each spanning two grid
 * rows, with white stacked above black in the last column. The shade slider runs underneath. Each
 * swatch draws only some edges of a black outline, chosen by its position code, so the strip reads
 * as one bordered bar. installUI places the strip and slider, plus optional components to their
 * left, and can be called again to rebuild the layout.
 */
package com.t4l.editor.gui;

import com.t4l.i18n.Localizable;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.JPanel;

public class SmallscreenPalette extends VariableLightnessPalette implements Localizable {
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * Position codes that tell a SmallColorSwatch which edges of the shared outline to draw; a
	 * swatch left at -1 draws no outline edges.
	 */
	static final int LEFT = 0;
	static final int NORMAL = 1;
	static final int TOP_RIGHT = 2;
	static final int BOTTOM_RIGHT = 3;

	class SmallColorSwatch extends VariableLightnessPalette.ColorSwatch {

		private static final long serialVersionUID = 1L;
		
		int position = -1;

		public SmallColorSwatch(Color c) {
			super(c);
			setMinimumSize(new Dimension(2,2));
			setPreferredSize(new Dimension(2,2));
			setFocusable(true);
			updateLocale(null);
		}
		
		public void setPosition(int pos) {
			position = pos;
		}
		
		/**
		 * Fills the whole bounds with the swatch color, then draws black edges by position. LEFT,
		 * NORMAL and TOP_RIGHT draw the top edge, and LEFT, NORMAL and BOTTOM_RIGHT draw the
		 * bottom edge. Only LEFT draws a left edge, and only the right-column swatches draw a
		 * right edge, so no line is drawn between neighboring primaries.
		 */
		protected void paintComponent(Graphics g) {
			Graphics2D g2 = (Graphics2D)g;
			int w = getWidth(),h = getHeight();
			Color c = getForeground();
			Color foreground = c;
			g2.setColor(foreground);
			g2.fillRect(0,0,w,h);
			
			g2.setColor(Color.black);
				
			if (position == LEFT || position == NORMAL || position == TOP_RIGHT) {
				g2.drawLine(0,0,w,0);
			}
			
			if (position == LEFT || position == NORMAL || position == BOTTOM_RIGHT) {
				g2.drawLine(0,h-1,w,h-1);
			}
			
			if (position == LEFT) {
				g2.drawLine(0,0,0,h);
			}
			
			if (position == TOP_RIGHT || position == BOTTOM_RIGHT) {
				g2.drawLine(w-1,0,w-1,h);
			}
			
			// Marks the swatch with a rectangle in the RGB-inverted color so it contrasts with the
			// fill; for example, 0xD60000 gives an outline of 0x29FFFF.
			if (selected || hasFocus()) {
				g2.setColor(new Color(255-c.getRed(),255-c.getGreen(),255-c.getBlue()));
				g2.drawRect(0,0,getWidth()-1,getHeight()-1);
			}
			
		}
	};
	
	JPanel swatchesPanel = new JPanel(new GridBagLayout());
	
	public SmallscreenPalette() {
		super();
		setLayout(new GridBagLayout());
		
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 1;
		c.weighty = 1;
		c.fill = c.BOTH;
		c.gridheight = 2;
		
		// Adds each primary in its own column, two rows tall. The first one added gets LEFT so the
		// strip is closed on its left side, and white and black are skipped here and placed
		// afterwards.
		for (int i = 0; i < allSwatches.length; i++) {
			if (allSwatches[i] == blackSwatch || allSwatches[i] == whiteSwatch) continue;
			swatchesPanel.add(allSwatches[i],c);
			if (swatchesPanel.getComponentCount() == 1) { // the first swatch added
				((SmallColorSwatch)allSwatches[i]).setPosition(LEFT);
			} else {
				((SmallColorSwatch)allSwatches[i]).setPosition(NORMAL);
			}
			
			c.gridx++;
		}
		
		c.gridheight = 1;
		swatchesPanel.add(whiteSwatch,c);
		c.gridy++;
		swatchesPanel.add(blackSwatch,c);
		
		((SmallColorSwatch)whiteSwatch).setPosition(TOP_RIGHT);
		((SmallColorSwatch)blackSwatch).setPosition(BOTTOM_RIGHT);
		
		swatchesPanel.setOpaque(false);
		
		installUI(null,null);
	}
	
	/**
	 * Clears and rebuilds the panel. Column 0 holds topleft in row 0 and bottomleft in row 1, each
	 * at its natural size, and column 1 holds the swatch strip above the slider. GridBagLayout
	 * copies the constraints on each add, which is why c and its Insets can be changed between
	 * adds.
	 */
	public void installUI(JComponent topleft, JComponent bottomleft) {
		removeAll();
		
		GridBagConstraints c = new GridBagConstraints();
		
		c.weightx = 0;
		c.weighty = 1;
		c.gridx = 0;
		c.gridy = 0;
		c.fill = c.NONE;
		c.insets = new Insets(3,3,3,3);
		
		if (topleft != null) add(topleft,c);
		
		c.gridx++;
		c.weightx = 1;
		c.fill = c.BOTH;
		
		c.insets.top = 0;
		c.insets.bottom = 0;
		c.insets.left = touchableSliderThumbSize/2; // so that the slider controls don't go past the color swatch stuff
		c.insets.right = touchableSliderThumbSize/2;
		add(swatchesPanel,c);
		
		c.gridy = 1;
		c.insets.left = 1;
		c.insets.right = 1;
		add(slider,c);
		
		c.gridy = 1;
		c.weightx = 0;
		c.fill = c.NONE;
		c.gridx = 0;
		// bottomleft gets the slider's current insets (top 0, left 1, bottom 0, right 1), not the
		// 3-pixel insets used for topleft.
		if (bottomleft != null) add(bottomleft,c);
	}
	
	protected VariableLightnessPalette.ColorSwatch createSwatch(Color c) {
		return new SmallColorSwatch(c);
	}
	
}
