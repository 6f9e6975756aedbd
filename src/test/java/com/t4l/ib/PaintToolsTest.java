/*
 * Opens, through ImageBlender.main, a 200 x 150 picture that is red on its left half and blue on
 * its right. Before each test, reset draws that picture back into layer 0's own image, selects the
 * layer, picks the arrow tool and sets black paint. Tests pick a tool, turn canvas coordinates
 * into screen points with transformToScreen, and dispatch mouse events to the canvas content
 * panel. After waiting on the ActionManager, they read either layer 0's pixels (pixel) or a fresh
 * painting of the whole canvas (shown). reset restores only pixels, not the canvas size or any
 * added layers, so tests that crop or replace the image undo their actions in finally blocks.
 */
package com.t4l.ib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;
import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.SwingUtilities;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.t4l.action.Action;
import com.t4l.action.ActionManager;
import com.t4l.awt.CachingTexturePaint;
import com.t4l.ib.painttools.BrushPainter;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.FileLabel;
import com.t4l.tree.DocumentNode;
import com.t4l.util.PaintObservable;
import com.t4l.visual.ImageSelection;
import com.t4l.visual.VisualImage;
import com.t4l.visual.action.ReplaceImageAction;
import com.t4l.visual.swing.VisualCanvasPanel;

/**
 * ImageBlender's paint tools, each chosen with its tool button and dragged over the canvas, paint
 * into the picture as their names say; Crop image crops the canvas to the marquee; a marquee's
 * pixels are selected, deleted and moved.
 */
public class PaintToolsTest {

	/**
	 * Found by open and shared by every test; layer() and the helpers all read through it.
	 */
	static ImageBlenderFrame frame;

