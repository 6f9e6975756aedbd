package com.t4l.ib;

import static org.junit.Assert.assertNotNull;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.swing.VisualCanvasPanel;

/** Works ImageBlender as a user does: its main, its actions and menus, mouse drags on the page and File > Export image. */
class ImageBlenderSession {
	final ImageBlenderFrame frame;

	/** Starts the program's main, with the files to open, in a fresh home and takes the trial. */
	ImageBlenderSession(String... files) throws Exception {
		// Home gets a Documents folder here, unlike the Files test. The temp folder is also fresh,
		// and both are set before main.
		File home = Files.createTempDirectory("ibhome").toFile();
		new File(home, "Documents").mkdirs();
		System.setProperty("user.home", home.getPath());
		System.setProperty("java.io.tmpdir", Files.createTempDirectory("ibtmp").toString());
		ImageBlender.main(files);
		ImageBlenderFrame f = null;
		// Tries up to 600 times at 50 ms, so it waits at most 30 s for the window.
		for (int i = 0; i < 600 && f == null; i++) {
			for (Frame w : Frame.getFrames())
				if (w instanceof ImageBlenderFrame && w.isShowing())
					f = (ImageBlenderFrame) w;
			if (f == null)
				Thread.sleep(50);
		}
		assertNotNull("the main window opens", f);
		frame = f;
		// Looks for Try it for up to 10 s. If it never shows, the session goes on without clicking
		// it.
		AbstractButton tryIt = find(AbstractButton.class, Strings.Get("Registrar.TryItButton"), 100);
		if (tryIt != null)
			SwingUtilities.invokeAndWait(tryIt::doClick);
		// Only when files were given, waits up to 10 s for the first canvas.
		for (int i = 0; i < 100 && files.length > 0 && frame.getCanvas() == null; i++)
			Thread.sleep(100);
		settle();
	}

	/** A showing component of the type (with the text, for buttons), waiting up to tries x 100 ms. */
	<T extends Component> T find(Class<T> type, String text, int tries) throws Exception {
		for (int i = 0; i < tries; i++) {
			List<Component> all = new ArrayList<Component>();
			for (Window w : Window.getWindows())
				if (w.isShowing())
					collect(w, all);
			for (Component c : all)
				if (type.isInstance(c) && (text == null || text.equals(((AbstractButton) c).getText())))
					return type.cast(c);
			Thread.sleep(100);
		}
		return null;
	}

	private static void collect(Component c, List<Component> all) {
		all.add(c);
		if (c instanceof Container)
			for (Component k : ((Container) c).getComponents())
				collect(k, all);
	}

	/** Does what the menu item or toolbar button of the action does. */
	void perform(AbstractAction action) throws Exception {
		// invokeLater, so a dialog the action opens does not block this thread. The empty
		// invokeAndWait then runs after the events queued before it.
		SwingUtilities.invokeLater(() -> action.actionPerformed(new ActionEvent(action, ActionEvent.ACTION_PERFORMED, "")));
		Thread.sleep(300);
		SwingUtilities.invokeAndWait(() -> { });
	}

	/** File > New image, at the size the dialog offers. */
	void newImage() throws Exception {
		VisualCanvas before = frame.getCanvas();
		perform(frame.actions.newImage);
		JOptionPane dialog = find(JOptionPane.class, null, 100);
		assertNotNull("the new image dialog", dialog);
		SwingUtilities.invokeAndWait(() -> dialog.setValue(JOptionPane.OK_OPTION));
		// Waits up to 10 s for a canvas that is new and has at least one layer.
		for (int i = 0; i < 100 && (frame.getCanvas() == null || frame.getCanvas() == before || frame.getCanvas().getChildCount() == 0); i++)
			Thread.sleep(100);
	}

	/** A mouse drag on the page, from and to the given page points. */
	void drag(double x1, double y1, double x2, double y2) throws Exception {
		VisualCanvasPanel vcp = frame.getVisualCanvasPanel();
		JComponent panel = vcp.getContentPanel();
		int steps = 10;
		// With steps 10 there are 12 events: a press at i = 0, drags at 1..10, and a release at i
		// = 11. The release point is clamped to the end point.
		for (int i = 0; i <= steps + 1; i++) {
			int step = Math.min(i, steps);
			Point2D p = vcp.transformToScreen(new Point2D.Double(x1 + (x2 - x1) * step / steps, y1 + (y2 - y1) * step / steps));
			int id = i == 0 ? MouseEvent.MOUSE_PRESSED : i > steps ? MouseEvent.MOUSE_RELEASED : MouseEvent.MOUSE_DRAGGED;
			Point q = new Point((int) Math.round(p.getX()), (int) Math.round(p.getY()));
			SwingUtilities.invokeAndWait(() -> panel.dispatchEvent(new MouseEvent(panel, id, System.currentTimeMillis(),
					InputEvent.BUTTON1_DOWN_MASK, q.x, q.y, 1, false, MouseEvent.BUTTON1)));
		}
		settle();
	}

	/** Waits for the document's actions and the event queue. */
	void settle() throws Exception {
		Thread.sleep(300);
		if (frame.getDocumentEditor() != null)
			frame.getDocumentEditor().getActionManager().waitForActionsToFinish();
		SwingUtilities.invokeAndWait(() -> { });
	}

	/** File > Export image as a PNG, read back. */
	BufferedImage export() throws Exception {
		// The file is deleted so the export writes a new file under a name that is free.
		File file = File.createTempFile("export", ".png");
		file.delete();
		perform(frame.actions.exportImage);
		JFileChooser chooser = find(JFileChooser.class, null, 100);
		assertNotNull("the export dialog", chooser);
		SwingUtilities.invokeAndWait(() -> {
			chooser.setSelectedFile(file);
			chooser.approveSelection();
		});
		// A non-empty file can still be partly written, hence the extra 500 ms.
		for (int i = 0; i < 100 && file.length() == 0; i++)
			Thread.sleep(100);
		Thread.sleep(500);
		return ImageIO.read(file);
	}
}
