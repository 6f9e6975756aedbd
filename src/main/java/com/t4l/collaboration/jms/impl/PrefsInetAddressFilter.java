/*
 * Filters local addresses against a subnet that is read from the preferences on every call, so a
 * changed preference takes effect at the next test.
 */
package com.t4l.collaboration.jms.impl;

import com.google.common.base.Predicate;
import com.google.common.base.Strings;
import com.t4l.prefs.PreferenceManager;

import java.net.InetAddress;

/**
 * Keeps the local addresses within the subnet named in the preferences
 * (collaboration.localInterface.subnet and .subnetMask); with no subnet named, keeps them all.
 */
public class PrefsInetAddressFilter implements Predicate<InetAddress>
{
    private final PreferenceManager prefs;

    public PrefsInetAddressFilter(PreferenceManager prefs)
    {
        this.prefs = prefs;
    }

    public boolean apply(InetAddress addr)
    {
        // With the subnet unset or empty, every address passes.
        String subnet = prefs.getString(PrefsInetAddressFactory.COLLABORATION_LOCAL_INTERFACE_SUBNET, null);
        if (Strings.isNullOrEmpty(subnet))
            return true;
        String mask = prefs.getString(PrefsInetAddressFactory.COLLABORATION_LOCAL_INTERFACE_SUBNET_MASK, null);
        try
        {
            byte[] a = addr.getAddress();
            byte[] s = InetAddress.getByName(subnet).getAddress();
            // With no mask, every byte of the address must equal the subnet's.
            byte[] m = Strings.isNullOrEmpty(mask) ? null : InetAddress.getByName(mask).getAddress();
            // An IPv4 address never matches an IPv6 subnet or mask, or the reverse, because their
            // byte arrays differ in length.
            if (a.length != s.length || (m != null && m.length != a.length))
                return false;
            for (int i = 0; i < a.length; i++)
            {
                int maskByte = m == null ? 0xff : m[i];
                if ((a[i] & maskByte) != (s[i] & maskByte))
                    return false;
            }
            return true;
        }
        catch (Exception e)
        {
            // A subnet or mask that cannot be resolved rejects the address.
            System.out.println("PrefsInetAddressFilter: bad subnet preference: " + subnet + " " + mask);
            return false;
        }
    }
}
