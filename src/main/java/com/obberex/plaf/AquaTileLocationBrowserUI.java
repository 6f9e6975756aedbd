package com.obberex.plaf;

import com.obberex.swing.io.LocationBrowser;

import java.awt.Color;

/** Tiles on a plain white background, as in the Mac's file dialogs. */
public class AquaTileLocationBrowserUI extends TileLocationBrowserUI {
	public AquaTileLocationBrowserUI(LocationBrowser browser) {
		super(browser);
		list.setBackground(Color.white);
		list.setSelectionBackground(new Color(0x3875d7));
		list.setSelectionForeground(Color.white);
		// The viewport too, so the area past the last tile is white as well.
		scrollPane.getViewport().setBackground(Color.white);
	}
}
