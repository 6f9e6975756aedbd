/*
 * Represents a media server in the sidebar by keeping its URL as the string "mediaURL" and
 * rebuilding a MediaServerLocation from it on demand. Entries built from a live location are
 * marked not editable, not deletable and not serializable.
 */
package com.t4l.io.location.sidebar;

import com.obberex.swing.io.IOLocation;
import com.t4l.Cancellable;
import com.t4l.io.location.MediaServerLocation;
import com.t4l.net.ExtendedURL;

import java.io.IOException;
import java.net.URL;

import javax.swing.Icon;

import org.w3c.dom.Element;

public class MediaServerSidebarLocation extends SidebarLocation {

	protected MediaServerSidebarLocation(MediaServerSidebarLocation loc) {
		super(loc);
	}

	public MediaServerSidebarLocation(Element xmlElement) {
		super(xmlElement);
	}
	
	public MediaServerSidebarLocation(MediaServerLocation loc) {
		super("media");
		setEditable(false);
		setDeletable(false);
		setNickname(loc.getName());
		// The URL is kept in its toString form, the same form that matches compares against.
		setValue("mediaURL", loc.getURL().toString());
		setSerializable(false);
	}

	@Override
	public SidebarLocation cloneLocation() {
		return new MediaServerSidebarLocation(this);
	}

	@Override
	protected Class<?> getKeyType(String key) {
		return super.getKeyType(key);
	}

	@Override
	public boolean matches(IOLocation loc) {
		if(!(loc instanceof MediaServerLocation)) return false;
		MediaServerLocation l = (MediaServerLocation)loc;
		// Two locations match only when their URL strings are identical, character for character.
		return l.getURL().toString().equals(getMediaURL());
	}

	public String getMediaURL() {
		return (String)getValue("mediaURL", "");
	}

	@Override
	public Icon getIcon() {
		return FTPSidebarLocation.FTP_ICON;
	}

	@Override
	public IOLocation createIOLocation(Cancellable cancellable) throws IOException {
		// Throws MalformedURLException, an IOException, if the stored string is empty or not a
		// URL.
		URL url = new URL(getMediaURL());
		ExtendedURL e = new ExtendedURL(url);
		// Carries the sidebar nickname over as the name of the new location.
		e.setName(getNickname());
		return new MediaServerLocation(e);
	}

	
}
