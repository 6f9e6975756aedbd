/*
 * Shows a modal dialog in which the user picks a theme, either from a category list or by browsing
 * for a file, and reports the choice as a URL. showDialog rebuilds the dialog's content on each
 * call. Choosing a category asks the shared ThemeList model to load that category. The model was
 * given this panel as its consumer, and the startUpdate, handleUpdate and completeUpdate callbacks
 * run the idler and repaint list cells. Selecting a list entry or a browsed file sets
 * currentTheme, while OK or a successful browse sets ret to 1 and hides the dialog, which ends the
 * blocking setVisible call in showDialog.
 */
package com.t4l.themes;

import com.t4l.OSTricks;
import com.t4l.Tech4Learning;
import com.t4l.UserCancelledException;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.SimpleTextBox;
import com.t4l.awt.StyledTextBox;
import com.t4l.border.RoundedBorder;
import com.t4l.error.ErrorManager;
import com.t4l.image.ImageUtilities;
import com.t4l.io.MiscFileDialog;
import com.t4l.net.ExtendedURL;
import com.t4l.plaf.ComboBoxRenderer;
import com.t4l.plaf.mac.SquareButtonUI;
import com.t4l.plaf.windows.RoundedXPButtonUI;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.FileLabel;
import com.t4l.swing.FixedJList;
import com.t4l.swing.JIdler;
import com.t4l.swing.ResourceLabel;
import com.t4l.swing.ResourceLabelListCellRenderer;
import com.t4l.swing.SimpleTextBoxComponent;
import com.t4l.swing.ToolbarButton;
import com.t4l.util.Strings;
import com.t4l.window.WindowManager;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.util.Arrays;
import java.util.Collection;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Transformer;

public class ThemeChooser extends JPanel implements ThemeList.ThemeListConsumer {
    protected String THEME_TITLE = Strings.Get("themeChooserTitle");
    protected String THEME_MSG = Strings.Get("themeChooserMessage");
    protected String THEME_LABEL = Strings.Get("themeChooserLabel");
    protected String CANCEL = Strings.Get("themeChooserCancel");
    protected String OK = Strings.Get("themeChooserOK");

    /**
     * Folder icon scaled to 14x14, used by every File-based category label; it is assigned in the
     * constructor, before getCategories can create any label.
     */
    private final BufferedImage FOLDER_IMAGE;
	protected JIdler idler = new JIdler();
	public JDialog dialog;
	RoundedBorder roundedBorder;
	Color bkgnd;
	protected Font font;

	public JFrame host;
	JButton cancelButton;
	public JButton okButton;
	JButton browseButton;
    boolean isAcceptedFile = false;
    boolean isEmpty = false;
	int msg;
    JScrollPane scrollingList;
    JList themesList;
    ThemeList themeListModel;
	ThemeReader reader;

    public File sourceDir;
    public File[] sourceList;

	JComboBox categoryList;
	boolean includeTitle = true;
	/**
	 * Result code: 1 when a theme was accepted by OK, double-click or browse, -1 for cancel or
	 * closing the window.
	 */
	public int ret = -1;
    /**
     * Index of the category whose themes are loaded, so reselecting the same combo item does not
     * reload the list.
     */
    private int currentIndex = -1;
    /**
     * One listener serves the Cancel, OK and browse buttons and the category combo box, and tells
     * them apart by event source.
     */
    ActionListener actionListener = new ActionListener() {
    	public void actionPerformed(ActionEvent e) {
    		final Object obj = e.getSource();
    		msg = 4;

    		if (obj == cancelButton) {
    			ret = -1;
    			// Hiding the modal dialog returns control from dialog.setVisible(true) in
    			// showDialog, which then returns ret.
    			dialog.setVisible(false);
    		} else if (obj == okButton) {
    			ret = 1;
    			dialog.setVisible(false);
            } else if (obj == categoryList) {
                int index = categoryList.getSelectedIndex();
                // For example, with currentIndex 2, choosing item 2 again does nothing; choosing
                // item 3 reloads the list and stores 3 as the roaming preference that the next
                // showDialog restores.
                if (index != currentIndex) {
                    currentIndex = index;
                    // Combo items come only from getCategories, which by default wraps each raw
                    // category in a ThemesCategoryLabel, so the cast holds.
                    themeListModel.loadThemes(((ThemesCategoryLabel)categoryList.getSelectedItem()).category);
                    PreferenceManager.roaming.setInt("last.theme.category", index);
                }
            } else if (e.getSource() == browseButton) {
                browseFile();
            }
    	}
    };
    /**
     * Lets the user pick a theme file outside the categories; a cancelled file dialog throws
     * UserCancelledException out of the action listener, leaving the chooser open and ret
     * unchanged.
     */
    protected void browseFile() {
        File file = MiscFileDialog.openFileDialog(null, this,
                Tech4Learning.getWBTemplateFileFilter (), "WebBlender Files");
        if (file == null)
            throw new UserCancelledException();
        // A successful conversion acts like pressing OK with the browsed file as the theme; on
        // failure the error is logged and the dialog stays open.
        try {
            URL url = file.toURI().toURL();
            currentTheme = url;
            ret = 1;
            dialog.setVisible(false);
        } catch (Exception e) {
            ErrorManager.println(e);
        }
    }

