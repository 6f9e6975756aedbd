/*
 * Base palette that keeps one current color and keeps a set of swatches and a lightness slider in
 * step with it. Every swatch owns a slider UI whose gradient runs through that swatch's color, or
 * from white to black for gray swatches. updatePanel searches every swatch and slider position for
 * the closest match to the current color, selects that swatch and moves the slider to it. Clicks
 * on swatches and slider moves feed back through setColor, which notifies change listeners.
 * install links the palette both ways with an editor's observable color. Subclasses supply
 * createSwatch and the layout.
 */
package com.t4l.editor.gui;

import com.obberex.plaf.FocusArrowListener;
import com.t4l.awt.MiscAWT;
import com.t4l.i18n.Localizable;
import com.t4l.plaf.TouchableColorSliderUI;
import com.t4l.prefs.PreferenceManager;
import com.t4l.util.StringTokenizer;
import com.t4l.util.Strings;

import java.awt.Color;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

abstract class VariableLightnessPalette extends JPanel implements Localizable {


    private static final long serialVersionUID = 1L;


    /**
     * Thumb size passed to each slider UI; the subclasses also use half of it as side insets so
     * the swatches line up with the slider's travel.
     */
    protected static int touchableSliderThumbSize = 20;

    
    
    /**
     * Swatch whose foreground is its color. Mouse presses, Space and Enter all call doClick, and
     * focus changes repaint so the focus mark appears or disappears.
     */
    abstract class ColorSwatch extends JComponent implements Localizable {


    private static final long serialVersionUID = 1L;
    
    boolean selected = false;
    
    TouchableColorSliderUI sliderUI;
    
    public ColorSwatch(Color c) {
            setForeground(c);
            
            addKeyListener(new FocusArrowListener());
            addMouseListener(new MouseAdapter() {
                public void mousePressed(MouseEvent e) {
                    ColorSwatch.this.doClick();
                }
            });
            addKeyListener(new KeyAdapter() {
                public void keyPressed(KeyEvent e) {
                    if (e.getKeyCode() == e.VK_SPACE || e.getKeyCode() == e.VK_ENTER) {
                        doClick();
                    }
                }
            });
            addFocusListener(new FocusListener() {
                public void focusGained(FocusEvent e) {
                    repaint();
                }
                public void focusLost(FocusEvent e) {
                    repaint();
                }
            });
            
            float[] hsb = new float[3];
            Color.RGBtoHSB(c.getRed(),c.getGreen(),c.getBlue(),hsb);
            // A saturation below 0.02 means a gray, which gets a white-to-black gradient. Any
            // other color gets three stops: a blend toward white, the color itself at the middle,
            // and a blend toward black.
            if (hsb[1] < .02) { // black or white (gray)
                sliderUI = new TouchableColorSliderUI(slider,new float[] {0,1},new Color[] {Color.white,Color.black},touchableSliderThumbSize);
            } else {
                
                Color light = MiscAWT.blendColors(Color.white,c,0.4f);
                Color dark = MiscAWT.blendColors(Color.black,c,.4f);
                sliderUI = new TouchableColorSliderUI(slider,new float[] {0,.5f,1},new Color[]{light,c,dark},touchableSliderThumbSize);
            }
        }

        /**
         * Uses the current foreground, which updatePanel may have replaced with a lighter or
         * darker shade, so a click can pick that shade and not the base color.
         */
        public void doClick() {
             setColor(getForeground());
             
        }

        
        
        /**
         * Names the swatch by the nearest of ten reference colors, using squared RGB distance. For
         * example, 0xFF0000 is 1681 from red (0xD60000) and 14884 from orange, so it takes red's
         * localized text. On a tie, whichever entry the Hashtable enumerates first wins.
         */
        public void updateLocale(Locale l) {
            Color c = getForeground();
            Hashtable<Color,String> table = new Hashtable<Color,String>();
            table.put(new Color(0xd60000),"red");
            table.put(new Color(0xff7a00),"orange");
            table.put(new Color(0xfff500),"yellow");
            table.put(new Color(0x00ff01),"green");
            table.put(new Color(0x01ffff),"cyan");
            table.put(new Color(0x0000fe),"blue");
            table.put(new Color(0xfa00ff),"violet");
            table.put(new Color(0xdbae59),"brown");
            table.put(new Color(0xffffff),"white");
            table.put(new Color(0),"black");
            
            int minError = Integer.MAX_VALUE;
            String name = null;
            for (Enumeration<Color> e = table.keys(); e.hasMoreElements(); ) {
                Color key = e.nextElement();
                int error = (key.getRed()-c.getRed())*(key.getRed()-c.getRed())
                       + (key.getGreen()-c.getGreen())*(key.getGreen()-c.getGreen())
                       + (key.getBlue()-c.getBlue())*(key.getBlue()-c.getBlue());
                if (error < minError) {
                    minError = error;
                    name = table.get(key);
                }
            }
            setToolTipText(Strings.Get(name));
        }

