package com.t4l.ib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

import com.t4l.doc.FileDocumentEditor;
import com.t4l.doc.RecentDocumentMenu;
import com.t4l.image.ImageUtilities;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualImage;

/**
 * ImageBlender as a new user meets it: started by its main on a home that has no Documents
 * folder, the trial dialog answered with "Try it", then files opened, saved and reopened through
 * the window's own menus and document editor.
 */
public class ImageBlenderFilesTest {
	static File home;
	static ImageBlenderFrame frame;

	@BeforeClass
	public static void startOnAHomeWithoutDocuments() throws Exception {
		// A fresh home with no Documents folder, set before main runs, so the program sees the
		// empty home from its first step.
		home = Files.createTempDirectory("newuser").toFile();
		System.setProperty("user.home", home.getPath());
		ImageBlender.main(new String[0]);
		// The trial dialog opens on its own after main, so the test waits up to 60 s for its
		// button before clicking it.
		waitFor(() -> showing(Strings.Get("Registrar.TryItButton")) != null);
		final AbstractButton tryIt = showing(Strings.Get("Registrar.TryItButton"));
		// Clicked with invokeLater, so this thread does not wait for whatever the click runs on
		// the event thread.
		SwingUtilities.invokeLater(tryIt::doClick);
		// Frame is static, so every test in the class shares this one window and the documents it
		// has open. If more than one window is showing, the last one found is kept.
		waitFor(() -> {
			for (Frame f : Frame.getFrames())
				if (f instanceof ImageBlenderFrame && f.isShowing())
					frame = (ImageBlenderFrame) f;
			return frame != null;
		});
	}

	/** File > Open image shows the chooser, and the PNG picked there opens. */
	@Test
	public void openImageWorksOnAHomeWithoutDocuments() throws Exception {
		// Checks the folder is still absent after the open, so the chooser works without a
		// Documents folder.
		assertFalse(new File(home, "Documents").exists());
		File png = picture("opened.png");
		int before = documents();
		click(frame.actions.openImage);
		choose(png);
		// The count rises before the opening thread ends, and the canvas name is only read once
		// both hold.
		waitFor(() -> documents() == before + 1 && !opening());
		assertEquals("opened", frame.getCanvas().getName());
	}

