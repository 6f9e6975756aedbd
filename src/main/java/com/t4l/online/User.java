package com.t4l.online;

/** The account that is logged in to an online application. */
public class User {
	private final String id;
	private final String userName;
	private final String displayName;
	private final String publicKey;
	private final String publicURL;
	private final Language language;
	/**
	 * The only mutable field. createUser always sets it after construction.
	 */
	private Organization organization;

	public User(String id, String userName, String displayName, String publicKey, String publicURL, Language language) {
		this.id = id;
		this.userName = userName;
		this.displayName = displayName;
		this.publicKey = publicKey;
		this.publicURL = publicURL;
		this.language = language;
	}

	public String getId() {
		return id;
	}

	/** The organization the account belongs to, or null. */
	public Organization getOrganization() {
		return organization;
	}

	public void setOrganization(Organization organization) {
		this.organization = organization;
	}

	public String getUserName() {
		return userName;
	}

	public String getDisplayName() {
		// Falls back to the user name when the display name is null or empty. It returns null only
		// if both are.
		return displayName != null && displayName.length() > 0 ? displayName : userName;
	}

	/** The key that lets others see the user's published projects. */
	public String getPublicKey() {
		return publicKey;
	}

	public String getPublicURL() {
		return publicURL;
	}

	public Language getLanguage() {
		return language;
	}

	public String toString() {
		return "User[ " + userName + " ]";
	}
}
