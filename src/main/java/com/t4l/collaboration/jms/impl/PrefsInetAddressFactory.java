/*
 * Chooses the addresses used for collaboration discovery from preferences, with fallbacks. The
 * remote multicast address is a preference value or is derived from the group ID. The local
 * address is a preference value, or else it is picked from the machine's interface addresses.
 * Picking first filters out loopback, applies PrefsInetAddressFilter and runs a connectivity
 * probe, then chooses the lowest address by text.
 */
package com.t4l.collaboration.jms.impl;

import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.base.Strings;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;
import com.t4l.collaboration.jms.JMSCollaborationDiscoveryNetworkFactory;
import com.t4l.prefs.PreferenceManager;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.Comparator;
import java.util.Set;
import java.util.TreeSet;

public class PrefsInetAddressFactory implements 
JMSCollaborationDiscoveryNetworkFactory.InetAddressFactory {

	/**
	 * When this key is present its value is used unchanged and no address is derived.
	 */
	public static final String COLLABORATION_MULTICAST_ADDRESS = "collaboration.multicastAddress";

	//	collaboration.localInterface.address=192.168.1.98
	public static final String COLLABORATION_LOCAL_INTERFACE_ADDRESS = "collaboration.localInterface.address";
	//	collaboration.localInterface.subnet=192.168.1.98
	public static final String COLLABORATION_LOCAL_INTERFACE_SUBNET = "collaboration.localInterface.subnet";
	//	collaboration.localInterface.subnetMask=255.255.255.0
	public static final String COLLABORATION_LOCAL_INTERFACE_SUBNET_MASK = "collaboration.localInterface.subnetMask";

	private PreferenceManager prefs;

	protected static final class NoLoopbackFilter 
	implements Predicate<InetAddress> {
		public boolean apply(InetAddress address) {
			if (address.isLoopbackAddress()) return false;
			return true;
		}
	}

	public PrefsInetAddressFactory(PreferenceManager prefs) {
		this.prefs = prefs;
	}

	/**
	 * The same groupID always maps to the same address, so members of one group meet on one
	 * multicast address.
	 */
	public InetAddress getRemoteAddress(String groupID)
			throws Exception {
		if (prefs.containsKey(COLLABORATION_MULTICAST_ADDRESS)) {
			//225.0.0.0 - 239.255.255.255
			return InetAddress.getByName(prefs.getString(
					COLLABORATION_MULTICAST_ADDRESS, null));
		}
		// derive a 239.255.x.x multicast address from the group id
		byte[] bytes = new byte[4];
		bytes[0] = (byte) 0xef;
		bytes[1] = (byte) 0xff;
		// For example, hashCode 1000 gives 1000 % 131 = 83 and 1000 % 251 = 247, so the address is
		// 239.255.83.247. A negative hashCode gives a negative remainder that wraps when cast, so
		// -5 becomes octet 251.
		bytes[2] = (byte) (groupID.hashCode() %131);
		bytes[3] = (byte) (groupID.hashCode() %251);

		return InetAddress.getByAddress(bytes);
	}

	/**
	 * This returns null when filtering leaves no candidate.
	 */
	public InetAddress getLocalAddress() throws Exception {
		String specificAddress = prefs.getString(
				COLLABORATION_LOCAL_INTERFACE_ADDRESS, null);
		if (!Strings.isNullOrEmpty(specificAddress)) {
			return InetAddress.getByName(specificAddress);
		}
		Set<InetAddress> allAddresses = getAllAddresses();
		Set<InetAddress> possibleAddresses = filter(allAddresses);
		return selectFrom(possibleAddresses);
	}

	protected Set<InetAddress> filter(Set<InetAddress> allAddresses)
			throws IOException {
		// Predicates.and stops at the first false, so the slow network probe runs only for
		// non-loopback addresses the preferences already accept.
		Set<InetAddress> firstTry = Sets.newHashSet(Iterables.filter(allAddresses, 
				Predicates.and(
						new NoLoopbackFilter(),
						Predicates.and(new PrefsInetAddressFilter(
								prefs), new ConnectivityInetAddressFilter()))));
		if (!firstTry.isEmpty()) {
			return firstTry;
		}
		// This second pass runs only when no address passed the probe, such as on a machine with
		// no outside access, so it drops only the connectivity requirement.
		return Sets.newHashSet(Iterables.filter(allAddresses, 
				Predicates.and(new NoLoopbackFilter(),
						new PrefsInetAddressFilter(prefs))));
	}

	protected InetAddress selectFrom(Set<InetAddress> possibleAddresses) {
		if (possibleAddresses.isEmpty()) {
			return null;
		}
		TreeSet<InetAddress> sortedSet = new TreeSet<InetAddress>(
				new Comparator<InetAddress>() {
					public int compare(InetAddress o1, InetAddress o2) {
						return o1.getHostAddress().compareTo(o2.getHostAddress());
					}
				});
		sortedSet.addAll(possibleAddresses);
		return sortedSet.first();
	}

	/**
	 * Collects every address of every interface, including loopback, IPv6 and interfaces that are
	 * down, and prints each interface.
	 */
	protected Set<InetAddress> getAllAddresses() throws IOException {
		Set<InetAddress> addresses = Sets.newHashSet();
		for (NetworkInterface intf : 
			Collections.list(NetworkInterface.getNetworkInterfaces())) {
			System.out.println(intf);
			for (InetAddress addr : 
				Collections.list(intf.getInetAddresses())) {
				addresses.add(addr);
			}
		}
		return addresses;
	}

}
