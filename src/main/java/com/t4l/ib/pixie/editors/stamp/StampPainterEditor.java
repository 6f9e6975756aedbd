package com.t4l.ib.pixie.editors.stamp;

import com.t4l.Tech4Learning;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.Editor;
import com.t4l.error.ErrorManager;
import com.t4l.ib.pixie.PixiePreview;
import com.t4l.swing.ScrollablePreview;
import com.t4l.swing.TaskDescription;
import com.t4l.tree.DocumentNode;
import com.t4l.util.WatchableVector;
import com.t4l.xml.XMLParser;
import com.t4l.xml.XMLTag;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.swing.SwingUtilities;

/**
 * The editor of the stamp (spray) tool: offers the stamp collections listed in the stamp index,
 * and loads the stamps of the chosen one into the stamps list, in the background.
 * <p>
 * The index is the resource STAMP_INDEX: a tag per collection ("collection") holding its id, its
 * name and its stamps ("stamp" tags, read by Stamp).
 */
public abstract class StampPainterEditor extends Editor {

	/**
	 * Resolved by Tech4Learning.class.getResource, so the path is relative to that class's
	 * package.
	 */
	public static final String STAMP_INDEX = "ib/pixie/editors/stamp/resources/stamps.xml";

	/** The stamps of the collection in use, as they load. */
	protected final WatchableVector<Stamp> stamps = new WatchableVector<Stamp>();

	private LocalizedStampCollection loadedCollection;
	/**
	 * loadingTask is compared inside an invokeLater run, so a loader replaced by a newer one does
	 * not end the working status.
	 */
	private TaskDescription loadingTask;

	public StampPainterEditor(ApplicationFrame appFrame) {
		// Registered only for STAMP_MODE, so the editor shows with the stamp tool.
		super(appFrame, appFrame.getInspector(), new ScrollablePreview.WorkspaceMode[] { PixiePreview.STAMP_MODE });
		// Read once the subclass has built its components, which setStatusWorking uses.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				readCollections(Locale.getDefault());
			}
		});
	}

	/** The value of the named child tag, or null. */
	public static String getChildValue(XMLTag tag, String name) {
		XMLTag child = tag.getTag(name);
		if (child == null)
			return null;
		String value = child.getValue();
		// Trimmed, so whitespace around a value in the index is ignored.
		return value == null ? null : value.trim();
	}

	public static int getChildValueAsInt(XMLTag tag, String name) {
		String value = getChildValue(tag, name);
		try {
			// A missing or unparsable value reads as 0, never as an exception.
			return value == null ? 0 : Integer.parseInt(value);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public static float getChildValueAsFloat(XMLTag tag, String name) {
		String value = getChildValue(tag, name);
		try {
			// A missing or unparsable value reads as 0, never as an exception.
			return value == null ? 0 : Float.parseFloat(value);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public static boolean getChildValueAsBoolean(XMLTag tag, String name, boolean defaultValue) {
		String value = getChildValue(tag, name);
		// Any text other than true, in any case, reads as false; only a missing tag gives the
		// default.
		return value == null ? defaultValue : Boolean.parseBoolean(value);
	}

	/** Reads the index in the background, then hands the collections to setStampCollections. */
	private void readCollections(final Locale locale) {
		// Turned off in the same invokeLater that hands over the collections, so the status covers
		// the whole read.
		setStatusWorking(true);
		Thread thread = new Thread("StampPainterEditor.readCollections") {
			public void run() {
				final List<LocalizedStampCollection> collections = new ArrayList<LocalizedStampCollection>();
				try {
					URL url = Tech4Learning.class.getResource(STAMP_INDEX);
					if (url != null) {
						InputStream in = url.openStream();
						try {
							XMLTag tags = new XMLParser(in).getTags();
							// The collections may sit under the first tag of the parse or at its
							// top level.
							XMLTag root = tags.getTagCount() > 0 ? tags.getTag(0) : tags;
							for (int i = 0; i < root.getChildCount(); i++) {
								Object child = root.getChild(i);
								if (child instanceof XMLTag && "collection".equals(((XMLTag) child).getName()))
									collections.add(new LocalizedStampCollection((XMLTag) child, locale));
							}
						} finally {
							in.close();
						}
					} else {
						// A missing index hands over an empty list of collections.
						System.err.println("StampPainterEditor: missing stamp index " + STAMP_INDEX);
					}
				} catch (Exception e) {
					// After a failure, the collections read so far are still handed over and the
					// working status still ends.
					ErrorManager.println(e);
				}
				// Back on the event dispatch thread, as setStampCollections expects.
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						setStatusWorking(false);
						setStampCollections(collections);
					}
				});
			}
		};
		// A daemon thread, so an unfinished read does not keep the program from exiting.
		thread.setDaemon(true);
		thread.start();
	}

	/** Offers the collections; called on the event dispatch thread. */
	protected abstract void setStampCollections(List<LocalizedStampCollection> newCollections);

	/** Shows whether stamps are being read or loaded. */
	public abstract void setStatusWorking(boolean b);

	/**
	 * Puts the stamps of the collection in the list and loads them in the background; the list
	 * is told as each one loads.
	 */
	protected void loadStampCollection(final LocalizedStampCollection collection) {
		// Choosing the collection already shown does not restart its loading.
		if (collection == loadedCollection)
			return;
		// The old task is cancelled before the list is cleared; its thread stops before its next
		// stamp.
		if (loadingTask != null)
			loadingTask.cancel();
		loadedCollection = collection;
		stamps.clear();
		// A null collection empties the list; the cancelled loader still ends the working status,
		// since loadingTask still names it.
		if (collection == null)
			return;
		stamps.addAll(collection.getStamps());
		final TaskDescription task = new TaskDescription();
		loadingTask = task;
		setStatusWorking(true);
		Thread thread = new Thread("StampPainterEditor.loadStampCollection") {
			public void run() {
				for (final Stamp s : collection.getStamps()) {
					if (task.isCancelled())
						break;
					s.load(task);
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							// Looked up when the stamp finishes loading, because the list may have
							// been cleared or refilled since; a stamp no longer listed fires
							// nothing.
							int i = stamps.indexOf(s);
							if (i >= 0)
								stamps.fireListeners(javax.swing.event.ListDataEvent.CONTENTS_CHANGED, i, i);
						}
					});
				}
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						// Only the latest loader ends the working status; an older, cancelled one
						// finishes without touching it.
						if (loadingTask == task) {
							setStatusWorking(false);
							updateComponents();
						}
					}
				});
			}
		};
		thread.setDaemon(true);
		thread.start();
	}

	/** Reads the collections again, named in the new language. */
	@Override
	public void updateEditorLocale(Locale l) {
		super.updateEditorLocale(l);
		// Reads the whole index again; the collections are replaced through setStampCollections.
		readCollections(l);
	}

	/** The stamp tool paints with nothing selected. */
	@Override
	public boolean acceptsSelection() {
		return true;
	}

	@Override
	public boolean acceptsObject(DocumentNode o) {
		return true;
	}
}
