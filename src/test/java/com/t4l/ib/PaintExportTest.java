/*
 * All tests share one ImageBlenderSession, so the current tool and paint carry over between them.
 * Each test calls newImage, picks a tool through perform, and sets the paint on the event thread
 * with invokeAndWait so it is in place before the drag. It drags in page coordinates, then exports
 * and compares pixels as ARGB hex strings.
 */
package com.t4l.ib;

import static org.junit.Assert.assertEquals;

import java.awt.Color;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

import com.t4l.ib.pixie.PixieJobsTest;
import com.t4l.util.PaintObservable;

/**
 * On a new image, the brush, the eraser and the flood fill change what File > Export image writes; strokes stay
 * where and as sharp as they were painted when the arrow tool trims the layer between them; a swatch paints in the
 * colour picked into it, and a press on it takes that colour again. An export that cannot be written is reported.
 */
public class PaintExportTest {

	static ImageBlenderSession ib;

	@BeforeClass
	public static void start() throws Exception {
		ib = new ImageBlenderSession();
	}

	@Test
	public void brushEraserAndFloodFillShowInTheExport() throws Exception {
		ib.newImage();
		ib.perform(ib.frame.actions.brushTool);
		SwingUtilities.invokeAndWait(() -> PaintObservable.get(ib.frame).setPaint(new Color(232, 73, 0)));
		// This draws eleven horizontal strokes at y = 90, 92, …, 110, so y 100 lies on one of
		// them.
		for (int y = 90; y <= 110; y += 2)
			ib.drag(150, y, 250, y);
		BufferedImage painted = ib.export();
		// ff is the opaque alpha, and e8 49 00 is 232, 73, 0.
		assertEquals("ffe84900", hex(painted, 200, 100));
		assertEquals("ffffffff", hex(painted, 50, 50));

		ib.perform(ib.frame.actions.eraserTool);
		// The vertical eraser drag at x 200 crosses every stroke, but the strokes stay intact at x
		// 170.
		ib.drag(200, 60, 200, 150);
		BufferedImage erased = ib.export();
		for (int y = 90; y <= 110; y++)
			assertEquals("erased at y " + y, "ffffffff", hex(erased, 200, y));
		assertEquals("ffe84900", hex(erased, 170, 100));

		ib.perform(ib.frame.actions.floodTool);
		SwingUtilities.invokeAndWait(() -> PaintObservable.get(ib.frame).setPaint(new Color(72, 226, 255)));
		// A drag that starts and ends at the same point acts as a click. The fill spreads over the
		// white area to (600, 400) and leaves the orange strokes alone.
		ib.drag(60, 40, 60, 40);
		BufferedImage filled = ib.export();
		assertEquals("ff48e2ff", hex(filled, 60, 40));
		assertEquals("ff48e2ff", hex(filled, 600, 400));
		assertEquals("ffe84900", hex(filled, 170, 100));
	}

	@Test
	public void strokesStaySharpAfterTheArrowToolTrimsTheLayer() throws Exception {
		// The test selects the arrow tool first because an earlier test may have left another tool
		// selected.
		ib.perform(ib.frame.actions.arrowTool);
		ib.newImage();
		ib.perform(ib.frame.actions.brushTool);
		SwingUtilities.invokeAndWait(() -> PaintObservable.get(ib.frame).setPaint(new Color(232, 73, 0)));
		ib.drag(150, 100, 250, 100);
		ib.perform(ib.frame.actions.arrowTool);
		ib.perform(ib.frame.actions.brushTool);
		SwingUtilities.invokeAndWait(() -> PaintObservable.get(ib.frame).setPaint(new Color(20, 40, 200)));
		ib.drag(400, 300, 500, 300);
		BufferedImage painted = ib.export();
		assertEquals("ffe84900", hex(painted, 200, 100));
		// 14 28 c8 is 20, 40, 200.
		assertEquals("ff1428c8", hex(painted, 450, 300));
		// Ten pixels below each stroke the image is still white, so the strokes were neither
		// blurred nor shifted.
		assertEquals("ffffffff", hex(painted, 200, 110));
		assertEquals("ffffffff", hex(painted, 450, 310));
	}

	@Test
	public void aSwatchKeepsItsColourWhenAnotherSwatchIsPicked() throws Exception {
		ib.newImage();
		ib.perform(ib.frame.actions.brushTool);
		SwingUtilities.invokeAndWait(() -> {
			ib.frame.colorWell1.doClick();
			ib.frame.colorWell1.setColor(new Color(232, 73, 0), true);
			ib.frame.colorWell4.doClick();
			ib.frame.colorWell4.setColor(new Color(20, 40, 200), true);
			AbstractButton first = ib.frame.colorWell1.getButton();
			first.dispatchEvent(new MouseEvent(first, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(),
					InputEvent.BUTTON1_DOWN_MASK, 5, 5, 1, false, MouseEvent.BUTTON1));
		});
		Thread.sleep(700); // the press also opens the swatch's palette
		SwingUtilities.invokeAndWait(ib.frame.colorWell1::deactivate);
		ib.drag(150, 100, 250, 100);
		// The stroke has well 1's colour, not the colour picked into well 4 last.
		assertEquals("ffe84900", hex(ib.export(), 200, 100));
	}

	@Test
	public void anExportThatCannotBeWrittenIsReported() throws Exception {
		ib.newImage();
		// The "gone" folder is never created, so the file cannot be written.
		File file = new File(Files.createTempDirectory("export").toFile(), "gone/picture.png");
		ib.perform(ib.frame.actions.exportImage);
		JFileChooser chooser = ib.find(JFileChooser.class, null, 100);
		SwingUtilities.invokeAndWait(() -> {
			chooser.setSelectedFile(file);
			chooser.approveSelection();
		});
		// This waits about a minute for the error dialog and fails if none appears; that wait is
		// the test's only check.
		PixieJobsTest.closeErrorMessage();
	}

	static String hex(BufferedImage bi, int x, int y) {
		// getRGB returns packed ARGB; toHexString prints a negative int as eight lowercase digits,
		// so every opaque pixel starts with ff.
		return Integer.toHexString(bi.getRGB(x, y));
	}
}
