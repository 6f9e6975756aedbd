/*
 * A popup window that works as a two-pane menu tied to a toggle button. Menu items stack in a left
 * column, and hovering over or focusing an item shows its matching panel in a card area on the
 * right. A gradient header sits above, and a footer with three slots holds extra controls. The
 * trigger's item listener shows or hides the window, and the window's component listener copies
 * visibility back into the button's selected state. Focus and mouse listeners shared by all items
 * choose the indicated item, and focus moving to another window, or to nothing, hides the menu.
 * Subclasses add content before it is shown.
 */
package com.t4l.ib.pixie;

import com.obberex.plaf.FocusArrowListener;
import com.obberex.plaf.RoundRectButtonUI;
import com.obberex.plaf.VistaButtonUI;
import com.obberex.swing.resources.TriangleIcon;
import com.t4l.OSTricks;
import com.t4l.i18n.Localization;
import com.t4l.plaf.ColorableSeparatorUI;
import com.t4l.plaf.VerticalGradientPanelUI;
import com.t4l.prefs.PreferenceManager;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.HierarchyBoundsListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.HashSet;
import java.util.Locale;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.ButtonModel;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JWindow;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.MouseInputAdapter;

abstract class PowerMenu extends JWindow {

    private static final long serialVersionUID = 1L;

    /**
     * Thin strip above the menu. show() gives it focus so that focus lands inside the window and
     * the focus listener starts tracking.
     */
    JPanel header = new JPanel();
    JPanel middle = new JPanel(new GridBagLayout());
    /**
     * Holds footerLeft, footerCenter and footerRight side by side, filled through
     * addFooterControl.
     */
    JPanel footer = new JPanel(new GridBagLayout());

    JPanel footerLeft = new JPanel(new GridBagLayout());
    JPanel footerCenter = new JPanel(new GridBagLayout());
    JPanel footerRight = new JPanel(new GridBagLayout());

    protected final JFrame frame;

    /**
     * Button whose selected state mirrors visibility. It is null when the menu is built without
     * one, so the listeners check for null first.
     */
    private AbstractButton trigger;

    /**
     * Create and hook up the menu to the specified button. If the menu goes
     * away, the button will unselect itself. Similarly, if the button goes away,
     * the menu will be hidden, etc.
     */
    protected PowerMenu(JFrame frame, AbstractButton trigger) {
        this(frame);
        bindToButton(trigger);
    }

