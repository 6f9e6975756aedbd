/*
 * Wraps a BricAwareAnimation in a ScaledAnimation and passes its count of 2D animations straight
 * through. Each 2D animation it returns keeps the original's animation, duration, files and
 * use-files flag, but draws from copies of the original images resized by this wrapper's scale
 * factors.
 */
package com.t4l.animation;

import com.obberex.image.pixel.Scaling;
import com.t4l.text.effects.BricAnimationGenerator;

import java.awt.image.BufferedImage;
import java.io.File;

/**
 * A ScaledAnimation of a BricAwareAnimation: its 2D animations draw from images scaled by the
 * same factors.
 */
public class ScaledBricAwareAnimation extends ScaledAnimation implements BricAwareAnimation {
	final BricAwareAnimation bricAnimation;

	public ScaledBricAwareAnimation(BricAwareAnimation anim, boolean renderFullSize, int width, int height, boolean forcedDimensions) {
		super(anim, renderFullSize, width, height, forcedDimensions);
		this.bricAnimation = anim;
	}

	public int getBricAnimationCount() {
		return bricAnimation.getBricAnimationCount();
	}

	public BricAnimationGenerator.BricAnimation2DInstance getBricAnimation(int i) {
		final BricAnimationGenerator.BricAnimation2DInstance original = bricAnimation.getBricAnimation(i);
		// The factors are read once here, so the returned instance uses the scale in effect at
		// this call.
		final float sx = getScaleX(), sy = getScaleY();
		return new BricAnimationGenerator.BricAnimation2DInstance(original.getAnimation2D(), original.getDuration(), original.useFiles()) {
			BufferedImage[] scaled;

			public boolean useFiles() {
				return original.useFiles();
			}

			public File[] getFiles() {
				return original.getFiles();
			}

			public BufferedImage[] getImages() {
				// The resized images are made on the first call and cached; later calls return the
				// same array until dispose clears it.
				if (scaled == null) {
					BufferedImage[] images = original.getImages();
					// With no original images nothing is cached, so the next call asks the
					// original again.
					if (images == null) return null;
					scaled = new BufferedImage[images.length];
					for (int j = 0; j < images.length; j++) {
						if (images[j] == null) continue;
						// Each side is rounded and kept at least 1 pixel: a 3-pixel-wide image at
						// sx 0.1 gives round(0.3) = 0, raised to 1. Null slots stay null.
						int w = Math.max(1, Math.round(images[j].getWidth() * sx));
						int h = Math.max(1, Math.round(images[j].getHeight() * sy));
						scaled[j] = Scaling.scale(images[j], w, h);
					}
				}
				return scaled;
			}

			public void dispose() {
				// The cache is dropped before the original is disposed, so a later getImages
				// rebuilds from the original.
				scaled = null;
				original.dispose();
			}
		};
	}
}
