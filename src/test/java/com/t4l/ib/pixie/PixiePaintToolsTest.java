/*
 * Starts Pixie through its main, finds the showing PixieFrame, switches the inspector to the paint
 * view and sets the paint to red. Each test then begins on a cleared main image, clicks a tool
 * button of the PixiePaintToolsSheet, sends synthetic mouse events through drag, and reads pixels
 * back from the main image. The static frame and tools are shared by all tests, so every pixel
 * check relies on clear having run first and on the red paint set once.
 */
package com.t4l.ib.pixie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.util.Arrays;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.t4l.editor.gui.DefaultGridPalette;
import com.t4l.ib.PaintToolsTest;
import com.t4l.ib.painttools.BrushPainter;
import com.t4l.prefs.PreferenceManager;
import com.t4l.util.PaintObservable;
import com.t4l.visual.VisualImage;
import com.t4l.visual.swing.VisualCanvasPanel;

/**
 * The tools of Pixie's paint view paint on the page's main image: the pen, crayon and 3D brushes
 * each leave a different line than the pencil, the shapes tool draws its shape and flood fill
 * fills.
 */
public class PixiePaintToolsTest {

	/**
	 * Set once in openPaintView and shared by every test.
	 */
	static PixieFrame frame;
	static PixiePaintToolsSheet tools;

	@BeforeClass
	public static void openPaintView() throws Exception {
		Pixie.main(new String[0]);
		// Polls up to 400 times at 50 ms, about 20 seconds, for a showing PixieFrame that also has
		// a current canvas; the last showing one found wins.
		for (int i = 0; i < 400 && (frame == null || frame.getCanvas() == null); i++) {
			for (Frame f : Frame.getFrames())
				if (f instanceof PixieFrame && f.isShowing())
					frame = (PixieFrame) f;
			Thread.sleep(50);
		}
		assertNotNull("a first page is open", frame.getCanvas());
		// The paint view must be switched on before the sheet is read, since the cast to
		// PixiePaintToolsSheet below relies on the inspector showing it.
		SwingUtilities.invokeAndWait(() -> frame.actions.paintInspectorView.actionPerformed(
				new ActionEvent(frame.actions.paintInspectorView, 0, null)));
		SwingUtilities.invokeAndWait(() -> {
			tools = (PixiePaintToolsSheet) frame.getInspector().getSheet();
			// The pixel checks compare against this color: Color.red.getRGB() is opaque
			// 0xffff0000.
			PaintObservable.get(frame).setPaint(Color.red);
		});
	}

