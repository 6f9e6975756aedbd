/*
 * Writes three solid-colour PNGs to temporary files, opens them in one shared ImageBlenderSession,
 * and waits until the session reports that many open documents. Each test drives the UI on the
 * event thread with invokeAndWait or invokeLater, then polls from the test thread until the result
 * appears or a time limit runs out. After every test, pressEscape sends Escape to any full-screen
 * window still open, so the next test starts with no show playing. The helpers search Swing trees
 * by type and predicate, search menus by action identity, and sample the show by painting its
 * content pane off screen.
 */
package com.t4l.ib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics2D;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.function.Predicate;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import com.t4l.slideshow.FullScreenWindow;
import com.t4l.slideshow.VCSSDialog;
import com.t4l.transition.Transition;
import com.t4l.transition.TransitionOption;
import com.t4l.util.Strings;

/** File > Show: "Show the open images" plays them full screen, one after another, and "Slide show settings..." keeps what is chosen there. */
public class ImageBlenderSlideShowTest {
	/**
	 * The array order is the order the files are opened, so red is expected first and green
	 * second; its length also sets how many documents the setup waits for.
	 */
	static final Color[] colors = { Color.red, Color.green, Color.blue };
	/**
	 * Set once in openThreePictures and shared by both tests, so the dialog settings left by one
	 * test are still there when the other runs.
	 */
	static ImageBlenderSession ib;

	@BeforeClass
	public static void openThreePictures() throws Exception {
		String[] paths = new String[colors.length];
		for (int i = 0; i < colors.length; i++) {
			File f = File.createTempFile("slide" + (i + 1) + "-", ".png");
			f.deleteOnExit();
			BufferedImage bi = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = bi.createGraphics();
			g.setColor(colors[i]);
			g.fillRect(0, 0, 400, 300);
			g.dispose();
			ImageIO.write(bi, "png", f);
			paths[i] = f.getPath();
		}
		// Paths are passed in the same order as colors, which the show's red-then-green check
		// relies on.
		ib = new ImageBlenderSession(paths);
		// A one-element array, because a lambda can only capture effectively final locals; the
		// event thread writes the count into it and the test thread reads it.
		final int[] documents = new int[1];
		// Polls up to 600 times at 50 ms, about 30 s, and stops as soon as all three documents
		// exist; the loop ends without asserting either way.
		for (int i = 0; i < 600 && documents[0] < colors.length; i++) {
			SwingUtilities.invokeAndWait(() -> documents[0] = ib.frame.getDocumentManager().getDocumentEditorCount());
			if (documents[0] < colors.length)
				Thread.sleep(50);
		}
	}

	/** Ends a show still playing, with Escape as a viewer does. */
	@After
	public void pressEscape() throws Exception {
		// Up to 50 rounds of 100 ms; when no show is playing, getFullScreenWindow is null and the
		// body never runs.
		for (int i = 0; i < 50 && FullScreenWindow.getFullScreenWindow() != null; i++) {
			SwingUtilities.invokeAndWait(() -> {
				FullScreenWindow w = FullScreenWindow.getFullScreenWindow();
				// Skips a window whose content pane has no child yet, because getComponent(0)
				// would throw.
				if (w != null && w.getContentPane().getComponentCount() > 0) {
					Component view = w.getContentPane().getComponent(0);
					// Only KEY_PRESSED is sent, straight to the view, with no modifiers.
					view.dispatchEvent(new KeyEvent(view, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_ESCAPE, KeyEvent.CHAR_UNDEFINED));
				}
			});
			// The sleep runs outside invokeAndWait, leaving the event thread free to close the
			// window before the next check.
			Thread.sleep(100);
		}
	}

	@Test
	public void showDefaultPlaysTheOpenPictures() throws Exception {
		final JMenuItem[] item = new JMenuItem[1];
		// The lookup runs on the event thread because it reads the live menu bar.
		SwingUtilities.invokeAndWait(() -> item[0] = find(ib.frame.getJMenuBar(), ib.frame.actions.showDefault));
		assertNotNull("File > Show > Show default", item[0]);
		// invokeLater lets the test thread move straight on to polling the show while the click
		// runs on the event thread.
		SwingUtilities.invokeLater(item[0]::doClick);

		// The show fades in to the first picture, holds it, then moves on to the next.
		assertTrue("the first picture is shown", waitForCentre(Color.red, 20000));
		// The longer limit covers the hold on the first picture plus the transition to the next
		// one.
		assertTrue("the second picture follows", waitForCentre(Color.green, 30000));
	}

