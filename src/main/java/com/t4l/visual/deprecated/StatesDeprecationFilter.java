/*
 * Converts legacy per-state settings for the rollover and pressed looks into look filters and
 * opacity, then clears the legacy values. For each state the stored filter is read first: a
 * MultiFilter is installed as is, an array is handled filter by filter, and a one-element array is
 * treated as its only element. The separate alpha value is applied afterwards, so it overrides any
 * opacity taken from an Opacity filter. Unexpected types throw only while debugging; otherwise
 * they are dropped when the value is cleared.
 */
package com.t4l.visual.deprecated;

import com.t4l.debug.Debugger;
import com.t4l.image.ImageUtilities;
import com.t4l.raster.filters.BrightnessContrast;
import com.t4l.raster.filters.HSLAdjust;
import com.t4l.raster.filters.ImageFilter;
import com.t4l.raster.filters.MultiFilter;
import com.t4l.raster.filters.Opacity;
import com.t4l.raster.looks.Look;
import com.t4l.visual.VisualMember;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

public class StatesDeprecationFilter implements DeprecationFilter {
	public void filter(VisualMember member) {
		// Pass 0 handles ROLLOVER with the rolled_ keys, and pass 1 handles PRESSED with the
		// pressed_ keys.
		for(int j = 0; j < 2; j++) {
			VisualMember.MouseState state = j == 0 ? VisualMember.MouseState.ROLLOVER : VisualMember.MouseState.PRESSED;
			String valueName = j == 0 ? "rolled_filter" : "pressed_filter";
			Object filter = null;

			filter = member.getValue(valueName);
			if (filter != null) {
				if (filter instanceof ImageFilter[] && ((ImageFilter[]) filter).length == 1)
					filter = ((ImageFilter[]) filter)[0];
	
				if (filter instanceof MultiFilter) {
					MultiFilter mfilter = (MultiFilter) filter;
					member.getLook(state).getImageFilter().setFilter(mfilter);
				} else if (filter instanceof ImageFilter[]) {
					ImageFilter [] filters = (ImageFilter[]) filter;
					
					for(int i = 0; i < filters.length; i++) {
						if (filters[i] instanceof Opacity) {
							Opacity o = (Opacity) filters[i];
							member.getLook(state).getImageFilter().setOpacity(o.getAmount());
						} else if (filters[i] instanceof BrightnessContrast) {
							BrightnessContrast bc = (BrightnessContrast) filters[i];
							// Rescales with x*2-1, so 0.5 becomes 0 and 1 becomes 1.
							MultiFilter o = new MultiFilter(0, bc.getBrightness() * 2 - 1, bc.getContrast() * 2 - 1, 0, 0,  0, 0);
							Look look = member.getLook(state);
							look.setFilter(o);
						} else if (filters[i] instanceof HSLAdjust) {
							HSLAdjust h = (HSLAdjust) filters[i];
							MultiFilter o = new MultiFilter(0, h.getLig(), 0, h.getHue(), h.getSat(), 0, 0);
							Look look = member.getLook(state);
							look.setFilter(o);
						} else {
							// Any other filter is baked in: the member is painted into a pooled
							// image one pixel larger than its bounds, then filtered and stored as
							// the look's image.
							BufferedImage original = null;
	
							Rectangle r = member.getBounds().getBounds();
							original = ImageUtilities.checkoutImage((int) (r.getWidth() + 1), (int) (r.getHeight() + 1), BufferedImage.TYPE_INT_ARGB, true);
							Graphics2D g = original.createGraphics();
							g.translate(-r.x, -r.y);
							member.paintMember(0, g);
							g.dispose();
	
							BufferedImage filtered = filters[i].filter(original);
							// A filter that returns a new image leaves the pooled original unused,
							// so it goes back to the pool at once.
							if (filtered != original) {
								ImageUtilities.checkinImage(original);
								original = filtered;
							}
							MultiFilter o = new MultiFilter();
							o.setImage(original);
							ImageUtilities.checkinImage(original);
	
							Look look = member.getLook(state);
							look.setFilter(o);
						}
					}
				}  else if (Debugger.isDebugging()) {
					throw new RuntimeException("unexpected filter: " + filter.getClass().getName());
				}
			}
	
			member.setValue(valueName, null);
			
			valueName = j == 0 ? "rolled_alpha" : "pressed_alpha";
			Object alpha = member.getValue(valueName);
			if (alpha != null) {
				if (alpha instanceof Number) {
					float k = ((Number) alpha).floatValue();
					member.getLook(state).getImageFilter().setOpacity(k);
				} else if (Debugger.isDebugging()) {
					throw new RuntimeException("unexpected alpha: " + alpha.getClass().getName());
				}
			}
			
			member.setValue(valueName, null);
		}
	}
}