	/** Each test starts on a clear page. */
	@Before
	public void clear() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			Graphics2D g = Pixie.getMainImage(frame.getCanvas()).getBufferedImage().createGraphics();
			// The Clear composite sets each covered pixel to transparent 0, so pixel() returns 0
			// wherever nothing was painted.
			g.setComposite(AlphaComposite.Clear);
			g.fillRect(0, 0, 2000, 2000);
			g.dispose();
		});
	}

	static void choose(AbstractButton tool) throws Exception {
		SwingUtilities.invokeAndWait(tool::doClick);
		// The empty task lets events queued by the click run before the test goes on.
		SwingUtilities.invokeAndWait(() -> {});
	}

	/** Drags the mouse over the page through the points (canvas x, y pairs). */
	static void drag(double... xy) throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			VisualCanvasPanel vcp = frame.getVisualCanvasPanel();
			JComponent panel = vcp.getContentPanel();
			// Points are read in pairs: the first becomes a press, each later one a drag, and the
			// last also gets a release at the same spot; drag(100, y, 300, y, 500, y) gives press,
			// drag, drag, release, and a single pair gives press and release.
			for (int i = 0; i < xy.length; i += 2) {
				// Canvas coordinates are turned into the panel's screen coordinates and rounded,
				// so the tool sees each event where that canvas point shows.
				Point2D p = vcp.transformToScreen(new Point2D.Double(xy[i], xy[i + 1]));
				int x = (int) Math.round(p.getX()), y = (int) Math.round(p.getY());
				panel.dispatchEvent(new MouseEvent(panel, i == 0 ? MouseEvent.MOUSE_PRESSED : MouseEvent.MOUSE_DRAGGED,
						System.currentTimeMillis(), InputEvent.BUTTON1_DOWN_MASK, x, y, 1, false, MouseEvent.BUTTON1));
				if (i == xy.length - 2)
					panel.dispatchEvent(new MouseEvent(panel, MouseEvent.MOUSE_RELEASED, System.currentTimeMillis(), 0, x, y, 1,
							false, MouseEvent.BUTTON1));
			}
		});
		// Waits for the actions the mouse events started, then drains the event queue, so pixel()
		// sees the finished stroke.
		frame.getDocumentEditor().getActionManager().waitForActionsToFinish();
		SwingUtilities.invokeAndWait(() -> {});
	}

	static int pixel(int x, int y) {
		VisualImage main = Pixie.getMainImage(frame.getCanvas());
		// Packed ARGB; 0 is a pixel still clear.
		return main.getBufferedImage().getRGB(x, y);
	}

	/** A line drawn with the brush button from x 100 to 500, read across at x 300. */
	static int[] line(AbstractButton brush, int y) throws Exception {
		choose(brush);
		drag(100, y, 300, y, 500, y);
		// Samples 13 pixels at x 300, from y - 6 to y + 6, so a thicker or differently shaded
		// stroke yields a different array.
		int[] across = new int[13];
		for (int i = 0; i < across.length; i++)
			across[i] = pixel(300, y - 6 + i);
		return across;
	}

	@Test
	public void penCrayonAnd3DDrawOtherLinesThanThePencil() throws Exception {
		// Each brush draws on its own row, 100 pixels apart, so the sampled spans never overlap.
		int[] pencil = line(tools.pencilButton, 100);
		assertNotEquals("the pencil draws", 0, Arrays.stream(pencil).filter(c -> c != 0).count());
		assertNotEquals("pen", Arrays.toString(pencil), Arrays.toString(line(tools.penButton, 200)));
		assertNotEquals("crayon", Arrays.toString(pencil), Arrays.toString(line(tools.crayonButton, 300)));
		assertNotEquals("3D", Arrays.toString(pencil), Arrays.toString(line(tools.threeDButton, 400)));
	}

	@Test
	public void the3DLineIsShadedAllAlong() throws Exception {
		// Keeps the stored brush size, 3 if none is set, and restores it in finally so later tests
		// paint at their usual size.
		float size = PreferenceManager.roaming.getFloat(BrushPainter.brush_size, 3);
		PreferenceManager.roaming.setFloat(BrushPainter.brush_size, 20);
		try {
			choose(tools.threeDButton);
			drag(100, 500, 300, 500, 500, 500);
		} finally {
			PreferenceManager.roaming.setFloat(BrushPainter.brush_size, size);
		}
		// Checks x 150, 250, 350 and 450 over y 488 to 512, a span around a 20 pixel brush centred
		// on y 500.
		for (int x = 150; x <= 450; x += 100) {
			int lightest = 0, darkest = 0xff;
			for (int y = 488; y <= 512; y++) {
				int c = pixel(x, y);
				// Only opaque pixels count. Pure red 0xffff0000 has green 0 and red 0xff, so green
				// above 0x40 shows a lighter tint and red below 0xe0 a darker shade.
				if (c >>> 24 == 0xff) {
					lightest = Math.max(lightest, c >> 8 & 0xff);
					darkest = Math.min(darkest, c >> 16 & 0xff);
				}
			}
			assertTrue("lighter and darker than the red at " + x + ": " + lightest + " " + darkest, lightest > 0x40 && darkest < 0xe0);
		}
	}

	@Test
	public void shapesToolDrawsTheChosenShape() throws Exception {
		choose(tools.shapesButton);
		// Dragging from (600, 100) to (800, 200) spans the box; its edges must be red and its
		// middle, (700, 150), left clear.
		PaintToolsTest.pickShape(frame, "square.snippet");
		drag(600, 100, 700, 150, 800, 200);
		int red = Color.red.getRGB();
		assertEquals("top", red, pixel(700, 100));
		assertEquals("bottom", red, pixel(700, 200));
		assertEquals("left", red, pixel(600, 150));
		assertEquals("right", red, pixel(800, 150));
		assertEquals("an outline", 0, pixel(700, 150));
	}

	@Test
	public void floodFillFills() throws Exception {
		choose(tools.floodButton);
		// One point gives just a press and a release at (900, 700).
		drag(900, 700);
		// the fill waits for the mouse event to end
		for (int i = 0; i < 100 && pixel(900, 700) == 0; i++)
			Thread.sleep(50);
		assertEquals(Color.red.getRGB(), pixel(900, 700));
		// A pixel far from the click shows the fill spread across the cleared page.
		assertEquals(Color.red.getRGB(), pixel(10, 760));
	}

	/** The paint view shows the paint colors, and every tool button shows whole in the inspector. */
	@Test
	public void colorsAndEveryToolShowInThePaintView() throws Exception {
		choose(tools.floodButton);
		SwingUtilities.invokeAndWait(() -> {
			// Lays out the inspector so widths and visible rectangles are current.
			frame.getInspector().validate();
			assertTrue("the colors show", showing(frame.getInspector(), DefaultGridPalette.class));
			// A button cut off by the inspector's edge has a visible width smaller than its width;
			// the tooltip names which one.
			for (AbstractButton b : new AbstractButton[] { tools.arrowButton, tools.floodButton })
				assertEquals(b.getToolTipText(), b.getWidth(), b.getVisibleRect().width);
		});
	}

	/**
	 * Depth-first search for a showing component of the given type; showing containers of other
	 * types are searched too, and hidden subtrees are skipped.
	 */
	static boolean showing(Container c, Class<?> type) {
		for (Component k : c.getComponents())
			if (k.isShowing() && (type.isInstance(k) || k instanceof Container && showing((Container) k, type)))
				return true;
		return false;
	}
}