        public void setSelected(boolean b) {
            if (selected == b) return;
            selected = b;
            repaint();
        }
        public boolean isSelected() {
            return selected;
        }
    };
    
    Color[] primaryColors = parseColors();
    ColorSwatch[] primarySwatches;
    ColorSwatch blackSwatch = createSwatch(Color.black);
    ColorSwatch whiteSwatch = createSwatch(Color.white);
    ColorSwatch[] allSwatches;
    
    JSlider slider = new JSlider();
    
    private int adjustingSlider = 0;
    private int adjustingColorFromObservable = 0;
    
    /**
     * Links the palette and the editor both ways. While an editor color is being applied, the
     * counter makes the palette's change listener skip pushing that same color back through
     * setPaint. Paints that are not Colors are ignored.
     */
    public void install(final AbstractColorObservableEditor editor) {
    	editor.getObservable().addObserver(new Observer() {
    		public void update(Observable observable, Object newPaint) {
    			if (!(newPaint instanceof Color)) return;
    			synchronized(this) {
    				adjustingColorFromObservable++;
    				try {
    					setColor((Color)newPaint);
    				} finally {
    					adjustingColorFromObservable--;
    				}
    			}
    			// no need to call updatePanel(),it is called by setColor()
    		}
    	});
    	this.addChangeListener(new ChangeListener() { // in case the color is changed by the user
    		public void stateChanged(ChangeEvent e) {
    			synchronized(this) {
    				if (adjustingColorFromObservable > 0) return;
    				editor.setPaint(VariableLightnessPalette.this.getColor());
    			}
    		}
    	});
    }
    
    
    Vector<ChangeListener> listeners = new Vector<ChangeListener>();
    
    Color currentColor = Color.black;
    
