package com.t4l.themes;

import com.t4l.Tech4Learning;
import com.t4l.io.MiscIO;
import com.t4l.io.NaturalStringComparator;
import com.t4l.swing.FileLabel;
import com.t4l.swing.Tech4LearningFileLabel;
import com.t4l.util.Strings;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Vector;

import javax.swing.AbstractListModel;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

/**
 * The list model of the themes (templates) in one category: a folder of the "Themes" media
 * folder. Loading a category lists its templates at once and makes their previews in the
 * background, telling the consumer as each one is ready.
 */
public class ThemeList extends AbstractListModel {
	private static final long serialVersionUID = 1L;

	/** Told while the themes of a category load. */
	public interface ThemeListConsumer {
		/** The list was emptied for a new category. */
		public void reset();

		public void startUpdate();

		/** The theme at an index (or every theme, for a negative index) changed. */
		public void handleUpdate(int index);

		public void completeUpdate();
	}

	/** Orders category labels by their weight (if they have one), then by name. */
	public static class ThemeFileLabelComparator implements Comparator<Object> {
		static final NaturalStringComparator names = new NaturalStringComparator();

		public int compare(Object o1, Object o2) {
			int w1 = weight(o1), w2 = weight(o2);
			if (w1 != w2) {
				// Labels without a weight (-1) go after every weighted one. Weights 2, 5 and none
				// sort in that order, and equal weights fall back to natural name order.
				if (w1 < 0) return 1;
				if (w2 < 0) return -1;
				return w1 < w2 ? -1 : 1;
			}
			return names.compare(text(o1), text(o2));
		}

		static int weight(Object o) {
			if (o instanceof ThemeChooser.ThemesCategoryLabel) return ((ThemeChooser.ThemesCategoryLabel) o).weight;
			return -1;
		}

		static String text(Object o) {
			if (o instanceof JLabel && ((JLabel) o).getText() != null) return ((JLabel) o).getText();
			return String.valueOf(o);
		}
	}

	/**
	 * Used only for labels made by later calls to loadThemes.
	 */
	public int iconSize = 120;

	final ThemeListConsumer consumer;
	final Strings strings;
	final boolean showText;
	final Vector<FileLabel> themes = new Vector<FileLabel>();
	Thread loader;

	public ThemeList(ThemeListConsumer consumer, Strings strings, boolean showText) {
		this.consumer = consumer;
		this.strings = strings;
		this.showText = showText;
	}

	/** The folder the theme categories are in. */
	public static File getThemesDirectory() {
		return MiscIO.getMediaDirectory("Themes");
	}

	/** The categories: the subfolders of the themes folder. */
	public Vector getCategories() {
		Vector v = new Vector();
		// listFiles gives null for a missing or unreadable folder, and then there are no
		// categories.
		File[] dirs = getThemesDirectory().listFiles();
		if (dirs != null) {
			Arrays.sort(dirs);
			for (File d : dirs) {
				if (d.isDirectory() && !d.isHidden() && !d.getName().startsWith(".")) v.add(d);
			}
		}
		return v;
	}

	public int getSize() {
		return themes.size();
	}

	public Object getElementAt(int index) {
		return themes.get(index);
	}

	/** Shows the themes of a category (a folder); their previews are made in the background. */
	public synchronized void loadThemes(Object category) {
		// The old loader stops after its current icon. Its queued updates are dropped by the
		// loader == this check below.
		if (loader != null) loader.interrupt();
		int oldSize = themes.size();
		themes.clear();
		// The interval is only fired for a list that had items, since 0..-1 is no interval.
		if (oldSize > 0) fireIntervalRemoved(this, 0, oldSize - 1);
		consumer.reset();
		// Anything but a folder leaves the list empty.
		if (!(category instanceof File)) {
			consumer.handleUpdate(-1);
			return;
		}
		File[] files = ((File) category).listFiles((java.io.FileFilter) Tech4Learning.getWBTemplateFileFilter());
		if (files == null) files = new File[0];
		Arrays.sort(files, (a, b) -> ThemeFileLabelComparator.names.compare(a.getName(), b.getName()));
		for (File f : files) {
			themes.add(new Tech4LearningFileLabel(f, strings, showText, iconSize));
		}
		if (!themes.isEmpty()) fireIntervalAdded(this, 0, themes.size() - 1);
		consumer.handleUpdate(-1);
		// The loader works on its own array, so a later load clearing themes does not change what
		// it goes through.
		final FileLabel[] labels = themes.toArray(new FileLabel[0]);
		loader = new Thread("Theme previews") {
			@Override
			public void run() {
				SwingUtilities.invokeLater(() -> consumer.startUpdate());
				try {
					for (int a = 0; a < labels.length && !isInterrupted(); a++) {
						labels[a].updateIcon();
						final int index = a;
						SwingUtilities.invokeLater(() -> {
							// Read on the event thread: once a newer load has replaced the loader,
							// this one's indexes are not reported. completeUpdate is still sent
							// for every loader.
							if (loader == this) consumer.handleUpdate(index);
						});
					}
				} finally {
					SwingUtilities.invokeLater(() -> consumer.completeUpdate());
				}
			}
		};
		// A daemon, so making previews does not keep the program running.
		loader.setDaemon(true);
		loader.start();
	}
}
