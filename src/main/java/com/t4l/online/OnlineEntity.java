/*
 * Holds the id, type and title shared by online projects and files, none of which change after
 * construction. Two entities are equal only if they are of exactly the same class and have equal
 * id and title compared as strings. Type is therefore ignored, and null fields match each other.
 */
package com.t4l.online;

/** Something an online account lists: a project, a file. */
public class OnlineEntity {
	protected final String id;
	protected final String type;
	protected final String title;

	public OnlineEntity(String id, String type, String title) {
		this.id = id;
		this.type = type;
		this.title = title;
	}

	public String getId() {
		return id;
	}

	public String getType() {
		return type;
	}

	public String getTitle() {
		return title;
	}

	public String toString() {
		return getClass().getSimpleName() + "[ id=" + id + ", type=" + type + ", title=" + title + " ]";
	}

	public boolean equals(Object obj) {
		return obj != null && obj.getClass() == getClass() && String.valueOf(id).equals(String.valueOf(((OnlineEntity) obj).id))
				&& String.valueOf(title).equals(String.valueOf(((OnlineEntity) obj).title));
	}

	public int hashCode() {
		return String.valueOf(id).hashCode() ^ String.valueOf(title).hashCode();
	}
}