    public VariableLightnessPalette() {
        
        
        // allSwatches holds the primaries in order, then white at length-2 and black last;
        // updatePanel's search and the subclasses' layout both rely on this array.
        primarySwatches = new ColorSwatch[primaryColors.length];
        for (int i = 0; i < primarySwatches.length; i++) {
            primarySwatches[i] = createSwatch(primaryColors[i]);
        }
        allSwatches = new ColorSwatch[primarySwatches.length+2];
        System.arraycopy(primarySwatches,0,allSwatches,0,primarySwatches.length);
        allSwatches[allSwatches.length-2] = whiteSwatch;
        allSwatches[allSwatches.length-1] = blackSwatch;
        
        setOpaque(false);
        
        updatePanel();
        
        slider.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                // adjustingSlider is above zero only while updatePanel sets the slider value, so
                // this skips that echo. Otherwise the slider value is mapped through the current
                // slider UI's gradient to a color.
                if (adjustingSlider > 0) return;
                int value = slider.getValue();
                TouchableColorSliderUI sliderUI = (TouchableColorSliderUI)slider.getUI();
                Color color = sliderUI.getColor(slider,value);
                setColor(color);
            }
        });

        slider.putClientProperty("standardize", Boolean.FALSE);
        slider.setOpaque(false);
        
        blackSwatch.doClick();
        
    }
    
    public Color getColor() {
    	return currentColor;
    }

    /**
     * Null is rejected, and a color equal to the current one returns without firing listeners or
     * updating the panel. Listeners are notified before the swatches and slider are updated.
     */
    public void setColor(Color c) {
    	if (c == null) throw new NullPointerException();
        if (currentColor.equals(c)) return;
    	currentColor = c;
        fireChangeListeners();
        updatePanel();
    }
    
    public void addChangeListener(ChangeListener l) {
        // A listener already registered is not added a second time.
        if (listeners.contains(l)) return;
        listeners.add(l);
    }
    
    public void removeChangeListener(ChangeListener l) {
        listeners.remove(l);
    }
    
    /**
     * Each listener gets a new event. An exception from one listener is printed and the loop goes
     * on, so later listeners are still notified.
     */
    protected void fireChangeListeners() {
        for (int i = 0; i < listeners.size(); i++) {
        	ChangeListener l = listeners.get(i);
            try {
                l.stateChanged(new ChangeEvent(this));
            } catch (Exception e) {
            	e.printStackTrace();
            }
        }
    }
    
    protected abstract ColorSwatch createSwatch(Color c);
    
    /**
     * Searches every swatch and every slider value. With the default 0 to 100 range and ten
     * swatches, that is 1010 colors. The strict comparison keeps the first match on ties. The
     * largest possible error, 3*255*255, is below Integer.MAX_VALUE, so a best index is always
     * found.
     */
    public void updatePanel() {
        
        int bestSwatchIndex = -1;
        int bestSliderValue = -1;
        
        int minError = Integer.MAX_VALUE;
        
        Color currentColor = getColor();
        
        // find the swatch and slider value whose color is closest to the current color
        for (int i = 0; i < allSwatches.length; i++) {
            for (int j = slider.getMinimum(); j <= slider.getMaximum(); j++) {
                Color c = allSwatches[i].sliderUI.getColor(slider,j);
                int error = (c.getRed()-currentColor.getRed())*(c.getRed()-currentColor.getRed())
                + (c.getGreen()-currentColor.getGreen())*(c.getGreen()-currentColor.getGreen())
                + (c.getBlue()-currentColor.getBlue())*(c.getBlue()-currentColor.getBlue());
                if (error < minError) {
                    bestSwatchIndex = i;
                    bestSliderValue = j;
                    minError = error;
                    
                }
            }
        }
        
        for (int i = 0; i < allSwatches.length; i++) {
            allSwatches[i].setSelected(i == bestSwatchIndex);
        }
        
        // For a gray match, black or white is picked by the lowest RGB byte, which is blue. For
        // example, 0x808080 has 128 and selects black, while 0x818181 selects white.
        if (allSwatches[bestSwatchIndex] == blackSwatch || allSwatches[bestSwatchIndex] == whiteSwatch) {
            int rgb = currentColor.getRGB() & 0xFF;
            whiteSwatch.setSelected(rgb <= 128 ? false : true);
            blackSwatch.setSelected(rgb <= 128 ? true : false);
        } else {
            // The matched primary swatch takes on the exact current color, so it shows the chosen
            // shade.
            allSwatches[bestSwatchIndex].setForeground(currentColor);
        }
        
        if (slider.getUI() != allSwatches[bestSwatchIndex].sliderUI) {
            slider.setUI(allSwatches[bestSwatchIndex].sliderUI);
        }
        
        // The counter tells the slider listener to ignore this change, so the snapped slider value
        // is not turned back into a slightly different color through setColor.
        adjustingSlider++;
        try {
        	slider.setValue(bestSliderValue);
        } finally {
        	adjustingSlider--;
        }
    }
    
    protected Color[] parseColors() {
        String defaultColors = "0xD60000 0xFF7A00 0xFFF500 0x00FF01 0x01FFFF 0x0000FE 0xFA00FF 0xDBAE59";
        // Reads the color list from roaming preferences. If parsing throws for any reason, the
        // error is printed and the built-in default list is parsed instead.
        String colors = PreferenceManager.roaming.getString("touchscreenPalette.colors",defaultColors);
        try {
            return parseColors(colors);
        } catch (Exception e) {
            e.printStackTrace();
            return parseColors(defaultColors);
        }
    }
    
    /**
     * Each token may start with a lowercase "0x", and the rest is read as hexadecimal. new
     * Color(int) ignores the top byte, so "D60000" gives an opaque 0xD60000. A token that fails to
     * parse, such as "0XFF" or "FFD60000" (too large for an int), is printed to stderr and the
     * exception is rethrown. An empty list gives an empty array.
     */
    protected Color[] parseColors(String hexList) {
        StringTokenizer st = new StringTokenizer(hexList);
        Vector<Color> colors = new Vector<Color>(8);
        while (st.hasMoreTokens()) {
            String s = st.nextToken();
            try {
                if (s.startsWith("0x")) {
                    s = s.substring(2);
                }
                Integer i = Integer.parseInt(s,16);
                colors.add(new Color(i.intValue()));
            } catch (RuntimeException e) {
                System.err.println("\""+s+"\"");
                throw e;
            }
        }
        return colors.toArray(new Color[colors.size()]);
    }

    /**
     * Sets the slider tooltip from the localized string for the palette's slider tip key.
     */
    public void updateLocale(Locale l) {
        slider.setToolTipText(Strings.Get("TouchscreenPalette.sliderTip"));
    }

}
