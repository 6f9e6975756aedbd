/*
 * Stores the settings for a sidebar entry of type "online" in the inherited value map: account
 * name, password, domain, organization fields and whether the password is saved. All of these are
 * String entries except savePassword, which is a Boolean. createIOLocation builds a
 * K12ShareConnection from the name, password and domain and wraps it in a K12ShareRootLocation.
 * matches accepts any K12ShareRootLocation.
 */
package com.t4l.io.location.sidebar;

import com.obberex.swing.io.IOLocation;
import com.t4l.Application;
import com.t4l.Cancellable;
import com.t4l.io.location.cloud.K12ShareConnection;
import com.t4l.io.location.cloud.K12ShareRootLocation;
import com.t4l.util.Strings;

import java.io.IOException;

import javax.swing.Icon;
import javax.swing.ImageIcon;

import org.w3c.dom.Element;

public class K12ShareSidebarLocation extends SidebarLocation implements AuthenticatingSidebarLocation {

	protected static final Icon ONLINE_ICON = new ImageIcon(Application.class.getResource("io/location/cloud/resources/iconK12Share16.png"));

	/**
	 * The type is set to "online" first, since the base class refuses to change a type once one is
	 * stored; the nickname comes from the localized key "NovelSidebar.K12Share.Name".
	 */
	public K12ShareSidebarLocation() {
		super("online");
		setNickname(Strings.Get("NovelSidebar." + "K12Share" + ".Name"));
	}

	/**
	 * The element's type attribute is taken as is, so parseXML only passes "online" elements here.
	 */
	public K12ShareSidebarLocation(Element xmlElement) {
		super(xmlElement);
	}
	
	/**
	 * Copy constructor used by cloneLocation; assign copies the whole value map of loc.
	 */
	protected K12ShareSidebarLocation(K12ShareSidebarLocation loc) {
		super(loc);
	}

	@Override
	public SidebarLocation cloneLocation() {
		return new K12ShareSidebarLocation(this);
	}

	@Override
	public boolean matches(IOLocation loc) {
		// Any K12ShareRootLocation matches, whatever connection it holds.
		if(loc instanceof K12ShareRootLocation) {
			//TODO: get a stronger check in case there's more than one K12Share connection possible at the same time
			return true;
		} else {
			return false;
		}
	}

	public String getName() {
		return (String)getValue("name", "");
	}
	
	public void setName(String name) {
		// Null is stored as "", so the getters return "" rather than null, and getXML leaves the
		// attribute out because it writes only non-empty strings.
		if(name==null) name = "";
		setValue("name", name);
	}

	public String getPassword() {
		return (String)getValue("password", "");
	}
	
	public void setPassword(String password) {
		if(password==null) password = "";
		setValue("password", password);
	}
	
	public Icon getIcon() {
		return ONLINE_ICON;
	}

	public String getOrganizationID() {
		return (String)getValue("organizationID", "");
	}
	public void setOrganizationID(String organizationID) {
		if(organizationID==null) organizationID = "";
		setValue("organizationID", organizationID);
	}

	public String getOrganizationName() {
		return (String)getValue("organizationName", "");
	}
	public void setOrganizationName(String organizationName) {
		if(organizationName==null) organizationName = "";
		setValue("organizationName", organizationName);
	}

	public String getDomain() {
		return (String)getValue("domain", "");
	}
	public void setDomain(String domain) {
		if(domain==null) domain = "";
		setValue("domain", domain);
	}

	public boolean isSavePassword() {
		// Falls back to the preference default when nothing is stored; the cast holds because
		// getKeyType maps this key to Boolean, which setValue and loadXML enforce.
		return (Boolean)getValue("savePassword", DEFAULT_SAVE_PASSWORD);
	}
	
	public void setSavePassword(boolean savePassword) {
		setValue("savePassword", new Boolean(savePassword));
	}
	
	/**
	 * Declaring savePassword as Boolean makes loadXML parse its attribute with Boolean.valueOf and
	 * makes setValue reject a String for it.
	 */
	protected Class<?> getKeyType(String key) {
		if("savePassword".equals(key)) return Boolean.class;
		return super.getKeyType(key);
	}
	
	@Override
	public IOLocation createIOLocation(Cancellable cancellable) throws IOException {
		// The organization ID and name are not passed to the connection.
		K12ShareConnection connection = new K12ShareConnection(getName(), getPassword(), getDomain());
		return new K12ShareRootLocation(connection);
	}
	
}
