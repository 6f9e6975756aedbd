/*
 * Opens a 200x150 picture with a reddish rectangle and a blue square, then exports it after each
 * step and compares pixels. The effect buttons are picked by position: first, second and last.
 * Finally a shadow look is applied through a ChangeLookAction performed on the document's action
 * manager.
 */
package com.t4l.ib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.EnumSet;
import java.util.Hashtable;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import org.junit.Test;

import com.t4l.raster.looks.LookConstants;
import com.t4l.visual.VisualMember;
import com.t4l.visual.action.ChangeLookAction;

/** The effects of the Effects tab, and a shadow set as the shadow controls set it, change what File > Export image writes. */
public class EffectExportTest {

	@Test
	public void effectsAndShadowShowInTheExport() throws Exception {
		BufferedImage picture = new BufferedImage(200, 150, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = picture.createGraphics();
		g.setColor(new Color(0xe0, 0x20, 0x20));
		g.fillRect(40, 30, 120, 90);
		g.setColor(Color.blue);
		g.fillRect(90, 65, 20, 20);
		g.dispose();
		File file = File.createTempFile("picture", ".png");
		file.deleteOnExit();
		ImageIO.write(picture, "png", file);

		ImageBlenderSession ib = new ImageBlenderSession(file.getPath());
		BufferedImage before = ib.export();
		// Point (50,40) is inside the reddish rectangle but outside the blue square.
		assertEquals("ffe02020", PaintExportTest.hex(before, 50, 40));

		List<AbstractButton> buttons = ib.frame.effectsPanel.buttons;
		click(ib, buttons.get(0)); // negative
		// Each colour channel is inverted: e0 becomes 1f and 20 becomes df, while alpha stays ff.
		assertEquals("ff1fdfdf", PaintExportTest.hex(ib.export(), 50, 40));

		click(ib, buttons.get(1)); // blur
		BufferedImage blurred = ib.export();
		assertEquals("ffe02020", PaintExportTest.hex(blurred, 50, 40));
		// Point (89,75) is one pixel left of the blue square, which starts at x 90, so blurring
		// changes its colour.
		assertNotEquals(PaintExportTest.hex(before, 89, 75), PaintExportTest.hex(blurred, 89, 75));

		click(ib, buttons.get(buttons.size() - 1)); // remove effects
		BufferedImage removed = ib.export();
		// Every pixel must match the export made before any effect.
		for (int y = 0; y < 150; y++)
			for (int x = 0; x < 200; x++)
				assertEquals(before.getRGB(x, y), removed.getRGB(x, y));

		Hashtable<String, Object> shadow = new Hashtable<String, Object>();
		shadow.put(LookConstants.KEY_EFFECT_ACTIVE, Boolean.TRUE);
		shadow.put(LookConstants.NAME_EFFECT, LookConstants.NAME_SHADOW);
		// Held in an array so the lambda can capture it and the look can be read back afterwards.
		VisualMember[] selection = { (VisualMember) ib.frame.getSelectionModel().getLeadingSelection() };
		SwingUtilities.invokeAndWait(() -> {
			try {
				ib.frame.getDocumentEditor().getActionManager().perform(new ChangeLookAction(
						ib.frame.getDocumentEditor().getActionManager().newActionContext(), selection, shadow,
						EnumSet.allOf(VisualMember.MouseState.class), null));
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		ib.settle();
		// The low byte is the blue channel; (165,125) lies beyond the rectangle's bottom-right
		// corner at (159,119).
		int below = ib.export().getRGB(165, 125) & 0xff;
		assertTrue("shadow below the picture: " + below, below < 0xf0);
		// as the shadow check box reads it back
		assertEquals(Boolean.TRUE, selection[0].getLook(VisualMember.MouseState.DEFAULT).getProperty(LookConstants.KEY_EFFECT_ACTIVE));
	}

	/**
	 * The click runs on the event thread, then settle waits for the actions it started.
	 */
	static void click(ImageBlenderSession ib, AbstractButton b) throws Exception {
		SwingUtilities.invokeAndWait(b::doClick);
		ib.settle();
	}
}
