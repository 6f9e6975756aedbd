/*
 * Subclass of FileLabel whose constructors all just forward to the superclass, and whose preview
 * is built by drawing the file or URL as a VisualMember. makePreview hands the previous pooled
 * preview back to the image pool, borrows a new image sized to fit within the maximum preview
 * bounds, paints the member into it scaled, and caches the result. The maximum bounds are the
 * superclass values multiplied by scalePreviewAmount. If no member can be made or any exception
 * occurs, it falls back to the superclass preview.
 */
package com.t4l.swing;

import com.t4l.visual.VisualMember;

public class Tech4LearningFileLabel extends com.t4l.swing.FileLabel{
	/**
	 * Multiplier for both maximum preview dimensions; 1.0 leaves them as the superclass gives
	 * them.
	 */
	double scalePreviewAmount = 1.0;
	
	public Tech4LearningFileLabel(){ super(); }
	public Tech4LearningFileLabel(java.io.File file){ super(file); }	
	public Tech4LearningFileLabel(java.io.File file, com.t4l.util.Strings strings){ super(file, strings); }
	public Tech4LearningFileLabel(java.io.File file, com.t4l.util.Strings strings, boolean showText){ super(file, strings, showText); }
	public Tech4LearningFileLabel(java.io.File file, com.t4l.util.Strings strings, boolean showText, int iconSize){ super(file, strings, showText, iconSize); }
	public Tech4LearningFileLabel(java.io.File file, com.t4l.util.Strings strings, boolean showText, int iconSize, boolean drawBorders){ super(file, strings, showText, iconSize, drawBorders); }
		
	public Tech4LearningFileLabel(java.net.URL url) { super(url); }	
	public Tech4LearningFileLabel(java.net.URL url, com.t4l.util.Strings strings){ super(url, strings); }
	public Tech4LearningFileLabel(java.net.URL url, com.t4l.util.Strings strings, boolean showText){ super(url, strings, showText); }
	public Tech4LearningFileLabel(java.net.URL url, com.t4l.util.Strings strings, boolean showText, int iconSize){ super(url, strings, showText, iconSize); }
	public Tech4LearningFileLabel(java.net.URL url, com.t4l.util.Strings strings, boolean showText, int iconSize, boolean drawBorders){ super(url, strings, showText, iconSize, drawBorders); }

	public Tech4LearningFileLabel(com.t4l.net.ExtendedURL url, com.t4l.util.Strings strings, boolean showText, int iconSize, boolean drawBorders){ super(url, strings, showText, iconSize, drawBorders); }
	public Tech4LearningFileLabel(com.t4l.net.ExtendedURL url){ super(url); }
    
	@Override
	public java.awt.image.BufferedImage makePreview() {
		VisualMember member = null;
		try {
			Object source = null;
			if (file != null) {
				source = file;
			} else if (url != null) {
				source = url.getURL();
			}
			// A file takes precedence over a URL as the source; an empty result array throws,
			// which the catch below turns into the superclass preview.
			VisualMember[] vm = VisualMember.createVisualMember(source, null);
			member = vm[0];
			if (member == null) {
				return super.makePreview();
			}
			// shared placeholder images must not be returned to the image pool
			if (preview != null) {
				if (preview != blankIcon) {
					if (preview != blankIconImage) {
						if (preview != clearIcon) {
							if (preview != bustedIcon) {
								if (preview != folderImageMac) {
									if (preview != folderImageWin) {
										if (preview != folderImage) {
											com.t4l.image.ImageUtilities.checkinImage(preview);
										}
									}
								}
							}
						}
					}
				}
			}

			// Two pixels of padding are added before scaling. Example: a 98x48 member gives
			// 100x50; with a 200x200 maximum, wratio=2.0 and hratio=4.0, so ratio=2.0 and the
			// image becomes 200x100. The compound multiplications truncate back to int.
			int w = member.getWidth() + 2;
			int h = member.getHeight() + 2;
			double wratio = getMaximumPreviewWidth() * 1.0 / (w * 1.0);
			double hratio = getMaximumPreviewHeight() * 1.0 / (h * 1.0);
			double ratio = Math.min(wratio, hratio);
			w *= ratio;
			h *= ratio;
			// A very small ratio, e.g. from a zero maximum, can truncate a side to 0; it is raised
			// to 1 so the pool is never asked for an empty image.
			if (w == 0) {
				w = 1;
			}
			if (h == 0) {
				h = 1;
			}
			// Offsets are the scaled padding (about 2*ratio). Because translate runs after the
			// scale transform, they are divided by ratio so they stay in scaled units.
			int ox = (int)(w - member.getWidth() * ratio);
			int oy = (int)(h - member.getHeight() * ratio);

			// The image borrowed here is the one the next call checks back in above.
			preview = com.t4l.image.ImageUtilities.checkoutImage(w, h, java.awt.Transparency.BITMASK, true);

			java.awt.Graphics2D g2 = preview.createGraphics();
			g2.setRenderingHints(com.t4l.image.ImageUtilities.qualityHints);
			g2.setTransform(java.awt.geom.AffineTransform.getScaleInstance(ratio, ratio));
			g2.translate(ox / ratio, oy / ratio);
			member.paint(g2, true);
			g2.dispose();
			// Images with a side of 1 are not cached.
			if (isUpdated() && !taskDescription.isCancelled() && w > 1 && h > 1) {
				putCachedPreviewImage(this, preview);
			}
			return preview;
		} catch (Exception e) {
			return super.makePreview();
		}
	}
    
	/**
	 * Takes effect the next time the maximum preview sizes are read, e.g. in the next makePreview.
	 */
	public void setScalePreviewAmount(double scalePreviewAmount) {
		this.scalePreviewAmount = scalePreviewAmount;
	}
        
	@Override
	protected int getMaximumPreviewHeight() {
		// The product is truncated: 75 * 0.5 gives 37.
		return (int)(super.getMaximumPreviewHeight() * scalePreviewAmount);
	}
        
	@Override
	protected int getMaximumPreviewWidth() {
		return (int)(super.getMaximumPreviewWidth() * scalePreviewAmount);
	}
}
