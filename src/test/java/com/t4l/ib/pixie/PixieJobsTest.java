package com.t4l.ib.pixie;

import static org.junit.Assert.*;

import com.flagstone.transform.Movie;
import com.t4l.action.ActionManager;
import com.t4l.awt.action.SetFontAction;
import com.t4l.visual.text.TextRules;
import com.flagstone.transform.MovieTag;
import com.flagstone.transform.image.DefineJPEGImage2;
import com.lowagie.text.pdf.PdfDictionary;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;
import com.obberex.swing.io.FileLocation;
import com.t4l.awt.CachingTexturePaint;
import com.t4l.export.ImageSaveLocationPane;
import com.t4l.export.SitePublisher;
import com.t4l.slideshow.FullScreenWindow;
import com.t4l.slideshow.VisualCanvasSlideShowSettings;
import com.t4l.slideshow.editor.SlideShowEditor;
import com.t4l.swing.library.LibraryPanel;
import com.t4l.swing.library.ResourceObject;
import com.t4l.raster.looks.Look;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.Color;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.stream.Stream;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Pixie's page and export jobs, in a Pixie started as its main does: a story of three pages, the
 * first with a red picture and a text box, the others with a blue and a green picture.
 */
public class PixieJobsTest {
	static PixieFrame frame;
	static File dir;

	@BeforeClass
	public static void startPixie() throws Exception {
		dir = Files.createTempDirectory("pixiejobs").toFile();
		new File(dir, "home/Documents").mkdirs();
		System.setProperty("user.home", new File(dir, "home").getPath());
		System.setProperty("java.io.tmpdir", dir.getPath());
		Pixie.main(new String[0]);
		for (int i = 0; i < 400 && frame == null; i++) {
			for (Frame f : Frame.getFrames())
				if (f instanceof PixieFrame && f.isShowing())
					frame = (PixieFrame) f;
			Thread.sleep(50);
		}
		assertNotNull("the main window opens", frame);
		SwingUtilities.invokeAndWait(() -> {
			VisualCanvas first = frame.getCanvases()[0];
			first.add(new VisualImage(picture(Color.red)), true);
			first.add(new VisualTextBox("Hello page", false));
			Color[] colors = { Color.blue, Color.green };
			for (int i = 0; i < colors.length; i++) {
				VisualCanvas page = frame.createDefaultCanvas(first.getWidth(), first.getHeight(), i + 2);
				page.add(new VisualImage(picture(colors[i])), true);
				frame.getPixieDocument().getPixiePageGroup().add(page);
			}
		});
	}

	static BufferedImage picture(Color c) {
		BufferedImage bi = new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = bi.createGraphics();
		g.setColor(c);
		g.fillRect(0, 0, 300, 200);
		g.dispose();
		return bi;
	}

	/** Waits up to a minute for the check to pass without throwing; returns its result. */
	static <T> T await(Callable<T> check) throws Exception {
		for (int i = 0;; i++) {
			try {
				T t = check.call();
				if (t != null) return t;
			} catch (Exception e) {
				if (i >= 600) throw e;
			}
			if (i >= 600) fail("timed out");
			Thread.sleep(100);
		}
	}

	VisualCanvasSlideShowSettings settings() {
		return SlideShowEditor.getSlideShowSettings(frame.getDocumentEditor());
	}

	/** The Activities list of the project menu counts as many entries as it shows. */
	@Test
	public void activitiesCountTheEntriesTheyShow() throws Exception {
		ResourceObject[] root = new ResourceObject[1];
		LibraryPanel[] library = new LibraryPanel[1];
		SwingUtilities.invokeAndWait(() -> new PixieProjectMenu(frame, new JButton()) {
			@Override
			protected void createLibraryPanel(JPanel container, LibraryPanel panel, ResourceObject lo, String titleKey,
					boolean includeButtons) {
				if ("PixieProjectMenu.activities.name".equals(titleKey)) {
					root[0] = lo;
					library[0] = panel;
				}
				super.createLibraryPanel(container, panel, lo, titleKey, includeButtons);
			}
		});
		await(() -> library[0].getList().getModel().getSize() > 0 ? true : null);
		Thread.sleep(1000); // the list fills in turns of the event queue
		assertEquals(library[0].getList().getModel().getSize(), root[0].getChildCount());
	}

