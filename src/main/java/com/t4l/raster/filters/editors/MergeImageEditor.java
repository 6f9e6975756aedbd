/*
 * Ties a 0-100 slider to a MergeImage's alpha. updateControls shows alpha times 100, rounded; the
 * listener writes the slider value divided by 100.
 */
package com.t4l.raster.filters.editors;

import com.t4l.raster.filters.MergeImage;

import java.awt.BorderLayout;

import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A slider for the opacity of a MergeImage (0-100 percent).
 */
public class MergeImageEditor extends ImageFilterEditor {
    
    JSlider slider = new JSlider(0, 100);
    
    public MergeImageEditor(MergeImage merge) {
        super(merge);
        setLayout(new BorderLayout());
        add(slider, BorderLayout.CENTER);
        // The listener is added after this call, so the first value shown is not written back to
        // the MergeImage.
        updateControls();
        slider.addChangeListener(new ChangeListener() {
            // The cast requires that any filter later given through setImageFilter is still a
            // MergeImage.
            public void stateChanged(ChangeEvent e) {
                ((MergeImage) filter).setAlpha(slider.getValue() / 100f);
            }
        });
    }
    
    protected void updateControls() {
        slider.setValue(Math.round(((MergeImage) filter).getAlpha() * 100));
    }
}
