/*
 * Checks small Swing widgets and helpers one test at a time, mostly by building them on the event
 * thread through onEdt and asserting inside the runnable. An assertion that fails there is thrown
 * again from invokeAndWait, wrapped, so it still fails the test. Preferences are set up once, in a
 * temporary home directory, before any test runs, and the proxy test writes into those shared
 * roaming preferences. Modal dialogs are opened with invokeLater and polled for from the test
 * thread, since showing them blocks the thread that opens them.
 */
package com.t4l.swing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

import com.t4l.OSTricks;
import com.t4l.debug.ThreadProfiler;
import com.t4l.prefs.PreferenceManager;
import com.t4l.prefs.general.ProxyPreference;

/** The colour wells of the editors, and the sorted lists of the library. */
public class SwingWidgetsTest {

	@BeforeClass
	public static void initPreferences() throws Exception {
		// a well reads its double-click delay from the roaming preferences, as in the programs
		System.setProperty("user.home", Files.createTempDirectory("t4swing").toFile().getAbsolutePath());
		PreferenceManager.initialize("Test Prefs.pref", "sysclock.cfg");
	}

	static void onEdt(Runnable r) throws Exception {
		// invokeAndWait blocks until the runnable finishes, so anything it stores in the final
		// arrays can be read right after.
		SwingUtilities.invokeAndWait(r);
	}

