package com.t4l.mac;

import java.awt.Graphics;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;

/**
 * Stands between a Mac printer job and the Printable that draws the pages, so the
 * job holds no reference to it beyond this one.
 */
public class MacProxyPrintable implements Printable {
	final Printable printable;

	public MacProxyPrintable(Printable printable) {
		this.printable = printable;
	}

	public int print(Graphics g, PageFormat pageFormat, int pageIndex) throws PrinterException {
		// Passes every call through unchanged, including the page index and the returned result.
		return printable.print(g, pageFormat, pageIndex);
	}
}
