package com.t4l.ib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Window;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFormattedTextField;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import org.junit.Test;

import com.t4l.action.Action;
import com.t4l.action.ActionManager;
import com.t4l.awt.MeasuredDimension2D;
import com.t4l.image.ImageUtilities;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualMember;
import com.t4l.visual.action.ResizeCanvasAction;

/**
 * The Image menu's flips and rotations move every picture as the whole image turns, each one
 * building on the one before: flipping twice, or turning right then left, gives back the image.
 * Its Image size scales the pictures with the image, or with "Resize the canvas only" leaves them
 * as they are.
 */
public class ImageMenuTransformTest {

	static ImageBlenderFrame frame;

	/** Starts ImageBlender once, on a white 300 x 200 image. */
	static void open() throws Exception {
		if (frame != null)
			return;
		BufferedImage white = new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = white.createGraphics();
		g.setColor(Color.white);
		g.fillRect(0, 0, 300, 200);
		g.dispose();
		ImageBlender.main(new String[] { png(white).getPath() });
		for (int i = 0; i < 400 && (frame == null || frame.getCanvas() == null); i++) {
			for (Frame f : Frame.getFrames())
				if (f instanceof ImageBlenderFrame && f.isShowing())
					frame = (ImageBlenderFrame) f;
			Thread.sleep(50);
		}
		assertNotNull("the image opens", frame.getCanvas());
	}

	static File png(BufferedImage bi) throws Exception {
		File f = File.createTempFile("transform", ".png");
		f.deleteOnExit();
		ImageIO.write(bi, "png", f);
		return f;
	}

	/** A picture whose two halves (red, blue) or four quarters show how it is turned. */
	static File picture(int w, int h, Color... colors) throws Exception {
		BufferedImage bi = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = bi.createGraphics();
		for (int i = 0; i < colors.length; i++) {
			g.setColor(colors[i]);
			if (colors.length == 2) g.fillRect(i * w / 2, 0, w / 2, h);
			else g.fillRect(i % 2 * w / 2, i / 2 * h / 2, w / 2, h / 2);
		}
		g.dispose();
		return png(bi);
	}

	/** The canvas as File > Export image writes it. */
	BufferedImage export() throws Exception {
		File f = File.createTempFile("export", ".png");
		f.deleteOnExit();
		VisualCanvas canvas = frame.getCanvas();
		ImageUtilities.writeImage(canvas, f, "png", null);
		return ImageIO.read(f);
	}

	/** Chooses the menu item and waits until the action it performs is done. */
	void click(JMenuItem item) throws Exception {
		ActionManager manager = frame.getDocumentEditor().getActionManager();
		Action before = manager.peek();
		SwingUtilities.invokeAndWait(item::doClick);
		for (int i = 0; i < 400 && manager.peek() == before; i++)
			Thread.sleep(50);
		manager.waitForAction(manager.peek().getActionID());
	}