    ListSelectionListener listSelectionListener = new ListSelectionListener() {
        public void valueChanged(ListSelectionEvent e) {
            listSelected();
        }
    };
    /**
     * Only FileLabel entries change currentTheme, and a local file takes precedence over the
     * label's own URL. A failed conversion is ignored, which keeps the previous theme, so OK stays
     * enabled once any theme has been chosen.
     */
    private void listSelected() {
        Object obj = themesList.getSelectedValue();
        if (obj instanceof FileLabel) {
            FileLabel f = (FileLabel) obj;
            File file = f.getFile();
            URL url = f.getURL();
            try {
                if (file != null) {
                    url = file.toURI().toURL();
                }
                currentTheme = url;
            } catch (Exception e) {
            }
        }
        okButton.setEnabled(currentTheme != null);
    }

    public ThemeChooser() {
        this (null);
    }

    /**
     * Builds the list model with this panel as its consumer, and builds the font and buttons;
     * components that depend on the categories are made later, in showDialog.
     */
    public ThemeChooser(File[] sourceList) {
        this.sourceList = sourceList;

        themeListModel = new ThemeList(this, Strings.getDefaultStrings (), false);

    	font = new Font("Dialog", Font.PLAIN, 12);
    	// The font size comes from the roaming preference "dialog.font.size", defaulting to 12.
    	font = font.deriveFont(PreferenceManager.roaming.getFloat ("dialog.font.size", 12));

		reader = new ThemeReader(null, (File) null);
		cancelButton = new JButton(CANCEL);
		okButton = new JButton(OK);

		cancelButton.addActionListener(actionListener);
        okButton.addActionListener(actionListener);
        // Field initializers run before this body, so currentTheme is still null here and OK
        // starts disabled.
        okButton.setEnabled(currentTheme != null);

    	bkgnd = MiscAWT.getDarkenedBackgroundColor();
    	roundedBorder = new RoundedBorder (bkgnd);

        FOLDER_IMAGE = ImageUtilities.createScaledImage(
             FileLabel.getDirectoryImage (null), 14, 14, true, false);

        ImageIcon browseIcon = ImageUtilities.getIcon(
                ThemeChooser.class.getResource("resources/buttonBrowseFiles.png"));
        browseButton = new ToolbarButton(browseIcon, null);
        browseButton.addActionListener(actionListener);
        browseButton.setToolTipText(Strings.Get("themeChooserBrowseButtonTooltip"));
    }