    /**
     * Create the menu but do not attach it to a button.
     */
    protected PowerMenu(JFrame frame) {
        super(frame);
        this.frame = frame;
        // Once the header has focus, losing it to another window hides the menu, and losing it to
        // a component inside the menu chains this listener onto that component.
        header.addFocusListener(focusListener);
        getContentPane().setLayout(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 0;
        // Only the middle row gets vertical weight, so any extra height goes to the items and
        // cards, not the header or footer.
        c.fill = GridBagConstraints.BOTH;
        {
            c.weightx = 1.0;
            c.weighty = 0.0;
            getContentPane().add(header, c);
            c.gridy++;

            c.weighty = 1.0;
            getContentPane().add(middle, c);
            c.gridy++;

            c.weighty = 0;
            getContentPane().add(footer, c);
        }

        // Three columns: menu items, a separator and the card panel. The two outer columns both
        // have weight 1.0, so they split extra width equally.
        JPanel heart = new JPanel(new GridBagLayout());
        {
            c = new GridBagConstraints();
            c.gridx = 0;
            c.gridy = 0;
            c.weightx = 1.0;
            c.weighty = 1.0;
            c.fill = GridBagConstraints.BOTH;
            c.insets = new Insets(0, 0, 0, 0);
            // menuPanel and cardPanel are declared further down, but their field initializers run
            // before this constructor body, so they already exist here.
            heart.add(menuPanel, c);
            c.gridx++;
            c.weightx = 0;
            JSeparator vSep = new JSeparator(JSeparator.VERTICAL);
            // The 1x1 preferred size keeps the separator one pixel wide, while the BOTH fill
            // stretches it to full height.
            vSep.setPreferredSize(new Dimension(1, 1));
            vSep.setUI(new ColorableSeparatorUI(UIManager.getColor("Separator.foreground"), null));
            heart.add(vSep, c);

            c.weightx = 1.0;
            c.gridx++;
            heart.add(cardPanel, c);
        }
        c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 0;
        c.weightx = 1.0;
        c.weighty = 1.0;
        c.fill = GridBagConstraints.BOTH;
        c.insets = new Insets(0, 2, 0, 2);
        middle.add(heart, c);
        heart.setBorder(new CompoundBorder(new LineBorder(new Color(0x9aafca)), new LineBorder(Color.white)));

        c = new GridBagConstraints();
        {
            c.gridx = 0;
            c.gridy = 0;
            c.weightx = 1.0;
            c.weighty = 1.0;
            c.anchor = GridBagConstraints.WEST;
            footer.add(footerLeft, c);
            c.gridx++;
            c.anchor = GridBagConstraints.CENTER;
            footer.add(footerCenter, c);
            c.gridx++;
            c.anchor = GridBagConstraints.EAST;
            footer.add(footerRight, c);
        }

        // Only the 13 px height matters, because the header's weightx and fill stretch its width
        // to the window.
        header.setPreferredSize(new Dimension(2, 13));
        header.setUI(new VerticalGradientPanelUI(new Color[] { new Color(0xd6e7f7), new Color(0xd0dff2),
                new Color(0xc7d7ee), new Color(0xb8c8e9) }, new float[] { .49f, .1f, .5f }));

        middle.setUI(new VerticalGradientPanelUI(new Color[] { new Color(0xb8c8e9), new Color(0xbad5f2) },
                new float[] { 1f }));

        footer.setUI(new VerticalGradientPanelUI(new Color[] { new Color(0xbad5f2), new Color(0xbcd4f0),
                new Color(0xb1c8e8), new Color(0xcfdff6) }, new float[] { .49f, .1f, .5f }));

        // Transparent slots let the footer's gradient show behind the controls.
        footerLeft.setOpaque(false);
        footerCenter.setOpaque(false);
        footerRight.setOpaque(false);

        // Keeps the trigger's selected state equal to the window's visibility in both directions.
        this.addComponentListener(new ComponentAdapter() {
            @Override
            public void componentHidden(ComponentEvent e) {
                if (trigger != null)
                    trigger.setSelected(false);
            }

            @Override
            public void componentShown(ComponentEvent e) {
                if (trigger != null)
                    trigger.setSelected(true);
                // Deferred so it runs after the show event is handled. It disarms any item left
                // highlighted from the previous showing, so each showing starts with none
                // indicated.
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        setIndicatedMenuItem(null);
                    }
                });
            }
        });

        // hide the window when the ESC key is pressed
        KeyStroke escapeKey = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
        // Escape is bound under both conditions, so it closes the menu whichever component in it
        // holds focus.
        getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(escapeKey, "exitWindow");
        getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(escapeKey, "exitWindow");
        getRootPane().getActionMap().put("exitWindow", new AbstractAction() {
                    private static final long serialVersionUID = 1L;

                    public void actionPerformed(ActionEvent ae) {
                        PowerMenu.this.setVisible(false);
                    }
                });

        // Off Mac, the content pane gets the same two-line border as the centre panel.
        if (!OSTricks.usingMac) {
            ((JComponent) getContentPane()).setBorder(new CompoundBorder(new LineBorder(new Color(0x9aafca)),
                    new LineBorder(Color.white)));
        }
    }

    /**
     * The visibility checks stop this listener and the component listener from triggering each
     * other: once the window is hidden and the button deselected, neither branch applies.
     */
    private ItemListener triggerItemListener = new ItemListener() {
        @Override
        public void itemStateChanged(ItemEvent e) {
            AbstractButton button = (AbstractButton) e.getSource();
            ButtonModel model = button.getModel();
            if (model.isSelected() && !PowerMenu.this.isVisible()) {
                show(PowerMenu.this.trigger);
            } else if (!model.isSelected() && PowerMenu.this.isVisible()) {
                PowerMenu.this.setVisible(false);
            }
        }
    };

    /**
     * When any ancestor of the trigger moves or resizes, the menu is moved so it stays just below
     * the trigger.
     */
    private HierarchyBoundsListener triggerBoundsListener = new HierarchyBoundsListener() {
        @Override
        public void ancestorMoved(HierarchyEvent e) {
            reposition((JComponent) e.getSource());
        }

        @Override
        public void ancestorResized(HierarchyEvent e) {
            reposition((JComponent) e.getSource());
        }
    };

    /**
     * Removes the listeners from any earlier trigger so that only one button drives the menu. t
     * must not be null, since listeners are added to it directly.
     */
    private void bindToButton(AbstractButton t) {
        if (trigger != null) {
            trigger.removeItemListener(triggerItemListener);
            trigger.removeHierarchyBoundsListener(triggerBoundsListener);
        }

        this.trigger = t;
        trigger.addItemListener(triggerItemListener);
        trigger.addHierarchyBoundsListener(triggerBoundsListener);
    }

    FocusListener focusListener = new FocusListener() {
        @Override
        public void focusGained(FocusEvent e) {
            JComponent jc = (JComponent) e.getSource();
            // Only menu items become indicated. Separators and the header take focus without
            // changing the highlight.
            if (jc instanceof JMenuItem) {
                JMenuItem m = (JMenuItem) jc;
                setIndicatedMenuItem(m);
            }
        }

        //focusLost is called quite often, so don't add listeners each time
        HashSet<Component> otherComponents = new HashSet<Component>();

        @Override
        public void focusLost(FocusEvent e) {
            // Null when focus goes to no known component, which then counts as leaving the menu.
            Component other = e.getOppositeComponent();
            //window receiving focus, if available
            Window w = (other == null) ? null : SwingUtilities.getWindowAncestor(other);
            if (w != PowerMenu.this) {
                // Hiding is deferred so the current focus event finishes before the window goes
                // away.
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        PowerMenu.this.setVisible(false);
                    }
                });
            } else {
                // Any component inside the menu that receives focus gets this listener once, so
                // that leaving it later also closes the menu.
                if (!otherComponents.contains(other)) {
                    otherComponents.add(other);
                    other.addFocusListener(this);
                }
            }
        }
    };

    /**
     * Delays hover selection. The timer ticks every 25 ms, and the pending item is indicated once
     * it has been hovered longer than the preference delay, 50 ms by default. Example: a move at 0
     * ms is checked at 25 and 50 ms (50 is not above 50) and applied at the 75 ms tick.
     */
    MouseInputAdapter mouseListener = new MouseInputAdapter() {
        JMenuItem pendingMenuItem;
        long pendingMenuItemTriggered;
        Timer timer = new Timer(25, new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                long delay = PreferenceManager.roaming.getLong("projectMenu.mouseOver.delay", 50);
                long elapsed = System.currentTimeMillis() - pendingMenuItemTriggered;
                if (elapsed > delay) {
                    // If the mouse exited, pendingMenuItem is null here, so this clears the
                    // highlight instead.
                    setIndicatedMenuItem(pendingMenuItem);
                    pendingMenuItem = null;
                    timer.stop();
                }
            }
        });

        public void mouseExited(MouseEvent e) {
            JComponent jc = (JComponent) e.getSource();
            // Only the item still waiting is cancelled. Leaving some other item leaves the pending
            // one alone.
            if (jc == pendingMenuItem)
                pendingMenuItem = null;
        }

        public void mouseMoved(MouseEvent e) {
            JComponent jc = (JComponent) e.getSource();
            if (jc instanceof JMenuItem) {
                // Moving within the same item while the timer runs does not restart the clock.
                // Entering a different item resets the start time.
                if (!timer.isRunning() || pendingMenuItem != jc) {
                    pendingMenuItem = (JMenuItem) jc;
                    pendingMenuItemTriggered = System.currentTimeMillis();
                    if (!timer.isRunning()) {
                        timer.start();
                    }
                }
            }
        }
    };

    AbstractButton indicatedButton;

    /**
     * Disarms the previous item, then focuses and arms the new one and shows its card. An item
     * with no card key, or a disabled one, shows the "empty" card. Passing null only clears the
     * highlight.
     */
    private void setIndicatedMenuItem(AbstractButton b) {
        if (indicatedButton != null) {
            indicatedButton.getModel().setRollover(false);
            indicatedButton.getModel().setArmed(false);
        }
        indicatedButton = b;
        if (indicatedButton != null) {
            indicatedButton.grabFocus();
            indicatedButton.getModel().setRollover(true);
            indicatedButton.getModel().setArmed(true);
            Object key = indicatedButton.getClientProperty(ROLLOVER_KEY);
            if (key == null || !indicatedButton.isEnabled()) {
                key = "empty";
            }
            cardLayout.show(cardPanel, key.toString());
        }
    }

    /**
     * One row per item or separator, added by addMenuItem2.
     */
    private JPanel menuPanel = new JPanel(new GridBagLayout());

    public void addMenuItem(JMenuItem menuItem) {
        addMenuItem(menuItem, null);
    }

    /**
     * Background shared by the empty, default and per-item right panels.
     */
    private Color rightBackground = new Color(0xe9eaed);
    private CardLayout cardLayout = new CardLayout();
    private JPanel cardPanel = new JPanel(cardLayout);

    /**
     * Client property on each item that holds the name of its card in cardPanel.
     */
    private static final String ROLLOVER_KEY = "menu.rollover.cardLayout.id";

    private static Icon normalArrow = new TriangleIcon(3, 8, 8);
    private static Icon highlightedArrow = new TriangleIcon(3, 8, 8, UIManager
            .getColor("Menu.selectionForeground"));

    /**
     * Created lazily the first time an item without a right panel is added, so the "empty" card
     * exists only if some item needs it.
     */
    private JPanel emptyPanel = null;
    private JComponent defaultPanel;

    /**
     * A right panel becomes a card named by the card count before it is added. For example, with
     * the empty card and one panel present, the next key is "2". Because the count only grows,
     * keys stay distinct.
     */
    public void addMenuItem(JMenuItem menuItem, JComponent rightPanel) {
        if (rightPanel == null && emptyPanel == null) {
            emptyPanel = new JPanel();
            emptyPanel.setBackground(rightBackground);
            cardPanel.add(emptyPanel, "empty");
        }

        menuItem.setFocusable(true);
        menuItem.setFocusPainted(true);

        JLabel overlay = null;
        // The arrow label is laid over the item, anchored east with 5 px of right padding, to mark
        // items that have a right panel.
        if (rightPanel != null) {
            JLabel label = new JLabel(normalArrow);
            overlay = label;
            overlay.setBorder(new EmptyBorder(0, 0, 0, 5));
            {
                GridBagConstraints c = new GridBagConstraints();
                c.gridx = 0;
                c.gridy = 0;
                c.weightx = 1.0;
                c.weighty = 1.0;
                c.fill = GridBagConstraints.NONE;
                c.anchor = GridBagConstraints.EAST;
                menuItem.setLayout(new GridBagLayout());
                menuItem.add(overlay, c);
            }
            // On Mac the arrow switches to the highlighted icon while the item is armed.
            if (OSTricks.usingMac) {
                menuItem.getModel().addChangeListener(new ChangeListener() {
                    @Override
                    public void stateChanged(ChangeEvent e) {
                        ButtonModel model = (ButtonModel) e.getSource();
                        Icon icon = model.isArmed() ? highlightedArrow : normalArrow;
                        label.setIcon(icon);
                    }
                });
            }
        }

        addMenuItem2(menuItem);

        if (rightPanel != null) {
            String key;
            // Reusing the default panel keeps the "default" name, so hovering this item shows the
            // card that show() opens with. setDefaultPanel must come first for this match.
            if (rightPanel == defaultPanel)
                key = "default";
            else
                key = cardPanel.getComponentCount() + "";
            menuItem.putClientProperty(ROLLOVER_KEY, key);

            cardPanel.add(rightPanel, key);
            rightPanel.setOpaque(true);
            rightPanel.setBackground(rightBackground);
        }
    }

    /**
     * Separators get the same wiring and row placement as items but no card.
     */
    public JSeparator addMenuSeparator() {
        JSeparator s = new JSeparator();
        addMenuItem2(s);
        return s;
    }

    /**
     * Common wiring for every row: transparent background, shared focus and mouse listeners, key
     * handling, and placement as the next row of menuPanel.
     */
    private void addMenuItem2(JComponent jc) {
        jc.setOpaque(false);
        jc.addFocusListener(focusListener);
        jc.addMouseListener(mouseListener);
        jc.addMouseMotionListener(mouseListener);
        jc.addKeyListener(new FocusArrowListener() {
            @Override
            public void keyPressed(KeyEvent e) {
                // Space or Enter on a button clicks it and consumes the event. Other keys, and
                // keys on non-buttons, go to the superclass handler.
                if (e.getKeyCode() != KeyEvent.VK_SPACE && e.getKeyCode() != KeyEvent.VK_ENTER
                        || !(e.getSource() instanceof AbstractButton)) {
                    super.keyPressed(e);
                    return;
                }
                AbstractButton b = (AbstractButton) e.getSource();
                b.doClick();
                e.consume();
            }
        });
        if (jc instanceof AbstractButton) {
            final AbstractButton button = (AbstractButton) jc;
            // Only the armed button is painted opaque, so it shows a highlight while the other
            // rows stay transparent.
            button.getModel().addChangeListener(new ChangeListener() {
                @Override
                public void stateChanged(ChangeEvent evt) {
                    ButtonModel model = (ButtonModel) evt.getSource();
                    button.setOpaque(model.isArmed());
                }
            });
        }

        GridBagConstraints c = new GridBagConstraints();
        // The current child count puts each new component in the next row down.
        c.gridy = menuPanel.getComponentCount();
        c.gridx = 0;
        c.weightx = 1.0;
        c.weighty = 1.0;
        c.fill = GridBagConstraints.HORIZONTAL;
        menuPanel.add(jc, c);

        // The window must accept focus so that items can hold keyboard focus and the focus
        // listener can work.
        setFocusable(true);
        setFocusableWindowState(true);
    }

    /**
     * Refreshes localized text, clears accelerators, sizes and places the window below the
     * trigger, selects the starting card, shows the window, then moves focus into it.
     */
    private void show(AbstractButton trigger) {
        Localization.update(getContentPane(), Locale.getDefault());

        // Each item's accelerator is cleared every time the menu is shown.
        for (int i = 0; i < menuPanel.getComponentCount(); i++) {
            if (menuPanel.getComponent(i) instanceof JMenuItem) {
                ((JMenuItem) menuPanel.getComponent(i)).setAccelerator(null);
            }
        }

        // pack runs before reposition so the window has its final size when it is placed.
        pack();
        reposition(trigger);

        if (defaultPanel == null) {
            cardLayout.show(cardPanel, "empty");
        } else {
            cardLayout.show(cardPanel, "default");
        }
        setVisible(true);

        // Focus is requested only after the window is visible, from a later event, so the request
        // can succeed.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                //move focus into the menu
                header.grabFocus();
            }
        });
    }

    /**
     * Places the window's top-left corner at the anchor's bottom-left corner on screen. For
     * example, an anchor at (10,5) with height 20 gives (10,25) in its parent, which is then
     * converted to screen coordinates.
     */
    private void reposition(JComponent anchor) {
        Point p = anchor.getLocation();
        p.y += anchor.getHeight();
        SwingUtilities.convertPointToScreen(p, anchor.getParent());
        setLocation(p.x, p.y);
    }

    /**
     * Adds each control in array order into the same footer slot.
     */
    public void addFooterControls(JComponent[] jc, int position) {
        for (int i = 0; i < jc.length; i++)
            addFooterControl(jc[i], position);
    }

    /**
     * position must be SwingConstants.LEFT, CENTER or RIGHT. Any other value throws
     * IllegalArgumentException.
     */
    public void addFooterControl(JComponent jc, int position) {
        if (position == SwingConstants.LEFT)
            addControl(footerLeft, jc);
        else if (position == SwingConstants.CENTER)
            addControl(footerCenter, jc);
        else if (position == SwingConstants.RIGHT)
            addControl(footerRight, jc);
        else
            throw new IllegalArgumentException("unrecognized position: " + position);
    }

    /**
     * Each control takes the next column of its slot with 3 px insets. Buttons get a Vista-style
     * UI on Windows and a rounded-rectangle UI elsewhere.
     */
    private void addControl(JComponent parent, JComponent newChild) {
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = parent.getComponentCount();
        c.gridy = 0;
        c.weightx = 1.0;
        c.weightx = 1.0;
        c.insets = new Insets(3, 3, 3, 3);
        parent.add(newChild, c);

        if (newChild instanceof AbstractButton) {
            AbstractButton button = (AbstractButton) newChild;
            if (OSTricks.usingWindows) {
                button.setUI(new VistaButtonUI());
            } else {
                button.setUI(new RoundRectButtonUI());
            }
        }
    }

    /**
     * Registers the card that show() selects instead of "empty". It should be set before
     * addMenuItem is called with the same panel, so that item reuses the "default" name.
     */
    protected void setDefaultPanel(JComponent jc) {
        jc.setBackground(rightBackground);
        defaultPanel = jc;
        cardPanel.add(jc, "default");
    }
}
