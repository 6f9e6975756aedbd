/*
 * Shows the locations in the browser's list model as a scrolling column of rows, one ProjectPanel
 * for each K12ShareProjectLocation, and lets the user act on each project. rebuildList throws away
 * every row and builds new ones. It runs at construction, on a contents sync and on any repaint
 * request from the base class. Row buttons call back into the outer class. changeDefault first
 * restyles all rows at once through updatePanelWithDefault, then hands the server change and a
 * browser refresh to MiscAWT. deleteProject asks for confirmation before deleting and refreshing,
 * and copyToClipboard copies the project's public URL.
 */
package com.t4l.export;

import com.obberex.plaf.LocationBrowserUI;
import com.obberex.swing.io.IOLocation;
import com.obberex.swing.io.LocationBrowser;
import com.t4l.awt.MiscAWT;
import com.t4l.datatransfer.ClipboardManager;
import com.t4l.io.location.cloud.K12ShareProjectLocation;
import com.t4l.online.Project;
import com.t4l.online.User;
import com.t4l.swing.JLink;
import com.t4l.swing.MessageDialog;
import com.t4l.swing.ToolbarButton;
import com.t4l.util.Strings;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;
import javax.swing.text.DefaultCaret;

public class MyK12ShareLocationBrowserUI extends LocationBrowserUI {

    private static final ImageIcon homeOffIcon = new ImageIcon(MyK12ShareLocationBrowserUI.class.getResource("resources/homeButtonOff.png"));
    private static final ImageIcon homeOnIcon = new ImageIcon(MyK12ShareLocationBrowserUI.class.getResource("resources/homeButtonOn.png"));
    private static final ImageIcon htmlIcon = new ImageIcon(K12ShareProjectLocation.class.getResource("resources/chooserK12shareHTML.png"));
    private static final ImageIcon swfIcon = new ImageIcon(K12ShareProjectLocation.class.getResource("resources/chooserK12shareSWF.png"));
    private static final ImageIcon pdfIcon = new ImageIcon(K12ShareProjectLocation.class.getResource("resources/chooserK12sharePDF.png"));
    private static final ImageIcon movIcon = new ImageIcon(K12ShareProjectLocation.class.getResource("resources/chooserK12shareMOV.png"));

    private final LocationBrowser browser;

    /**
     * One row of the list. A type icon spans both grid rows on the left, the title sits above the
     * link in the middle, and the home, copy and delete buttons are on the right. projectLoc is
     * kept so updatePanelWithDefault can find the row by reference.
     */
    private class ProjectPanel extends JPanel {
        private JLink urlLink;
        private JTextArea titleLabel;
        private JLabel iconLabel;
        private JButton homeButton;
        private JButton copyButton;
        private JButton deleteButton;
        private final K12ShareProjectLocation projectLoc;

