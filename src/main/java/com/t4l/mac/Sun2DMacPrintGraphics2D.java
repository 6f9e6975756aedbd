package com.t4l.mac;

import com.obberex.graphics.OptimizedGraphics2D;

import java.awt.Graphics2D;

/**
 * The graphics that printing on a Mac without the Quartz renderer draws through:
 * it passes everything on to the printer's graphics.
 */
public class Sun2DMacPrintGraphics2D extends OptimizedGraphics2D {
	public Sun2DMacPrintGraphics2D(Graphics2D g) {
		// Adds no behavior of its own beyond the superclass.
		super(g);
	}
}