	/** Bold type is wider: a text box sized to its text grows, so the text keeps to its one line. */
	@Test
	public void boldTextStillShowsWhole() throws Exception {
		VisualCanvas page = frame.getCanvases()[0];
		VisualTextBox text = new VisualTextBox("Hi there", false);
		SwingUtilities.invokeAndWait(() -> {
			page.add(text);
			text.setBounds(TextRules.getPreferredBounds(text, 1000, true, 0));
		});
		double height = text.getBounds().getHeight();
		ActionManager manager = frame.getDocumentEditor().getActionManager();
		SetFontAction bold = new SetFontAction(manager.newActionContext(), new DocumentNode[] { text }, true, SetFontAction.TYPE_BOLD, null);
		manager.perform(bold);
		manager.waitForAction(bold.getActionID());
		try {
			double width = text.getBoundsWithoutEffects().getWidth();
			assertEquals(height, TextRules.getPreferredBounds(text, width, false, 0).getHeight(), 0.5);
		} finally {
			SwingUtilities.invokeAndWait(() -> page.remove(text));
		}
	}

	/** A picture handed to open, as a dropped image is, opens in a window of its own. */
	@Test
	public void aPictureHandedToOpenOpensInItsOwnWindow() throws Exception {
		frame.open(new Object[] { new VisualImage(picture(Color.yellow)) });
		PixieFrame opened = await(() -> {
			for (Frame f : Frame.getFrames())
				if (f instanceof PixieFrame && f != frame && f.isShowing())
					return (PixieFrame) f;
			return null;
		});
		SwingUtilities.invokeAndWait(opened::dispose);
	}

	/** A page made by the frame carries a transparent painting layer the size of the page. */
	@Test
	public void newPageHasPaintingLayer() throws Exception {
		VisualCanvas page = frame.createDefaultCanvas(300, 200, 9);
		VisualImage layer = Pixie.getMainImage(page.getMembers());
		assertNotNull("painting layer", layer);
		assertEquals(300, layer.getBufferedImage().getWidth());
		assertEquals(200, layer.getBufferedImage().getHeight());
		assertEquals(0, layer.getBufferedImage().getRGB(150, 100) >>> 24);
	}

	/** In playback, the page view's Up and Down keys go to the first and last page. */
	@Test
	public void firstAndLastPageInPlayback() throws Exception {
		VisualCanvas[] pages = frame.getCanvases();
		SwingUtilities.invokeAndWait(() -> frame.getSelectionModel().setSelection(new DocumentNode[] { pages[1] }));
		await(() -> frame.getCanvas() == pages[1] ? pages[1] : null);
		pressKeyInPlayback(KeyEvent.VK_DOWN);
		await(() -> frame.getCanvas() == pages[2] ? pages[2] : null);
		pressKeyInPlayback(KeyEvent.VK_UP);
		await(() -> frame.getCanvas() == pages[0] ? pages[0] : null);
	}