        /**
         * Any IOException raised while reading the project, connection or user, or from
         * updateDefault, propagates to the caller; rebuildList then leaves this project out.
         */
        public ProjectPanel(final K12ShareProjectLocation projectLoc) throws IOException {
            super(new GridBagLayout());
            
            this.projectLoc = projectLoc;
            final Project project = projectLoc.getProject();
            User user = projectLoc.getConnection().getUser();
            
            setBackground(Color.white);
            
            iconLabel = new JLabel();
            // The icon is chosen by how the extension ends; any extension other than .swf, .pdf or
            // .mov gets the HTML icon.
            if(project.getExtension().endsWith(".swf")) {
            	iconLabel.setIcon(swfIcon);
            } else if(project.getExtension().endsWith(".pdf")) {
            	iconLabel.setIcon(pdfIcon);
            } else if(project.getExtension().endsWith(".mov")) {
            	iconLabel.setIcon(movIcon);
            } else {
            	iconLabel.setIcon(htmlIcon);
            }
            
            // A read-only, disabled text area is used so long titles wrap at word breaks. The
            // black disabled colour keeps the text from looking greyed out, and the font is copied
            // from a fresh JLabel so it matches ordinary labels.
            titleLabel = new JTextArea();
            titleLabel.setText(project.getTitle());
            titleLabel.setFont(new JLabel().getFont());
            titleLabel.setColumns(30);
            titleLabel.setLineWrap(true);
            titleLabel.setWrapStyleWord(true);
            titleLabel.setEditable(false);
            titleLabel.setEnabled(false);
            titleLabel.setDisabledTextColor(Color.black);
            // Keeps this area's caret from scrolling the enclosing scroll pane (see
            // NonAdjustingCaret).
            titleLabel.setCaret(new NonAdjustingCaret());
            // The 100-pixel preferred width keeps 30 columns from forcing a wide row; the
            // horizontal fill then stretches the area to the space available. The height is
            // whatever the area prefers at this moment.
            titleLabel.setPreferredSize(new Dimension(100, titleLabel.getPreferredSize().height));
            
            // The link shows the plain URL but opens it with the user's auth key added.
            // updateDefault at the end of the constructor sets both again.
            String url = project.getPublicURL();
            urlLink = new JLink(url);
            urlLink.setLinkLocation(addAuthKey(user, url));
            urlLink.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            
            // Only this tooltip reflects the default state; updateDefault later swaps the icon but
            // never the tooltip.
            if(project.isDefault()) {
            	homeButton = new ToolbarButton(homeOnIcon, Strings.Get("MyK12SharePane.HomeButtonIsDefaultTip"));
            } else {
            	homeButton = new ToolbarButton(homeOffIcon, Strings.Get("MyK12SharePane.HomeButtonIsNotDefaultTip"));
            }
            homeButton.setPreferredSize(new Dimension(30, 30));
            homeButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					changeDefault(projectLoc);
				}
			});
            
            copyButton = new ToolbarButton(new ImageIcon(MyK12ShareLocationBrowserUI.class.getResource("resources/copyButton.png")), Strings.Get("MyK12SharePane.CopyButtonTip"));
            copyButton.setPreferredSize(new Dimension(30, 30));
            copyButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					copyToClipboard(projectLoc);
				}
			});
            
            deleteButton = new ToolbarButton(new ImageIcon(MyK12ShareLocationBrowserUI.class.getResource("resources/deleteButton.png")), Strings.Get("MyK12SharePane.DeleteButtonTip"));
            deleteButton.setPreferredSize(new Dimension(30, 30));
            deleteButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					deleteProject(projectLoc);
				}
			});
            
            // Applies the bold or plain title, link text and target, and home icon for the
            // project's current default flag. For a default project this switches the link to the
            // user's public URL.
            updateDefault(project.isDefault());
            
            // Grid layout: column 0 holds the icon, column 1 the title in row 0 above the link in
            // row 1, and columns 2 to 4 the buttons. The icon and buttons span both rows and are
            // centred.
            GridBagConstraints c = new GridBagConstraints();
            c.insets = new Insets(0, 5, 0, 5);
            c.gridx = 0;
            c.gridy = 0;
            c.gridwidth = 1;
            c.gridheight = 2;
            c.weightx = 0;
            c.weighty = 0;
            c.anchor = GridBagConstraints.CENTER;
            c.fill = GridBagConstraints.NONE;
            add(iconLabel, c);
            
            c.gridx = 1;
            c.gridy = 0;
            c.gridwidth = 1;
            c.gridheight = 1;
            // Only the title column takes extra width, so the 30-by-30 buttons stay packed at the
            // right edge.
            c.weightx = 1;
            c.weighty = 1;
            // The title is anchored to the bottom of row 0 and the link to the top of row 1. Since
            // both rows have weighty 1, the two meet at the middle of the row's height.
            c.anchor = GridBagConstraints.SOUTHWEST;
            c.fill = GridBagConstraints.HORIZONTAL;
            add(titleLabel, c);
            
            c.gridx = 1;
            c.gridy = 1;
            c.gridwidth = 1;
            c.gridheight = 1;
            c.weightx = 0;
            c.weighty = 1;
            c.anchor = GridBagConstraints.NORTHWEST;
            c.fill = GridBagConstraints.NONE;
            add(urlLink, c);
            
            c.insets = new Insets(0, 3, 0, 3);
            c.gridx = 2;
            c.gridy = 0;
            c.gridwidth = 1;
            c.gridheight = 2;
            c.weightx = 0;
            c.weighty = 0;
            c.anchor = GridBagConstraints.CENTER;
            c.fill = GridBagConstraints.NONE;
            add(homeButton, c);
            
            c.gridx = 3;
            c.gridy = 0;
            c.gridwidth = 1;
            c.gridheight = 2;
            c.weightx = 0;
            c.weighty = 0;
            c.anchor = GridBagConstraints.CENTER;
            c.fill = GridBagConstraints.NONE;
            add(copyButton, c);
            
            c.gridx = 4;
            c.gridy = 0;
            c.gridwidth = 1;
            c.gridheight = 2;
            c.weightx = 0;
            c.weighty = 0;
            c.anchor = GridBagConstraints.CENTER;
            c.fill = GridBagConstraints.NONE;
            add(deleteButton, c);
            
            // Keeps the computed minimum width but makes the minimum height 50 pixels.
            setMinimumSize(new Dimension(getMinimumSize().width, 50));
        }
        
        /**
         * Switches between default and non-default looks: bold or plain title, the user's or the
         * project's public URL (each with auth key), and the on or off home icon. The font style
         * is checked first so a new font is derived only on a real change. The URLs are read fresh
         * from the user and project on every call.
         */
        public void updateDefault(boolean newDefault) throws IOException {
        	User user = projectLoc.getConnection().getUser();
        	
        	if(newDefault) {
        		if(titleLabel.getFont().getStyle() == Font.PLAIN) {
        			titleLabel.setFont(titleLabel.getFont().deriveFont(Font.BOLD));
        		}
        		
        		urlLink.setText(user.getPublicURL());
        		urlLink.setLinkLocation(addAuthKey(user, urlLink.getText()));
        		
        		homeButton.setIcon(homeOnIcon);
        		
        	} else {
        		if(titleLabel.getFont().getStyle() == Font.BOLD) {
        			titleLabel.setFont(titleLabel.getFont().deriveFont(Font.PLAIN));
        		}
        		
        		urlLink.setText(projectLoc.getProject().getPublicURL());
        		urlLink.setLinkLocation(addAuthKey(user, urlLink.getText()));
        		
        		homeButton.setIcon(homeOffIcon);
        	}
        }
    }
    
    /**
     * Holds the project rows and a trailing filler, and serves as the view of scrollPane.
     */
    JPanel masterPanel = new JPanel();
    private JScrollPane scrollPane = new JScrollPane(masterPanel);

    /**
     * Reads the browser's current list model so rows exist from the start.
     */
    public MyK12ShareLocationBrowserUI(LocationBrowser browser) {
        super(browser);
        this.browser = browser;
        rebuildList();
    }

    @Override
    public int getVisibleLocationSize() {
        return 0;
    }

    @Override
    protected void synchronizeDirectoryContents() {
    	// Ignores any details of the change and rebuilds every row.
    	rebuildList();
    }

    @Override
    protected void repaint(IOLocation loc, boolean thumbnailOnly) {
        // The loc and thumbnailOnly arguments are ignored, so any repaint request recreates the
        // whole list.
        rebuildList();
    }

    @Override
    protected void installGUI(JComponent comp) {
    	// The scroll pane fills comp in both directions. masterPanel gets its GridBagLayout here,
    	// which the constraints used by rebuildList depend on.
    	comp.setLayout(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 0;
        c.fill = GridBagConstraints.BOTH;
        c.weightx = 1;
        c.weighty = 1;
        
        masterPanel.setLayout(new GridBagLayout());
        masterPanel.setBackground(Color.white);
        
        comp.add(scrollPane, c);
        scrollPane.requestFocusInWindow();
    }

    private void rebuildList() {
    	scrollPane.setEnabled(false);
    	// masterPanel's minimum size is set to the preferred size of the list being replaced.
    	masterPanel.setMinimumSize(masterPanel.getPreferredSize());
    	masterPanel.removeAll();
    	GridBagConstraints c = new GridBagConstraints();
    	c.gridx = 0;
    	c.gridy = 0;
    	c.fill = GridBagConstraints.HORIZONTAL;
    	c.weightx = 1;
    	c.weighty = 0;
    	c.insets = new Insets(5, 5, 5, 5);
    	
    	ListModel model = browser.getListModel();
    	// Every element must be a K12ShareProjectLocation or the cast throws ClassCastException.
    	// gridy advances only after a row is added, so a skipped project leaves no gap.
    	for(int i = 0; i < model.getSize(); i++){
            K12ShareProjectLocation project = (K12ShareProjectLocation)model.getElementAt(i);
            try {
				ProjectPanel p = new ProjectPanel(project);
				masterPanel.add(p, c);
				c.gridy++;
				
			} catch (IOException e){
				e.printStackTrace();
			}
    	}
    	
    	// The filler goes in the next free grid row with weighty 1, the only positive vertical
    	// weight. It takes all spare height, so rows stay packed at the top. For example, with
    	// rows at gridy 0 to 2, the filler lands at gridy 3.
    	c.insets = new Insets(0, 0, 0, 0);
        c.fill = GridBagConstraints.BOTH;
        c.weighty = 1;
        
        JPanel filler = new JPanel();
        filler.setOpaque(false);
        filler.setPreferredSize(new Dimension(0, 0));
    	masterPanel.add(filler, c);
    			
    	// The child list has changed, so the layout must be redone and the panel repainted.
    	masterPanel.revalidate();
    	masterPanel.repaint();
    }
    
    protected void deleteProject(K12ShareProjectLocation project) {
    	// The cast requires the browser's window ancestor to be a Dialog.
    	Dialog dialog = (Dialog)SwingUtilities.getWindowAncestor(browser);
    	
    	int response = MessageDialog.showQuestionDialog(dialog, Strings.Get("MyK12SharePane.DeleteConfirmation", project.getProject().getTitle()), 
    			3, Strings.Get("MyK12SharePane.DeleteConfirmationTitle"));
    	    	
    	// A response of 0 leaves the project alone; any other response deletes it and refreshes.
    	// If the delete throws, the stack trace is printed and no refresh happens.
    	if(response == 0) {
    		return;
    	} 
    	
    	try {
			project.getConnection().deleteProject(project.getProject());
			browser.refresh(false, true);
			
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
    
    protected void copyToClipboard(K12ShareProjectLocation project) {
    	// Copies the bare public URL, without the auth key the row's link opens, even when the row
    	// shows the user's URL as default.
    	String url = project.getProject().getPublicURL();
    	ClipboardManager.setClipboardContents(url);
    }

    /**
     * First restyles the rows on the calling thread, showing the clicked row as default and all
     * others as not. The Runnable then sets the project's flag on the server to the opposite of
     * its current value, and refreshes the browser even when makeDefault fails.
     */
    protected void changeDefault(final K12ShareProjectLocation project) {
    	try {
			updatePanelWithDefault(project);
		} catch (IOException e) {
			e.printStackTrace();
		}
    	
		MiscAWT.runOffEventDispatchThread(false, new Runnable() {
			@Override
			public void run() {
				try {
					project.getConnection().makeDefault(project.getProject(), !project.getProject().isDefault());
					
				} catch (IOException e) {
					e.printStackTrace();
				}
				
				browser.refresh(false, true);
			}
		});	
    }
    
    /**
     * Compares by reference, so only the panel built for this exact location object is marked
     * default; the filler is skipped. If updateDefault throws partway, the later rows keep their
     * old look.
     */
    private void updatePanelWithDefault(K12ShareProjectLocation project) throws IOException {
    	for(int i = 0; i < masterPanel.getComponentCount(); i++) {
    		Component c = masterPanel.getComponent(i);
    		if(c instanceof ProjectPanel) {
    			ProjectPanel pp = (ProjectPanel) c;
    			
    			if(pp.projectLoc == project) {
    				pp.updateDefault(true);
    			} else {
    				pp.updateDefault(false);
    			}
    		}
    	}
	}
    
    /**
     * Adds a slash if the URL lacks one, then appends the user's public key as an authKey query.
     * With key K, both "a/b" and "a/b/" become "a/b/?authKey=K".
     */
    public static String addAuthKey(User user, String url) {
    	if(!url.endsWith("/")) {
    		url = url + "/";
    	} 
    	
    	return url + "?authKey=" + user.getPublicKey();
    }
    
    /**
     * With adjustVisibility doing nothing, caret moves never call scrollRectToVisible, so setting
     * a title cannot make scrollPane jump while rows are rebuilt.
     */
    private static class NonAdjustingCaret extends DefaultCaret {
    	@Override
    	protected void adjustVisibility(Rectangle nloc) {
    	}
    }
}
