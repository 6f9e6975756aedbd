/*
 * Drives an ImageBlenderSession through a new image and the text tool, waits for a VisualTextBox
 * to lead the selection, then compares the preferred width of the inspector's scrolled view with
 * its viewport width on the event thread.
 */
package com.t4l.ib;

import static org.junit.Assert.assertTrue;

import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import org.junit.Test;

import com.t4l.visual.VisualTextBox;

/** With a text box added and selected, ImageBlender's text options fit the inspector's width. */
public class TextOptionsWidthTest {

	@Test
	public void textOptionsFitTheInspector() throws Exception {
		ImageBlenderSession ib = new ImageBlenderSession();
		ib.newImage();
		ib.perform(ib.frame.actions.textTool);
		// Polls up to 100 times at 100 ms, about ten seconds; the assertion below fails if the box
		// never appears.
		for (int i = 0; i < 100 && !(ib.frame.getSelectionModel().getLeadingSelection() instanceof VisualTextBox); i++)
			Thread.sleep(100);
		assertTrue("a text box is selected", ib.frame.getSelectionModel().getLeadingSelection() instanceof VisualTextBox);
		ib.settle();
		JScrollPane pane = (JScrollPane) ib.frame.inspector.getComponent(0);
		// An array lets the event-thread lambda hand both widths back.
		int[] widths = new int[2];
		SwingUtilities.invokeAndWait(() -> {
			widths[0] = pane.getViewport().getView().getPreferredSize().width;
			widths[1] = pane.getViewport().getWidth();
		});
		assertTrue("text options " + widths[0] + " wide in an inspector " + widths[1] + " wide", widths[0] <= widths[1]);
	}
}
