/*
 * Drives the running program's Preferences dialog and checks that its choices survive a reload.
 * The program is started with a temporary home folder. Every enabled check box on the Library tab
 * is flipped, the check box on the other tab is ticked and its text fields are filled, and OK is
 * pressed. The roaming preference manager is then rebuilt from the preferences file, and the
 * dialog is reopened and compared with what was set. The helpers share one flow: `open` shows and
 * finds the dialog, `tab` selects a tab and returns its components, `button` and `click` find and
 * press buttons by label, and `all` walks a component tree.
 */
package com.t4l.ib.pixie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JPasswordField;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Test;

import com.t4l.prefs.FilePreferenceHandler;
import com.t4l.prefs.PreferenceManager;

/** Pixie's Preferences keep the Library tab's check boxes and the Nettrekker check box after OK and a restart. */
public class PixiePreferencesTest {

	@Test
	public void libraryAndNettrekkerBoxesAreKeptAfterOkAndRestart() throws Exception {
		// The home folder must be replaced before `Pixie.main` runs, so that anything the program
		// reads or writes under the home lands in this fresh folder; a Documents folder is made in
		// it beforehand.
		File home = Files.createTempDirectory("pixieprefs").toFile();
		new File(home, "Documents").mkdirs();
		System.setProperty("user.home", home.getAbsolutePath());
		Pixie.main(new String[0]);
		PixieFrame frame = null;
		// Polls up to 400 times with 50 ms sleeps, about 20 seconds, for a showing window of the
		// frame class.
		for (int i = 0; i < 400 && frame == null; i++) {
			for (Frame f : Frame.getFrames())
				if (f instanceof PixieFrame && f.isShowing())
					frame = (PixieFrame) f;
			if (frame == null)
				Thread.sleep(50);
		}
		assertNotNull("the main window opens", frame);
		// `button(null, ...)` searches every showing window and returns null until a "Try it"
		// button exists; `click` then returns false, so this retries up to 100 times at 100 ms.
		for (int i = 0; i < 100 && !click(button(null, "Try it")); i++)
			Thread.sleep(100);

		JDialog dialog = open(frame);
		Map<String, Boolean> library = new LinkedHashMap<>();
		// Each enabled box is clicked once, so it ends in the opposite of its stored state; the
		// map records label to state after the click.
		for (Component c : tab(dialog, "Library"))
			if (c instanceof JCheckBox && c.isEnabled()) {
				JCheckBox box = (JCheckBox) c;
				// `invokeAndWait` makes the click finish on the event thread before `isSelected`
				// is read on the next line.
				SwingUtilities.invokeAndWait(box::doClick);
				library.put(box.getText(), box.isSelected());
			}
		// Requiring at least three boxes keeps an empty or wrongly chosen tab from passing
		// trivially.
		assertTrue("library boxes: " + library, library.size() >= 3);
		for (Component c : tab(dialog, "Nettrekker")) {
			// A box is clicked only while unselected, so it ends selected whatever its stored
			// state was; password fields get a different text from plain fields.
			if (c instanceof JCheckBox && !((JCheckBox) c).isSelected())
				SwingUtilities.invokeAndWait(((JCheckBox) c)::doClick);
			if (c instanceof JTextField)
				SwingUtilities.invokeAndWait(() -> ((JTextField) c).setText(c instanceof JPasswordField ? "secret" : "pupil"));
		}
		// `click` only queues the press with `invokeLater`, so the dialog closes later; the loop
		// waits up to about 5 seconds for it.
		assertTrue(click(button(dialog, "OK")));
		for (int i = 0; i < 100 && dialog.isShowing(); i++)
			Thread.sleep(50);
		assertFalse(dialog.isShowing());

		// A restart reads the preferences file again.
		File file = new File(FilePreferenceHandler.getPreferencesFolder(true), "Pixie Prefs.pref");
		// The file is looked up in the folder `FilePreferenceHandler` reports and is read through
		// a new shared roaming manager before the dialog is reopened.
		PreferenceManager.roaming = new PreferenceManager(new FilePreferenceHandler(file, false));
		dialog = open(frame);
		Map<String, Boolean> reopened = new LinkedHashMap<>();
		for (Component c : tab(dialog, "Library"))
			if (c instanceof JCheckBox && c.isEnabled())
				reopened.put(((JCheckBox) c).getText(), ((JCheckBox) c).isSelected());
		// Map equality compares each label's state regardless of order, so every flipped box must
		// come back with its flipped value.
		assertEquals(library, reopened);
		boolean nettrekker = false;
		for (Component c : tab(dialog, "Nettrekker"))
			if (c instanceof JCheckBox)
				nettrekker = ((JCheckBox) c).isSelected();
		assertTrue("the Nettrekker box is kept", nettrekker);
		// The reopened dialog is closed with Cancel rather than OK; the return value of `click` is
		// not checked here.
		click(button(dialog, "Cancel"));
	}

	/** Opens the Preferences window as the Edit menu does, and waits for it. */
	static JDialog open(PixieFrame frame) throws Exception {
		// `invokeLater` is used because, if the dialog is modal, a call that waits would not
		// return until the dialog closed; the loop polls for up to about 10 seconds instead.
		SwingUtilities.invokeLater(frame::showPreferences);
		for (int i = 0; i < 200; i++) {
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isShowing() && !all(w, JTabbedPane.class).isEmpty())
					return (JDialog) w;
			Thread.sleep(50);
		}
		throw new AssertionError("no Preferences window");
	}

	/**
	 * Takes the first tabbed pane in the dialog and selects the named tab on the event thread. It
	 * then returns every component under that tab's content, the content container itself
	 * included, because `Component.class` matches everything.
	 */
	static List<Component> tab(JDialog dialog, String title) throws Exception {
		JTabbedPane tabs = all(dialog, JTabbedPane.class).get(0);
		int i = tabs.indexOfTab(title);
		assertTrue("tab " + title, i >= 0);
		SwingUtilities.invokeAndWait(() -> tabs.setSelectedIndex(i));
		return all((Container) tabs.getComponentAt(i), Component.class);
	}

	/**
	 * With a null window every window is searched; only showing windows count, the label must
	 * match exactly, and the first match wins, or null if none matches.
	 */
	static AbstractButton button(Window in, String text) {
		for (Window w : in == null ? Window.getWindows() : new Window[] { in })
			if (w.isShowing())
				for (AbstractButton b : all(w, AbstractButton.class))
					if (text.equals(b.getText()))
						return b;
		return null;
	}

	/**
	 * True means a button was found and its click was queued, not that the click has already run.
	 */
	static boolean click(AbstractButton b) throws Exception {
		if (b == null)
			return false;
		SwingUtilities.invokeLater(b::doClick);
		return true;
	}

	/**
	 * Depth-first and parents before children: a container that matches is added before anything
	 * inside it.
	 */
	static <T> List<T> all(Container c, Class<T> type) {
		List<T> l = new ArrayList<>();
		if (type.isInstance(c))
			l.add(type.cast(c));
		for (Component k : c.getComponents())
			if (k instanceof Container)
				l.addAll(all((Container) k, type));
			else if (type.isInstance(k))
				l.add(type.cast(k));
		return l;
	}
}
