/*
 * Starts the program, runs the add-text action on the event thread as a menu would, and polls the
 * inspector's scroll pane until its view contains a showing combo box, which marks the text
 * options as present. It then checks that the view's preferred width is no larger than the
 * viewport's width.
 */
package com.t4l.ib.pixie;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Frame;
import java.awt.event.ActionEvent;

import javax.swing.JComboBox;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import org.junit.Test;

/** With a text box added and selected, Pixie's text options fit the inspector's width. */
public class TextOptionsWidthTest {

	@Test
	public void textOptionsFitTheInspector() throws Exception {
		Pixie.main(new String[0]);
		PixieFrame frame = null;
		for (int i = 0; i < 400 && frame == null; i++) {
			for (Frame f : Frame.getFrames())
				if (f instanceof PixieFrame && f.isShowing())
					frame = (PixieFrame) f;
			Thread.sleep(50);
		}
		assertNotNull("the main window opens", frame);
		PixieFrame shown = frame;
		// The action is called directly with an event whose id is 0 and whose command is null, so
		// no menu has to be found or clicked.
		SwingUtilities.invokeAndWait(() -> shown.actions.addText.actionPerformed(new ActionEvent(shown.actions.addText, 0, null)));
		// The inspector's first child is taken to be the scroll pane; if it is some other
		// component, the cast throws.
		JScrollPane pane = (JScrollPane) shown.getInspector().getComponent(0);
		int[] widths = new int[2];
		// `widths[0]` stays 0 until a combo box shows, so the loop ends on the first success or
		// after 200 tries at 100 ms.
		for (int i = 0; i < 200 && widths[0] == 0; i++) {
			Thread.sleep(100);
			SwingUtilities.invokeAndWait(() -> {
				Component view = pane.getViewport().getView();
				if (showsComboBox(view)) {
					widths[0] = view.getPreferredSize().width;
					widths[1] = pane.getViewport().getWidth();
				}
			});
		}
		assertTrue("the text options show", widths[0] > 0);
		assertTrue("text options " + widths[0] + " wide in an inspector " + widths[1] + " wide", widths[0] <= widths[1]);
	}

	/**
	 * Searches the tree depth-first; `isShowing` leaves out combo boxes that sit in hidden parts
	 * of the view.
	 */
	static boolean showsComboBox(Component c) {
		if (c instanceof JComboBox && c.isShowing()) return true;
		if (c instanceof java.awt.Container)
			for (Component k : ((java.awt.Container) c).getComponents())
				if (showsComboBox(k)) return true;
		return false;
	}
}
