package com.t4l.online;

/** The school or district an online account belongs to. */
public class Organization {
	private final String id;
	private final String name;

	public Organization(String id, String name) {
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
	 * The name alone. createUser never passes a null name; it substitutes "".
	 */
	public String toString() {
		return name;
	}
}
