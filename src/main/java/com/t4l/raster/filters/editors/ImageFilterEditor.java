package com.t4l.raster.filters.editors;

import com.t4l.raster.filters.ImageFilter;

import javax.swing.JPanel;

/**
 * A panel that edits the settings of one image filter.
 */
public abstract class ImageFilterEditor extends JPanel {
    
    protected ImageFilter filter;
    
    public ImageFilterEditor(ImageFilter filter) {
        this.filter = filter;
    }
    
    public ImageFilter getImageFilter() {
        return filter;
    }
    
    /**
     * Points the editor at another filter and shows its settings.
     */
    public void setImageFilter(ImageFilter filter) {
        this.filter = filter;
        // Subclasses cast filter to their own type in updateControls, so the new filter has to be
        // of that type.
        updateControls();
    }
    
    /**
     * Shows the filter's settings in the controls.
     */
    protected abstract void updateControls();
}
