package com.t4l.ib;

import static org.junit.Assert.assertEquals;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.Test;

import com.t4l.util.WatchableVector;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualMember;
import com.t4l.visual.swing.VisualCanvasPanel;

/**
 * A layer dragged with the arrow tool past the canvas's edge stops with a fifth of it on the canvas; brought back,
 * it lands where the drag ends, and one Undo puts it back.
 */
public class CanvasDragTest {

	ImageBlenderSession ib;

	@Test
	public void aDragPastTheEdgeStopsThereAndFollowsTheMouseBack() throws Exception {
		ib = new ImageBlenderSession();
		ib.newImage();
		File clip = File.createTempFile("clip", ".png");
		BufferedImage red = new BufferedImage(30, 20, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = red.createGraphics();
		g.setColor(Color.red);
		g.fillRect(0, 0, 30, 20);
		g.dispose();
		ImageIO.write(red, "png", clip);
		SwingUtilities.invokeAndWait(() -> ib.frame.addClipart(clip, new Point(20, 20)));
		for (int i = 0; i < 50 && ib.frame.getCanvas().getChildCount() < 2; i++)
			Thread.sleep(100);
		ib.settle();
		VisualMember layer = (VisualMember) ib.frame.getCanvas().getChildAt(1);
		Rectangle2D before = layer.getBounds();
		double x = before.getCenterX(), y = before.getCenterY(), far = ib.frame.getCanvas().getWidth() + 100;

		// out past the right edge in quick steps, and held there
		double[] out = new double[44], back = new double[40];
		for (int k = 0; k < 22; k++) {
			out[2 * k] = k < 20 ? x + far * k / 19 : x + far + k % 2;
			out[2 * k + 1] = y;
		}
		mouse(true, false, out);
		assertEquals("a fifth of the layer stays on the canvas", ib.frame.getCanvas().getWidth() - .2 * before.getWidth(),
				layer.getBounds().getX(), 0);

		for (int k = 0; k < 20; k++) {
			back[2 * k] = x + far - (far - 30) * (k + 1) / 20;
			back[2 * k + 1] = y + k + 1;
		}
		mouse(false, true, back);
		VisualCanvasPanel vcp = ib.frame.getVisualCanvasPanel();
		Point2D start = vcp.transformToAbstract(toScreen(x, y)), end = vcp.transformToAbstract(toScreen(x + 30, y + 20));
		assertEquals("back inside, the layer lands where the drag ends", new Point2D.Double(before.getX()
				+ Math.round(end.getX() - start.getX()), before.getY() + Math.round(end.getY() - start.getY())), location(layer));
		ib.perform(ib.frame.actions.undo);
		ib.settle();
		assertEquals("one Undo puts it back", new Point2D.Double(before.getX(), before.getY()), location(layer));
	}

	/** In a layer list made without a frame, the bottom row dragged onto the top row becomes the top layer. */
	@Test
	public void aRowDraggedToTheTopOfAListWithoutAFrameIsTheTopLayer() throws Exception {
		WatchableVector<VisualMember> layers = new WatchableVector<VisualMember>();
		for (String name : new String[] { "A", "B", "C" }) {
			VisualImage layer = new VisualImage(new BufferedImage(10, 10, BufferedImage.TYPE_INT_ARGB));
			layer.setName(name);
			layers.add(layer);
		}
		SwingUtilities.invokeAndWait(() -> {
			JTable table = new VectorTablePanel(layers).getTable();
			table.setSize(300, table.getRowHeight() * 3);
			table.doLayout();
			int x = table.getCellRect(0, 1, true).x + 5, h = table.getRowHeight();
			// rows show the last layer first: the bottom row is A
			table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON1_DOWN_MASK, x, 2 * h + 5, 1, false, MouseEvent.BUTTON1));
			table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_DRAGGED, 0, InputEvent.BUTTON1_DOWN_MASK, x, 5, 1, false, MouseEvent.BUTTON1));
			table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_RELEASED, 0, 0, x, 5, 1, false, MouseEvent.BUTTON1));
		});
		assertEquals("[B, C, A]", names(layers));
	}

	static String names(WatchableVector<VisualMember> layers) {
		StringBuilder sb = new StringBuilder();
		for (VisualMember m : layers)
			sb.append(sb.length() == 0 ? "[" : ", ").append(m.getName());
		return sb.append("]").toString();
	}

	/** Mouse events through the page points, all at once: a press at the first if press, a release at the last if release. */
	void mouse(boolean press, boolean release, double... xy) throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			JComponent panel = ib.frame.getVisualCanvasPanel().getContentPanel();
			for (int i = 0; i < xy.length; i += 2) {
				Point p = toScreen(xy[i], xy[i + 1]);
				int id = i == 0 && press ? MouseEvent.MOUSE_PRESSED : MouseEvent.MOUSE_DRAGGED;
				panel.dispatchEvent(new MouseEvent(panel, id, System.currentTimeMillis(), InputEvent.BUTTON1_DOWN_MASK, p.x, p.y,
						1, false, MouseEvent.BUTTON1));
				if (release && i == xy.length - 2)
					panel.dispatchEvent(new MouseEvent(panel, MouseEvent.MOUSE_RELEASED, System.currentTimeMillis(), 0, p.x, p.y,
							1, false, MouseEvent.BUTTON1));
			}
		});
		ib.settle();
	}

	/** Where the mouse goes for the page point: the nearest screen pixel. */
	Point toScreen(double x, double y) {
		Point2D p = ib.frame.getVisualCanvasPanel().transformToScreen(new Point2D.Double(x, y));
		return new Point((int) Math.round(p.getX()), (int) Math.round(p.getY()));
	}

	static Point2D location(VisualMember layer) {
		return new Point2D.Double(layer.getBounds().getX(), layer.getBounds().getY());
	}
}