	/** The transition, its option and the music (picked from the Music list) chosen before Show are there when the settings open again. */
	@Test
	public void settingsKeepTheTransitionAndTheMusic() throws Exception {
		VCSSDialog dialog = openSettings();
		// Told apart from the option combo box by the type of its first item.
		JComboBox<?> transitions = part(dialog, JComboBox.class, b -> b.getItemAt(0) instanceof Transition);
		// Exact class match, so subclasses of JList elsewhere in the dialog are not picked.
		JList<?> music = part(dialog, JList.class, l -> l.getClass() == JList.class);
		// Found by its localized label, the same string the dialog uses.
		AbstractButton include = part(dialog, AbstractButton.class, b -> b.getText().equals(Strings.Get("VisualCanvasSlideShow.PlayBackgroundSound")));
		SwingUtilities.invokeAndWait(() -> {
			// Selects by key; if no item has that key, the selection stays as it was.
			for (int i = 0; i < transitions.getItemCount(); i++)
				if (((Transition) transitions.getItemAt(i)).getKey().equals("bricTransitions.circle"))
					transitions.setSelectedIndex(i);
			// doClick toggles the button, so the resulting state depends on its state before.
			include.doClick();
			music.setSelectedIndex(0);
		});
		// Looked up only after the transition is set; the last option is chosen, and its name is
		// kept for comparison after reopening.
		JComboBox<?> options = part(dialog, JComboBox.class, b -> b.getItemAt(0) instanceof TransitionOption);
		SwingUtilities.invokeAndWait(() -> options.setSelectedIndex(options.getItemCount() - 1));
		String option = ((TransitionOption) options.getSelectedItem()).getName();
		// The label text the dialog should show, built from the localized pattern with the track
		// name; the first entry of the music list is expected to be "Silence".
		String chosen = Strings.Get("VisualCanvasSlideShow.SelectedAudioTrack", "Silence");
		assertMusic(dialog, chosen);
		AbstractButton show = part(dialog, AbstractButton.class, b -> b.getText().equals(Strings.Get("VisualCanvasSlideShow.Show")));
		// Posted with invokeLater so the test thread can wait for the full-screen window while the
		// click runs.
		SwingUtilities.invokeLater(show::doClick);
		// Waits up to about 10 s for the show window, then ends it so the settings can open again.
		for (int i = 0; i < 100 && FullScreenWindow.getFullScreenWindow() == null; i++)
			Thread.sleep(100);
		pressEscape();

		VCSSDialog again = openSettings();
		// The transition was picked by its key but is checked here by its display name.
		assertEquals("circle", ((Transition) part(again, JComboBox.class, b -> b.getItemAt(0) instanceof Transition).getSelectedItem()).getName());
		assertEquals(option, ((TransitionOption) part(again, JComboBox.class, b -> b.getItemAt(0) instanceof TransitionOption).getSelectedItem()).getName());
		assertMusic(again, chosen);
	}

	static VCSSDialog openSettings() throws Exception {
		ib.perform(ib.frame.actions.showSettings);
		// The dialog is located through the session's own find helper; a null result fails the
		// test on the next line.
		VCSSDialog dialog = ib.find(VCSSDialog.class, null, 50);
		assertNotNull("Slide show settings...", dialog);
		return dialog;
	}

	/** The music label shows the chosen track and Play is on. */
	static void assertMusic(VCSSDialog dialog, String chosen) throws Exception {
		// Exact text equality, so the label must match the formatted string character for
		// character.
		JLabel label = part(dialog, JLabel.class, l -> chosen.equals(l.getText()));
		assertNotNull(chosen, label);
		// If no button carries that text, part returns null and the call throws instead of failing
		// the assertion.
		assertTrue("Play", part(dialog, AbstractButton.class, b -> b.getText().equals(Strings.Get("VisualCanvasSlideShow.PlaySound"))).isEnabled());
	}

	/** The dialog's first component of the type that passes the test (null if none). */
	static <T extends Component> T part(Container c, Class<T> type, Predicate<T> test) {
		// Depth-first, parent before children, so the first match in component order wins; the
		// predicate only ever sees components of the requested type.
		for (Component k : c.getComponents()) {
			if (type.isInstance(k) && test.test(type.cast(k)))
				return type.cast(k);
			if (k instanceof Container) {
				T t = part((Container) k, type, test);
				if (t != null)
					return t;
			}
		}
		return null;
	}

	/**
	 * Menus are searched left to right, and the first item bound to the action is returned.
	 */
	static JMenuItem find(JMenuBar bar, Object action) {
		for (int i = 0; i < bar.getMenuCount(); i++) {
			JMenuItem m = find(bar.getMenu(i), action);
			if (m != null)
				return m;
		}
		return null;
	}

	static JMenuItem find(JMenu menu, Object action) {
		// Submenus are searched before the items that follow them; matching uses identity (==),
		// not equals.
		for (Component c : menu.getMenuComponents()) {
			if (c instanceof JMenu) {
				JMenuItem m = find((JMenu) c, action);
				if (m != null)
					return m;
			} else if (c instanceof JMenuItem && ((JMenuItem) c).getAction() == action)
				return (JMenuItem) c;
		}
		return null;
	}

	/** Paints the full-screen show until the centre of what it shows has the colour. */
	static boolean waitForCentre(Color expected, long timeout) throws Exception {
		// Deadline in wall-clock milliseconds; each round takes one snapshot and sleeps 100 ms.
		long end = System.currentTimeMillis() + timeout;
		while (System.currentTimeMillis() < end) {
			// Reset each round to 0, which is black, so a round that finds no showing window
			// cannot match red or green.
			final int[] rgb = { 0 };
			SwingUtilities.invokeAndWait(() -> {
				for (Window w : Window.getWindows()) {
					// Only showing full-screen windows count; if several exist, the last one
					// painted sets the value.
					if (!(w instanceof FullScreenWindow) || !w.isShowing())
						continue;
					Container view = ((FullScreenWindow) w).getContentPane();
					// A zero-sized pane is skipped because BufferedImage rejects non-positive
					// sizes.
					if (view.getWidth() <= 0 || view.getHeight() <= 0)
						continue;
					BufferedImage bi = new BufferedImage(view.getWidth(), view.getHeight(), BufferedImage.TYPE_INT_RGB);
					Graphics2D g = bi.createGraphics();
					((JComponent) view).paint(g);
					g.dispose();
					// For a 1920 x 1080 pane this reads pixel (960, 540); the mask drops alpha so
					// only RGB is compared.
					rgb[0] = bi.getRGB(bi.getWidth() / 2, bi.getHeight() / 2) & 0xffffff;
				}
			});
			// Exact match, e.g. Color.red gives 0xff0000, so frames caught mid-fade do not count.
			if (rgb[0] == (expected.getRGB() & 0xffffff))
				return true;
			Thread.sleep(100);
		}
		// Returning false lets the caller's assertTrue fail with its own message.
		return false;
	}
}
