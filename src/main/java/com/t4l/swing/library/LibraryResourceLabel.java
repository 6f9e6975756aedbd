package com.t4l.swing.library;

import com.t4l.i18n.LocalizedMenuItem;

import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

/**
 * A library list entry that can give its resource object, preview and extra menu items.
 */
public interface LibraryResourceLabel {
	public abstract ResourceObject getLibraryObject();

	public abstract String getText();

	public abstract void dispatchEvent(MouseEvent me);

	public abstract boolean isEnabled();

	public abstract BufferedImage getPreview();

	public abstract void setPreviewing(boolean val);

	/**
	 * If a LibraryResourceLabel wants to add menu items to the contextual
	 * menu, return them here.
	 * 
	 * @return The array of menuItems
	 */
	public LocalizedMenuItem[] getContextualMenuItems();

	/**
	 * Return whether this label can be dragged from.
	 */
	public boolean isDraggable();
}
