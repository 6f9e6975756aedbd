package com.t4l.online;

/** A language an online account or project is in. */
public class Language {
	private final String id;
	private final String name;

	public Language(String id, String name) {
		this.id = id;
		this.name = name;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	/**
	 * The name alone. It is null if the name was null.
	 */
	public String toString() {
		return name;
	}
}
