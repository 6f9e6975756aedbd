package com.t4l.online;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** Reads the session (the user) out of a login or whoami response. */
public class OnlineAppSessionFactory {
	/** Returns null when the response holds no user. */
	public OnlineAppSession createSession(Document doc) {
		User user = createUser(doc);
		return user == null ? null : new OnlineAppSession(user);
	}

	static User createUser(Document doc) {
		if (doc == null)
			return null;
		NodeList list = doc.getElementsByTagName("User");
		if (list.getLength() == 0)
			return null;
		// Only the first User element is read; any others are ignored.
		Element e = (Element) list.item(0);
		Language language = null;
		String langId = text(e, "LanguageId");
		String langName = text(e, "Language");
		// Either half alone is enough to make a Language, so its id or name may be null.
		if (langId != null || langName != null)
			language = new Language(langId, langName);
		User user = new User(text(e, "Id"), text(e, "Username"), text(e, "DisplayName"), text(e, "PublicKey"), text(e, "PublicURL"), language);
		String orgId = text(e, "OrganizationId");
		String orgName = text(e, "Organization");
		// The organization is always set, even if both parts are missing; a missing name becomes
		// "".
		user.setOrganization(new Organization(orgId, orgName == null ? "" : orgName));
		return user;
	}

	/** The text of the first child element of that name (or the attribute of that name), or null. */
	static String text(Element e, String name) {
		// Searches all descendants, not just direct children, so a nested element of this name
		// also matches.
		NodeList l = e.getElementsByTagName(name);
		if (l.getLength() > 0)
			return l.item(0).getTextContent().trim();
		String a = e.getAttribute(name);
		return a.length() == 0 ? null : a;
	}
}
