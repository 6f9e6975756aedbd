/*
 * Wraps a subclass's editable panel in a JDialog with revert, cancel and OK buttons, and blocks
 * the caller until a button or the window close ends it, returning SAVED, CANCELLED or
 * ERROR_WHILE_SAVING. showDialog builds the dialog, caching it per host when isCachingDialog is
 * true, and reuses the same three button instances and one action listener across dialogs. The
 * listener calls save() or load(), stores the outcome in returnValue and then sets the volatile
 * done flag, which the waiting code in showDialog polls. updateLocale refreshes the shared label
 * strings and clears the recorded button sizes so the next showDialog measures the buttons again.
 */
package com.t4l.swing;

import com.t4l.awt.MiscAWT;
import com.t4l.border.RoundedBorder;
import com.t4l.doc.Saveable;
import com.t4l.error.ErrorManager;
import com.t4l.util.Strings;
import com.t4l.window.WindowManager;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SecondaryLoop;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/** <p>A panel that can be shown inside a dialog with OK, cancel
 *     and revert buttons. The OK button saves the panel, the
 *     cancel button closes the dialog and the revert button
 *     reloads the panel's contents.
 *  </p>*/
public abstract class SaveablePanel extends JPanel implements Saveable {

    /**
     * Shared by all instances and replaced by updateStaticLocale; the get*Text methods return
     * these unless a subclass overrides them.
     */
    public static String cancel = Strings.Get("cancel");
    public static String ok     = Strings.Get("ok");
    public static String revert = Strings.Get("revert");
    public static String error  = Strings.Get("error");

    /**
     * Possible results of showDialog; returnValue starts at 0, which none of them uses, and is not
     * reset between calls.
     */
    public static final int SAVED = 1;
    public static final int CANCELLED = 2;
    public static final int ERROR_WHILE_SAVING = 3;

    /**
     * Loads the panel's contents. Used when the revert button is pressed.
     */
    public abstract void load() throws Exception ;

    /**
     * A subclass returning null here, or from getCancelText or getRevertText, leaves that button
     * out of the row when the dialog is first built; a cached dialog keeps the layout it was built
     * with.
     */
    protected String getOKText() {
        return ok;
    }

    /**
     * Tool tips default to null, so no tool tip is set on the button.
     */
    protected String getOKTipText() {
        return null;
    }

    protected String getCancelTipText() {
        return null;
    }

    protected String getRevertTipText() {
        return null;
    }

    protected String getCancelText() {
        return cancel;
    }

    protected String getRevertText() {
        return revert;
    }

    /**
     * When true, showDialog stores the dialog per host in dialogTable and reuses it on later
     * calls; when false, a new dialog is built on each call and disposed before showDialog
     * returns.
     */
    protected boolean isCachingDialog() {
        return true;
    }

    /** Shows the SaveablePanel inside a dialog with the specified
     *  dialog title. This method is equivalent to:
     *  <pre>showDialog(host, title, true, true);</pre>
     */
    public int showDialog(Window host, String title) {
        return showDialog(host, title, true, true);
    }

    /** Boolean flag indicating that this dialog is done. It is set when
     *  a button closes the dialog or the dialog window is closing.
     *  For the showDialog method, we wait until this value gets changed
     *  before returning. */
    private volatile boolean done = false;

    /** Return value for the dialog after the showDialog method completes. Will
     *  be one of: SAVED, CANCELLED, ERROR_WHILE_SAVING
     */
    protected int returnValue = 0;

    /**
     * Maps each host window to the dialog built for it, so repeated showDialog calls with the same
     * host reuse one dialog.
     */
    protected Hashtable dialogTable = new Hashtable();

    /** Key used to identify a null object in the dialog table. That is,
     *  if we have a null parent for the component, we use
     *  nullObjectKey as the key to the hashtable. */
    private final Object nullObjectKey = new Object();

