/*
 * Ties a 0-100 slider to a Blur's amount. updateControls shows amount times 100, rounded; the
 * listener writes the slider value divided by 100.
 */
package com.t4l.raster.filters.editors;

import com.t4l.raster.filters.Blur;

import java.awt.BorderLayout;

import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A slider for the amount of a Blur (0-100 percent).
 */
public class BlurEditor extends ImageFilterEditor {
    
    JSlider slider = new JSlider(0, 100);
    
    public BlurEditor(Blur blur) {
        super(blur);
        setLayout(new BorderLayout());
        add(slider, BorderLayout.CENTER);
        // This runs before the listener exists, so the first value shown is not written back to
        // the Blur.
        updateControls();
        slider.addChangeListener(new ChangeListener() {
            // The cast requires that any filter later given through setImageFilter is still a
            // Blur.
            public void stateChanged(ChangeEvent e) {
                ((Blur) filter).setAmount(slider.getValue() / 100f);
            }
        });
    }
    
    protected void updateControls() {
        slider.setValue(Math.round(((Blur) filter).getAmount() * 100));
    }
}
