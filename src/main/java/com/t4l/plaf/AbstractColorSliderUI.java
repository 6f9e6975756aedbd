/*
 * Paints a slider track as a multi-stop color gradient and maps slider values to the matching
 * blended color. setColors checks and copies the stops that getTrackPaint turns into a gradient
 * paint and getColor searches by segment. With autoSnap on, installUI replaces the basic track
 * listener with snapListener, so a press or drag sets the value at the pointer directly.
 */
package com.t4l.plaf;

import com.sun.glf.goodies.GradientPaintExt;
import com.t4l.TechnicalException;
import com.t4l.awt.MiscAWT;

import java.awt.Color;
import java.awt.Paint;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;

import javax.swing.JComponent;
import javax.swing.JSlider;
import javax.swing.event.MouseInputAdapter;
import javax.swing.event.MouseInputListener;
import javax.swing.plaf.basic.BasicSliderUI;

/** Uses multiple colors in JSlider track. <code>colors</code> and <code>weights</code>
 * specify the gradient to use.
 *
 * <p>When so specified, you may also use the autoSnap feature to have the value
 * jump straight to the position that is clicked or dragged to.
 */
public abstract class AbstractColorSliderUI extends BasicSliderUI
{
    Color [] colors;
    /**
     * Stop positions paired by index with colors; setColors stores them rescaled so the lowest is
     * 0 and the highest 1.
     */
    float [] weights;
    boolean autoSnap;

    public AbstractColorSliderUI(JSlider slider, float [] weights, Color [] colors, boolean autoSnap) {
        super(slider);
        setColors(colors,weights);
        this.slider=slider;
        this.autoSnap = autoSnap;
    }

    public AbstractColorSliderUI(JSlider slider, Color startColor, Color endColor, boolean autoSnap) {
        // Two stops with weights {0, 1}: startColor at the minimum, endColor at the maximum.
        this(slider,new float [] {0,1},new Color [] { startColor, endColor }, autoSnap);
    }

    /**
     * Throws IllegalArgumentException unless the lengths match and the weights start at 0 and end
     * at 1; both arrays are copied, so later edits to the caller's arrays have no effect.
     */
    public void setColors(Color [] colors, float [] weights) {
        if (colors.length != weights.length)
            throw new IllegalArgumentException();
        if (weights[0]!=0)
            throw new IllegalArgumentException();
        if (weights[weights.length-1]!=1)
            throw new IllegalArgumentException();

        this.weights = new float [ weights.length ];
        float max=Float.MIN_VALUE;
        float min=Float.MAX_VALUE;
        // Each weight becomes (w - min) / (max - min); with endpoints 0 and 1 and no weight
        // outside them, {0, 0.3, 1} stays unchanged.
        for (int i=0; i<weights.length; i++) {
            max = Math.max(max,weights[i]);
            min = Math.min(min,weights[i]);
        }
        for (int i=0; i<weights.length; i++)
        {
            this.weights[i] = (weights[i]-min)/(max-min);
        }

        this.colors = new Color[colors.length];
        for (int i=0; i<colors.length; i++)
            this.colors[i] = colors[i];

            if (slider!=null)
                slider.repaint();
    }

    public void installUI( JComponent c )
    {
        // super.installUI installs trackListener, so the swap below must come after it.
        super.installUI(c);
        if (autoSnap && c instanceof JSlider)
        {
            c.removeMouseListener( trackListener );
            c.removeMouseMotionListener( trackListener );
            c.addMouseListener(snapListener);
            c.addMouseMotionListener(snapListener);
        }
    }

    public void uninstallUI( JComponent c )
    {
        super.uninstallUI(c);
        // Runs even when autoSnap is off; removing a listener that was never added has no effect.
        c.removeMouseListener( snapListener );
        c.removeMouseMotionListener( snapListener );
    }

    /**
     * Turns the pointer position along the slider's axis into a value and sets it, so the thumb
     * jumps there instead of paging; focus is then requested for keyboard use.
     */
    MouseInputListener snapListener = new MouseInputAdapter()
    {
        @Override
        public void mousePressed(MouseEvent e) {
            JSlider slider = (JSlider)e.getSource();
            int value;
            if (slider.getOrientation()==JSlider.HORIZONTAL)
                value = valueForXPosition(e.getPoint().x);
            else
                value = valueForYPosition(e.getPoint().y);
            slider.setValue(value);
            if (!slider.hasFocus())
                slider.requestFocus();
        }
        @Override
        public void mouseDragged( MouseEvent e )
        { mousePressed(e); }
    };

    @Override
	public String toString()
    {
        return "AbstractColorSliderUI[ autoSnap = " + autoSnap + " colors = " + toString(colors)
            + " weights = " + toString(weights) + "]";
    }

    private static String toString(Object [] array)
    {
        StringBuffer sb = new StringBuffer();
        sb.append('[');
        for (int i=0; i<array.length; i++) {
            if (i!=0) sb.append(", ");
            sb.append(array[i]);
        }
        sb.append(']');

        return sb.toString();
    }

    private static String toString(float [] array)
    {
        StringBuffer sb = new StringBuffer();
        sb.append('[');
        for (int i=0; i<array.length; i++) {
            if (i!=0) sb.append(", ");
            sb.append(array[i]);
        }
        sb.append(']');

        return sb.toString();
    }

	/**
	 * Drops the leading 0, so n colors get n-1 fractions: weights {0, 0.5, 1} pass {0.5, 1}.
	 */
	public Paint getTrackPaint(Point2D p2d1, Point2D p2d2) {
        float [] fractions = new float [ weights.length-1 ];
        if (weights[0]!=0)
            throw new RuntimeException("The first weight must be zero.");
        System.arraycopy(weights,1,fractions,0,weights.length-1);
        return new GradientPaintExt(p2d1,p2d2,fractions,this.colors);
    }

    /**
     * Maps value to a fraction of the range, clamped to [0, 1], then blends the two colors of the
     * first enclosing stop pair. Minimum 0, maximum 100, value 75, weights {0, 0.5, 1}: fraction
     * 0.75, pair 1 and 2, local fraction (0.75 - 0.5) / 0.5 = 0.5.
     */
    public Color getColor(JSlider slider, int value) {
        float fraction = value - slider.getMinimum();
        fraction = fraction / (slider.getMaximum() - slider.getMinimum());
        if (fraction<0) fraction=0.0f;
        if (fraction>1) fraction=1.0f;

        for (int i=0; i<weights.length-1; i++)
        {
            if (fraction>=weights[i] && fraction <= weights[i+1])
            {
                float localFraction = (fraction-weights[i])/(weights[i+1]-weights[i]);
                return MiscAWT.blendColors(colors[i],colors[i+1],localFraction);
            }
        }
        // Reached when no pair encloses the fraction, such as the NaN from a zero-width range at
        // its minimum.
        System.err.println(this);
        throw new TechnicalException("fraction = " + fraction);
    }
}
