package com.t4l.text.effects;

import java.awt.Graphics2D;
import java.awt.RenderingHints;

/** Settings shared by the object effects. */
public class BasicObjectEffects {
	/** Asks for antialiased, high quality drawing, as animated members need. */
	public static void setQuality(Graphics2D g) {
		// These hints change g itself and only ask: a Graphics2D may ignore any of them.
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
	}
}
