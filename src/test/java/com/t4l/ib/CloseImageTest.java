/*
 * Makes a new image and draws a brush stroke on it, so it has unsaved changes, then closes it and
 * answers No in the save dialog. Closing finishes asynchronously, so the test polls the document
 * count for up to 10 s before checking that no editor is open and the layers panel is empty.
 */
package com.t4l.ib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import org.junit.Test;

import com.t4l.util.Strings;

/** File > Close image on a painted new image, without saving, leaves the layers panel empty. */
public class CloseImageTest {

	@Test
	public void closingTheImageEmptiesTheLayersPanel() throws Exception {
		ImageBlenderSession ib = new ImageBlenderSession();
		ib.newImage();
		ib.perform(ib.frame.actions.brushTool);
		ib.drag(150, 100, 250, 100);
		assertEquals("the layers of the new image show", 1, ib.frame.layersPanel.getComponentCount());
		ib.perform(ib.frame.actions.closeImage);
		// Waits up to 100 tries of 100 ms for a showing button with the localized No text.
		AbstractButton no = ib.find(AbstractButton.class, Strings.Get("MessageDialog.No"), 100);
		assertNotNull("the save changes dialog", no);
		SwingUtilities.invokeAndWait(no::doClick);
		for (int i = 0; i < 100 && ib.frame.getDocumentManager().getDocumentEditorCount() > 0; i++)
			Thread.sleep(100);
		ib.settle();
		assertEquals("no document is open", 0, ib.frame.getDocumentManager().getDocumentEditorCount());
		assertEquals("the layers panel is empty", 0, ib.frame.layersPanel.getComponentCount());
	}
}