	/** The picture each test starts from: red on the left half, blue on the right. */
	static BufferedImage base() {
		BufferedImage bi = new BufferedImage(200, 150, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = bi.createGraphics();
		g.setColor(Color.red);
		// The split is at x 100: columns 0 to 99 are red, 100 to 199 blue.
		g.fillRect(0, 0, 100, 150);
		g.setColor(Color.blue);
		g.fillRect(100, 0, 100, 150);
		g.dispose();
		return bi;
	}

	@BeforeClass
	public static void open() throws Exception {
		File f = File.createTempFile("paint", ".png");
		f.deleteOnExit();
		ImageIO.write(base(), "png", f);
		ImageBlender.main(new String[] { f.getPath() });
		// Up to 400 rounds of 50 ms, until a showing frame with a canvas is found.
		for (int i = 0; i < 400 && (frame == null || frame.getCanvas() == null); i++) {
			for (Frame w : Frame.getFrames())
				if (w instanceof ImageBlenderFrame && w.isShowing())
					frame = (ImageBlenderFrame) w;
			Thread.sleep(50);
		}
		assertNotNull("the picture opens", frame.getCanvas());
	}

	/**
	 * Assumes child 0 is a VisualImage; the cast throws otherwise.
	 */
	static VisualImage layer() {
		return (VisualImage) frame.getCanvas().getChildAt(0);
	}

	/** Each test starts in the arrow tool with the picture as it was opened, and black paint. */
	@Before
	public void reset() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			frame.arrowButton.doClick();
			Graphics2D g = layer().getBufferedImage().createGraphics();
			// Src copies base's pixels, alpha included, over whatever an earlier test left in the
			// layer.
			g.setComposite(java.awt.AlphaComposite.Src);
			// Draws into the layer's image directly, outside the ActionManager, so no undoable
			// step is recorded.
			g.drawImage(base(), 0, 0, null);
			g.dispose();
			frame.getSelectionModel().setSelection(new DocumentNode[] { layer() });
			// Black matches the BLACK constant that the painting tests check for.
			PaintObservable.get(frame).setPaint(Color.black);
		});
	}

	static void choose(AbstractButton tool) throws Exception {
		SwingUtilities.invokeAndWait(tool::doClick);
		// The empty task runs after anything the click posted to the event queue, so that work is
		// done before the test goes on.
		SwingUtilities.invokeAndWait(() -> {});
	}

	/** Drags the mouse over the canvas through the points (canvas x, y pairs), with the modifiers given. */
	static void drag(int modifiers, double... xy) throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			VisualCanvasPanel vcp = frame.getVisualCanvasPanel();
			JComponent panel = vcp.getContentPanel();
			for (int i = 0; i < xy.length; i += 2) {
				// Canvas points become screen points and are rounded to whole pixels, so at a zoom
				// other than 1 the event can land a fraction of a canvas pixel away.
				Point2D p = vcp.transformToScreen(new Point2D.Double(xy[i], xy[i + 1]));
				// The first pair is the press and the rest are drags; a single pair gives just a
				// press and a release.
				int id = i == 0 ? MouseEvent.MOUSE_PRESSED : MouseEvent.MOUSE_DRAGGED;
				// Press and drag events carry BUTTON1_DOWN_MASK, while the release carries only
				// the given modifiers, as with a real mouse.
				panel.dispatchEvent(new MouseEvent(panel, id, System.currentTimeMillis(), modifiers | InputEvent.BUTTON1_DOWN_MASK,
						(int) Math.round(p.getX()), (int) Math.round(p.getY()), 1, false, MouseEvent.BUTTON1));
				if (i == xy.length - 2)
					panel.dispatchEvent(new MouseEvent(panel, MouseEvent.MOUSE_RELEASED, System.currentTimeMillis(), modifiers,
							(int) Math.round(p.getX()), (int) Math.round(p.getY()), 1, false, MouseEvent.BUTTON1));
			}
		});
		// Waits for the actions the gesture started, then flushes the event queue so repainting
		// and listeners have run.
		frame.getDocumentEditor().getActionManager().waitForActionsToFinish();
		SwingUtilities.invokeAndWait(() -> {});
	}

	static int pixel(int x, int y) {
		// Reads layer 0's own image, so marquee pixels that have not been laid down and other
		// layers do not appear here; shown paints the whole canvas for that.
		return layer().getBufferedImage().getRGB(x, y);
	}

	/**
	 * Opaque ARGB values as getRGB returns them.
	 */
	static final int RED = 0xffff0000, BLUE = 0xff0000ff, BLACK = 0xff000000;

	@Test
	public void lineToolPaintsAStraightLine() throws Exception {
		choose(frame.lineButton);
		// The mouse path is a V from (10, 40) down to (50, 80) and back up to (90, 40), but the
		// line runs straight along y 40 from start to end.
		drag(0, 10, 40, 50, 80, 90, 40);
		// Still one layer: the line is painted into the picture, not added as a layer.
		assertEquals(1, frame.getCanvas().getChildCount());
		assertEquals(BLACK, pixel(50, 40));
		assertEquals(BLACK, pixel(20, 40));
		assertEquals("the line runs straight to the end, not through the mouse's path", RED, pixel(50, 70));
	}

	@Test
	public void gradientRunsFromTheCurrentColorToTheNextSwatch() throws Exception {
		Color[] swatches = frame.getColors();
		choose(frame.gradientButton);
		// A horizontal drag from x 20 to 180; pixels before the start take the first swatch and
		// pixels past the end take the second.
		drag(0, 20, 75, 100, 75, 180, 75);
		assertEquals(swatches[0].getRGB(), pixel(10, 10));
		assertEquals(swatches[1].getRGB(), pixel(190, 140));
		int middle = pixel(100, 10);
		// At x 100, midway along the drag, the colour must differ from both ends.
		assertTrue("between the colors: " + Integer.toHexString(middle), middle != pixel(10, 10) && middle != pixel(190, 140));
	}

	@Test
	public void shapesToolDrawsTheChosenShape() throws Exception {
		choose(frame.shapeButton);
		pickShape(frame, "square.snippet");
		assertTrue("the square is chosen", ((String) frame.getDocumentEditor().get("shape_file", "")).endsWith("square.snippet"));
		// A drag from (20, 20) to (80, 80) puts the square's edges at 20 and 80; the centre (50,
		// 50) stays red because only an outline is drawn.
		drag(0, 20, 20, 50, 50, 80, 80);
		assertEquals("top", BLACK, pixel(50, 20));
		assertEquals("bottom", BLACK, pixel(50, 80));
		assertEquals("left", BLACK, pixel(20, 50));
		assertEquals("right", BLACK, pixel(80, 50));
		assertEquals("an outline", RED, pixel(50, 50));
	}

	@Test
	public void shapesListShowsEachShape() throws Exception {
		choose(frame.shapeButton);
		FileLabel circle = shapeLabel(frame, "/shapes/circle.snippet");
		// The preview is made in the background; waits up to 5 s for isUpdated.
		for (int i = 0; i < 100 && !circle.isUpdated(); i++)
			Thread.sleep(50);
		BufferedImage preview = circle.getPreview();
		assertEquals("the circle's middle", Color.blue.getRGB(), preview.getRGB(preview.getWidth() / 2, preview.getHeight() / 2));
		// An alpha of 0 at (1, 1) shows the corner outside the circle is transparent.
		assertEquals("outside the circle", 0, preview.getRGB(1, 1) >>> 24);
	}

	/**
	 * Searches each JList's model, not just its visible rows; a JList is also a Container, so its
	 * children are searched too.
	 */
	static FileLabel shapeLabel(Component c, String path) {
		if (c instanceof JList)
			for (int i = 0; i < ((JList<?>) c).getModel().getSize(); i++) {
				Object o = ((JList<?>) c).getModel().getElementAt(i);
				if (o instanceof FileLabel && String.valueOf(((FileLabel) o).getURL()).endsWith(path))
					return (FileLabel) o;
			}
		if (c instanceof Container)
			for (Component child : ((Container) c).getComponents()) {
				FileLabel found = shapeLabel(child, path);
				if (found != null)
					return found;
			}
		return null;
	}

	/**
	 * Picks the built-in shape of that file name in the shapes tool's list, as a click does: the
	 * selection settles when the mouse is released.
	 */
	public static void pickShape(Container window, String name) throws Exception {
		// Runs on the event thread because it changes a live list's selection.
		SwingUtilities.invokeAndWait(() -> assertTrue(name + " is listed", pickShape(window, "/shapes/" + name, false)));
	}

	/**
	 * picked is carried through the recursion, and the search goes on after a match, so every
	 * matching entry in every list is selected.
	 */
	static boolean pickShape(Component c, String path, boolean picked) {
		if (c instanceof JList) {
			JList<?> list = (JList<?>) c;
			for (int i = 0; i < list.getModel().getSize(); i++) {
				Object o = list.getModel().getElementAt(i);
				if (o instanceof FileLabel && String.valueOf(((FileLabel) o).getURL()).endsWith(path)) {
					// The selection is made while adjusting, then adjusting is cleared, so
					// listeners see one final non-adjusting change, as after a mouse release.
					list.setValueIsAdjusting(true);
					list.setSelectedIndex(i);
					list.setValueIsAdjusting(false);
					picked = true;
				}
			}
		}
		if (c instanceof Container)
			for (Component child : ((Container) c).getComponents())
				picked = pickShape(child, path, picked);
		return picked;
	}

	@Test
	public void arrowShapeEndsInATip() throws Exception {
		choose(frame.shapeButton);
		pickShape(frame, "plain_arrow.snippet");
		drag(0, 20, 75, 120, 75);
		// The shaft is measured at x 40, near the start; the head is the widest column between 20
		// and 120.
		int shaft = column(40), head = 0;
		for (int x = 20; x <= 120; x++)
			head = Math.max(head, column(x));
		assertTrue("a line is drawn", shaft > 0);
		// With a shaft 3 pixels tall, for example, the head must be at least 7.
		assertTrue("the head is wider than the shaft: " + head + " " + shaft, head > 2 * shaft);
		// x 125 is 5 pixels past the drag's end at 120.
		assertEquals("nothing past the tip", 0, column(125));
	}

	/** How many black pixels the column of the picture holds. */
	static int column(int x) {
		int n = 0;
		for (int y = 0; y < 150; y++)
			n += pixel(x, y) == BLACK ? 1 : 0;
		return n;
	}

	@Test
	public void cloneCopiesFromTheAltClickedSource() throws Exception {
		choose(frame.cloneButton);
		// One point only: a press and release with Alt at (150, 75), in the blue half.
		drag(InputEvent.ALT_DOWN_MASK, 150, 75);
		assertEquals("an Alt-click paints nothing", BLUE, pixel(150, 75));
		// The stroke lies in the red half, so blue at (55, 75) can only have come from the source;
		// (55, 110) is outside the brush and stays red.
		drag(0, 50, 75, 60, 75);
		assertEquals(BLUE, pixel(55, 75));
		assertEquals(RED, pixel(55, 110));
	}

	@Test
	public void gooSmearsPixelsAlongTheStroke() throws Exception {
		choose(frame.gooButton);
		// Drags from x 120 in the blue half, across the boundary at 100, to x 80 in the red half.
		drag(0, 120, 75, 110, 75, 100, 75, 90, 75, 80, 75);
		int smudged = pixel(88, 75);
		assertNotEquals(RED, smudged);
		// The blue channel is the low byte; above 0x40 means a clear amount of blue was carried
		// into red.
		assertTrue("blue carried into the red: " + Integer.toHexString(smudged), (smudged & 0xff) > 0x40);
	}

	@Test
	public void blenderMixesTheColorsItPassesOver() throws Exception {
		choose(frame.blenderButton);
		// A vertical stroke along x 100, where red meets blue.
		drag(0, 100, 40, 100, 60);
		int mixed = pixel(98, 50);
		// Both the red channel (bits 16 to 23) and the blue channel must be non-zero.
		assertTrue("red and blue mixed: " + Integer.toHexString(mixed), (mixed >> 16 & 0xff) > 0 && (mixed & 0xff) > 0);
		// x 60 is 40 pixels from the stroke, outside the blender's reach.
		assertEquals("outside the blender's patch", RED, pixel(60, 50));
	}

	@Test
	public void blenderTintsARedStrokeOnTheClearLayerOfANewPicture() throws Exception {
		// as on a new picture: a red stroke on a clear layer, over the white background
		BufferedImage stroke = new BufferedImage(200, 150, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = stroke.createGraphics();
		g.setColor(Color.red);
		// A 10-pixel red band at y 70 to 79 across the full width; everything else is fully
		// transparent.
		g.fillRect(0, 70, 200, 10);
		g.dispose();
		// chosen first: an action puts the canvas back in the tool it was made in
		choose(frame.blenderButton);
		ActionManager manager = frame.getDocumentEditor().getActionManager();
		// The layer's image is swapped as an undoable action, so undo in the finally block can
		// restore the original.
		ReplaceImageAction picture = new ReplaceImageAction(manager.newActionContext(), layer(), stroke);
		manager.perform(picture);
		manager.waitForAction(picture.getActionID());
		SwingUtilities.invokeAndWait(() -> {});
		try {
			// A vertical drag at x 100 from y 50 to 100, crossing the band.
			drag(0, 100, 50, 100, 100);
			int tints = 0;
			for (int y = 55; y < 95; y++) {
				// red at any alpha shows as a tint between red and white
				int c = pixel(100, y);
				// Each pixel must be fully clear or pure red at some alpha: 0x80ff0000 passes,
				// 0xff800000 fails.
				assertTrue("no dark color at " + y + ": " + Integer.toHexString(c), c >>> 24 == 0 || (c & 0xffffff) == 0xff0000);
				// Counts partly transparent pixels, which are red blended with clear.
				tints += c >>> 24 > 0 && c >>> 24 < 0xff ? 1 : 0;
			}
			// More than 10 of the 40 rows checked (y 55 to 94) must be tinted.
			assertTrue("the red is blended: " + tints, tints > 10);
		} finally {
			// the stroke and the picture
			undo(2);
		}
	}

	/** Undoes the last actions, each carried out in the background. */
	static void undo(int count) throws Exception {
		ActionManager manager = frame.getDocumentEditor().getActionManager();
		for (int i = 0; i < count; i++) {
			Action top = manager.peek();
			// Undo runs in the background, so after each one the loop waits up to 5 s for the top
			// of the stack to change before undoing the next.
			manager.undo();
			for (int j = 0; j < 100 && manager.peek() == top; j++)
				Thread.sleep(50);
		}
		manager.waitForActionsToFinish();
	}

	@Test
	public void effectsToolPaintsTheChosenEffect() throws Exception {
		choose(frame.effectsButton);
		SwingUtilities.invokeAndWait(() -> frame.effectsPanel.buttons.get(0).doClick()); // Negative
		drag(0, 40, 75, 60, 75);
		// Inverting each channel of red 0xffff0000 gives 0xff00ffff.
		assertEquals("red turned cyan", 0xff00ffff, pixel(50, 75));
		assertEquals("only under the brush", RED, pixel(50, 120));
	}

	@Test
	public void textureBrushAtTheLeftEdgePaintsTheWholeDot() throws Exception {
		BufferedImage tile = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = tile.createGraphics();
		g.setColor(Color.green);
		g.fillRect(0, 0, 16, 16);
		g.dispose();
		// The old size, or 3 if none is stored, is restored in finally even when the drag fails.
		float size = PreferenceManager.roaming.getFloat(BrushPainter.brush_size, 3);
		PreferenceManager.roaming.setFloat(BrushPainter.brush_size, 20);
		try {
			SwingUtilities.invokeAndWait(() -> PaintObservable.get(frame).setPaint(new CachingTexturePaint(tile, new Rectangle(0, 0, 16, 16))));
			choose(frame.brushButton);
			// A 20-pixel dot centred at x 2, so most of its left half lies past the image edge.
			drag(0, 2, 75, 2, 76);
		} finally {
			PreferenceManager.roaming.setFloat(BrushPainter.brush_size, size);
		}
		assertNotEquals("textured at the edge", RED, pixel(1, 75));
		// x 8 is 6 pixels right of the centre, inside the dot's radius of 10.
		assertNotEquals("textured right of the centre", RED, pixel(8, 75));
	}

	@Test
	public void airbrushSpraysTheCurrentColor() throws Exception {
		// The airbrush is chosen by calling its action directly rather than a tool button.
		SwingUtilities.invokeAndWait(() -> frame.actions.airbrushTool.actionPerformed(new ActionEvent(frame.actions.airbrushTool, 0, null)));
		drag(0, 40, 75, 60, 75);
		int sprayed = 0;
		for (int y = 60; y < 90; y++)
			for (int x = 30; x < 70; x++)
				if (pixel(x, y) == BLACK) sprayed++;
		// The 40 x 30 window holds 1200 pixels; between 20 and 1200 black ones means specks,
		// neither nothing nor a solid fill.
		assertTrue("specks: " + sprayed, sprayed > 20 && sprayed < 1200);
	}

	/** Draws a marquee with the selection tool and crops the image to it; returns the marquee's bounds. */
	static Rectangle cropToMarquee(double x1, double y1, double x2, double y2) throws Exception {
		choose(frame.selectionButton);
		drag(0, x1, y1, x2, y2);
		// the marquee is made by an action of its own, in the background
		for (int i = 0; i < 100 && !(frame.getSelectionModel().getLeadingSelection() instanceof ImageSelection); i++)
			Thread.sleep(50);
		assertTrue(frame.getSelectionModel().getLeadingSelection() instanceof ImageSelection);
		Rectangle marquee = ((ImageSelection) frame.getSelectionModel().getLeadingSelection()).getShape().getBounds();
		ActionManager manager = frame.getDocumentEditor().getActionManager();
		// The marquee's action must finish before the stack top is recorded; otherwise it could be
		// mistaken for the crop.
		manager.waitForActionsToFinish();
		Action before = manager.peek();
		// The crop shows up as a new top of the stack; the loop waits for it, then for that action
		// to finish.
		SwingUtilities.invokeAndWait(frame.cropItem::doClick);
		for (int i = 0; i < 100 && manager.peek() == before; i++)
			Thread.sleep(50);
		manager.waitForAction(manager.peek().getActionID());
		return marquee;
	}

	/** The canvas shows exactly the pixels of the opened picture that the rectangle holds. */
	static void assertCanvasShows(Rectangle r) {
		// For r = (90, 30, 60, 70), shown(0, 0) must equal base(90, 30), which is red, and
		// shown(10, 0) must equal base(100, 30), which is blue.
		assertEquals(r.width, frame.getCanvas().getWidth());
		assertEquals(r.height, frame.getCanvas().getHeight());
		BufferedImage shown = new BufferedImage(r.width, r.height, BufferedImage.TYPE_INT_ARGB);
		frame.getCanvas().paint(shown);
		for (int y = 0; y < r.height; y++)
			for (int x = 0; x < r.width; x++)
				assertEquals(x + "," + y, base().getRGB(r.x + x, r.y + y), shown.getRGB(x, y));
	}

	@Test
	public void cropImageCropsTheCanvasToTheMarquee() throws Exception {
		ActionManager manager = frame.getDocumentEditor().getActionManager();
		// -1 stays if the finally block never reaches its second undo, so the last assertion then
		// fails.
		int marqueesLeft = -1;
		try {
			Rectangle marquee = cropToMarquee(90, 30, 150, 100);
			// A tolerance of 2 pixels covers rounding between canvas and screen points.
			assertEquals(90, marquee.x, 2);
			assertEquals(30, marquee.y, 2);
			// After the crop, the canvas origin is the marquee's corner, so the picture sits at
			// minus the marquee's offset.
			assertEquals("the picture moves with the canvas", -marquee.x, layer().getBounds().getX(), 0);
			assertEquals(-marquee.y, layer().getBounds().getY(), 0);
			assertCanvasShows(marquee);
			// The inner marquee is in the cropped canvas's coordinates, so it is shifted by the
			// outer marquee before comparing with base.
			Rectangle inner = cropToMarquee(5, 10, 25, 30);
			inner.translate(marquee.x, marquee.y);
			assertCanvasShows(inner);
		} finally {
			// both crops and the marquee between them; each undo is carried out in the background
			for (int i = 0; i < 3; i++) {
				Action top = manager.peek();
				manager.undo();
				for (int j = 0; j < 100 && manager.peek() == top; j++)
					Thread.sleep(50);
				// Read after the second undo, which takes back the inner marquee, and before the
				// first crop is undone; the layer's children are counted as its marquees.
				if (i == 1) {
					manager.waitForActionsToFinish();
					marqueesLeft = layer().getChildCount();
				}
			}
			// Waits up to 5 s for the undone crop to restore the 200-pixel width.
			for (int i = 0; i < 100 && frame.getCanvas().getWidth() != 200; i++)
				Thread.sleep(50);
		}
		assertEquals("Undo brings the canvas back", 200, frame.getCanvas().getWidth());
		assertEquals("Undo takes the inner marquee away after its crop is undone", 0, marqueesLeft);
	}

	/** Chooses the menu item of the action and waits until the action it performs is done. */
	static void menu(AbstractAction item) throws Exception {
		ActionManager manager = frame.getDocumentEditor().getActionManager();
		Action before = manager.peek();
		// Calls the action directly, with no menu item, then waits for a new stack top and for all
		// actions to finish.
		SwingUtilities.invokeAndWait(() -> item.actionPerformed(new ActionEvent(item, ActionEvent.ACTION_PERFORMED, "")));
		for (int i = 0; i < 100 && manager.peek() == before; i++)
			Thread.sleep(50);
		manager.waitForActionsToFinish();
		SwingUtilities.invokeAndWait(() -> {});
	}

	/** The pixel as the canvas shows it. */
	static int shown(int x, int y) {
		// Paints the whole canvas, layers and marquee contents included, on each call, so each
		// poll sees the latest state.
		BufferedImage shown = new BufferedImage(200, 150, BufferedImage.TYPE_INT_ARGB);
		frame.getCanvas().paint(shown);
		return shown.getRGB(x, y);
	}

	/** The canvas shows the pixel once the actions of the last step arrive (they come in the background). */
	static void assertShown(String message, int rgb, int x, int y) throws Exception {
		for (int i = 0; i < 100 && shown(x, y) != rgb; i++)
			Thread.sleep(50);
		assertEquals(message, rgb, shown(x, y));
	}

	@Test
	public void marqueeSelectsAllDeletesAndMovesPixels() throws Exception {
		ImageBlenderActions a = frame.actions;
		menu(a.selectAll);
		DocumentNode all = frame.getSelectionModel().getLeadingSelection();
		assertTrue("Select all makes a marquee", all instanceof ImageSelection);
		// Bounds equal to the full 200 x 150 picture.
		assertEquals("over the whole picture", new Rectangle(0, 0, 200, 150), ((ImageSelection) all).getShape().getBounds());
		assertTrue("Unselect and Crop image are on", a.unselect.isEnabled() && a.cropImage.isEnabled());
		menu(a.unselect);

		// A drag from (20, 20) to (60, 80) draws the marquee; its action runs in the background,
		// so the loop waits until a marquee is the leading selection.
		drag(0, 20, 20, 50, 40, 80, 60);
		for (int i = 0; i < 100 && !(frame.getSelectionModel().getLeadingSelection() instanceof ImageSelection); i++)
			Thread.sleep(50);
		menu(a.delete);
		// 0 is fully transparent: the marquee's pixels are cleared, not painted.
		assertShown("Delete clears the marquee's pixels", 0, 50, 40);
		menu(a.undo);
		assertShown("Undo brings them back", RED, 50, 40);

		// Starting inside the marquee and moving by (60, 30) shifts its pixels from (20, 20)-(80,
		// 60) to (80, 50)-(140, 90), so (130, 80), once blue, becomes red.
		drag(0, 50, 40, 80, 55, 110, 70);
		assertShown("a drag inside the marquee moves its pixels", RED, 130, 80);
		assertShown("a hole where they were", 0, 30, 30);
		menu(a.undo);
		assertShown("Undo puts them back", BLUE, 130, 80);
		assertShown("back where they were", RED, 30, 30);
		// After redo, the marquee sits at (80, 50), so after the crop canvas point (30, 20) is the
		// old (110, 70), inside the moved red.
		menu(a.redo);
		menu(a.cropImage);
		assertShown("Crop image crops to where they are now", RED, 30, 20);
		menu(a.undo);
		assertShown("Undo of the crop shows them where they were moved", RED, 130, 80);
		menu(a.unselect);
		// Once laid down, the moved pixels are in the layer's own image, so pixel sees them and
		// the hole at (30, 30) is transparent.
		assertEquals("Unselect lays them down", RED, pixel(130, 80));
		assertEquals(0, pixel(30, 30) >>> 24);
	}

	/** Drags from the canvas point by about (dx, dy), one screen pixel per mouse event; returns the drag in whole canvas pixels. */
	static Point slowDrag(double x, double y, double dx, double dy) throws Exception {
		VisualCanvasPanel vcp = frame.getVisualCanvasPanel();
		// Screen pixels per canvas pixel; above 1, each one-pixel mouse step moves less than a
		// canvas pixel.
		double zoom = vcp.calculateTransform().getScaleX();
		Point2D s = vcp.transformToScreen(new Point2D.Double(x, y));
		// At zoom 2, dx 34 and dy 17 give w 68, h 34 and 68 steps; integer division makes y
		// advance on every second step.
		int w = (int) Math.round(dx * zoom), h = (int) Math.round(dy * zoom), steps = Math.max(w, h);
		double[] xy = new double[2 * steps + 2];
		for (int k = 0; k <= steps; k++) {
			// Each screen point is turned back into canvas space, so the drag points can be
			// fractional.
			Point2D p = vcp.transformToAbstract(new Point((int) Math.round(s.getX()) + w * k / steps, (int) Math.round(s.getY()) + h * k / steps));
			xy[2 * k] = p.getX();
			xy[2 * k + 1] = p.getY();
		}
		drag(0, xy);
		// The drag in canvas pixels, last point minus first, rounded.
		return new Point((int) Math.round(xy[2 * steps] - xy[0]), (int) Math.round(xy[2 * steps + 1] - xy[1]));
	}

	/** The moved picture's top left corner shows at (x, y), with nothing left of it or above it. */
	static void assertCorner(String message, int x, int y) throws Exception {
		assertShown(message, RED, x, y);
		// Transparent left of and above the corner, so the picture's edge lies exactly there.
		assertEquals(message, 0, shown(x - 1, y));
		assertEquals(message, 0, shown(x, y - 1));
	}

	@Test
	public void slowDragsLandWhereTheDragEnds() throws Exception {
		// the picture is fitted to the window once the window is laid out
		for (int i = 0; i < 100 && frame.getVisualCanvasPanel().calculateTransform().getScaleX() <= 1; i++)
			Thread.sleep(50);
		// A zoom above 1 is what makes the drag's canvas points fractional.
		assertTrue("shown larger than actual size", frame.getVisualCanvasPanel().calculateTransform().getScaleX() > 1);
		// With the arrow tool from reset, the drag moves the whole layer, so its top-left corner
		// moves from (0, 0) by d.
		Point d = slowDrag(50, 75, 34, 17);
		assertCorner("the layer lands where the drag ends", d.x, d.y);
		menu(frame.actions.undo);
		assertShown("Undo puts it back", RED, 0, 0);

		choose(frame.selectionButton);
		// With the selection tool and select all, the same drag moves the marquee's pixels instead
		// of the layer.
		menu(frame.actions.selectAll);
		d = slowDrag(50, 75, 34, 17);
		assertCorner("the marquee's pixels land where the drag ends", d.x, d.y);
		// Lays the moved pixels down; this move is not undone.
		menu(frame.actions.unselect);
	}

	@Test
	public void toolButtonsShowTheirIcons() throws Exception {
		for (AbstractButton b : new AbstractButton[] { frame.arrowButton, frame.lineButton, frame.gradientButton,
				frame.cloneButton, frame.gooButton, frame.blenderButton, frame.effectsButton, frame.textButton }) {
			assertNotNull(b.getText(), b.getIcon());
			// Each tool button must have an icon and be at least 24 pixels tall.
			assertTrue(b.getText() + " " + b.getSize(), b.getHeight() >= 24);
		}
	}
}
