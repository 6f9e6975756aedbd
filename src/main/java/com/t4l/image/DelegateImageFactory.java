/*
 * An ImageFactory whose checkout and checkin forward to the static pool in ImageUtilities, with
 * one flag for each direction that can switch pooling off. With checkin disabled, images are
 * simply dropped. With checkout disabled, every request creates a new image. While the factory is
 * suspended, checkin falls back to the superclass, which stacks the image until resume.
 */
package com.t4l.image;

import java.awt.image.BufferedImage;

public class DelegateImageFactory extends ImageFactory {

	/**
	 * Both flags start true, and the one-argument constructor sets them together.
	 */
	boolean checkinEnabled = true, checkoutEnabled = true;

	public DelegateImageFactory() {
	}

	public DelegateImageFactory(boolean active) {
		checkinEnabled = active;
		checkoutEnabled = active;
	}

	public void setCheckinEnabled(boolean b) {
		checkinEnabled = b;
	}

	public void setCheckoutEnabled(boolean b) {
		checkoutEnabled = b;
	}

	/**
	 * The disabled test comes first, so a suspended factory with checkin off still discards the
	 * image.
	 */
	public void checkinImage(BufferedImage image) {
		if (!checkinEnabled)
			return;
		if (isSuspended()) {
			super.checkinImage(image);
			return;
		}
		ImageUtilities.checkinImage(image);
	}

	/**
	 * Only checkoutEnabled is tested here. When checkout is disabled,
	 * each checkout makes a new image.
	 */
	public BufferedImage checkoutImage(int w, int h, int type, boolean clear) {
		if (!checkoutEnabled)
			return ImageUtilities.createBufferedImage(w, h, type, true);
		return ImageUtilities.checkoutImage(w, h, type, clear);
	}

	public BufferedImage checkoutImage(int w, int h, int type) {
		if (!checkoutEnabled)
			return ImageUtilities.createBufferedImage(w, h, type, true);
		return ImageUtilities.checkoutImage(w, h, type);
	}

	/**
	 * Uses TYPE_INT_ARGB as the default type, the same default the superclass uses.
	 */
	public BufferedImage checkoutImage(int w, int h) {
		if (!checkoutEnabled)
			return ImageUtilities.createBufferedImage(w, h, BufferedImage.TYPE_INT_ARGB, true);
		return ImageUtilities.checkoutImage(w, h);
	}

}
