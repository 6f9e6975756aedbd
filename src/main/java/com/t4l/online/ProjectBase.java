/*
 * Adds the descriptive fields of an online project to the shared id, type and title, storing each
 * one as given. The date and size are kept as strings and never parsed here. Equality and hashing
 * are inherited, so they still depend only on id and title.
 */
package com.t4l.online;

/** The description of an online project. */
public class ProjectBase extends OnlineEntity {
	private final String description;
	private final String previewURL;
	private final String dateLastModified;
	private final String size;
	private final Language language;

	public ProjectBase(String id, String type, String title, String description, String previewURL, String dateLastModified,
			String size, Language language) {
		super(id, type, title);
		this.description = description;
		this.previewURL = previewURL;
		this.dateLastModified = dateLastModified;
		this.size = size;
		this.language = language;
	}

	public String getDescription() {
		return description;
	}

	public String getPreviewURL() {
		return previewURL;
	}

	public String getDateLastModified() {
		return dateLastModified;
	}

	public String getSize() {
		return size;
	}

	public Language getLanguage() {
		return language;
	}
}
