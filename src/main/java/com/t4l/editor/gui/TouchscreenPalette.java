/*
 * Lays the palette out on a GridBagLayout. The primary swatches fill a four-column grid, white and
 * black sit in a fifth column, and the slider spans the four swatch columns in the row after the
 * last swatch row. installUI clears and rebuilds the whole layout, so it can be called again with
 * a different extra component. It also resets preferred sizes, replacing those set when each
 * swatch is built.
 */
package com.t4l.editor.gui;

import com.t4l.awt.MiscAWT;
import com.t4l.i18n.Localizable;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;

import javax.swing.JComponent;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.LineBorder;

/**
 * TouchscreenPalette shows the primary colors as large swatches in a grid of
 * four columns, with white and black swatches beside them.
 * 
 * A slider below the swatches shows lighter and darker variations of the
 * selected color.
 */

public class TouchscreenPalette extends VariableLightnessPalette implements Localizable {
	    
	    private static final long serialVersionUID = 1L;

		class TouchableColorSwatch extends ColorSwatch {
            
        	private static final long serialVersionUID = 1L;
        	
        	/**
        	 * The swatch border is a one-pixel outer line in a fixed color around a one-pixel
        	 * white inner line.
        	 */
        	Border darkBorder = new LineBorder(new Color(0x627BB4));
            Border lightBorder = new LineBorder(Color.white);
            Border border = new CompoundBorder(darkBorder,lightBorder);
            
            public TouchableColorSwatch(Color c) {
                super(c);
                setBorder(border);
                setMinimumSize(new Dimension(8,8));
                setPreferredSize(new Dimension(30,30));
                setFocusable(true);
                updateLocale(null);
            }

            /**
             * Fills the full bounds, including the border area; Swing paints the border after
             * paintComponent, so it stays visible. The focus mark sits 2 pixels in, inside both
             * border lines.
             */
            protected void paintComponent(Graphics g2) {
                Graphics2D g = (Graphics2D)g2;
                Color foreground = getForeground();
                g.setColor(foreground);
                g.fillRect(0,0,getWidth(),getHeight());
                if (selected || hasFocus()) {
                    MiscAWT.paintFocus(g,new Rectangle(2,2,getWidth()-5,getHeight()-5));
                }
            }
        };
        
	    public TouchscreenPalette() {
	    	super();
	    	setLayout(new GridBagLayout());
	    	installUI(null);
	    }
	    
	    public void installUI(JComponent bottomright) {
	    	removeAll();
	        GridBagConstraints c = new GridBagConstraints();
	        c.fill = GridBagConstraints.BOTH;
	        c.weightx = 1;
	        c.weighty = 1;
	        c.gridx = 0;
	        c.gridy = 0;
	        

	        // Places swatches row by row, wrapping after column 3. The outer columns get half the
	        // slider thumb size as left or right inset, and inner gaps are 4 pixels. With the
	        // default eight colors this fills rows 0 and 1.
	        for (int i = 0; i < primarySwatches.length; i++) {
	            if (c.gridx == 0) {
	                c.insets.left = touchableSliderThumbSize/2; // so that the slider controls don't go past the color swatch stuff
	            } else {
	                c.insets.left = 4;
	            }
	            if (c.gridx == 3) {
	                c.insets.right = touchableSliderThumbSize/2;
	            } else {
	                c.insets.right = 0;
	            }
	            if (c.gridy == 0) {
	                c.insets.top = 0;
	            } else {
	                c.insets.top = 4;
	            }
	            add(primarySwatches[i],c);
	            c.gridx++;
	            if (c.gridx == 4) {
	                c.gridx = 0;
	                c.gridy++;
	            }
	        }
	        
	        // If the last row was only partly filled, for example six colors ending at column 2 of
	        // row 1, the slider moves to the next row so it does not overlap swatches.
	        if (c.gridx != 0) {
	                c.gridx = 0;
	                c.gridy++;
	        }
	        // add a little extra space between the colors and the slider
	        c.insets = new Insets(5,0,0,0);
	        c.gridx = 0;
	        c.weighty = 0;
	        c.gridwidth = 4;
	        c.fill = c.HORIZONTAL;
	        add(slider,c);
	        
	        c.fill = c.BOTH;
	        c.gridwidth = 1;
	        c.insets = new Insets(0,10,0,4);
	        // White and black take column 4 in rows 0 and 1, and the optional component goes in
	        // row 2 under black, whatever row the slider ended up in.
	        c.gridx = 4;
	        c.gridy = 0;
	        add(whiteSwatch,c);
	        c.insets = new Insets(4,10,0,4);
	        c.gridx = 4;
	        c.gridy = 1;
	        add(blackSwatch,c);
	        
	        c.gridy++;
	        if (bottomright != null) add(bottomright,c);
	        
	        // These preferred sizes replace the 30x30 set in each swatch's constructor; the
	        // weights then share out any extra space.
	        slider.setPreferredSize(new Dimension(20,45));
	        for (int i = 0; i < allSwatches.length; i++) {
	            allSwatches[i].setPreferredSize(new Dimension(20,38));
	        }
	    }
	    
	    protected VariableLightnessPalette.ColorSwatch createSwatch(Color c) {
	    	return new TouchableColorSwatch(c);
	    }
	}
