/*
 * Shows a location pane for browsing K12Share locations, with the signed-in user's name and
 * organization above a browser card, a read-only home page and public key panel below it, and a
 * footer with Settings and OK buttons. The constructor installs the custom browser UI and sidebar
 * and then listens to the browser's location history. Each history change runs UpdateUserThread
 * off the event dispatch thread, which asks the current K12ShareLocation's connection for its user
 * and then writes that user into the labels and fields on the event dispatch thread.
 * initializeConnection is deferred to the event dispatch thread and records the sidebar location
 * that the Settings button later edits. installGUI adds the footer, so installUI builds the footer
 * first.
 */
package com.t4l.export;

import com.obberex.plaf.LocationBrowserUI;
import com.obberex.plaf.LocationPaneUI;
import com.obberex.plaf.TileLocationBrowserUI;
import com.obberex.swing.DecoratedPanel;
import com.obberex.swing.DialogFooter;
import com.obberex.swing.io.IOLocation;
import com.t4l.OSTricks;
import com.t4l.awt.InspectorGridBagLayout;
import com.t4l.awt.MiscAWT;
import com.t4l.error.ErrorManager;
import com.t4l.i18n.LocalizedButton;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.io.location.EmptyLocation;
import com.t4l.io.location.cloud.K12ShareConnection;
import com.t4l.io.location.cloud.K12ShareLocation;
import com.t4l.io.location.sidebar.K12ShareSidebarLocation;
import com.t4l.io.location.sidebar.SidebarLocation;
import com.t4l.io.novel.LocalizedRenderer;
import com.t4l.io.novel.NovelSidebar;
import com.t4l.online.User;
import com.t4l.util.Strings;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class MyK12ShareLocationPaneUI extends LocationPaneUI {

    /**
     * Shows the user's display name and organization name in one row; both labels start as a
     * single space so they take up a line of text height before any user is loaded.
     */
    public class UserPanel extends JPanel {
        JLabel nameLabel = new JLabel(" ");
        JLabel organizationLabel = new JLabel(" ");

        public UserPanel() {
            super(new GridBagLayout());

            InspectorGridBagLayout layout =
                new InspectorGridBagLayout(this);
            layout.addRow(nameLabel, null, false, organizationLabel);
        }
    }

    /**
     * Finds the user of the browser's current location, then updates the user panel and
     * information panel. A location that is not a K12ShareLocation clears both panels. If reading
     * the location or user throws, the error is logged and the panels keep their previous
     * contents.
     */
    private class UpdateUserThread implements Runnable {
        public void run() {
            final com.t4l.online.User user;

            try {
                IOLocation l = browser.getLocationHistory().getLocation();
                if (l instanceof K12ShareLocation) {
                    user =
                        ((K12ShareLocation) l).getConnection()
                            .getUser();
                } else {
                    user = null;
                }
            } catch (Exception e) {
                ErrorManager.println(e);
                return;
            }

            // The user was read on a worker thread, but Swing components may only be changed on
            // the event dispatch thread; the user is final so this Runnable can capture it.
            MiscAWT.runInEventDispatchThread(true, new Runnable() {
                public void run() {
                    if (user != null) {
                        userPanel.nameLabel.setText(user.getDisplayName());
                        userPanel.organizationLabel.setText(user
                            .getOrganization().getName());
                        // Kept on the panel so goToHomePage can add the user's auth key to the
                        // URL.
                        informationPanel.user = user;
                        informationPanel.homePageField.setText(user
                            .getPublicURL());
                        // Scrolls the field back to the start so the beginning of a long URL is
                        // visible instead of its end.
                        informationPanel.homePageField.setCaretPosition(0);
                        informationPanel.publicKeyField.setText(user
                            .getPublicKey());
                    } else {
                        userPanel.nameLabel.setText(" ");
                        userPanel.organizationLabel.setText(" ");
                        informationPanel.user = null;
                        informationPanel.homePageField.setText("");
                        informationPanel.publicKeyField.setText("");
                    }
                }
            });
        }
    }

    /**
     * Holds the browser as the card named "browser"; created in installGUI.
     */
    protected CardLayout contentLayout;
    protected JPanel contentPanel;

    DialogFooter footer;

    private AbstractButton settingsButton = new JButton();

    NovelSidebar sidebar;

    /**
     * Not assigned anywhere in this class.
     */
    K12ShareConnection connection;

    private UserPanel userPanel;

    private InformationPanel informationPanel;

    /**
     * Set by initializeConnection and passed to the sidebar when Settings is pressed; null until
     * then.
     */
    private SidebarLocation k12ShareSidebarLoc;

    public MyK12ShareLocationPaneUI(MyK12ShareLocationPane locationPane) {
        super(locationPane);
        locationPane.putClientProperty("sidebarPreferenceKey", "save");
        
        this.browser.setUI(new MyK12ShareLocationBrowserUI(browser));
        this.sidebar = new NovelSidebar(locationPane);

        // Every history change starts a fresh lookup, so the user shown follows the location the
        // browser currently displays.
        browser.getLocationHistory().addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                MiscAWT.runOffEventDispatchThread(false,
                    new UpdateUserThread());
            }
        });

        // Deferred so the sidebar's locations are read after construction finishes; an IOException
        // is only printed.
        MiscAWT.runInEventDispatchThread(false, new Runnable() {
            public void run() {
                try {
                    initializeConnection();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Picks the K12Share entry from the sidebar, stores it for the Settings button and selects it
     * in the sidebar list, scrolling it into view.
     */
    public void initializeConnection() throws IOException {
        K12ShareSidebarLocation loc;
        // Cleared first so the field does not keep an older location while the lookup runs.
        k12ShareSidebarLoc = null;
        SidebarLocation[] locations = sidebar.getSidebarLocations();
 
        // Uses the sidebar's K12ShareSidebarLocation, or a new one if the
        // sidebar has none
        loc = getK12Location(Arrays.asList(locations));

        k12ShareSidebarLoc = loc;

        sidebar.list.setSelectedValue(k12ShareSidebarLoc, true);
    }

    /**
     * Returns the first K12ShareSidebarLocation in list order. For an empty list, or one with no
     * such entry, it returns a new K12ShareSidebarLocation that is not in the sidebar's list.
     */
    private static K12ShareSidebarLocation getK12Location(
            List locations) {
        for (int i = 0; i < locations.size(); i++) {
            SidebarLocation loc = (SidebarLocation) locations.get(i);

            if (loc instanceof K12ShareSidebarLocation) {
                return (K12ShareSidebarLocation) loc;
            }

        }

        return new K12ShareSidebarLocation();
    }

    /**
     * Sets the button texts and builds the footer before delegating, because installGUI adds the
     * footer to the panel and needs it to exist.
     */
    public void installUI(JComponent c) {

        this.settingsButton.setText(Strings.Get("MyK12SharePane.Settings"));

        this.commitButton.setText(Strings.Get("MyK12SharePane.OK"));

        this.settingsButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                sidebar.editLocation(k12ShareSidebarLoc);
            }

        });

        // Settings sits in the left group and OK in the right group; commitButton is also passed
        // as the footer's last argument.
        this.footer =
            new DialogFooter(new JComponent[] { this.settingsButton },
                new JComponent[] { commitButton },
                false,
                commitButton);

        super.installUI(c);
    }

    public void uninstallUI(JComponent c) {
        super.uninstallUI(c);
    }

    /**
     * Lays out four rows in column 1: user panel, browser card, accessory panel and footer; the
     * footer starts at column 0 and spans the rest of the row. One constraints object is reused,
     * so each add inherits every field not reset before it.
     */
    protected void installGUI(JComponent panel) {

        contentLayout = new CardLayout();
        contentPanel = new JPanel(contentLayout);

        GridBagConstraints c = new GridBagConstraints();

        panel.setLayout(new GridBagLayout());

        panel.setPreferredSize(new Dimension(540, 450));

        c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 0;
        c.weighty = 0;
        c.weightx = 1;
        c.anchor = GridBagConstraints.WEST;
        c.insets = new Insets(6, 10, 6, 10);

        userPanel = new UserPanel();
        c.weightx = 1;
        c.weighty = 0;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.gridx = 1;
        panel.add(userPanel, c);
        c.gridwidth = 1;

        c.fill = GridBagConstraints.VERTICAL;
        c.weightx = 1;
        // The content row gets weighty 1 and fill BOTH, so it takes the extra vertical space when
        // the pane grows; the other rows use weighty 0.
        c.weighty = 1;

        c.gridx = 1;
        c.gridy++;
        c.fill = GridBagConstraints.BOTH;
        c.insets = new Insets(0, 6, 0, 6);
        panel.add(contentPanel, c);

        informationPanel = new InformationPanel();
        JPanel accessoryPanel = new JPanel(new GridBagLayout());
        accessoryPanel.setBorder(new EmptyBorder(
            new Insets(5, 20, 5, 20)));
        c.gridx = 1;
        c.gridy++;
        c.weighty = 0;
        c.insets = new Insets(0, 0, 0, 0);
        panel.add(accessoryPanel, c);

        c.gridy++;
        // From here gridwidth stays REMAINDER, so the footer and the information panel added later
        // both span the remaining columns.
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.gridx = 0;
        c.insets = new Insets(10, 10, 10, 10);
        panel.add(footer, c);

        browser.setPreferredSize(new Dimension(320, 240));
        browser.setMinimumSize(new Dimension(300, 200));
        contentPanel.add(browser, "browser");

        // Only a tile browser exposes its JList; its current renderer is wrapped in a
        // LocalizedRenderer instead of being replaced.
        LocationBrowserUI browserUI = browser.getUI();
        if (browserUI instanceof TileLocationBrowserUI) {
            JList list = ((TileLocationBrowserUI) browserUI).getList();
            list.setCellRenderer(new LocalizedRenderer(
                    list.getCellRenderer()));
        }

        // Reuses the constraints from the footer row: gridwidth REMAINDER, weightx 1 and weighty 0
        // carry over, and only position, fill and insets are reset for the accessory panel.
        c.gridx = 0;
        c.gridy = 0;
        c.fill = GridBagConstraints.BOTH;
        c.insets = new Insets(10, 10, 0, 10);
        accessoryPanel.add(informationPanel, c);
    }

    protected String getNewFolderName() {
        return null;
    }

    /**
     * Starts the browser on an EmptyLocation; the real location comes from selecting the sidebar
     * entry in initializeConnection.
     */
    public IOLocation getDefaultDirectory() {
        return new EmptyLocation();
    }

    /**
     * Decorated panel with a read-only home page URL and its button in one row and a read-only
     * public key field in a second row. UpdateUserThread fills the fields and user.
     */
    public class InformationPanel extends DecoratedPanel {

        protected User user;

        private JLabel homePageLabel = new LocalizedLabel(
                "MyK12SharePane.HomePageLabel");

        private JTextField homePageField = new JTextField(30);

        private JButton homePageButton = new LocalizedButton(
                "MyK12SharePane.GoToHomePage");

        private JLabel publicKeyLabel = new LocalizedLabel(
                "MyK12SharePane.PublicKeyLabel");

        private JTextField publicKeyField = new JTextField(10);

        public InformationPanel() {
            super(new GridBagLayout());
            this.setShadowAngle((float) Math.PI / 2);
            this.setShadowMaxBlend(0.08f);
            this.setHighlightMaxBlend(0.08f);
            this.setShadowStrokeCount(2);
            this.setHighlightStrokeCount(2);
            this.setCornerSize(4);
            // Black with alpha 0x33 (51 of 255), so the border is a light translucent dark line.
            this.setBorderPaint(new Color(0x33000000, true));
            this.setBackground(blendColors(
                UIManager.getColor("Panel.background"),
                Color.black,
                0.05f));

            this.homePageField.setEditable(false);

            this.homePageButton.setOpaque(false);
            this.homePageButton.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent e) {
                    goToHomePage();
                }

            });

            this.publicKeyField.setEditable(false);

            // Keeps the preferred height but lets the layout shrink the key field to 100 pixels
            // wide when space is short.
            this.publicKeyField.setMinimumSize(new Dimension(100,
                    this.publicKeyField.getPreferredSize().height));

            InspectorGridBagLayout layout =
                new InspectorGridBagLayout(this);

            layout.addRow(this.homePageLabel,
                this.homePageField,
                true,
                this.homePageButton);

            layout.addRow(this.publicKeyLabel, this.publicKeyField, false);
        }

        /**
         * Does nothing when the URL field is empty. It reads the user through the outer pane's
         * informationPanel field, which refers to this panel once installGUI has run. When a user
         * is set, the URL passes through addAuthKey before it is opened.
         */
        private void goToHomePage() {
            if (this.homePageField.getText().length() > 0) {
                String url = this.homePageField.getText();

                if (informationPanel.user != null) {
                    url =
                        MyK12ShareLocationBrowserUI.addAuthKey(informationPanel.user,
                            url);
                }

                OSTricks.openURL(url);
            }
        }

    }
}
