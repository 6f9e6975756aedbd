package com.t4l.visual;

import java.awt.Dimension;
import java.awt.image.BufferedImage;

/**
 * Makes the preview picture of a visual component at a given size.
 */
public interface VisualComponentPreviewMaker {
	public BufferedImage getPreview(VisualComponent c, Dimension d);
}
