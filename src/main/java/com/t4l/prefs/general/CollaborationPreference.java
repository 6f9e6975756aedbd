/*
 * Provides the network settings page that turns collaboration on or off and chooses a local IPv4
 * address for it. load fills the interface combo from createNetworkOptions, restores both stored
 * values and syncs the combo's enabled state. isDirty compares the controls with the stored
 * values. save writes them, flushes the roaming store and restarts the collaboration network, but
 * only when something changed. load must run before isDirty or save, because the combo has no
 * items until load sets its model.
 */
package com.t4l.prefs.general;

import com.google.common.collect.Lists;
import com.t4l.error.ErrorManager;
import com.t4l.i18n.LocalizedCheckBox;
import com.t4l.i18n.LocalizedComboBox;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.i18n.LocalizedString;
import com.t4l.ib.pixie.PixieFrame;
import com.t4l.prefs.Preference;
import com.t4l.prefs.PreferenceGroup;
import com.t4l.prefs.PreferenceManager;
import com.t4l.prefs.options.PreferenceOptionValue;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;

public class CollaborationPreference extends Preference
{

    JCheckBox allowCollaboration = new LocalizedCheckBox("CollaborationPreference.AllowCollaboration");
    JLabel networkInterfaceLabel = new LocalizedLabel("CollaborationPreference.NetworkInterface");
    JComboBox networkInterfaceCombo = new LocalizedComboBox("CollaborationPreference.NetworkInterfaceComboTip");
    ActionListener actionListener;
    JPanel panel = new JPanel(new GridBagLayout());

    public CollaborationPreference()
    {
        super(PreferenceGroup.NETWORK_GROUP);
        // Layout: the check box spans both columns on row 0, row 1 is skipped, and row 2 holds the
        // right-aligned label beside a horizontally stretched combo.
        GridBagConstraints c = new GridBagConstraints();
        Insets indent = new Insets(3, 18, 3, 3);
        Insets norm = new Insets(3, 13, 3, 3);
        c.gridx = 0;
        c.gridy = 0;
        c.anchor = GridBagConstraints.WEST;
        c.weightx = 1d;
        c.weighty = 0d;
        c.insets = norm;
        c.gridwidth = 2;
        c.insets = new Insets(3, 3, 3, 3);
        panel.add(allowCollaboration, c);
        c.gridy++;
        c.insets = norm;
        c.gridy++;
        c.insets = indent;
        c.gridwidth = 1;
        c.anchor = GridBagConstraints.EAST;
        panel.add(networkInterfaceLabel, c);
        c.gridx++;
        c.fill = GridBagConstraints.HORIZONTAL;
        panel.add(networkInterfaceCombo, c);

        // The combo is enabled exactly when collaboration is allowed; the handler never reads its
        // event, so load can call it with null to sync the initial state.
        actionListener = new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                if (CollaborationPreference.this.allowCollaboration.isSelected())
                {
                    CollaborationPreference.this.networkInterfaceCombo.setEnabled(true);
                }
                else
                {
                    CollaborationPreference.this.networkInterfaceCombo.setEnabled(false);
                }
            }
        };

        allowCollaboration.addActionListener(actionListener);
    }

    /**
     * Both sides use the same defaults as load, so a never-saved setup with collaboration on and
     * Automatic selected is not dirty.
     */
    public boolean isDirty()
    {
        //Has it changed?
        boolean wasEnabled = PreferenceManager.roaming.getBoolean("collaboration.enabled", true);
        String previousInterface = PreferenceManager.roaming.getString("collaboration.localInterface.address", "");
        boolean isEnabled = allowCollaboration.isSelected();
        // An empty string stands for Automatic, matching the first option built by
        // createNetworkOptions.
        String selectedInterface = (String) ((PreferenceOptionValue) networkInterfaceCombo.getSelectedItem()).value;
        return isEnabled != wasEnabled || !previousInterface.equals(selectedInterface);

    }

    @Override
    public void load() throws Exception
    {
        allowCollaboration.setSelected(PreferenceManager.roaming.getBoolean("collaboration.enabled", true));
        networkInterfaceCombo.setModel(new DefaultComboBoxModel(createNetworkOptions()));//Populate
        String networkInterface = PreferenceManager.roaming.getString("collaboration.localInterface.address", "");
        // The loop has no break, so if several entries share the stored address the last one stays
        // selected. If the address is no longer present, the model keeps its first item,
        // Automatic, selected, and isDirty then reports a change.
        for (int i = 0; i < networkInterfaceCombo.getModel().getSize(); i++)
        {
            if (ObjectUtils.equals(networkInterface, ((PreferenceOptionValue) networkInterfaceCombo.getModel().getElementAt(i)).value))
            {
                networkInterfaceCombo.setSelectedIndex(i);
            }
        }
        actionListener.actionPerformed(null);
    }

    public boolean save() throws Exception
    {
        // Unchanged settings skip the write and the network restart; the method returns true
        // either way.
        if (isDirty())
        {
        //Set the preference, only if changed
            //Then restart the service
            PreferenceManager.roaming.setBoolean("collaboration.enabled", allowCollaboration.isSelected());
            String value = (String) ((PreferenceOptionValue) networkInterfaceCombo.getSelectedItem()).value;
            PreferenceManager.roaming.setString("collaboration.localInterface.address", value);
            PreferenceManager.roaming.save();
            PixieFrame.restartCollaborationNetwork();
        }
        return true;
    }

    @Override
    public JPanel getPanel()
    {
        return panel;
    }

    @Override
    public void updatePreferenceLocale(Locale l)
    {
        allowCollaboration.setLocale(l);
        networkInterfaceLabel.setLocale(l);
    }

    /**
     * Returns Automatic (value "") first, then one entry for each non-loopback IPv4 address of
     * each interface. Each entry's value is the address text and its label is "name address
     * description", with the description shortened to at most 25 characters. Any exception while
     * enumerating is logged, and the options gathered so far are returned, so the array always
     * contains at least Automatic.
     */
    public static PreferenceOptionValue[] createNetworkOptions()
    {
        List<PreferenceOptionValue> options = Lists.newArrayList();
        options.add(new PreferenceOptionValue("", new LocalizedString.Trivial("Automatic")));
        try
        {

            for (NetworkInterface intf : Collections.list(NetworkInterface.getNetworkInterfaces()))
            {
                for (InetAddress addr : Collections.list(intf.getInetAddresses()))
                {
                    // IPv6 and other non-IPv4 addresses are skipped.
                    if (false == addr instanceof Inet4Address)
                    {
                        continue;
                    }
                    if (addr.isLoopbackAddress())
                    {
                        continue;
                    }
                    String display = intf.getName() + " " + addr.getHostAddress() + " " + StringUtils.abbreviate(intf.getDisplayName(), 25);
                    System.out.println(display);
                    options.add(new PreferenceOptionValue(addr.getHostAddress(), new LocalizedString.Trivial(display)));
                }
            }

        }
        catch (Exception e)
        {
            ErrorManager.println(e);
        }
        return options.toArray(new PreferenceOptionValue[options.size()]);
    }
}
