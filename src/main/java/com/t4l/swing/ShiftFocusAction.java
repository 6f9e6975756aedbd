package com.t4l.swing;

import com.t4l.error.ErrorManager;

import java.awt.Component;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;

/** This class shifts the focus from another
 *  component and instead changes to a certain component.
 *  This is of use when you have a menu item that switches
 *  to a JToolBar. Since pressing the menu item does NOT
 *  switch to the desired component automatically. */
public class ShiftFocusAction extends AbstractAction {

    JComponent component;
    AbstractAction action;

    /** If the focus should be shifted to the specified component,
     *  or the target of it if its a container. If there is no
     *  target, there will be no action taken. */
    public ShiftFocusAction(JComponent c) {
        this(null, c);
    }

    /** Will first execute the specified action, then shift the focus
     *  to the specified component. */
    public ShiftFocusAction(AbstractAction a, JComponent c) {
        this.component = c;
        this.action = a;
    }

    /** Determines if the specified component is a child
     *  of a visible JTabbedPane. If so, the specified component
     *  is searched even when hidden, since its tab will be
     *  selected before the focus is requested. */
    private boolean isChildOfTabs(JComponent c) {
        if(c.getParent() instanceof JTabbedPane && c.getParent().isVisible()) return true;
        return false;
    }

    /**
     * Depth first search: returns the first usable descendant, else t itself if it is visible,
     * focusable and enabled and is not a label or toolbar, else null. Children of a hidden or
     * disabled t are not searched.
     */
    private JComponent findComponentToUse(JComponent t) {
        if(!(t.isVisible() || isChildOfTabs(t)) || !t.isEnabled()) {
        } else for(int i=0;i<t.getComponentCount();i++) {
            if(t.getComponent(i) instanceof JComponent) {
                JComponent t2 = (JComponent)t.getComponent(i);
                JComponent x = findComponentToUse(t2);
                if(x != null) return x;
            }
        }

        if(t.isVisible() && t.isFocusable() && t.isEnabled() && !(t instanceof JLabel)
           && !(t instanceof JToolBar)) {
            return t;
        }

        return null;
    }

    public void actionPerformed(ActionEvent e) {
        if(action != null) {
            // The wrapped action runs first, with this action as the source of the event.
            action.actionPerformed(new ActionEvent(action, 0, "shift focus"));
        }
        JComponent choice = findComponentToUse(component);
        if(choice != null) {
            // select every enclosing tab so the component becomes visible
            Component t = choice;

            // Walks up from the chosen component and selects each enclosing tab, so the chosen component is
            // showing before it asks for focus.
            while(t != null) {
                if(t.getParent() instanceof JComponent) {
                    JComponent t2 = (JComponent)t.getParent();
                    if(t2 instanceof JTabbedPane) {
                        ((JTabbedPane)t2).setSelectedComponent(t);
                    }
                    t = t2;
                } else {
                    t = null;
                }
            }
            choice.requestFocusInWindow();
        } else {
            ErrorManager.printOnce("No focusable component found inside a " + component.getClass().getName());
        }
    }


}