    /** model for the panel of the dialog */
    private JPanel contents;
    /** model for the constraints of the dialog panel */
    private GridBagConstraints mainConstraints;
    /** Denotes that there is a filled border around this panel */
    public boolean borderIsVisible = false;

    private RoundedBorder roundedBorder;
    private Color bkgnd;

    JFrame host;

    private final boolean addedListener = false;
    /**
     * Repacks the enclosing dialog whenever this panel's size changes, so a non-resizable dialog
     * keeps fitting the panel; resizable dialogs are left alone. lastSize skips an event that
     * reports the size already handled.
     */
    private final ComponentListener packingListener = new ComponentListener() {
        public void componentShown(ComponentEvent e) {}
        Dimension lastSize = null;
        public void componentResized(ComponentEvent e) {
            if(lastSize != null && lastSize.equals(getSize())) return;
            lastSize = getSize();
            Container c = SaveablePanel.this.getParent();
            while(!(c instanceof JDialog) && c != null) c = c.getParent();
            if(c == null) return;
            JDialog d = (JDialog)c;
            if(d.isResizable()) return;
            d.pack();
        }
        public void componentMoved(ComponentEvent e) {

        }
        public void componentHidden(ComponentEvent e) {}
    };

    private JComponent[] buttonArray;

    private Hashtable originalButtonSizes;

    /**
     * Reloads the panel through load(). If that throws, it climbs the parent chain to the
     * enclosing window, hides it while the error is printed and shown in an error dialog, then
     * shows the window again.
     */
    protected void revert() {
        try{
            load();
            return;
        } catch(Exception ex) {
            Window w = null;
            Component c = SaveablePanel.this;
            while(c != null && w == null) {
                if(c instanceof Window) {
                    w = (Window)c;
                }
                if(c.getParent() instanceof Component) {
                    c = (Component)c.getParent();
                }
            }

            if(w == null) return;

            w.setVisible(false);
            System.err.println("SaveablePanel: " + ex);
            ErrorManager.showErrorDialog(ex, error, false);
            w.setVisible(true);
        }
    }

    boolean buttonListenersAdded = false;

    /**
     * The three buttons live as long as the panel and are placed into each dialog's content panel,
     * which is why their listener is attached only once (see buttonListenersAdded).
     */
    final JButton okButton       = new JButton();
    final JButton cancelButton   = new JButton();
    final JButton revertButton   = new JButton();

    /**
     * Builds or reuses the dialog, then shows it and waits. A modal dialog blocks inside
     * setVisible; otherwise, on the event thread a secondary loop keeps dispatching events until
     * done is set, and on other threads the caller sleeps in 250 ms steps. The window listener and
     * the packing listener are added on every call.
     */
    public int showDialog(Window host, String name,
                    boolean modal, boolean resizable) {
        addComponentListener(packingListener);
        // Example: a null host maps to nullObjectKey, because Hashtable rejects null keys, so
        // every call with no host shares one cached dialog.
        Object hashKey = host;
        if(hashKey == null) hashKey = nullObjectKey;

        JDialog d = (JDialog)dialogTable.get(hashKey);
        if(d == null) {
            if(borderIsVisible) {

            }

            if(host instanceof JDialog) {
                d = new JDialog((JDialog)host, name, modal);
            } else if(host instanceof JFrame) {
                d = new JDialog((JFrame)host, name, modal);
            } else {
                // With neither a dialog nor a frame as host, a new JFrame titled with the dialog
                // name becomes the owner.
                d = new JDialog(new JFrame(name), name, modal);
            }

            if(isCachingDialog()) {
                dialogTable.put(hashKey, d);
            }

            String okText = getOKText();
            String cancelText = getCancelText();
            String revertText = getRevertText();

            // Handles all three buttons. It finds the window from the event source, so it works
            // for whichever dialog currently holds the buttons. Once done is set, further clicks
            // are ignored until the next showDialog resets it. returnValue is written before done,
            // so a thread polling done sees the final result.
            ActionListener actionListener = new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    Window w = SwingUtilities.getWindowAncestor((Component)e.getSource());
                    if(done == true) return;
                    if(e.getSource() == okButton) {
                        try {
                            // If save returns false the dialog stays visible and open.
                            if(save()) {
                                w.setVisible(false);
                                returnValue = SAVED;
                                done = true;
                            }
                        } catch(Exception ex) {
                            w.setVisible(false);
                            ErrorManager.println(ex);
                            ErrorManager.showErrorDialog(ex, error, false);
                            returnValue = ERROR_WHILE_SAVING;
                            done = true;
                        }
                    } else if(e.getSource() == cancelButton) {
                        returnValue = CANCELLED;
                        w.setVisible(false);
                        done = true;
                    } else if(e.getSource() == revertButton) {
                        revert();
                    }
                }
            };

