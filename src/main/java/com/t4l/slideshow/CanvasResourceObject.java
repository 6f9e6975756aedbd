/*
 * Wraps a VisualCanvas as a single library resource whose label shows the canvas name and a
 * thumbnail preview. The object and its CanvasResourceLabel refer to each other. The label
 * forwards name, preview and update queries to the object, and the object asks the label for the
 * icon size at which to render the thumbnail. The preview is always reported as up to date, and
 * updatePreview does no work.
 */
package com.t4l.slideshow;

import com.t4l.swing.ResourceLabel;
import com.t4l.swing.library.AbstractSingleResourceObject;
import com.t4l.visual.VisualCanvas;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.image.BufferedImage;

import javax.swing.Icon;

class CanvasResourceObject extends AbstractSingleResourceObject {
	ResourceLabel canvasResourceLabel;
	
	/**
	 * Its icon paints nothing and only reports the label's icon size; the image comes from the
	 * object's getPreview.
	 */
	private static class CanvasResourceLabel extends ResourceLabel {
		CanvasResourceObject sourceObject;

		public CanvasResourceLabel(CanvasResourceObject o) {
			this.sourceObject = o;
		}

		Icon dummyIcon = new Icon() {
			public int getIconHeight() { return getIconSize().height; }
			public int getIconWidth() { return getIconSize().width; }
			public void paintIcon(Component c, Graphics g, int x, int y) { } 
		};
		public Icon getIcon() { return dummyIcon; }
		
		public Object getObject() {	return sourceObject; }
		public BufferedImage getPreview() { return sourceObject.getPreview(); }
		public String getText() {
			if(sourceObject == null)
				return null;
			return sourceObject.getName();
		}
		protected boolean _isContainer() { return false; }
		public boolean isUpdated() { return sourceObject.isPreviewUpToDate(); }
		public boolean updateIcon() { return sourceObject.updatePreview(); }
	}
	
    private final VisualCanvas canvas;
	
	public String  getName() { return getCanvas().getName(); }
	public VisualCanvas getCanvas() { return canvas; }
    public Object getObject() { return getCanvas(); }
    public boolean isPreviewUpToDate() { return true; }
    public boolean updatePreview() { return true; }

	
	protected Dimension getIconSize() {
		return canvasResourceLabel.getIconSize();
	}

	protected BufferedImage getPreview() {
		return getThumbnail(getIconSize(), false);
	}
	
	final protected BufferedImage getThumbnail(Dimension size, boolean forceDimensions) {
		BufferedImage thumbnail;
		
		thumbnail = getCanvas().getThumbnail(null, size, false);
		return thumbnail;
	}
	
	public ResourceLabel getResourceLabel() {
		return canvasResourceLabel;
	}
	
	/**
	 * The label is created after canvas is set, because the label's queries read back through this
	 * object.
	 */
	public CanvasResourceObject(VisualCanvas c) {
		this.canvas = c;
		canvasResourceLabel = new CanvasResourceLabel(this);
	}
	
	public String getLibraryKey() { return null; }
	
}