	/**
	 * Returns 1 when a theme was accepted and -1 otherwise. Called off the event thread, it
	 * schedules itself on that thread and waits; -99 marks "not finished yet", and the finally
	 * block turns it into -1 if the inner call throws, so the waiting thread stops.
	 */
	public int showDialog(final JFrame host) {
    	if (!SwingUtilities.isEventDispatchThread()) {
    		final int[] result = new int[1];
    		result[0] = -99;
    		SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					try {
						result[0] = showDialog (host);
					} finally {
						if (result[0] == -99)
							result[0] = -1;
					}
				}    			
			});
    		// Polls every 50 ms until the event-thread call has stored its result.
    		while (result[0] == -99) {
    			try {
    				Thread.sleep (50);
    			} catch (Exception e) {
    				Thread.yield();
    			}
    		}
    		return result[0];
    	}

    	Container content;
        // The dialog is created once, with the first host as owner, and reused; later host
        // arguments only update this.host.
        if (dialog == null)
            dialog = new JDialog(host, THEME_TITLE, true);

        this.host = host;
        // Reset so that closing the window without a choice reports -1 even after an earlier
        // accepted showing.
        ret = -1;

        content = dialog.getContentPane();

        content = dialog.getContentPane();
        // The content pane is cleared and rebuilt in place on each call, so components from an
        // earlier showing do not remain.
        content.removeAll();
        content.setLayout(new GridBagLayout());

		SimpleTextBox messageTextBox = new SimpleTextBox(font , THEME_MSG, Color.black, true);
		messageTextBox.setAlignment(StyledTextBox.ALIGN_LEFT);
		SimpleTextBoxComponent messageTextBoxComponent = new SimpleTextBoxComponent(messageTextBox, 350);

        // A new combo box is made on each showing, and the action listener is attached only after
        // the initial selection below. The programmatic setSelectedIndex therefore neither reloads
        // the list twice nor rewrites the preference.
        categoryList = new JComboBox ();
        categoryList.setRenderer(new ComboBoxRenderer());
        Collection categories = getCategories ();
        Object[] catArray = categories.toArray ();
        Arrays.sort(catArray, new ThemeList.ThemeFileLabelComparator());
        for (int i=0; i < catArray.length; i++)
            categoryList.addItem(catArray[i]);

        themesList = new FixedJList(themeListModel);
        
        ResourceLabelListCellRenderer renderer =
                new ResourceLabelListCellRenderer();
        // Cells are iconSize wide and three quarters as tall; for example, an iconSize of 128
        // gives 128x96, using integer division.
        renderer.setRenderingSize(new Dimension(themeListModel.iconSize,
                3 * themeListModel.iconSize / 4));
        renderer.setGrowImageToFit(false);
        renderer.setPaintUnselectedFrame(true);
        renderer.setShowAddHotspot(ResourceLabelListCellRenderer.HotspotOption.off);
        themesList.setCellRenderer(renderer);
        // A row count of -1 with HORIZONTAL_WRAP fits as many cells per row as the width allows.
        // With the horizontal scrollbar off, entries wrap within the 550-pixel viewport.
        themesList.setVisibleRowCount(-1);
        themesList.setValueIsAdjusting(true);
        themesList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        themesList.setLayoutOrientation(javax.swing.JList.HORIZONTAL_WRAP);
        themesList.addListSelectionListener(listSelectionListener);
        themesList.addMouseListener(new MouseAdapter () {
            @Override
            public void mouseClicked(MouseEvent e) {
                super.mouseClicked(e);
                // A double-click first records the clicked entry, then presses OK, which sets ret
                // to 1 through the shared listener.
                if (e.getClickCount() == 2) {
                    listSelected();
                    if (currentTheme != null)
                        okButton.doClick ();
                }
            }
        });

        scrollingList = new JScrollPane(themesList);
        scrollingList.setPreferredSize(new Dimension(550, 400));
        scrollingList.setHorizontalScrollBarPolicy(
                JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        scrollingList.setVerticalScrollBarPolicy(
                JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);

        // At least one category is required; with none, a RuntimeException is thrown and the
        // dialog is not shown.
        if (categoryList.getItemCount() > 0) {
            int last_cat = PreferenceManager.roaming.getInt("last.theme.category", 0);
            // A saved index past the end falls back to the first category; for example, a saved 5
            // with three categories becomes 0.
            if (last_cat > (categoryList.getItemCount() - 1))
                last_cat = 0;

            currentIndex = last_cat;
            categoryList.setSelectedIndex(last_cat);
            Object sel = ((ThemesCategoryLabel)categoryList.getItemAt(last_cat)).category;
            themeListModel.loadThemes (sel);

            JToolBar browseToolbar = new JToolBar ();
            browseToolbar.setFloatable(false);
            browseToolbar.setBorder(new EmptyBorder(0,0,0,0));
            browseButton.setOpaque(false);
            browseToolbar.add(browseButton);
            browseToolbar.setOpaque(false);
            // The browse button gets a square button UI on macOS and a rounded XP-style UI
            // elsewhere.
            if (OSTricks.usingMac) {
                browseButton.setUI(new SquareButtonUI(browseButton, false, false));
            } else {
                browseButton.setUI(new RoundedXPButtonUI());
                browseButton.setBorder(BorderFactory.createEmptyBorder());
            }

	        GridBagConstraints gbc = new GridBagConstraints ();
	        gbc.anchor = GridBagConstraints.NORTH;
			gbc.fill = GridBagConstraints.BOTH;
			gbc.gridheight = 1;
	        gbc.gridwidth = 1;
			gbc.gridx = 0;
			gbc.gridy = 0;
			gbc.insets = new Insets (3, 5, 3, 5);
			gbc.ipadx = 0;
			gbc.ipady = 0;
			gbc.weightx = 0;
			gbc.weighty = 0;
			gbc.gridwidth = 3;
			content.add(messageTextBoxComponent, gbc);
            // The label and combo box appear only when there is a choice to make. With one
            // category, an empty panel fills that row and the browse button still sits at its
            // right.
            if (categoryList.getItemCount() > 1) {
                gbc.anchor = GridBagConstraints.EAST;
    			gbc.fill = GridBagConstraints.NONE;
    			gbc.gridy++;
                gbc.gridwidth = 1;
                content.add(new JLabel(THEME_LABEL+":"), gbc);
                gbc.anchor = GridBagConstraints.WEST;
    			gbc.gridx++;
                gbc.weighty = 1.0;
            	content.add(categoryList, gbc);
            } else {
    	        gbc.anchor = GridBagConstraints.EAST;
    			gbc.fill = GridBagConstraints.NONE;
    			gbc.gridy++;
                gbc.gridwidth = 2;
    	        gbc.weighty = 1.0;
                content.add(new JPanel(), gbc);
                gbc.gridwidth = 2;
            }
            gbc.anchor = GridBagConstraints.SOUTHEAST;
			gbc.gridx++;
            content.add(browseToolbar, gbc);

			// The theme list takes a full-width row of its own beneath the category row.
			gbc.insets = new Insets (0, 5, 5, 5);
	        gbc.weighty = 1.0;
	        gbc.gridwidth = 3;
			gbc.gridy++;
			gbc.gridx = 0;
	        gbc.anchor = GridBagConstraints.NORTH;
			gbc.fill = GridBagConstraints.BOTH;
	        content.add(scrollingList, gbc);

			// The bottom row holds the lower-left component spanning two columns, then the
			// Cancel/OK panel in the third column.
			gbc.gridy++;
	        gbc.gridwidth = 2;
	        gbc.weighty = 0.0;
			gbc.anchor = GridBagConstraints.WEST;
			gbc.fill = GridBagConstraints.NONE;
			content.add(getLowerLeftPanel(), gbc);
	        gbc.gridx++;
            gbc.gridx++;
	        gbc.gridwidth = 1;
	        gbc.weighty = 1.0;
	        gbc.anchor = GridBagConstraints.EAST;
	        content.add(buttonPanel(), gbc);

	        // Pressing Enter in the dialog activates OK.
	        dialog.getRootPane().setDefaultButton(okButton);

            categoryList.addActionListener(actionListener);
	        
	        dialog.pack ();
        } else
            throw new RuntimeException (
                "The themes folder on this computer is not sorted into subfolders.");
        dialog.pack ();
        dialog.setResizable(false);
        // setVisible blocks here, because the dialog is modal, until an action hides it.
        WindowManager.centerWindow(dialog);
        dialog.setVisible(true);
        // ret keeps the value from the last button or browse action; it is reset to -1 before
        // showing, so closing the window without a choice reports a cancel.
        return ret;
    }
    /**
     * Wraps each raw category from the model in a ThemesCategoryLabel for display in the combo
     * box; showDialog sorts the result.
     */
    protected Collection getCategories () {
        Vector rawCategories = themeListModel.getCategories();
        Collection categories = CollectionUtils.collect(rawCategories, new
                Transformer() {
            public Object transform(Object o) {
                return new ThemesCategoryLabel(o, Strings.getDefaultStrings ());
            }
        });
        return categories;
    }
    
    /**
     * Returns the idler that startUpdate and completeUpdate start and stop while themes load.
     */
    protected JComponent getLowerLeftPanel() {
        return idler;
    }

	/**
	 * currentTheme is not cleared on cancel, so after showDialog returns -1 it may still hold the
	 * last selected entry.
	 */
	public URL getURL() {
		return currentTheme;
	}
	public boolean getIncludeTitlePage () {
		return includeTitle;
	}
    public File getSourceDirectory () {
        return sourceDir;
    }
    public File[] getSourceList () {
        return sourceList;
    }
    /**
     * An empty panel with weightx 1 ahead of the buttons takes the spare width, pushing Cancel and
     * then OK to the right edge.
     */
    protected JPanel buttonPanel() {
        JPanel panel = new JPanel(new GridBagLayout ());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.anchor = GridBagConstraints.CENTER;
        gbc.fill = GridBagConstraints.NONE;
        gbc.gridheight = 1;
        gbc.gridwidth = 1;
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.insets = new Insets(5, 5, 5, 5);
        gbc.ipadx = 0;
        gbc.ipady = 0;
        gbc.weightx = 0;
        gbc.weighty = 0;
        
        gbc.gridx++;
        gbc.weightx = 1;
        gbc.fill = GridBagConstraints.BOTH;
        panel.add (new JPanel (), gbc);
        
        gbc.gridx++;
        gbc.weightx = 0;
        gbc.fill = GridBagConstraints.NONE;
        panel.add(cancelButton, gbc);

        gbc.gridx++;
        gbc.weightx = 0;
        gbc.fill = GridBagConstraints.NONE;
        panel.add(okButton, gbc);
        
        return panel;
    }



    private static boolean searchedYet = false;
    protected URL currentTheme = null;

    /**
     * Scrolls the theme list back to its top-left corner.
     */
    public void reset() {
    	themesList.scrollRectToVisible(new Rectangle(0, 0, 0, 0));
    }
    public void startUpdate () {
        idler.start();
    }
    /**
     * Runs on the event thread and reinstalls the list's UI delegate. A negative index repaints
     * the whole list; otherwise only that cell's bounds are repainted.
     */
    public void handleUpdate(final int index) {
        try {
            MiscAWT.runInEventDispatchThread(true, new Runnable() {
                public void run() {
                    themesList.updateUI();
                    if (index < 0)
                    	themesList.repaint();
                    else {
                        Rectangle r = themesList.getCellBounds(index,
                                index);
                        themesList.repaint(r);
                    }
                }
            });
        }
        catch (Exception e) {
            ErrorManager.println (e);
        }
    }
    public void completeUpdate() {
        idler.stop();
    }
    /**
     * Combo-box item for a category. A File category shows its name, localized when a string
     * exists, with the folder icon. An ExtendedURL category shows its name with the web icon.
     */
    public class ThemesCategoryLabel extends JLabel {
        Object category;
        Strings strings;
        int weight = -1;

        public ThemesCategoryLabel (Object category, Strings strings) {
            this.category = category;
            this.strings = strings;
            if (category instanceof File) {
                File f = (File)category;
                String name = f.getName();
                // Strings.Get is static, so the strings argument only decides whether the lookup
                // is tried; a non-null result replaces the folder name.
                if (strings != null && Strings.Get(name) != null)
                    name = Strings.Get(name);
                setText(name);
                setIcon(new ImageIcon(FOLDER_IMAGE));
                setHorizontalAlignment(SwingConstants.TRAILING);
                if (strings != null) {
                    // The weight comes from the string "<folder name>.weight"; for example "3"
                    // gives 3, while an unparsable value such as "x" gives -1.
                    String w = Strings.Get(f.getName()+".weight");
                    if (w != null) {
                        int i = -1;
                        try {
                            i = Integer.parseInt(w);
                        } catch (Exception e) {
                        }
                        weight = i;
                    }
                }
            }
            else if (category instanceof ExtendedURL) {
                ExtendedURL eurl = (ExtendedURL) category;
                String name = eurl.getName ();
                setText(name);
                setIcon(new ImageIcon(ResourceLabel.webResourceIcon14));
                setHorizontalAlignment(SwingConstants.TRAILING);
                // An ExtendedURL category reads its weight from its "weight" property, and an
                // unparsable value again leaves -1.
                if (eurl.get("weight")!=null) {
                    int i = -1;
                    try {
                        i = Integer.parseInt((String) eurl.get("weight"));
                    } catch (Exception e) {
                    }
                    weight = i;
                }
            }
        }
    }
}