            // One content panel is shared by every dialog, so it is emptied before this panel and
            // the buttons are added again.
            if(contents == null) {
                contents = new JPanel(new GridBagLayout());
            } else contents.removeAll();

            // The panel fills row 0 with 5-pixel insets and takes all spare space.
            if(mainConstraints == null) {
                mainConstraints = new GridBagConstraints();
                mainConstraints.anchor = GridBagConstraints.CENTER;
                mainConstraints.fill = GridBagConstraints.BOTH;
                mainConstraints.gridheight = 1;
                mainConstraints.gridwidth = GridBagConstraints.REMAINDER;
                mainConstraints.gridx = 0;
                mainConstraints.gridy = 0;
                mainConstraints.insets = new Insets(5,5,5,5);
                mainConstraints.ipadx = 0;
                mainConstraints.ipady = 0;
                mainConstraints.weightx = 1.0;
                mainConstraints.weighty = 1.0;
            }

            contents.add(this, mainConstraints);

            // Buttons go in row 1, left to right as revert, cancel, OK. Only the first button
            // added gets weightx 1.0, and with SOUTHEAST anchoring its cell absorbs the spare
            // width, pushing the row to the right edge. Example: with all three texts, revert sits
            // at gridx 0 with weight 1, cancel at 1 and OK at 2 with weight 0; without revert
            // text, cancel takes gridx 0 and the weight.
            GridBagConstraints gbc = new GridBagConstraints();
            gbc.anchor = GridBagConstraints.SOUTHEAST;
            gbc.fill = GridBagConstraints.NONE;
            gbc.gridwidth = 1;
            gbc.gridy = 1;
            gbc.weighty = 0.0;
            gbc.weightx = 1.0;
            gbc.gridx = 0;
            gbc.insets = new Insets(5,5,5,5);
            gbc.ipadx = 0;
            gbc.ipady = 0;
            if(revertText != null) {
                contents.add(revertButton, gbc);
                gbc.gridx++;
                gbc.weightx = 0.0;
            }
            if(cancelText != null) {
                contents.add(cancelButton, gbc);
                gbc.gridx++;
                gbc.weightx = 0.0;
            }
            if(okText != null) {
                contents.add(okButton, gbc);
            }

            buttonArray = new JComponent[] { okButton, cancelButton, revertButton };

            // Only the first listener built is attached; later ones built for other hosts are
            // dropped, which works because the listener keeps no state of its own and reads the
            // window from each event.
            if(buttonListenersAdded == false) {
                buttonListenersAdded = true;
                okButton.addActionListener(actionListener);
                cancelButton.addActionListener(actionListener);
                revertButton.addActionListener(actionListener);
            }

            // Makes Enter activate OK.
            okButton.setDefaultCapable(true);
            d.getRootPane().setDefaultButton(okButton);