	/** a turned by op ("h", "v", "cw") is b, pixel for pixel. */
	static void assertTurned(String op, BufferedImage a, BufferedImage b) {
		int w = a.getWidth(), h = a.getHeight();
		assertEquals(op.equals("cw") ? h : w, b.getWidth());
		assertEquals(op.equals("cw") ? w : h, b.getHeight());
		int differ = 0;
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++) {
				int tx = op.equals("h") ? w - 1 - x : op.equals("cw") ? h - 1 - y : x;
				int ty = op.equals("v") ? h - 1 - y : op.equals("cw") ? x : y;
				if (a.getRGB(x, y) != b.getRGB(tx, ty)) differ++;
			}
		assertEquals(op + ": pixels in the wrong place", 0, differ);
	}

	@Test
	public void flipsAndRotationsBuildOnEachOther() throws Exception {
		open();
		final File halves = picture(60, 40, Color.red, Color.blue);
		final File quad = picture(48, 32, Color.red, Color.green, Color.blue, Color.yellow);
		SwingUtilities.invokeAndWait(() -> {
			frame.addClipart(halves, new Point(40, 30));
			frame.addClipart(quad, new Point(230, 60));
		});
		for (int i = 0; i < 400 && frame.getCanvas().getChildCount() < 3; i++)
			Thread.sleep(50);
		frame.getDocumentEditor().getActionManager().waitForActionsToFinish();
		BufferedImage start = export();

		click(frame.horizontalItem);
		BufferedImage flipped = export();
		assertTurned("h", start, flipped);
		click(frame.horizontalItem);
		assertTurned("id", start, export());

		click(frame.horizontalItem);
		click(frame.verticalItem);
		BufferedImage half = export();
		assertTurned("v", flipped, half);

		click(frame.clockwiseItem);
		assertTurned("cw", half, export());
		click(frame.counterClockwiseItem);
		assertTurned("id", half, export());
	}

	/** Image > Image size: the width typed (proportions kept), with or without "Resize the canvas only", then OK. */
	void imageSize(double width, boolean canvasOnly) throws Exception {
		SwingUtilities.invokeLater(frame.imageSizeItem::doClick);
		JDialog dialog = null;
		for (int i = 0; i < 100 && dialog == null; i++) {
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isShowing() && ((JDialog) w).getTitle().equals(Strings.Get("ImageBlenderFrame.ImageSize")))
					dialog = (JDialog) w;
			Thread.sleep(50);
		}
		assertNotNull("the Image size dialog", dialog);
		JFormattedTextField field = part(dialog, JFormattedTextField.class, null);
		AbstractButton only = part(dialog, AbstractButton.class, Strings.Get("DIMENSIONS_RESIZE_CANVAS_ONLY"));
		AbstractButton ok = part(dialog, AbstractButton.class, "OK");
		SwingUtilities.invokeAndWait(() -> {
			if (only.isSelected() != canvasOnly)
				only.doClick();
			field.setText(String.valueOf((int) width));
			try {
				field.commitEdit();
			} catch (java.text.ParseException e) {
				throw new RuntimeException(e);
			}
		});
		ActionManager manager = frame.getDocumentEditor().getActionManager();
		Action before = manager.peek();
		SwingUtilities.invokeAndWait(ok::doClick);
		for (int i = 0; i < 400 && manager.peek() == before; i++)
			Thread.sleep(50);
		manager.waitForActionsToFinish();
	}

	/** The first component of the type in c (a button with the text, when text is given). */
	static <T extends Component> T part(Container c, Class<T> type, String text) {
		for (Component k : c.getComponents()) {
			if (type.isInstance(k) && (text == null || text.equals(((AbstractButton) k).getText())))
				return type.cast(k);
			if (k instanceof Container) {
				T t = part((Container) k, type, text);
				if (t != null)
					return t;
			}
		}
		return null;
	}

	/** A new image with a 60 x 40 picture added at 40, 30 as clip art; returns the picture. */
	VisualMember openWithAPicture() throws Exception {
		open();
		final File clip = picture(60, 40, Color.red, Color.blue);
		int count = frame.getCanvas().getChildCount();
		SwingUtilities.invokeAndWait(() -> frame.addClipart(clip, new Point(40, 30)));
		for (int i = 0; i < 400 && frame.getCanvas().getChildCount() == count; i++)
			Thread.sleep(50);
		frame.getDocumentEditor().getActionManager().waitForActionsToFinish();
		return (VisualMember) frame.getCanvas().getChildAt(frame.getCanvas().getChildCount() - 1);
	}

	@Test
	public void imageSizeScalesThePicturesUnlessOnlyTheCanvasIsResized() throws Exception {
		VisualMember picture = openWithAPicture();
		VisualCanvas canvas = frame.getCanvas();
		Rectangle2D start = VisualMember.getBoundsWithoutEffects(picture);
		double width = canvas.getDimension2D().getWidth();

		imageSize(width * 2, true);
		assertEquals(width * 2, canvas.getDimension2D().getWidth(), 0.5);
		Rectangle2D kept = VisualMember.getBoundsWithoutEffects(picture);
		assertEquals("the picture keeps its width", start.getWidth(), kept.getWidth(), 1);
		assertEquals("the picture keeps its height", start.getHeight(), kept.getHeight(), 1);

		imageSize(width * 4, false);
		assertEquals(width * 4, canvas.getDimension2D().getWidth(), 0.5);
		assertEquals("the picture grows with the image", start.getWidth() * 2, VisualMember.getBoundsWithoutEffects(picture).getWidth(), 1);
	}

	/** Two scalings of one step (the same event) undo together, back to the size and pictures before both. */
	@Test
	public void twoScalingsOfOneStepUndoTogether() throws Exception {
		VisualMember picture = openWithAPicture();
		ActionManager manager = frame.getDocumentEditor().getActionManager();
		VisualCanvas canvas = frame.getCanvas();
		Rectangle2D start = VisualMember.getBoundsWithoutEffects(picture);
		MeasuredDimension2D size = canvas.getDimension2D();
		String step = "resize";
		for (int k = 2; k <= 3; k++) {
			Action resize = new ResizeCanvasAction(manager.newActionContext(), canvas,
					new MeasuredDimension2D(size.getWidth() * k, size.getHeight() * k), ResizeCanvasAction.TYPE_SCALE, step);
			manager.perform(resize);
			manager.waitForAction(resize.getActionID());
		}
		assertEquals(start.getWidth() * 3, VisualMember.getBoundsWithoutEffects(picture).getWidth(), 1);
		SwingUtilities.invokeAndWait(manager::undo);
		for (int i = 0; i < 200 && canvas.getDimension2D().getWidth() == size.getWidth() * 3; i++)
			Thread.sleep(50);
		manager.waitForActionsToFinish();
		assertEquals(size.getWidth(), canvas.getDimension2D().getWidth(), 0.5);
		assertEquals(start.getWidth(), VisualMember.getBoundsWithoutEffects(picture).getWidth(), 1);
	}
}
