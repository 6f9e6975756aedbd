/*
 * Builds a debug menu with one check box per Debugger mask, grouped into a submenu for each mask
 * group. The menu adds itself to the given menu bar while debugging is on and removes itself when
 * it is off. A change listener tied to syncWithDebugger keeps the bar membership and the check
 * states in line with Debugger.
 */
package com.t4l.debug;

import com.google.common.collect.Maps;
import com.t4l.io.MiscIO;
import com.t4l.swing.BetterCheckBoxMenuItem;
import com.t4l.util.BasicWeaklyReferencedChangeListener;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Map;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.event.ChangeListener;

public class DebugMenu extends JMenu {
    private static final long serialVersionUID = 1;

    JMenuItem exitItem = new JMenuItem("Remove This Menu");

    JMenuBar menuBar;

    ActionListener actionListener = new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            Object src = e.getSource();

            if (src == exitItem) {
                Debugger.setDebugging(false);
            }
        }
    };

    /**
     * Built from this menu and the method name syncWithDebugger, so that Debugger instance changes
     * reach that method.
     */
    private ChangeListener debuggerListener = new BasicWeaklyReferencedChangeListener(this, "syncWithDebugger");

    public DebugMenu(JMenuBar mb) {
        super("...");
        menuBar = mb;

        Debugger.addInstanceChangeListener(debuggerListener);

        Map<Debugger.MaskGroup, JMenu> submenus = Maps.newLinkedHashMap();
        // The null key maps masks with no group straight onto this menu. The linked map keeps the
        // groups in their enum order.
        submenus.put(null, this);

        // Initialize the submenus
        for (Debugger.MaskGroup g : Debugger.MaskGroup.values()) {
            JMenu submenu = new JMenu(parseName(g.name()));
            submenus.put(g, submenu);
        }

        // Add each item to the proper group
        for (Debugger.Mask m : Debugger.Mask.values()) {
            // Masks without a group are added here, so they sit above every group submenu.
            submenus.get(m.getMaskGroup()).add(new DebugMenuItem(m));
        }

        // Enlist the groups
        for (JMenu submenu : submenus.values()) {
            // Skips the null entry so the menu is never added to itself; group submenus are added
            // even when they are empty.
            if (submenu != this) {
                add(submenu);
            }
        }

        addSeparator();
        add(exitItem);
        // Puts the menu on the bar right away if debugging is already on.
        syncWithDebugger();
        exitItem.addActionListener(actionListener);
        setText("   ");
    }

    static class DebugMenuItem extends BetterCheckBoxMenuItem {
        private static final long serialVersionUID = 1;

        Debugger.Mask myMask;

        public DebugMenuItem(Debugger.Mask m) {
            super(parseName(m.name()));
            myMask = m;

            addItemListener(new ItemListener() {
                public void itemStateChanged(ItemEvent e) {
                    // Writes the box's new state back to Debugger for this item's mask.
                    Debugger.setMask(myMask, getState());
                }
            });
        }

        private void syncWithDebugger() {
            setState(Debugger.getMask(myMask));
        }

    }

    /**
     * Turns enum names into labels: underscores become spaces and each word is capitalized with
     * the rest lowercased, so "SUPPRESS_AWT_WARNINGS" becomes "Suppress Awt Warnings".
     */
    private static String parseName(String s) {
        s = MiscIO.replaceText(s, "_", " ");

        boolean begin = true;

        for (int index = 0; index < s.length(); index++) {
            char c = s.charAt(index);

            if (c == ' ') {
                begin = true;
            } else {
                if (begin) {
                    c = Character.toUpperCase(c);
                } else {
                    c = Character.toLowerCase(c);
                }
                s = s.substring(0, index) + c + s.substring(index + 1);
                begin = false;
            }
        }

        return s;
    }

    /** Here we will synchronize the GUI to the debugger state. */
    private void syncWithDebugger() {
        if (Debugger.isDebugging()) {
            if (!contains(menuBar, this)) {
                menuBar.add(this);
            }
        } else {
            if (contains(menuBar, this)) {
                menuBar.remove(this);
            }
        }

        syncMenuItemsWithDebugger(this);
    }

    private static void syncMenuItemsWithDebugger(JMenu menu) {
        // Walks nested submenus recursively so every mask item is refreshed, whatever its group.
        for (Component c : menu.getMenuComponents()) {
            if (c instanceof DebugMenuItem) {
                ((DebugMenuItem) c).syncWithDebugger();
            } else if (c instanceof JMenu) {
                syncMenuItemsWithDebugger((JMenu) c);
            }
        }
    }

    /**
     * Matches by identity, and only among the bar's direct components.
     */
    private static boolean contains(JMenuBar mb, JMenu m) {
        Component c[] = mb.getComponents();
        for (int index = 0; index < c.length; index++) {
            if (c[index] == m) {
                return true;
            }
        }
        return false;
    }

}