            d.setContentPane(contents);
            if(borderIsVisible) MiscAWT.tintPanel(this, this.bkgnd);

        } else {
            // The shared content panel may have been handed to another host's dialog since this
            // one was built, so the panel is put back into it and it is set as this dialog's
            // content pane again.
            if(getParent() != contents) {
                this.getParent().remove(this);
            }
            contents.add(this, mainConstraints);
            d.setContentPane(contents);
        }

        // Texts and tips are reapplied on every call, so changes made by updateLocale reach cached
        // dialogs too.
        okButton.setText(getOKText());
        cancelButton.setText(getCancelText());
        revertButton.setText(getRevertText());

        okButton.setToolTipText(getOKTipText());
        cancelButton.setToolTipText(getCancelTipText());
        revertButton.setToolTipText(getRevertTipText());

        // Natural button sizes are recorded once and restored before equalizeButtons on every
        // call, so sizes set by an earlier equalization are not measured again.
        if(originalButtonSizes == null) {
            originalButtonSizes = new Hashtable();
            originalButtonSizes.put(okButton, okButton.getPreferredSize());
            originalButtonSizes.put(cancelButton, cancelButton.getPreferredSize());
            originalButtonSizes.put(revertButton, revertButton.getPreferredSize());
        }

        d.setResizable(resizable);
        d.setTitle(name);

        Enumeration e = originalButtonSizes.keys();
        while(e.hasMoreElements()) {
            JButton b = (JButton)e.nextElement();
            b.setPreferredSize((Dimension)originalButtonSizes.get(b));
        }

        // The dialog font size is applied before pack, so the packed size matches the fonts shown.
        MiscAWT.setFontSize(contents, MiscAWT.getDialogFontSize(), true);
        MiscAWT.equalizeButtons(buttonArray);
        d.pack();

        WindowManager.centerWindow(d);

        final JDialog dialog = d;
        // done is reset before showing, so a result left over from the previous run is not taken
        // as this run's.
        done = false;
        dialog.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                returnValue = CANCELLED;
                done = true;
            }
        });

        dialog.setVisible(true);

        MiscAWT.setFontSize(contents, -1f, true);

        // Non-modal dialog on the event thread: a secondary loop keeps events flowing so the
        // dialog stays usable, and a Swing timer checks done every 250 ms to exit the loop.
        if(done == false && SwingUtilities.isEventDispatchThread()) {
            final SecondaryLoop loop = Toolkit.getDefaultToolkit().getSystemEventQueue().createSecondaryLoop();
            Timer timer = new Timer(250, new ActionListener() {
                public void actionPerformed(ActionEvent ae) {
                    if(done) loop.exit();
                }
            });
            timer.start();
            loop.enter();
            timer.stop();
        }

        // Fallback poll for callers off the event thread; an interrupt only yields, and the wait
        // goes on.
        while(done == false) {
            try {
                Thread.sleep(250);
            } catch (InterruptedException e2) {
                Thread.yield();
            }
        }

        if(isCachingDialog() == false) {
            dialog.dispose();
        }

        return returnValue;
    }

    /** True if the border should be visible, false otherwise */
    public void setBorderVisible(boolean b) {
        borderIsVisible = b;
    }

    /**
     * Switches the default string table to the locale and reloads the four shared labels, which
     * affects every SaveablePanel.
     */
    public static void updateStaticLocale(Locale l) {
        Strings.getDefaultStrings().setLocale(l);
        cancel = Strings.Get("cancel");
        ok     = Strings.Get("ok");
        revert = Strings.Get("revert");
        error  = Strings.Get("error");
    }

    public void updateLocale(Locale l) {
        updateStaticLocale(l);

        okButton.setText(getOKText());
        cancelButton.setText(getCancelText());
        revertButton.setText(getRevertText());

        okButton.setToolTipText(getOKTipText());
        cancelButton.setToolTipText(getCancelTipText());
        revertButton.setToolTipText(getRevertTipText());

        // Clearing the recorded sizes and the preferred sizes lets the buttons grow or shrink to
        // fit the new texts; showDialog records the new natural sizes on its next call.
        originalButtonSizes = null;
        okButton.setPreferredSize(null);
        cancelButton.setPreferredSize(null);
        revertButton.setPreferredSize(null);
    }

}
