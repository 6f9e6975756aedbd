package com.t4l.ib.pixie.editors.stamp;

import com.t4l.swing.TaskDescription;
import com.t4l.xml.XMLTag;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * One collection of stamps, as its entry in the stamp index describes it, with its name in the
 * language of a locale. The entry holds an id, a name (name_xx tags give it in other languages)
 * and its stamps.
 */
public class LocalizedStampCollection {

	public final int id;
	private final String name;
	private final List<Stamp> stamps = new ArrayList<Stamp>();

	public LocalizedStampCollection(XMLTag tag, Locale locale) {
		// A missing or unreadable id becomes 0.
		id = StampPainterEditor.getChildValueAsInt(tag, "id");
		// Only the language is used, so a name_fr tag serves every French locale; without a
		// matching tag, the plain name is used.
		String localized = StampPainterEditor.getChildValue(tag, "name_" + locale.getLanguage());
		name = localized != null ? localized : StampPainterEditor.getChildValue(tag, "name");
		for (int i = 0; i < tag.getChildCount(); i++) {
			Object child = tag.getChild(i);
			if (child instanceof XMLTag && "stamp".equals(((XMLTag) child).getName()))
				stamps.add(new Stamp((XMLTag) child));
		}
		// Stamps keep the order Stamp's compareTo gives, not their order in the index.
		Collections.sort(stamps);
	}

	public String getName() {
		return name;
	}

	public List<Stamp> getStamps() {
		return Collections.unmodifiableList(stamps);
	}

	/** Whether any stamp of the collection is fetched from the network. */
	public boolean isAccessedOnline() {
		for (Stamp s : stamps) {
			if (s.src != null && s.src.startsWith("http://"))
				return true;
		}
		return false;
	}

	/** Loads every stamp of the collection, one after another. */
	public void load(TaskDescription t) {
		for (Stamp s : stamps) {
			// A null task cannot be cancelled; a cancel takes effect before the next stamp.
			if (t != null && t.isCancelled())
				return;
			s.load(t);
		}
	}

	@Override
	public String toString() {
		return name;
	}
}
