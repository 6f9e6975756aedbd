/*
 * Paints a VisualCanvas as a Paintable while skipping name text boxes: the canvas itself is
 * painted first, then each child member on top of it in child order. Width, height and the three
 * caching calls all pass straight through to the wrapped canvas.
 */
package com.t4l.visual;

import com.t4l.awt.Cacheable;
import com.t4l.awt.Paintable;

import java.awt.Graphics;
import java.awt.Graphics2D;

/**
 * HiddenNamePaintable wraps a VisualCanvas and will paint all the visual members except name text boxes
 * 
 */
public class HiddenNamePaintable implements Paintable, Cacheable {

    VisualCanvas canvas;


    public HiddenNamePaintable(VisualCanvas vc) {
        canvas = vc;
    }


    public VisualCanvas getCanvas() {
        return canvas;
    }


    public void paint(Graphics graphics, boolean topLeft) {
        Graphics2D g = (Graphics2D) graphics;
        paintCanvas(g, canvas);
    }


    /**
     * Every child is cast to VisualMember, so the canvas must hold only members; the loop re-reads
     * the child count on each pass.
     */
    public static void paintCanvas(Graphics2D g, VisualCanvas canvas) {
        // paint the canvas itself
        canvas.paint(g, false, false);

        // paint all of the visual members
        for (int i = 0; i < canvas.getChildCount(); i++) {
            VisualMember m = (VisualMember) canvas.getChildAt(i);
            if (VisualTextBox.isNameTextBox(m)) {
                continue;
            }
            m.paint(g, false);
        }
    }


    public int getWidth() {
        return canvas.getWidth();
    }


    public int getHeight() {
        return canvas.getHeight();
    }


    public void cache() {
        canvas.cache();
    }


    public void uncache() {
        canvas.uncache();
    }


    public boolean isCached() {
        return canvas.isCached();
    }
}
