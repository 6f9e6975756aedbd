/*
 * Builds a non-modal dialog with a query field, a search button, a busy indicator and a
 * three-column grid of results, and returns it without showing it. Pressing Enter in the field and
 * pressing the button run the same search. During a search the button is disabled and a daemon
 * thread queries Pics4LearningLibraryObject. The grid is then rebuilt on the event thread with
 * ImageButtons that pass their clicks to the given listener.
 */
package com.t4l.swing;

import com.t4l.i18n.LocalizedString;
import com.t4l.net.ExtendedURL;
import com.t4l.swing.library.Pics4LearningLibraryObject;
import com.t4l.swing.library.ResourceObject;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * A window to search the Pics4Learning image collection. Each found image is an ImageButton
 * (its "src" client property holds the image's address); pressing it tells the listener given.
 */
public class P4LBrowser {
	public static JDialog prepare(JFrame owner, final ActionListener listener, LocalizedString title) {
		final JDialog dialog = new JDialog(owner, title == null ? null : title.getLocalizedText(), false);
		final JTextField query = new JTextField(24);
		// Uses the plain word when the lookup returns null.
		final JButton search = new JButton(com.t4l.util.Strings.Get("Search") == null ? "Search" : com.t4l.util.Strings.Get("Search"));
		final JPanel results = new JPanel(new GridLayout(0, 3, 4, 4));
		final JIdler idler = new JIdler();
		idler.setVisible(false);
		JPanel top = new JPanel(new BorderLayout(4, 0));
		top.add(query, BorderLayout.CENTER);
		JPanel east = new JPanel(new BorderLayout(4, 0));
		east.add(search, BorderLayout.CENTER);
		east.add(idler, BorderLayout.EAST);
		top.add(east, BorderLayout.EAST);
		JScrollPane scroll = new JScrollPane(results);
		scroll.setPreferredSize(new Dimension(480, 360));
		JPanel content = new JPanel(new BorderLayout(0, 6));
		content.add(top, BorderLayout.NORTH);
		content.add(scroll, BorderLayout.CENTER);
		dialog.setContentPane(content);
		ActionListener doSearch = e -> {
			final String q = query.getText().trim();
			// A blank query does nothing: the button stays enabled and no thread starts.
			if (q.length() == 0) return;
			search.setEnabled(false);
			idler.setVisible(true);
			idler.start();
			Thread t = new Thread("Pics4Learning search") {
				@Override
				public void run() {
					ResourceObject[] found;
					try {
						found = new Pics4LearningLibraryObject(null).searchChildren(q, null, true, false, new TaskDescription());
					} catch (RuntimeException ex) {
						ex.printStackTrace();
						found = new ResourceObject[0];
					}
					final ResourceObject[] objects = found == null ? new ResourceObject[0] : found;
					// Components are changed only on the event thread, and clearing the grid first
					// means each search replaces the earlier results instead of adding to them.
					SwingUtilities.invokeLater(() -> {
						results.removeAll();
						for (ResourceObject ro : objects) {
							Object o = ro.getObject();
							// An ExtendedURL gives the text of its URL; any other object, null
							// included, is turned into its string form.
							String src = o instanceof ExtendedURL ? ((ExtendedURL) o).getURL().toString() : String.valueOf(o);
							ImageButton b = new ImageButton(null, ro.getName(), src);
							b.addActionListener(listener);
							results.add(b);
						}
						results.revalidate();
						results.repaint();
						idler.stop();
						idler.setVisible(false);
						search.setEnabled(true);
					});
				}
			};
			// As a daemon thread, a search still running doesn't keep the JVM from exiting.
			t.setDaemon(true);
			t.start();
		};
		search.addActionListener(doSearch);
		query.addActionListener(doSearch);
		return dialog;
	}
}