	@Test
	public void clickingASwatchInThePaletteSetsTheWellAndTellsTheEditor() throws Exception {
		final List<String> events = new ArrayList<String>();
		final ColorWell[] well = new ColorWell[1];
		onEdt(new Runnable() {
			public void run() {
				well[0] = new ColorWell(Color.black);
				well[0].addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						events.add(e.getActionCommand());
					}
				});
				// The palette is given its preferred size so that clicks by cell position land on
				// real swatches.
				ColorGrid p = well[0].palette;
				p.setSize(p.getPreferredSize());
				// press and release on the swatch in column 3, row 5 (cells are 9 by 9)
				p.processMouseEvent(new MouseEvent(p, MouseEvent.MOUSE_PRESSED, 0, 0, 3 * 9 + 4, 5 * 9 + 4, 1, false, MouseEvent.BUTTON1));
				p.processMouseEvent(new MouseEvent(p, MouseEvent.MOUSE_RELEASED, 0, 0, 3 * 9 + 4, 5 * 9 + 4, 1, false, MouseEvent.BUTTON1));
			}
		});
		// createColors(20, 10) builds the same grid the palette shows, indexed by row and then
		// column, so [5][3] is the swatch clicked at column 3, row 5.
		assertEquals(ColorGrid.createColors(20, 10)[5][3], well[0].getColor());
		assertEquals(1, events.size());
		assertEquals("Color changed", events.get(0));
	}

	@Test
	public void alphaIsDroppedAndTheSameColourDoesNotFireAgain() throws Exception {
		final int[] fired = new int[1];
		final ColorWell[] well = new ColorWell[1];
		onEdt(new Runnable() {
			public void run() {
				well[0] = new ColorWell(Color.white);
				well[0].addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						fired[0]++;
					}
				});
				// The translucent colour is stored without its alpha, so it equals the opaque
				// colour with the same red, green and blue values.
				well[0].setColor(new Color(10, 20, 30, 100));
				assertEquals(new Color(10, 20, 30), well[0].getColor()); // opaque: equals compares alpha too
				// Setting the colour the well already holds fires nothing, and the last call
				// passes false, so the one event counted comes from the first change.
				well[0].setColor(new Color(10, 20, 30));
				well[0].setColor(new Color(40, 50, 60), false);
			}
		});
		assertEquals(new Color(40, 50, 60), well[0].getColor());
		assertEquals(1, fired[0]);
	}

	@Test
	public void wellThatCannotBeClickedRefusesListeners() throws Exception {
		onEdt(new Runnable() {
			public void run() {
				// A false second argument gives a display-only well: it has no palette, and
				// addActionListener throws.
				ColorWell well = new ColorWell(Color.red, false);
				assertNull(well.palette);
				try {
					well.addActionListener(new ActionListener() {
						public void actionPerformed(ActionEvent e) {
						}
					});
					fail("a display-only well must not take listeners");
				} catch (UnsupportedOperationException expected) {
				}
			}
		});
	}

	@Test
	public void sortedListModelKeepsNamesInNaturalOrder() {
		SortedListModel m = new SortedListModel();
		// The list is kept in natural order, so "Page 2" comes before "Page 10" even though a
		// plain string compare would put it after.
		m.addAll(new Object[] { "Page 10", "Page 2" });
		m.add("Page 1");
		assertEquals("Page 1", m.getElementAt(0));
		assertEquals("Page 2", m.getElementAt(1));
		assertEquals("Page 10", m.lastElement());
		m.removeElement("Page 2");
		assertEquals("Page 10", m.getElementAt(1));
		// An index past the end gives null instead of throwing.
		assertNull(m.getElementAt(5));
	}

	@Test
	public void enterInANumberFieldGivesTheTypedValueToTheEditor() throws Exception {
		final float[] seen = new float[1];
		onEdt(new Runnable() {
			public void run() {
				final FloatTextField field = new FloatTextField(5, 0, 100);
				field.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						seen[0] = field.getFloat();
					}
				});
				field.setText("42");
				field.postActionEvent(); // what enter does
			}
		});
		assertEquals(42f, seen[0], 0f);
	}

	@Test
	public void halfDoneTaskFillsHalfTheProgressBar() throws Exception {
		onEdt(new Runnable() {
			public void run() {
				FeedbackPanel panel = new FeedbackPanel(new TaskDescription(5, 10, "Saving", "Save"));
				// Five of ten done gives exactly 0.5 complete.
				assertEquals(0.5, panel.progressBar.getPercentComplete(), 0.0);
			}
		});
	}
	static JDialog showAndWait(final SimpleColorChooserPanel panel, final int[] result) throws Exception {
		// result is reset to 0 so the caller can poll until showDialog returns its answer.
		result[0] = 0;
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				result[0] = panel.showDialog(null, "Colour", true, false);
			}
		});
		// Polls up to 100 times at 50 ms until the panel shows, then returns the dialog that holds
		// it.
		for (int i = 0; i < 100 && !panel.isShowing(); i++)
			Thread.sleep(50);
		return (JDialog) SwingUtilities.getWindowAncestor(panel);
	}

	@Test
	public void closingTheColourDialogAfterAnEarlierOkReportsCancelled() throws Exception {
		final SimpleColorChooserPanel panel = new SimpleColorChooserPanel(Color.red);
		int[] result = new int[1];
		showAndWait(panel, result);
		onEdt(new Runnable() {
			public void run() {
				panel.okButton.doClick();
			}
		});
		for (int i = 0; i < 100 && result[0] == 0; i++)
			Thread.sleep(50);
		// The first showing ends with OK, which reports SAVED.
		assertEquals(SaveablePanel.SAVED, result[0]);
		// The same panel is shown a second time, and closing its window must report CANCELLED, not
		// the SAVED left over from the first OK.
		final JDialog d = showAndWait(panel, result);
		onEdt(new Runnable() {
			public void run() {
				d.dispatchEvent(new WindowEvent(d, WindowEvent.WINDOW_CLOSING));
			}
		});
		for (int i = 0; i < 100 && result[0] == 0; i++)
			Thread.sleep(50);
		assertEquals(SaveablePanel.CANCELLED, result[0]);
	}
	@Test
	public void proxyDialogShowsTheStoredProxyAndOkStoresTheEditedPort() throws Exception {
		PreferenceManager.roaming.setString(ProxyPreference.HOST_KEY, "127.0.0.1");
		PreferenceManager.roaming.setString(ProxyPreference.PORT_KEY, "3128");
		onEdt(new Runnable() {
			public void run() {
				ProxyPanel panel = new ProxyPanel();
				// showDialog returns here while the dialog is still open, so its fields can be
				// read and edited in the same runnable.
				panel.showDialog(null, "Proxy", false);
				List<JTextField> fields = new ArrayList<JTextField>();
				collect(panel, fields);
				assertEquals("127.0.0.1", fields.get(0).getText());
				fields.get(1).setText("8080");
				// OK stores the edited port into the roaming preferences and hides the dialog.
				panel.ok.doClick();
				assertFalse(panel.dialog.isVisible());
			}
		});
		assertEquals("8080", PreferenceManager.roaming.getString(ProxyPreference.PORT_KEY, ""));
	}

	static void collect(Container c, List<JTextField> fields) {
		// Walks the components depth-first in their own order, so the fields come out in the order
		// the panel lays them out.
		for (Component k : c.getComponents()) {
			if (k instanceof JTextField)
				fields.add((JTextField) k);
			else if (k instanceof Container)
				collect((Container) k, fields);
		}
	}

	@Test
	public void shiftingFocusIntoTabsShowsTheTabOfTheChosenField() throws Exception {
		onEdt(new Runnable() {
			public void run() {
				JTabbedPane tabs = new JTabbedPane();
				JPanel first = new JPanel();
				first.add(new JTextField(5));
				tabs.add("A", first);
				tabs.add("B", new JPanel());
				tabs.setSelectedIndex(1);
				// With tab B showing, the action must switch to tab A, the tab holding the only
				// text field.
				new ShiftFocusAction(tabs).actionPerformed(null);
				assertEquals(0, tabs.getSelectedIndex());
			}
		});
	}

	@Test
	public void macVersionsWithATwoDigitMinorReadAsLaterThanTheOneDigitOnes() {
		String was = System.getProperty("os.version");
		try {
			// Read as a plain decimal, 10.10 would sort below 10.9, so the test requires it to
			// rank after 10.9 yet below 11, while 10.4.11 reads as 10.4.
			System.setProperty("os.version", "10.10.5");
			float yosemite = OSTricks.getSystemVersion();
			System.setProperty("os.version", "10.9.5");
			assertTrue(yosemite + " after 10.9", yosemite > OSTricks.getSystemVersion());
			assertTrue(yosemite + " before 11", yosemite < 11f);
			System.setProperty("os.version", "10.4.11");
			assertEquals(10.4f, OSTricks.getSystemVersion(), 0f);
		} finally {
			// The real os.version is put back even when an assertion fails, since other code reads
			// it.
			System.setProperty("os.version", was);
		}
	}

	@Test
	public void profilerStoppedRightAfterItsStartTakesNoMoreSamples() throws Exception {
		ThreadProfiler profiler = new ThreadProfiler(null, 5);
		profiler.start();
		profiler.stop();
		// The first sleep lets any sample already under way finish; the count must then stay the
		// same through the second sleep.
		Thread.sleep(200);
		int samples = profiler.getSamples().length;
		Thread.sleep(200);
		assertEquals(samples, profiler.getSamples().length);
	}

	@Test
	public void okCancelDialogOpensLargeEnoughForItsContentAndButtons() throws Exception {
		final JFrame owner = new JFrame();
		onEdt(new Runnable() {
			public void run() {
				owner.setVisible(true);
			}
		});
		// showOKCancelDialog is called with invokeLater because it may block, and the owner's
		// windows are then polled for up to about 5 s until one shows.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				AbstractDialogFactory.getGlobal().showOKCancelDialog(owner, new JLabel("Some content to read"), new Runnable() {
					public void run() {
					}
				}, new Runnable() {
					public void run() {
					}
				});
			}
		});
		Window dialog = null;
		for (int i = 0; i < 100 && dialog == null; i++) {
			Thread.sleep(50);
			for (Window w : owner.getOwnedWindows())
				if (w.isShowing())
					dialog = w;
		}
		final Window d = dialog;
		try {
			// The dialog has to be at least as large as its preferred size in both width and
			// height, so its content and buttons fit without clipping.
			assertTrue(d.getSize() + " holds " + d.getPreferredSize(), d.getWidth() >= d.getPreferredSize().width
					&& d.getHeight() >= d.getPreferredSize().height);
		} finally {
			onEdt(new Runnable() {
				public void run() {
					d.dispose();
				}
			});
			onEdt(new Runnable() {
				public void run() {
					owner.setVisible(false); // closing the last window would end the program
				}
			});
		}
	}

	@Test
	public void checkBoxCopyShowsTheStateOfTheOriginalAfterAClick() throws Exception {
		final JCheckBoxMenuItem original = new JCheckBoxMenuItem("Show rulers", false);
		// The copy is built from the original menu item so that the two share one checked state.
		final MimicCheckBoxMenuItem copy = new MimicCheckBoxMenuItem(original);
		onEdt(new Runnable() {
			public void run() {
				copy.doClick(0);
			}
		});
		// The second onEdt runs after any events the click queued, so both items are checked once
		// those events have been handled.
		onEdt(new Runnable() {
			public void run() {
				assertTrue(original.isSelected());
				assertTrue(copy.isSelected());
			}
		});
	}
}