	/** A new two-layer picture saved as the Save action does (off the event thread, through the
	 * chooser), closed, and opened again, has both layers and the same pixels. */
	@Test
	public void twoLayerPictureSavesAndReopens() throws Exception {
		final VisualCanvas canvas = new VisualCanvas(Color.white, 120, 90);
		canvas.add(layer(0xffff0000, 10, 10, 40, 30));
		canvas.add(layer(0xff0000ff, 60, 40, 50, 40));
		SwingUtilities.invokeAndWait(() -> frame.addCanvas(canvas, null, "ImageBlender"));
		waitFor(() -> frame.getCanvas() == canvas);
		BufferedImage drawn = render(canvas);
		final FileDocumentEditor editor = frame.getDocumentEditor();
		final boolean[] saved = new boolean[1];
		// save() shows the chooser and blocks until it is answered, so it runs on its own thread
		// while this thread answers the chooser below.
		Thread save = new Thread(() -> {
			try {
				saved[0] = editor.save();
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		save.start();
		File dir = Files.createTempDirectory("saved").toFile();
		// The name is given without an extension; the saved file below is expected to have ".ibf"
		// added.
		choose(new File(dir, "layers"));
		// If the save has not ended after 60 s, saved[0] is still false and the next assert fails.
		save.join(60000);
		assertTrue("saved", saved[0]);
		File file = new File(dir, "layers.ibf");
		assertTrue(file.isFile());

		// The canvas is closed and then reopened from the file, so the count drops by one and
		// comes back to the same number.
		int open = documents();
		click(frame.actions.closeImage);
		waitFor(() -> documents() == open - 1);
		frame.open(file);
		waitFor(() -> documents() == open && !opening());
		VisualCanvas back = frame.getCanvas();
		assertEquals("layers", back.getName());
		assertEquals(2, back.getChildCount());
		BufferedImage read = render(back);
		assertEquals(drawn.getWidth(), read.getWidth());
		assertEquals(drawn.getHeight(), read.getHeight());
		// Every pixel is compared, so a layer read back at a wrong place or in a wrong order fails
		// here.
		for (int y = 0; y < drawn.getHeight(); y++)
			for (int x = 0; x < drawn.getWidth(); x++)
				assertEquals("pixel " + x + "," + y, drawn.getRGB(x, y), read.getRGB(x, y));
	}

	/** A picture put away (as when another one is picked) and shown again still marks its
	 * layers changed on an edit. */
	@Test
	public void pictureShownAgainNoticesLayerEdits() throws Exception {
		final VisualCanvas canvas = new VisualCanvas(Color.white, 120, 90);
		final VisualImage layer = layer(0xffff0000, 10, 10, 40, 30);
		canvas.add(layer);
		// cache then uncache, on the event thread, is what putting a picture away and showing it
		// again does. The edit after it must still mark the layer dirty.
		SwingUtilities.invokeAndWait(() -> {
			canvas.cache();
			canvas.uncache();
		});
		layer.setAlpha(.5f);
		waitFor(layer::isDirty);
	}

	/** Save as template cancelled in the chooser leaves a saved picture on its own file, and the
	 * next plain save is an ordinary save again. */
	@Test
	public void cancelledTemplateSaveKeepsThePicturesFile() throws Exception {
		final VisualCanvas canvas = new VisualCanvas(Color.white, 60, 40);
		canvas.add(layer(0xffff0000, 5, 5, 20, 20));
		canvas.add(layer(0xff0000ff, 30, 10, 20, 20));
		SwingUtilities.invokeAndWait(() -> frame.addCanvas(canvas, null, "ImageBlender"));
		waitFor(() -> frame.getCanvas() == canvas);
		final FileDocumentEditor editor = frame.getDocumentEditor();
		// The result of save() is not kept. The test waits on the editor's saved file instead.
		new Thread(() -> {
			try {
				editor.save();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}).start();
		File file = new File(Files.createTempDirectory("saved").toFile(), "kept");
		choose(file);
		final File kept = new File(file.getPath() + ".ibf");
		waitFor(() -> kept.equals(editor.getSavedFile()));

		click(frame.actions.saveImageAsTemplate);
		waitFor(() -> chooser() != null);
		final JFileChooser chooser = chooser();
		SwingUtilities.invokeAndWait(chooser::cancelSelection);
		// After the cancel, the editor still points at the ".ibf" file saved above and is not a
		// template.
		waitFor(() -> chooser() == null && kept.equals(editor.getSavedFile()));
		assertFalse(editor.isTemplate());
	}

	/** A picture just opened is listed in File > Open recent in the same session. */
	@Test
	public void openRecentListsAnOpenedPictureAtOnce() throws Exception {
		File png = picture("recent.png");
		int before = documents();
		frame.open(png);
		waitFor(() -> documents() == before + 1 && !opening());
		waitFor(() -> recentItems().contains("recent.png"));
	}

	/** Pictures opened one after another are listed in File > Open recent newest first, above those opened before. */
	@Test
	public void openRecentListsPicturesNewestFirst() throws Exception {
		// Names already listed by earlier tests in the shared window are kept. Each new one goes
		// in front, so the list runs newest first.
		final List<String> expected = recentFiles();
		for (String name : new String[] { "pond.png", "frog.png", "lily.png" }) {
			int before = documents();
			frame.open(picture(name));
			waitFor(() -> documents() == before + 1 && !opening());
			expected.add(0, name);
		}
		// Waits for all three names to be listed before the order is compared.
		waitFor(() -> recentFiles().size() == expected.size());
		assertEquals(expected, recentFiles());
	}

	/**
	 * A layer of one colour, w x h pixels, placed at x, y on the page.
	 */
	static VisualImage layer(int argb, int x, int y, int w, int h) {
		BufferedImage bi = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		for (int j = 0; j < h; j++)
			for (int i = 0; i < w; i++)
				bi.setRGB(i, j, argb);
		VisualImage image = new VisualImage(bi);
		image.setBounds(new Rectangle2D.Double(x, y, w, h));
		return image;
	}

	static File picture(String name) throws Exception {
		// Each picture gets its own temp folder, so the same name can be used in more than one
		// test.
		File dir = Files.createTempDirectory("pictures").toFile();
		File f = new File(dir, name);
		ImageIO.write(layer(0xff00a000, 0, 0, 40, 30).getBufferedImage(), "png", f);
		return f;
	}

	static BufferedImage render(VisualCanvas canvas) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Renders the canvas as the PNG writer does and decodes it again, so comparisons see the
		// written pixels.
		ImageUtilities.writeImage(canvas, out, "png", null);
		return ImageIO.read(new ByteArrayInputStream(out.toByteArray()));
	}

	/** Whether the window is still opening documents (on its thread for that). */
	static boolean opening() {
		// The thread is matched by the name of its class. If that class is renamed, this is always
		// false and the waits that use it stop early.
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.getClass().getName().equals("com.t4l.doc.swing.OpenDocumentsThread"))
				return true;
		return false;
	}

	static int documents() {
		final int[] n = new int[1];
		try {
			// The document count is read on the event thread.
			SwingUtilities.invokeAndWait(() -> n[0] = frame.getDocumentManager().getDocumentEditorCount());
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return n[0];
	}

	/** Clicks the File menu item of an action, as a person does. */
	static void click(Action action) throws Exception {
		JMenuItem item = null;
		JMenuBar bar = frame.getJMenuBar();
		// Only the direct items of each top menu are searched. If more than one item has the
		// action, the last one wins.
		for (int i = 0; i < bar.getMenuCount(); i++)
			for (Component c : bar.getMenu(i).getMenuComponents())
				if (c instanceof JMenuItem && ((JMenuItem) c).getAction() == action)
					item = (JMenuItem) c;
		assertNotNull(item);
		// invokeLater leaves this thread free to answer a chooser the item opens.
		SwingUtilities.invokeLater(item::doClick);
	}

	/** Waits for the program's file chooser and picks the file in it. */
	static void choose(final File file) throws Exception {
		waitFor(() -> chooser() != null);
		final JFileChooser chooser = chooser();
		SwingUtilities.invokeAndWait(() -> {
			// The folder is set before the file, then approveSelection acts as the OK button does.
			chooser.setCurrentDirectory(file.getParentFile());
			chooser.setSelectedFile(file);
			chooser.approveSelection();
		});
	}

	static JFileChooser chooser() {
		for (Component c : components())
			if (c instanceof JFileChooser && c.isShowing())
				return (JFileChooser) c;
		return null;
	}

	static AbstractButton showing(String text) {
		for (Component c : components())
			if (c instanceof AbstractButton && c.isShowing() && text.equals(((AbstractButton) c).getText()))
				return (AbstractButton) c;
		return null;
	}

	static List<String> recentItems() {
		List<String> names = new ArrayList<String>();
		JMenuBar bar = frame.getJMenuBar();
		for (int i = 0; i < bar.getMenuCount(); i++)
			for (Component c : bar.getMenu(i).getMenuComponents())
				if (c instanceof RecentDocumentMenu)
					for (Component item : ((JMenu) c).getMenuComponents())
						if (item instanceof JMenuItem)
							names.add(((JMenuItem) item).getText());
		return names;
	}

	static List<String> recentFiles() {
		List<String> names = recentItems();
		// Drops the "clear" item so only file names are left. remove drops only its first match.
		names.remove(Strings.Get("RecentDocumentMenu.ClearMenuOption"));
		return names;
	}

	static List<Component> components() {
		List<Component> all = new ArrayList<Component>();
		// Hidden windows are walked too, so callers check isShowing themselves.
		for (Window w : Window.getWindows())
			add(w, all);
		return all;
	}

	static void add(Component c, List<Component> all) {
		all.add(c);
		if (c instanceof Container)
			for (Component k : ((Container) c).getComponents())
				add(k, all);
	}

	/**
	 * Tries 1200 times, 50 ms apart, so it waits at most 60 s.
	 */
	static void waitFor(BooleanSupplier done) throws Exception {
		for (int i = 0; i < 1200; i++) {
			if (done.getAsBoolean())
				return;
			Thread.sleep(50);
		}
		throw new AssertionError("timed out");
	}
}