	static void pressKeyInPlayback(int key) throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			VisualCanvasPanel view = frame.getVisualCanvasPanel();
			view.setMode(VisualCanvasPanel.PLAYBACK_MODE);
			Object binding = view.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).get(KeyStroke.getKeyStroke(key, 0));
			view.getActionMap().get(binding).actionPerformed(new ActionEvent(view, ActionEvent.ACTION_PERFORMED, null));
			view.setMode(VisualCanvasPanel.DEFAULT_MODE);
		});
	}

	/** In the full-screen show, the show's Down and Up keys turn it to the last and first page. */
	@Test
	public void firstAndLastPageInShow() throws Exception {
		VisualCanvas[] pages = frame.getCanvases();
		SwingUtilities.invokeAndWait(() -> frame.getSelectionModel().setSelection(new DocumentNode[] { pages[1] }));
		await(() -> frame.getCanvas() == pages[1] ? pages[1] : null);
		SwingUtilities.invokeAndWait(() -> frame.actions.viewShow.actionPerformed(new ActionEvent(frame.actions.viewShow, 0, null)));
		try {
			VisualCanvasPanel show = await(() -> (VisualCanvasPanel) FullScreenWindow.getFullScreenWindow().getContentPane().getComponent(0));
			pressKey(show, KeyEvent.VK_DOWN);
			await(() -> show.getCanvas() == pages[2] && frame.getCanvas() == pages[2] ? pages[2] : null);
			pressKey(show, KeyEvent.VK_UP);
			await(() -> show.getCanvas() == pages[0] && frame.getCanvas() == pages[0] ? pages[0] : null);
		} finally {
			SwingUtilities.invokeAndWait(FullScreenWindow::dismissFullScreen);
		}
	}

	static void pressKey(VisualCanvasPanel view, int key) throws Exception {
		JComponent keys = view.getContentPanel();
		SwingUtilities.invokeAndWait(() -> keys.dispatchEvent(new KeyEvent(keys, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, key, KeyEvent.CHAR_UNDEFINED)));
	}

	/** PDF: one page a page, with its pictures and its text. */
	@Test
	public void pdfExport() throws Exception {
		File pdf = new File(dir, "story.pdf");
		new SitePublisher(frame, "pixie").publishPDF(null, null, frame.getCanvases(), new FileLocation(pdf), null, settings());
		PdfReader reader = await(() -> new PdfReader(pdf.getPath()));
		assertEquals(3, reader.getNumberOfPages());
		assertTrue(new PdfTextExtractor(reader).getTextFromPage(1).contains("Hello page"));
		for (int p = 1; p <= 3; p++) {
			PdfDictionary resources = reader.getPageN(p).getAsDict(PdfName.RESOURCES);
			assertTrue("pictures on page " + p, resources.getAsDict(PdfName.XOBJECT).size() > 0);
		}
	}

	/** PDF: a picture that changes under the mouse goes in as a button. */
	@Test
	public void pdfExportWithRolloverPicture() throws Exception {
		VisualImage button = new VisualImage(picture(Color.yellow));
		VisualCanvas page = frame.getCanvases()[1];
		SwingUtilities.invokeAndWait(() -> {
			page.add(button, true);
			Look rollover = new Look();
			rollover.getEdge().setActive(true);
			button.setLook(VisualMember.MouseState.ROLLOVER, rollover);
		});
		try {
			File pdf = new File(dir, "buttons.pdf");
			new SitePublisher(frame, "pixie").publishPDF(null, null, frame.getCanvases(), new FileLocation(pdf), null, settings());
			PdfReader reader = await(() -> new PdfReader(pdf.getPath()));
			assertEquals(3, reader.getNumberOfPages());
			assertNotNull(reader.getPageN(2).getAsArray(PdfName.ANNOTS));
		} finally {
			SwingUtilities.invokeAndWait(() -> page.remove(button));
		}
	}

	/** Flash: the show goes into the chosen folder as index.swf, a picture for each page. */
	@Test
	public void flashExport() throws Exception {
		File folder = new File(dir, "flash");
		new SitePublisher(frame, "pixie").publishSlideshowSWF(null, null, frame.getCanvases(), new FileLocation(folder), settings());
		Movie movie = await(() -> {
			Movie m = new Movie();
			m.decodeFromFile(new File(folder, "index.swf"));
			return m;
		});
		int pictures = 0;
		for (MovieTag tag : movie.getObjects())
			if (tag instanceof DefineJPEGImage2) pictures++;
		assertEquals(3, pictures);
	}

	/** HTML: the pages name their pictures, and the pictures are written. */
	@Test
	public void htmlExport() throws Exception {
		File folder = new File(dir, "web");
		new SitePublisher(frame, "pixie").publishHTMLSlideshow(null, null, frame.getCanvases(), new FileLocation(folder), settings());
		File images = new File(folder, "images");
		String js = await(() -> {
			File[] written = images.listFiles((d, name) -> name.endsWith(".jpg") && new File(d, name).length() > 0);
			File content = new File(folder, "scripts/project_content.js");
			if (written == null || written.length < 4 || !content.exists()) return null;
			return new String(Files.readAllBytes(content.toPath()), "UTF-8");
		});
		// the painting layer and the three pictures
		for (File picture : images.listFiles((d, name) -> name.endsWith(".jpg")))
			assertTrue(picture.getName(), js.contains("images/" + picture.getName()));
	}

	/** HTML: a backslash in page text is kept as one in the show's script. */
	@Test
	public void htmlTextWithBackslash() throws Exception {
		VisualTextBox box = new VisualTextBox("C:\\Stories", false);
		VisualCanvas page = frame.getCanvases()[2];
		SwingUtilities.invokeAndWait(() -> page.add(box));
		try {
			File folder = new File(dir, "web2");
			new SitePublisher(frame, "pixie").publishHTMLSlideshow(null, null, frame.getCanvases(), new FileLocation(folder), settings());
			String js = await(() -> {
				File content = new File(folder, "scripts/project_content.js");
				String s = content.exists() ? new String(Files.readAllBytes(content.toPath()), "UTF-8") : "";
				return s.contains("Stories") ? s : null;
			});
			assertTrue(js.contains("\\\\Stories"));
		} finally {
			SwingUtilities.invokeAndWait(() -> page.remove(box));
		}
	}

	/** HTML: a page filled with a picture file gets that file, as it is, for its background. */
	@Test
	public void htmlPageWithPictureFill() throws Exception {
		File png = new File(dir, "paper.png");
		ImageIO.write(picture(Color.orange), "png", png);
		VisualCanvas page = frame.getCanvases()[1];
		Object fill = page.getValue(VisualCanvas.FILL_KEY);
		SwingUtilities.invokeAndWait(() -> page.setFill(new CachingTexturePaint(png, null)));
		try {
			File folder = new File(dir, "web3");
			new SitePublisher(frame, "pixie").publishHTML(null, null, frame.getCanvases(), new FileLocation(folder), settings());
			File bkg = await(() -> {
				if (!new File(folder, "resources/site_files.map").exists()) return null;
				try (Stream<Path> files = Files.walk(folder.toPath())) {
					return files.filter(f -> f.getFileName().toString().startsWith("bkg")).findFirst().get().toFile();
				}
			});
			assertArrayEquals(Files.readAllBytes(png.toPath()), Files.readAllBytes(bkg.toPath()));
			// the "published" message would stay over the later tests
			Window done = await(() -> Arrays.stream(Window.getWindows()).filter(w -> w instanceof Dialog && w.isShowing()).findFirst().orElse(null));
			SwingUtilities.invokeAndWait(done::dispose);
		} finally {
			SwingUtilities.invokeAndWait(() -> page.setFill((Paint) fill));
		}
	}

	/** Image: the full page layout writes one PNG a page. */
	@Test
	public void imageExport() throws Exception {
		File folder = new File(dir, "pictures");
		folder.mkdirs();
		SwingUtilities.invokeAndWait(() -> {
			ImageSaveLocationPane pane = new ImageSaveLocationPane(frame, frame.getDocumentEditor());
			pane.setFormat(ImageSaveLocationPane.Format.NORMAL);
			pane.setSuffix("png");
			pane.save(new FileLocation(new File(folder, "story.png")), "publishDialog.type");
		});
		BufferedImage second = await(() -> ImageIO.read(new File(folder, "story 2.png")));
		assertEquals(Color.blue.getRGB(), second.getRGB(second.getWidth() / 2, second.getHeight() / 2));
		assertNotNull(ImageIO.read(new File(folder, "story 1.png")));
	}

	/** Image: pictures that cannot be written, as into a folder that is gone, are reported. */
	@Test
	public void imageExportThatCannotBeWrittenIsReported() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			ImageSaveLocationPane pane = new ImageSaveLocationPane(frame, frame.getDocumentEditor());
			pane.setFormat(ImageSaveLocationPane.Format.NORMAL);
			pane.setSuffix("png");
			pane.save(new FileLocation(new File(dir, "gone/story.png")), "publishDialog.type");
		});
		closeErrorMessage();
	}

	/** PDF: a file that cannot be written, as into a folder that is gone, is reported. */
	@Test
	public void pdfExportThatCannotBeWrittenIsReported() throws Exception {
		new SitePublisher(frame, "pixie").publishPDF(null, null, frame.getCanvases(), new FileLocation(new File(dir, "gone/story.pdf")), null, settings());
		closeErrorMessage();
	}

	/** Waits for the error message the program shows, then closes it. */
	public static void closeErrorMessage() throws Exception {
		Window error = await(() -> Arrays.stream(Window.getWindows())
				.filter(w -> w instanceof Dialog && w.isShowing() && Strings.Get("ErrorManager.DialogTitle").equals(((Dialog) w).getTitle()))
				.findFirst().orElse(null));
		SwingUtilities.invokeAndWait(error::dispose);
	}
}
