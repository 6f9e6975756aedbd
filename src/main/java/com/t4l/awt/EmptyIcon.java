package com.t4l.awt;

import com.t4l.i18n.LocalizedImageIcon;

import java.awt.image.BufferedImage;

/** An icon that takes up space and shows nothing (a fully transparent image). */
public class EmptyIcon extends LocalizedImageIcon {
	private static final long serialVersionUID = 1L;

	public EmptyIcon(int width, int height) {
		// BufferedImage rejects a width or height of zero or less, so such sizes become 1 pixel.
		super(new BufferedImage(Math.max(1, width), Math.max(1, height), BufferedImage.TYPE_INT_ARGB));
	}
}
